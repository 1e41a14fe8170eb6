// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet
{
}
