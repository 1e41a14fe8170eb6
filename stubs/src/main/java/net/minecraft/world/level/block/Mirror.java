// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/**
 * LEFT_RIGHT swaps north and south (flips z); FRONT_BACK swaps east and west (flips x).
 */
public enum Mirror
{
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public Direction m_54848_(Direction direction)
    {
        Direction.Axis flipped = this == FRONT_BACK ? Direction.Axis.X : this == LEFT_RIGHT ? Direction.Axis.Z : null;
        return direction.m_122434_() == flipped ? direction.m_122424_() : direction;
    }

    /**
     * Mirrors a value counted in count steps per full turn, step 0 facing south.
     */
    public int m_54843_(int rotation, int count)
    {
        int half = count / 2;
        int signed = rotation > half ? rotation - count : rotation;
        return switch (this)
        {
            case FRONT_BACK -> (count - signed) % count;
            case LEFT_RIGHT -> (half - signed + count) % count;
            default -> rotation;
        };
    }
}
