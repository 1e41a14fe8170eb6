// Stand-in for the host, written from this project's callers.
package net.minecraft.world.phys.shapes;

// A single box in block units (0..1), or empty.
public class VoxelShape
{
    final double[] box;

    VoxelShape(double[] box)
    {
        this.box = box;
    }
}
