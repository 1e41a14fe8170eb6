// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A furnace's three slots (input, fuel, result) and its burn and cook times.
 */
public class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity
{
    private short burnTime;
    private short cookTime;
    private short cookTimeTotal;

    public AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state, 3);
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        burnTime = tag.m_128448_("BurnTime");
        cookTime = tag.m_128448_("CookTime");
        cookTimeTotal = tag.m_128448_("CookTimeTotal");
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        tag.m_128376_("BurnTime", burnTime);
        tag.m_128376_("CookTime", cookTime);
        tag.m_128376_("CookTimeTotal", cookTimeTotal);
    }
}
