// Stand-in for the host, written from this project's callers.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Numbered item slots; an empty slot holds ItemStack.f_41583_.
 */
public interface Container
{
    int m_6643_();
}
