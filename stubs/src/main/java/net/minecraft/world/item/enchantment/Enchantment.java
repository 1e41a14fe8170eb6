// Stand-in for the host, written from this project's callers.
package net.minecraft.world.item.enchantment;

public class Enchantment
{
    private final String id;

    Enchantment(String id)
    {
        this.id = id;
    }

    /**
     * The registry id, as written in an item's "Enchantments" list (the stand-in's own accessor).
     */
    public String id()
    {
        return id;
    }
}
