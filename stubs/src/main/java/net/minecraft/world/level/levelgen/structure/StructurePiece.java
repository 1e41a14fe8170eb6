// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece
{
    protected final BoundingBox f_73383_;

    public StructurePiece(BoundingBox box)
    {
        this.f_73383_ = box;
    }

    public BoundingBox m_73547_()
    {
        return f_73383_;
    }
}
