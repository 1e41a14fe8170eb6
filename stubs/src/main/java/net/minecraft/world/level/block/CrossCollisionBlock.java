// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Concrete here; Minecraft's is abstract, also has waterlogged, and builds collision shapes from
 * widths.
 */
public class CrossCollisionBlock extends Block
{
    public static final BooleanProperty f_52309_ = BooleanProperty.m_61465_("north");
    public static final BooleanProperty f_52310_ = BooleanProperty.m_61465_("east");
    public static final BooleanProperty f_52311_ = BooleanProperty.m_61465_("south");
    public static final BooleanProperty f_52312_ = BooleanProperty.m_61465_("west");

    public CrossCollisionBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_52309_, f_52310_, f_52311_, f_52312_);
    }
}
