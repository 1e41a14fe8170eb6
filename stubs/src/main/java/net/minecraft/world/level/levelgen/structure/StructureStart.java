// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;

/**
 * One generated structure: its kind and its pieces.
 */
public final class StructureStart
{
    public static final StructureStart f_73561_ = new StructureStart(null, List.of());

    private final Holder<Structure> structure;
    private final List<StructurePiece> pieces;

    public StructureStart(Holder<Structure> structure, List<StructurePiece> pieces)
    {
        this.structure = structure;
        this.pieces = List.copyOf(pieces);
    }

    public Holder<Structure> m_226861_()
    {
        return structure;
    }

    /**
     * The box around all pieces.
     */
    public BoundingBox m_73601_()
    {
        // With no pieces, as for the invalid start, this gives one block at 0,0,0; the game's
        // StructureStart throws IllegalStateException instead.
        return new BoundingBox(
                pieces.stream().mapToInt(piece -> piece.m_73547_().m_162395_()).min().orElse(0),
                pieces.stream().mapToInt(piece -> piece.m_73547_().m_162396_()).min().orElse(0),
                pieces.stream().mapToInt(piece -> piece.m_73547_().m_162398_()).min().orElse(0),
                pieces.stream().mapToInt(piece -> piece.m_73547_().m_162399_()).max().orElse(0),
                pieces.stream().mapToInt(piece -> piece.m_73547_().m_162400_()).max().orElse(0),
                pieces.stream().mapToInt(piece -> piece.m_73547_().m_162401_()).max().orElse(0));
    }

    public List<StructurePiece> m_73602_()
    {
        return pieces;
    }

    public boolean m_73603_()
    {
        return !pieces.isEmpty();
    }
}
