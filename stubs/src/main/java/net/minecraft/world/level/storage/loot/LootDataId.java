// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage.loot;

public record LootDataId<T>(LootDataType<T> f_278383_, net.minecraft.resources.ResourceLocation f_278500_)
{
}
