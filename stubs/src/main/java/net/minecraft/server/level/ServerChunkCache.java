// Stand-in for the host, written from this project's callers.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The loaded chunks of a level; a chunk is generated when first asked for and stays loaded.
 */
public class ServerChunkCache
{
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator)
    {
        this.level = level;
        this.generator = generator;
    }

    // getGenerator
    public ChunkGenerator m_8481_()
    {
        return generator;
    }

    // getChunkNow: null when the chunk is not loaded
    @Nullable
    public ChunkAccess m_7131_(int chunkX, int chunkZ)
    {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    // getChunk: loads the chunk, generating it if new
    public ChunkAccess m_7587_(int chunkX, int chunkZ)
    {
        ChunkAccess chunk = m_7131_(chunkX, chunkZ);
        if (chunk == null)
        {
            chunk = new ChunkAccess(new ChunkPos(chunkX, chunkZ), generator.m_142062_(), generator.m_6331_());
            chunks.put(ChunkPos.m_45589_(chunkX, chunkZ), chunk);
            generator.generate(level, chunk);
        }
        return chunk;
    }
}
