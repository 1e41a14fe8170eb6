// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap
{
    public enum Types
    {
        WORLD_SURFACE_WG(state -> !state.m_60795_()),
        WORLD_SURFACE(state -> !state.m_60795_()),
        OCEAN_FLOOR_WG(BlockState::m_280555_);

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque)
        {
            this.isOpaque = isOpaque;
        }

        /**
         * The blocks that this heightmap counts.
         */
        public Predicate<BlockState> m_64299_()
        {
            return isOpaque;
        }
    }
}
