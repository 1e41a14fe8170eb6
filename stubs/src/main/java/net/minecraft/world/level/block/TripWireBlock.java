// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Entities inside the wire do not power it here, unlike vanilla, which sets powered and updates
 * the hooks at its ends.
 */
public class TripWireBlock extends Block
{
    public static final BooleanProperty f_57590_ = BlockStateProperties.f_61448_;
    public static final BooleanProperty f_57591_ = BooleanProperty.m_61465_("attached");
    public static final BooleanProperty f_57592_ = BooleanProperty.m_61465_("disarmed");
    private static final BooleanProperty NORTH = BooleanProperty.m_61465_("north");
    private static final BooleanProperty EAST = BooleanProperty.m_61465_("east");
    private static final BooleanProperty SOUTH = BooleanProperty.m_61465_("south");
    private static final BooleanProperty WEST = BooleanProperty.m_61465_("west");

    public TripWireBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_57590_, f_57591_, f_57592_, NORTH, EAST, SOUTH, WEST);
    }

    /**
     * A side connects to more tripwire or to a hook facing back at this block.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos)
    {
        BooleanProperty side = switch (direction)
        {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> null;
        };
        if (side == null)
            return state;
        boolean connects = neighborState.m_60734_() instanceof TripWireBlock
                || neighborState.m_60734_() instanceof TripWireHookBlock && neighborState.m_61143_(TripWireHookBlock.f_57667_) == direction.m_122424_();
        return state.m_61124_(side, connects);
    }
}
