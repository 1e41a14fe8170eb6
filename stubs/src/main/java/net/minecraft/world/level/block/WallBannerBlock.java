// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike vanilla, this block holds no dye colour and stays in place when the wall behind it is
 * removed.
 */
public class WallBannerBlock extends BaseEntityBlock
{
    public static final DirectionProperty f_57916_ = BlockStateProperties.f_61374_;

    public WallBannerBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_57916_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        return new BannerBlockEntity(pos, state);
    }
}
