// Stand-in for the host, written from this project's callers.
package net.minecraft.world.phys.shapes;

public final class Shapes
{
    private static final VoxelShape EMPTY = new VoxelShape(null);

    // empty
    public static VoxelShape m_83040_()
    {
        return EMPTY;
    }

    // block: the full cube
    public static VoxelShape m_83144_()
    {
        return m_83048_(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
    }

    // box
    public static VoxelShape m_83048_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
    {
        return new VoxelShape(new double[]{minX, minY, minZ, maxX, maxY, maxZ});
    }
}
