// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Chests, dispensers, droppers and hoppers. A container that still waits for its loot table saves
 * "LootTable" (and "LootTableSeed") in place of its items.
 */
public class RandomizableContainerBlockEntity extends BaseContainerBlockEntity
{
    private String lootTable;
    private long lootTableSeed;

    public RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size)
    {
        super(type, pos, state, size);
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        lootTable = tag.m_128425_("LootTable", 8) ? tag.m_128461_("LootTable") : null;
        lootTableSeed = tag.m_128454_("LootTableSeed");
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        if (lootTable == null)
            return;
        tag.m_128473_("Items");
        tag.m_128359_("LootTable", lootTable);
        if (lootTableSeed != 0L)
            tag.m_128356_("LootTableSeed", lootTableSeed);
    }
}
