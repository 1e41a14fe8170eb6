// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class TrapDoorBlock extends HorizontalDirectionalBlock
{
    public static final BooleanProperty f_57514_ = BooleanProperty.m_61465_("open");
    public static final EnumProperty<Half> f_57515_ = EnumProperty.m_61587_("half", Half.class);
    public static final BooleanProperty f_57517_ = BooleanProperty.m_61465_("waterlogged");

    public TrapDoorBlock(Properties properties)
    {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_57515_, Half.BOTTOM));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        // Unlike the game's trapdoor, this state has no powered property.
        builder.m_61104_(f_54117_, f_57514_, f_57515_, f_57517_);
    }
}
