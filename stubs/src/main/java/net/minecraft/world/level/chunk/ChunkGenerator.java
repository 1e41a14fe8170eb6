// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

/**
 * What a level's world generation supplies: its height range and sea level, its biomes, and the
 * blocks of a new chunk. The launcher gives one per dimension.
 */
public abstract class ChunkGenerator
{
    // getMinY
    public abstract int m_142062_();

    // getGenDepth: the number of block rows
    public abstract int m_6331_();

    // getSeaLevel
    public abstract int m_6337_();

    // getNoiseBiome, at quart (4-block) coordinates
    public abstract Holder<Biome> m_203495_(int quartX, int quartY, int quartZ);

    /**
     * Fills the terrain of a new chunk. The chunk already counts as loaded, so the level may be
     * written through. Features are not placed here: they may read neighbour chunks, which would
     * generate those in turn.
     */
    public abstract void generate(ServerLevel level, ChunkAccess chunk);
}
