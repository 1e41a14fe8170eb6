// Stand-in for the host, written from this project's callers.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.Event;

public abstract class ChunkEvent extends Event
{
    private final LevelAccessor level;
    private final ChunkAccess chunk;

    protected ChunkEvent(LevelAccessor level, ChunkAccess chunk)
    {
        this.level = level;
        this.chunk = chunk;
    }

    public LevelAccessor getLevel()
    {
        return level;
    }

    public ChunkAccess getChunk()
    {
        return chunk;
    }

    /** Posted when a chunk is loaded, after a new one has generated. */
    public static class Load extends ChunkEvent
    {
        public Load(LevelAccessor level, ChunkAccess chunk)
        {
            super(level, chunk);
        }
    }
}
