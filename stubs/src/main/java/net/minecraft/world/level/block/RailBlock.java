// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RailShape;

public class RailBlock extends Block
{
    public static final EnumProperty<RailShape> f_55392_ = EnumProperty.m_61587_("shape", RailShape.class);

    public RailBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        // Unlike the game's rail, this state has no waterlogged property.
        builder.m_61104_(f_55392_);
    }
}
