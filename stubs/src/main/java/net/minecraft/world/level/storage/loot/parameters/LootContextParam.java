// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParam<T>
{
    private final String name;

    public LootContextParam(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return "<parameter " + name + ">";
    }
}
