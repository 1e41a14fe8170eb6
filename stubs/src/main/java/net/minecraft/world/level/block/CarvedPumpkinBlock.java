// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Minecraft also sets default facing north here; this stub doesn't.
 */
public class CarvedPumpkinBlock extends HorizontalDirectionalBlock
{
    public static final DirectionProperty f_51367_ = f_54117_;

    public CarvedPumpkinBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_51367_);
    }
}
