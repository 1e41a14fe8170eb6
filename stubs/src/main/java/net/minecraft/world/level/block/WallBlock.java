// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;

public class WallBlock extends Block
{
    private static final BooleanProperty UP = BooleanProperty.m_61465_("up");
    private static final EnumProperty<WallSide> NORTH_WALL = EnumProperty.m_61587_("north", WallSide.class);
    private static final EnumProperty<WallSide> EAST_WALL = EnumProperty.m_61587_("east", WallSide.class);
    private static final EnumProperty<WallSide> SOUTH_WALL = EnumProperty.m_61587_("south", WallSide.class);
    private static final EnumProperty<WallSide> WEST_WALL = EnumProperty.m_61587_("west", WallSide.class);

    public WallBlock(Properties properties)
    {
        super(properties);
        m_49959_(m_49966_().m_61124_(UP, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(UP, NORTH_WALL, EAST_WALL, SOUTH_WALL, WEST_WALL);
    }

    /**
     * A side connects to walls, bars, fence gates and sturdy faces; the post (up) stands unless
     * the wall runs straight through.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos)
    {
        EnumProperty<WallSide> side = switch (direction)
        {
            case NORTH -> NORTH_WALL;
            case EAST -> EAST_WALL;
            case SOUTH -> SOUTH_WALL;
            case WEST -> WEST_WALL;
            default -> null;
        };
        if (side != null)
        {
            Block neighbor = neighborState.m_60734_();
            // The game's wall joins a fence gate only when the gate turns across that side; this
            // stub joins any fence gate.
            boolean connects = neighbor instanceof WallBlock || neighbor instanceof IronBarsBlock || neighbor instanceof FenceGateBlock
                    || neighborState.m_60783_(level, neighborPos, direction.m_122424_());
            // Sides only ever become LOW here, never TALL, unlike the game, which can raise a side
            // to TALL from the block above.
            state = state.m_61124_(side, connects ? WallSide.LOW : WallSide.NONE);
        }
        boolean north = state.m_61143_(NORTH_WALL) != WallSide.NONE;
        boolean east = state.m_61143_(EAST_WALL) != WallSide.NONE;
        boolean south = state.m_61143_(SOUTH_WALL) != WallSide.NONE;
        boolean west = state.m_61143_(WEST_WALL) != WallSide.NONE;
        boolean straight = (north && south && !east && !west) || (east && west && !north && !south);
        return state.m_61124_(UP, !straight);
    }
}
