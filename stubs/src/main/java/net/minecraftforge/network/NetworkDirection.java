// Stand-in for the host, written from this project's callers.
package net.minecraftforge.network;

public enum NetworkDirection
{
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
