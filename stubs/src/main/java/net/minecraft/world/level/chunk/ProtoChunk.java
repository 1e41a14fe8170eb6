// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * A chunk still being generated; its block entities may wait as NBT until the chunk is done.
 */
public class ProtoChunk extends ChunkAccess
{
    private final Map<BlockPos, CompoundTag> blockEntityNbts = new HashMap<>();

    public ProtoChunk(ChunkPos pos, int minY, int height)
    {
        super(pos, minY, height);
    }

    public Map<BlockPos, CompoundTag> m_63294_()
    {
        return blockEntityNbts;
    }
}
