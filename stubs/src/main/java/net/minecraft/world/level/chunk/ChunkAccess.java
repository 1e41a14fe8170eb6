// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A 16 x height x 16 column of block states, kept in 16-high sections made on the first write
 * (a missing section is all air), and the block entities of the column.
 */
public class ChunkAccess
{
    private final ChunkPos pos;
    private final int minY;
    private final BlockState[][] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public ChunkAccess(ChunkPos pos, int minY, int height)
    {
        this.pos = pos;
        this.minY = minY;
        this.sections = new BlockState[height >> 4][];
    }

    public ChunkPos m_7697_()
    {
        return pos;
    }

    public BlockState m_8055_(BlockPos pos)
    {
        int y = pos.m_123342_() - minY;
        BlockState[] section = y < 0 || y >> 4 >= sections.length ? null : sections[y >> 4];
        BlockState state = section == null ? null : section[index(pos)];
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    /**
     * Returns the previous state. The position must lie in this chunk and its height range.
     */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving)
    {
        BlockState previous = m_8055_(pos);
        int section = (pos.m_123342_() - minY) >> 4;
        if (sections[section] == null)
            sections[section] = new BlockState[4096];
        sections[section][index(pos)] = state;
        return previous;
    }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos)
    {
        return blockEntities.get(pos);
    }

    public void m_142169_(BlockEntity blockEntity)
    {
        blockEntities.put(blockEntity.m_58899_().m_7949_(), blockEntity);
    }

    public void m_8114_(BlockPos pos)
    {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null)
            removed.m_7651_();
    }

    private static int index(BlockPos pos)
    {
        return (pos.m_123342_() & 15) << 8 | (pos.m_123343_() & 15) << 4 | (pos.m_123341_() & 15);
    }
}
