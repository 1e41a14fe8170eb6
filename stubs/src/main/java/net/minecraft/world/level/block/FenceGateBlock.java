// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Sets no default state, whereas the real gate defaults to closed, unpowered and not in a wall.
 */
public class FenceGateBlock extends HorizontalDirectionalBlock
{
    public static final BooleanProperty f_53341_ = BooleanProperty.m_61465_("open");
    public static final BooleanProperty f_53342_ = BlockStateProperties.f_61448_;
    public static final BooleanProperty f_53343_ = BooleanProperty.m_61465_("in_wall");

    public FenceGateBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_54117_, f_53341_, f_53342_, f_53343_);
    }
}
