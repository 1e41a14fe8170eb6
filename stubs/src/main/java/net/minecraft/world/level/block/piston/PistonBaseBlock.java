// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class PistonBaseBlock extends Block
{
    public static final BooleanProperty f_60153_ = BooleanProperty.m_61465_("extended");

    public PistonBaseBlock(Properties properties)
    {
        super(properties);
        // Minecraft's default state also sets "extended" to false; this stub leaves it at the
        // property's first value.
        m_49959_(m_49966_().m_61124_(BlockStateProperties.f_61372_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(BlockStateProperties.f_61372_, f_60153_);
    }
}
