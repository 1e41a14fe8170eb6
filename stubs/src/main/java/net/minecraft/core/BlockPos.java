// Stand-in for the host, written from this project's callers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i
{
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z)
    {
        super(x, y, z);
    }

    // containing: the block that holds the point
    public static BlockPos m_274446_(Vec3 pos)
    {
        return new BlockPos((int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82480_), (int) Math.floor(pos.f_82481_));
    }

    // asLong: x and z in 26 bits, y in 12 bits
    public long m_121878_()
    {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    // of(long)
    public static BlockPos m_122022_(long packed)
    {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    // betweenClosed: every position in the box, x fastest, then y, then z
    public static Iterable<BlockPos> m_121940_(BlockPos first, BlockPos second)
    {
        // Each position here is a new BlockPos. The game's iterator hands back one mutable
        // position that it changes in place, so callers there must copy it with m_7949_ to keep
        // it.
        List<BlockPos> positions = new ArrayList<>();
        for (int z = Math.min(first.z, second.z); z <= Math.max(first.z, second.z); z++)
            for (int y = Math.min(first.y, second.y); y <= Math.max(first.y, second.y); y++)
                for (int x = Math.min(first.x, second.x); x <= Math.max(first.x, second.x); x++)
                    positions.add(new BlockPos(x, y, z));
        return positions;
    }

    public BlockPos m_7918_(int dx, int dy, int dz)
    {
        // This always returns a new object. For an offset of zero the game returns this, which
        // matters only to identity checks.
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos m_121955_(Vec3i offset)
    {
        return m_7918_(offset.x, offset.y, offset.z);
    }

    public BlockPos m_121996_(Vec3i offset)
    {
        return m_7918_(-offset.x, -offset.y, -offset.z);
    }

    public BlockPos m_5484_(Direction direction, int distance)
    {
        return m_7918_(direction.m_122429_() * distance, direction.m_122430_() * distance, direction.m_122431_() * distance);
    }

    public BlockPos m_121945_(Direction direction)
    {
        return m_5484_(direction, 1);
    }

    public BlockPos m_7494_()
    {
        return m_5484_(Direction.UP, 1);
    }

    public BlockPos m_7495_()
    {
        return m_5484_(Direction.DOWN, 1);
    }

    public BlockPos m_6625_(int distance)
    {
        return m_5484_(Direction.DOWN, distance);
    }

    public BlockPos m_122012_()
    {
        return m_5484_(Direction.NORTH, 1);
    }

    public BlockPos m_122019_()
    {
        return m_5484_(Direction.SOUTH, 1);
    }

    public BlockPos m_122024_()
    {
        return m_5484_(Direction.WEST, 1);
    }

    public BlockPos m_122029_()
    {
        return m_5484_(Direction.EAST, 1);
    }

    // immutable
    public BlockPos m_7949_()
    {
        return this;
    }

    // mutable
    public MutableBlockPos m_122032_()
    {
        return new MutableBlockPos(x, y, z);
    }

    public static class MutableBlockPos extends BlockPos
    {
        public MutableBlockPos(int x, int y, int z)
        {
            super(x, y, z);
        }

        // move one step
        public MutableBlockPos m_122173_(Direction direction)
        {
            x += direction.m_122429_();
            y += direction.m_122430_();
            z += direction.m_122431_();
            return this;
        }

        public MutableBlockPos m_142448_(int y)
        {
            this.y = y;
            return this;
        }

        @Override
        public BlockPos m_7949_()
        {
            return new BlockPos(x, y, z);
        }
    }
}
