// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Faces here never update or spread, unlike vanilla, which drops unsupported faces on a neighbour
 * change and grows vines on random ticks.
 */
public class VineBlock extends Block
{
    public static final BooleanProperty f_57833_ = BooleanProperty.m_61465_("up");
    public static final BooleanProperty f_57834_ = BooleanProperty.m_61465_("north");
    public static final BooleanProperty f_57835_ = BooleanProperty.m_61465_("east");
    public static final BooleanProperty f_57836_ = BooleanProperty.m_61465_("south");
    public static final BooleanProperty f_57837_ = BooleanProperty.m_61465_("west");

    public VineBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_57833_, f_57834_, f_57835_, f_57836_, f_57837_);
    }

    /**
     * The property for the vine on the given face; null for the bottom face, which vines never use.
     */
    public static BooleanProperty m_57883_(Direction direction)
    {
        return switch (direction)
        {
            case UP -> f_57833_;
            case NORTH -> f_57834_;
            case EAST -> f_57835_;
            case SOUTH -> f_57836_;
            case WEST -> f_57837_;
            default -> null;
        };
    }
}
