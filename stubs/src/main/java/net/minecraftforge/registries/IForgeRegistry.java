// Stand-in for the host, written from this project's callers.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V>
{
    void register(ResourceLocation key, V value);

    V getValue(ResourceLocation key);

    /** Null for a value that is not registered. */
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);
}
