// Stand-in for the host, written from this project's callers.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Entries by id in insertion order, and ids by value. */
public class ForgeRegistry<V> implements IForgeRegistry<V>
{
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    @Override
    public void register(ResourceLocation key, V value)
    {
        // A repeated key or value just overwrites here, unlike Forge, which rejects a name
        // registered twice.
        values.put(key, value);
        keys.put(value, key);
    }

    @Override
    public V getValue(ResourceLocation key)
    {
        return values.get(key);
    }

    @Override
    public ResourceLocation getKey(V value)
    {
        return keys.get(value);
    }

    @Override
    public boolean containsKey(ResourceLocation key)
    {
        return values.containsKey(key);
    }

    @Override
    public Iterator<V> iterator()
    {
        return values.values().iterator();
    }
}
