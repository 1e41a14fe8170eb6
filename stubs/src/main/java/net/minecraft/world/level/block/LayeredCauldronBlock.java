// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Extends plain Block, not the real abstract cauldron class with its fill and drain behaviour.
 */
public class LayeredCauldronBlock extends Block
{
    public static final IntegerProperty f_153514_ = IntegerProperty.m_61631_("level", 1, 3);

    public LayeredCauldronBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_153514_);
    }
}
