// Stand-in for the host, written from this project's callers.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

// Declared in the order of their 3D data values.
public enum Direction implements StringRepresentable
{
    DOWN(0, -1, 0, Axis.Y),
    UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X),
    EAST(1, 0, 0, Axis.X);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, Axis axis)
    {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
    }

    // from3DDataValue
    public static Direction m_122376_(int value)
    {
        return values()[Math.abs(value % 6)];
    }

    // getOpposite
    public Direction m_122424_()
    {
        return values()[ordinal() ^ 1];
    }

    public int m_122429_()
    {
        return stepX;
    }

    public int m_122430_()
    {
        return stepY;
    }

    public int m_122431_()
    {
        return stepZ;
    }

    public Axis m_122434_()
    {
        return axis;
    }

    // getName
    public String m_122433_()
    {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String m_7912_()
    {
        return m_122433_();
    }

    public enum Axis implements StringRepresentable
    {
        X,
        Y,
        Z;

        // isHorizontal
        public boolean m_122479_()
        {
            return this != Y;
        }

        @Override
        public String m_7912_()
        {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Plane implements Iterable<Direction>
    {
        /**
         * Only HORIZONTAL is declared here. The game also has VERTICAL, which holds UP and DOWN.
         */
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces)
        {
            this.faces = faces;
        }

        // getRandomDirection
        public Direction m_235690_(RandomSource random)
        {
            return faces.get(random.m_188503_(faces.size()));
        }

        @Override
        public Iterator<Direction> iterator()
        {
            return faces.iterator();
        }
    }
}
