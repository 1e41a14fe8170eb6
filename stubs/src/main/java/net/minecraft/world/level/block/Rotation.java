// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;

/**
 * A quarter-turn count around the vertical axis, clockwise seen from above.
 */
public enum Rotation
{
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    private static final List<Direction> CLOCKWISE = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    public Direction m_55954_(Direction direction)
    {
        int index = CLOCKWISE.indexOf(direction);
        return index < 0 ? direction : CLOCKWISE.get((index + ordinal()) % 4);
    }

    /**
     * Turns a value counted in positionCount steps per full turn, such as a sign's 0-15
     * rotation.
     */
    public int m_55949_(int rotation, int positionCount)
    {
        return (rotation + ordinal() * positionCount / 4) % positionCount;
    }
}
