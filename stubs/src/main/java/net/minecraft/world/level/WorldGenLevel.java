// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor
{
    ServerLevel m_6018_();

    long m_7328_();

    /**
     * Whether a feature may write at the position; a level allows every position.
     */
    default boolean m_180807_(BlockPos pos)
    {
        return true;
    }
}
