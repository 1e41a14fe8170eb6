// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class DispenserBlock extends BaseEntityBlock
{
    public static final DirectionProperty f_52659_ = BlockStateProperties.f_61372_;

    public DispenserBlock(Properties properties)
    {
        super(properties);
        // Minecraft also registers a triggered property, defaulting to false; this stub has facing
        // only.
        m_49959_(m_49966_().m_61124_(f_52659_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_52659_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        return BlockEntityType.f_58922_.m_155264_(pos, state);
    }
}
