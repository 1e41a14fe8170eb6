// Stand-in for the host, written from this project's callers.
package net.minecraft.world;

public enum InteractionHand
{
    MAIN_HAND
}
