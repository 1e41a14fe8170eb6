/*
 * Abstracts the world reads and writes a legacy structure placement needs, so one placer can
 * target a live server level or a world-generation level. server and worldgen wrap each level type
 * directly. clippedToChunk wraps any target so that writes land only in one 16×16 chunk column and
 * reads outside it return air unless that chunk is loaded. Defaults treat positions as already in
 * world space and allow every write. Placement code is expected to call allowsWrite or rely on the
 * write methods' return values to skip clipped positions.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * World operations needed while placing a converted legacy structure.
 */
public interface LegacyPlacementTarget {
    BlockState getBlockState(BlockPos pos);

    default boolean isFaceSturdy(BlockState state, BlockPos pos, Direction direction) {
        // Uses level() for the sturdiness check; Server and Worldgen override this to pass their
        // own level.
        return state.m_60783_(level(), pos, direction);
    }

    default boolean canSurvive(BlockState state, BlockPos pos) {
        ServerLevel level = level();
        // Without a server level, every state is reported as able to survive.
        return level == null || state.m_60710_(level, pos);
    }

    boolean setBlock(BlockPos pos, BlockState state);

    BlockEntity getBlockEntity(BlockPos pos);

    void discardBlockEntity(BlockPos pos);

    boolean addFreshEntity(Entity entity);

    ServerLevel level();

    ResourceKey<Level> dimension();

    int getSeaLevel();

    RandomSource random();

    void markBlockUpdated(BlockPos pos);

    default BlockPos worldPosition(BlockPos pos) {
        return pos;
    }

    default boolean allowsWrite(BlockPos pos) {
        return true;
    }

    static LegacyPlacementTarget server(ServerLevel level) {
        return new Server(level);
    }

    static LegacyPlacementTarget worldgen(WorldGenLevel level) {
        return new Worldgen(level);
    }

    static LegacyPlacementTarget clippedToChunk(LegacyPlacementTarget target, int chunkX, int chunkZ) {
        return new ChunkClip(target, chunkX, chunkZ);
    }

    /**
     * Writes straight into a ServerLevel and, after each successful write, sends a block-changed
     * notification with both the old and new state.
     */
    final class Server implements LegacyPlacementTarget {
        private final ServerLevel level;

        private Server(ServerLevel level) {
            this.level = level;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.m_8055_(pos);
        }

        @Override
        public boolean isFaceSturdy(BlockState state, BlockPos pos, Direction direction) {
            return state.m_60783_(level, pos, direction);
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state) {
            // Read before writing so the notification can carry the state that was replaced.
            BlockState previousState = level.m_8055_(pos);
            boolean placed = level.m_7731_(pos, state, 3);
            if (placed) {
                level.m_7260_(pos, previousState, state, 3);
            }
            return placed;
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return level.m_7702_(pos);
        }

        @Override
        public void discardBlockEntity(BlockPos pos) {
            LegacyBlockEntityCleaner.discard(level, pos);
        }

        @Override
        public boolean addFreshEntity(Entity entity) {
            return level.m_7967_(entity);
        }

        @Override
        public ServerLevel level() {
            return level;
        }

        @Override
        public ResourceKey<Level> dimension() {
            return level.m_46472_();
        }

        @Override
        public int getSeaLevel() {
            return level.m_5736_();
        }

        @Override
        public RandomSource random() {
            return level.m_213780_();
        }

        /**
         * Sends the current state as both old and new, re-notifying without changing the block.
         */
        @Override
        public void markBlockUpdated(BlockPos pos) {
            BlockState state = level.m_8055_(pos);
            level.m_7260_(pos, state, state, 3);
        }
    }

    /**
     * Writes through a WorldGenLevel. Post-write neighbour notification is skipped, and
     * markBlockUpdated only marks an existing block entity.
     */
    final class Worldgen implements LegacyPlacementTarget {
        private final WorldGenLevel level;

        private Worldgen(WorldGenLevel level) {
            this.level = level;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.m_8055_(pos);
        }

        @Override
        public boolean isFaceSturdy(BlockState state, BlockPos pos, Direction direction) {
            return state.m_60783_(level, pos, direction);
        }

        @Override
        public boolean canSurvive(BlockState state, BlockPos pos) {
            return state.m_60710_(level, pos);
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state) {
            // A position check on the level must pass before the write is attempted; otherwise
            // false is returned and nothing is written.
            return level.m_180807_(pos) && level.m_7731_(pos, state, 3);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return level.m_7702_(pos);
        }

        @Override
        public void discardBlockEntity(BlockPos pos) {
            LegacyBlockEntityCleaner.discard(level, pos);
        }

        @Override
        public boolean addFreshEntity(Entity entity) {
            return level.m_7967_(entity);
        }

        @Override
        public ServerLevel level() {
            // Derives the server level from the worldgen level, so dimension() and the inherited
            // checks use that level.
            return level.m_6018_();
        }

        @Override
        public ResourceKey<Level> dimension() {
            return level.m_6018_().m_46472_();
        }

        @Override
        public int getSeaLevel() {
            return level.m_5736_();
        }

        @Override
        public RandomSource random() {
            return level.m_213780_();
        }

        @Override
        public void markBlockUpdated(BlockPos pos) {
            // Positions without a block entity are ignored.
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity != null) {
                blockEntity.m_6596_();
            }
        }
    }

    /**
     * Restricts a delegate target to one chunk column at any height. Writes, block-entity access,
     * entity spawns and update marks outside it are dropped. Reads outside it are served only from
     * loaded chunks.
     */
    final class ChunkClip implements LegacyPlacementTarget {
        private final LegacyPlacementTarget delegate;
        private final int chunkX;
        private final int chunkZ;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;

        private ChunkClip(LegacyPlacementTarget delegate, int chunkX, int chunkZ) {
            this.delegate = delegate;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            // For example, chunkX -2 gives minX -32 and maxX -17, the same columns sameChunk
            // accepts through floorDiv.
            this.minX = chunkX << 4;
            this.maxX = minX + 15;
            this.minZ = chunkZ << 4;
            this.maxZ = minZ + 15;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Unloaded neighbours read as the same air state that raw internal air uses.
            if (!sameChunk(pos) && !chunkLoaded(pos)) return Blocks.f_50016_.m_49966_();
            return delegate.getBlockState(pos);
        }

        @Override
        public boolean isFaceSturdy(BlockState state, BlockPos pos, Direction direction) {
            // Faces in unloaded neighbouring chunks are never reported as sturdy.
            return (sameChunk(pos) || chunkLoaded(pos)) && delegate.isFaceSturdy(state, pos, direction);
        }

        @Override
        public boolean canSurvive(BlockState state, BlockPos pos) {
            return allowsWrite(pos) && delegate.canSurvive(state, pos);
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state) {
            return allowsWrite(pos) && delegate.setBlock(pos, state);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            // Returns null outside the chunk, just as a missing block entity does.
            return allowsWrite(pos) ? delegate.getBlockEntity(pos) : null;
        }

        @Override
        public void discardBlockEntity(BlockPos pos) {
            if (allowsWrite(pos)) {
                delegate.discardBlockEntity(pos);
            }
        }

        @Override
        public boolean addFreshEntity(Entity entity) {
            // Clipped by the entity's block position, so an entity whose position rounds into a
            // neighbouring chunk is not added.
            BlockPos pos = entity.m_20183_();
            return allowsWrite(pos) && delegate.addFreshEntity(entity);
        }

        @Override
        public ServerLevel level() {
            return delegate.level();
        }

        @Override
        public ResourceKey<Level> dimension() {
            return delegate.dimension();
        }

        @Override
        public int getSeaLevel() {
            return delegate.getSeaLevel();
        }

        @Override
        public RandomSource random() {
            return delegate.random();
        }

        @Override
        public void markBlockUpdated(BlockPos pos) {
            if (allowsWrite(pos)) {
                delegate.markBlockUpdated(pos);
            }
        }

        @Override
        public BlockPos worldPosition(BlockPos pos) {
            // Not clipped; coordinate mapping stays with the delegate.
            return delegate.worldPosition(pos);
        }

        @Override
        public boolean allowsWrite(BlockPos pos) {
            // Bounds are inclusive on both ends, and y is not limited.
            return pos.m_123341_() >= minX && pos.m_123341_() <= maxX
                    && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
        }

        private boolean sameChunk(BlockPos pos) {
            return Math.floorDiv(pos.m_123341_(), 16) == chunkX && Math.floorDiv(pos.m_123343_(), 16) == chunkZ;
        }

        private boolean chunkLoaded(BlockPos pos) {
            ServerLevel level = delegate.level();
            // A null level counts as not loaded. Otherwise a chunk lookup on the level that
            // returns non-null counts as loaded.
            return level != null && level.m_7726_().m_7131_(Math.floorDiv(pos.m_123341_(), 16), Math.floorDiv(pos.m_123343_(), 16)) != null;
        }
    }
}
