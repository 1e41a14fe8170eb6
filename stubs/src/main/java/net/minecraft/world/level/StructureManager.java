// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The structure starts of one level; world generation adds them.
 */
public class StructureManager
{
    private final List<StructureStart> starts = new ArrayList<>();

    public void m_220485_(StructureStart start)
    {
        starts.add(start);
    }

    /**
     * The first start of a structure in the tag with a piece containing the position, or
     * StructureStart.f_73561_.
     */
    public StructureStart m_220491_(BlockPos pos, TagKey<Structure> tag)
    {
        for (StructureStart start : starts)
        {
            if (start.m_226861_().m_203656_(tag) && start.m_73602_().stream().anyMatch(piece -> piece.m_73547_().m_71051_(pos)))
                return start;
        }
        return StructureStart.f_73561_;
    }
}
