// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Hooks here never change their own state, unlike vanilla, which updates attached and powered as
 * the wire between two hooks changes.
 */
public class TripWireHookBlock extends Block
{
    public static final DirectionProperty f_57667_ = BlockStateProperties.f_61374_;
    public static final BooleanProperty f_57668_ = BlockStateProperties.f_61448_;
    public static final BooleanProperty f_57669_ = BooleanProperty.m_61465_("attached");

    public TripWireHookBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_57667_, f_57668_, f_57669_);
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction)
    {
        return state.m_61143_(f_57668_) ? 15 : 0;
    }
}
