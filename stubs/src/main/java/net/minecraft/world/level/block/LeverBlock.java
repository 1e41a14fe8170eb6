// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeverBlock extends FaceAttachedHorizontalDirectionalBlock
{
    public static final BooleanProperty f_54622_ = BlockStateProperties.f_61448_;

    public LeverBlock(Properties properties)
    {
        // The game's lever defaults to a wall face, facing north and unpowered; this stub sets no
        // default state after this call.
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_53179_, f_54117_, f_54622_);
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction)
    {
        return state.m_61143_(f_54622_) ? 15 : 0;
    }
}
