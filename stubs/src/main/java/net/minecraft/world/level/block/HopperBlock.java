// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class HopperBlock extends BaseEntityBlock
{
    public static final DirectionProperty f_54021_ = DirectionProperty.create("facing", direction -> direction != Direction.UP);
    public static final BooleanProperty f_54022_ = BooleanProperty.m_61465_("enabled");

    public HopperBlock(Properties properties)
    {
        super(properties);
        // The game's hopper also defaults its facing to down; this stub sets only enabled and
        // leaves the facing default unset.
        m_49959_(m_49966_().m_61124_(f_54022_, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_54021_, f_54022_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        return BlockEntityType.f_58933_.m_155264_(pos, state);
    }
}
