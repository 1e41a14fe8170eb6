// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.Container;

public class LootTable
{
    public static final LootTable f_79105_ = new LootTable();

    private LootTable()
    {
    }

    /**
     * Fills the container from the table's pools; the empty table has none.
     */
    public void m_287188_(Container container, LootParams params, long seed)
    {
    }
}
