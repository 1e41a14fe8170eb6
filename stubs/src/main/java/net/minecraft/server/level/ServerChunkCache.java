// Stand-in for the host, written from this project's callers.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.AABB;

/**
 * The loaded chunks of a level; a chunk is read from the level's chunks folder (c.X.Z.dat, with
 * the entities standing in it), or generated when it has never been saved, and stays loaded.
 */
public class ServerChunkCache
{
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final Path folder;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    private final Set<Long> readChunks = new HashSet<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, Path folder)
    {
        this.level = level;
        this.generator = generator;
        this.folder = folder;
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
            if (Files.isRegularFile(file(chunkX, chunkZ)))
            {
                try
                {
                    CompoundTag tag = NbtIo.m_128939_(Files.newInputStream(file(chunkX, chunkZ)));
                    chunk.read(level, tag);
                    for (Tag entity : tag.m_128437_("Entities", 10))
                        level.m_7967_(EntityType.m_20645_((CompoundTag) entity, level, loaded -> loaded));
                }
                catch (IOException e)
                {
                    throw new UncheckedIOException(e);
                }
                readChunks.add(ChunkPos.m_45589_(chunkX, chunkZ));
            }
            else
                generator.generate(level, chunk);
        }
        return chunk;
    }

    /** Whether the loaded chunk was read from the chunks folder rather than generated. */
    public boolean wasSaved(int chunkX, int chunkZ)
    {
        return readChunks.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    // save: writes every loaded chunk with the entities standing in it
    public void m_8419_(boolean flush)
    {
        try
        {
            Files.createDirectories(folder);
            for (ChunkAccess chunk : chunks.values())
            {
                int x = chunk.m_7697_().f_45578_ * 16;
                int z = chunk.m_7697_().f_45579_ * 16;
                ListTag entities = new ListTag();
                level.m_6249_(null, new AABB(x, -1.0E9, z, x + 16, 1.0E9, z + 16), entity -> true).forEach(entity -> {
                    CompoundTag entityTag = new CompoundTag();
                    if (entity.m_20223_(entityTag))
                        entities.add(entityTag);
                });
                CompoundTag tag = chunk.write();
                tag.m_128365_("Entities", entities);
                NbtIo.m_128947_(tag, Files.newOutputStream(file(x >> 4, z >> 4)));
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(int chunkX, int chunkZ)
    {
        return folder.resolve("c." + chunkX + "." + chunkZ + ".dat");
    }
}
