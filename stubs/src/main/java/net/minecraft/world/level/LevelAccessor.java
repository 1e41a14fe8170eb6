// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelAccessor extends BlockGetter
{
    /**
     * False when the position is outside the build height or the state is already there.
     */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_7967_(Entity entity);

    Holder<Biome> m_204166_(BlockPos pos);

    /**
     * One above the highest block of the column that the type counts, or the min build height.
     */
    int m_6924_(Heightmap.Types type, int x, int z);

    int m_5736_();

    RandomSource m_213780_();

    int m_141937_();

    /**
     * Number of block rows, so the max build height is m_141937_() + m_141928_() (exclusive).
     */
    int m_141928_();

    ChunkAccess m_46865_(BlockPos pos);
}
