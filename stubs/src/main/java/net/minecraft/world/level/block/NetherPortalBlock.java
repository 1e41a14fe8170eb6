// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Keeps only the X/Z axis state, without the real portal's breaking or teleporting behaviour.
 */
public class NetherPortalBlock extends Block
{
    public static final EnumProperty<Direction.Axis> f_54904_ = EnumProperty.create("axis", Direction.Axis.X, Direction.Axis.Z);

    public NetherPortalBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_54904_);
    }
}
