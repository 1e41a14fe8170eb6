/*
 * Keeps per-player undo history for structure operations and replays it into a server level.
 * CaptureTarget wraps a placement target and snapshots each position before its first write, and
 * it also records the UUIDs of entities it spawns. Its entry method turns these into an Entry,
 * which push stores newest-first in a bounded per-player stack. restoreLatest checks the dimension
 * and chunk loading before writing anything, then restores block states and block entity data,
 * removes spawned entities, and pops the entry only once it has been applied. snapshotSelection
 * builds the same Entry form for a box region, and a logout listener clears a player's history.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reccomplex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyUndoManager {
    public static final LegacyUndoManager INSTANCE = new LegacyUndoManager();
    /**
     * Per-player cap: pushing an eleventh entry drops the oldest one.
     */
    public static final int MAX_HISTORY = 10;

    /**
     * Each stack holds the newest entry first. A player with no history has no map key, and peek,
     * size and restoreLatest all treat that as empty.
     */
    private final Map<UUID, Deque<Entry>> history = new ConcurrentHashMap<>();

    /**
     * Null ids and entries with neither blocks nor entities are ignored, so an operation that
     * changed nothing never hides a real undo step.
     */
    public synchronized void push(UUID playerId, Entry entry) {
        if (playerId == null || entry == null || entry.isEmpty()) {
            return;
        }
        Deque<Entry> stack = history.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        stack.addFirst(entry);
        while (stack.size() > MAX_HISTORY) {
            stack.removeLast();
        }
    }

    public synchronized Optional<Entry> peek(UUID playerId) {
        Deque<Entry> stack = history.get(playerId);
        return stack == null || stack.isEmpty() ? Optional.empty() : Optional.of(stack.peekFirst());
    }

    public synchronized int size(UUID playerId) {
        Deque<Entry> stack = history.get(playerId);
        return stack == null ? 0 : stack.size();
    }

    public synchronized void clear(UUID playerId) {
        history.remove(playerId);
    }

    /**
     * Only the front entry is examined. On a dimension mismatch or an unloaded chunk the entry
     * stays on the stack and the level is left untouched, so the same undo can be tried again
     * later.
     */
    public synchronized RestoreResult restoreLatest(ServerLevel level, UUID playerId) {
        Deque<Entry> stack = history.get(playerId);
        if (stack == null || stack.isEmpty()) {
            return RestoreResult.empty();
        }

        Entry entry = stack.peekFirst();
        // Built the same way as the dimension string that snapshotSelection and
        // CaptureTarget.entry store, so the same dimension compares equal as a string.
        String currentDimension = level.m_46472_().m_135782_().toString();
        if (!entry.dimension().equals(currentDimension)) {
            return RestoreResult.dimensionMismatch(entry, currentDimension);
        }

        Optional<BlockPos> unloaded = firstUnloadedPosition(level, entry.blocks());
        if (unloaded.isPresent()) {
            return RestoreResult.unloaded(entry, unloaded.get());
        }

        // A position is counted only when the write call returns true. The state read just before
        // the write is passed, together with the restored state, to the following update call.
        int blocksRestored = 0;
        for (BlockSnapshot snapshot : entry.blocks()) {
            BlockState previous = level.m_8055_(snapshot.pos());
            if (level.m_7731_(snapshot.pos(), snapshot.state(), 3)) {
                level.m_7260_(snapshot.pos(), previous, snapshot.state(), 3);
                blocksRestored++;
            }
        }
        // Block entity data is applied in a second pass, after every block state is back in place,
        // so restoreBlockEntity can find the block entities of the restored blocks.
        for (BlockSnapshot snapshot : entry.blocks()) {
            restoreBlockEntity(level, snapshot);
        }

        int entitiesRemoved = 0;
        int entitiesMissing = 0;
        // An entity that can no longer be found is counted as missing instead of stopping the
        // undo.
        for (UUID entityId : entry.spawnedEntities()) {
            Entity entity = level.m_8791_(entityId);
            if (entity == null) {
                entitiesMissing++;
                continue;
            }
            entity.m_146870_();
            entitiesRemoved++;
        }

        stack.removeFirst();
        // Removing the emptied stack keeps the rule that a player with no history has no map key.
        if (stack.isEmpty()) {
            history.remove(playerId);
        }
        return RestoreResult.restored(entry, blocksRestored, entitiesRemoved, entitiesMissing);
    }

    /**
     * Records the current state of every position in the selection box without changing the level;
     * the resulting entry lists no entities. Unlike the other history methods, it is not
     * synchronized and touches no shared state.
     */
    public Entry snapshotSelection(ServerLevel level, LegacySelection selection, String label) {
        Map<BlockPos, BlockSnapshot> snapshots = new LinkedHashMap<>();
        for (BlockPos pos : BlockPos.m_121940_(selection.lower(), selection.upper())) {
            snapshots.put(pos.m_7949_(), capture(level, pos));
        }
        return new Entry(label, level.m_46472_().m_135782_().toString(), List.copyOf(snapshots.values()), Set.of());
    }

    public CaptureTarget captureTarget(ServerLevel level) {
        return new CaptureTarget(LegacyPlacementTarget.server(level));
    }

    public CaptureTarget captureTarget(LegacyPlacementTarget target) {
        return new CaptureTarget(target);
    }

    /**
     * Checks one snapshot per chunk and returns the position of the first snapshot whose chunk
     * lookup gives null. Chunk coordinates use floor division, so x = -1 lies in chunk -1 and x =
     * 17 in chunk 1. The key packs chunkX into the high 32 bits and chunkZ into the low 32 bits,
     * so chunk (1, -1) becomes 0x00000001FFFFFFFF.
     */
    static Optional<BlockPos> firstUnloadedPosition(ServerLevel level, Collection<BlockSnapshot> snapshots) {
        Set<Long> visitedChunks = new LinkedHashSet<>();
        for (BlockSnapshot snapshot : snapshots) {
            int chunkX = Math.floorDiv(snapshot.pos().m_123341_(), 16);
            int chunkZ = Math.floorDiv(snapshot.pos().m_123343_(), 16);
            long chunkKey = ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
            if (!visitedChunks.add(chunkKey)) {
                continue;
            }
            if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                return Optional.of(snapshot.pos());
            }
        }
        return Optional.empty();
    }

    private static BlockSnapshot capture(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        BlockEntity blockEntity = level.m_7702_(pos);
        CompoundTag blockEntityTag = blockEntity == null ? null : blockEntity.m_187480_();
        return new BlockSnapshot(pos.m_7949_(), state, Optional.ofNullable(blockEntityTag));
    }

    /**
     * There are four cases. If there is saved data and a block entity is present, the data is
     * loaded into it. If there is saved data but no block entity, the position is skipped. If
     * there is no saved data but a block entity is present, it is discarded through
     * LegacyBlockEntityCleaner. If there is neither, nothing happens.
     */
    private static void restoreBlockEntity(ServerLevel level, BlockSnapshot snapshot) {
        BlockEntity blockEntity = level.m_7702_(snapshot.pos());
        if (snapshot.blockEntityTag().isPresent()) {
            if (blockEntity == null) {
                return;
            }
            CompoundTag tag = snapshot.blockEntityTag().get().m_6426_();
            // The stored tag is given the snapshot's own coordinates under x, y and z before it is
            // loaded into the block entity.
            tag.m_128405_("x", snapshot.pos().m_123341_());
            tag.m_128405_("y", snapshot.pos().m_123342_());
            tag.m_128405_("z", snapshot.pos().m_123343_());
            blockEntity.m_142466_(tag);
            blockEntity.m_6596_();
            level.m_7260_(snapshot.pos(), snapshot.state(), snapshot.state(), 3);
            return;
        }
        if (blockEntity != null) {
            LegacyBlockEntityCleaner.discard(level, snapshot.pos());
        }
    }

    /**
     * History lives only in memory and is dropped at logout, so undo does not survive a reconnect.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            INSTANCE.clear(player.m_20148_());
        }
    }

    public record Entry(String label, String dimension, List<BlockSnapshot> blocks, Set<UUID> spawnedEntities) {
        /**
         * Replaces nulls with defaults and copies the collections into immutable ones, so later
         * changes to a capture's maps do not alter entries already stored.
         */
        public Entry {
            label = label == null || label.isBlank() ? "RC operation" : label;
            dimension = dimension == null ? "" : dimension;
            blocks = blocks == null ? List.of() : List.copyOf(blocks);
            spawnedEntities = spawnedEntities == null ? Set.of() : Set.copyOf(spawnedEntities);
        }

        public boolean isEmpty() {
            return blocks.isEmpty() && spawnedEntities.isEmpty();
        }
    }

    public record BlockSnapshot(BlockPos pos, BlockState state, Optional<CompoundTag> blockEntityTag) {
        public BlockSnapshot {
            pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
            blockEntityTag = blockEntityTag == null ? Optional.empty() : blockEntityTag.map(CompoundTag::m_6426_);
        }
    }

    public enum Status {
        EMPTY,
        DIMENSION_MISMATCH,
        CHUNK_UNLOADED,
        RESTORED
    }

    /**
     * Only the fields that fit the status are filled in. The entry is null for EMPTY,
     * currentDimension is set only for DIMENSION_MISMATCH, firstUnloaded only for CHUNK_UNLOADED,
     * and the three counts only for RESTORED.
     */
    public record RestoreResult(
            Status status,
            Entry entry,
            String currentDimension,
            Optional<BlockPos> firstUnloaded,
            int blocksRestored,
            int entitiesRemoved,
            int entitiesMissing) {
        static RestoreResult empty() {
            return new RestoreResult(Status.EMPTY, null, "", Optional.empty(), 0, 0, 0);
        }

        static RestoreResult dimensionMismatch(Entry entry, String currentDimension) {
            return new RestoreResult(Status.DIMENSION_MISMATCH, entry, currentDimension, Optional.empty(), 0, 0, 0);
        }

        static RestoreResult unloaded(Entry entry, BlockPos pos) {
            return new RestoreResult(Status.CHUNK_UNLOADED, entry, "", Optional.of(pos), 0, 0, 0);
        }

        static RestoreResult restored(Entry entry, int blocksRestored, int entitiesRemoved, int entitiesMissing) {
            return new RestoreResult(Status.RESTORED, entry, "", Optional.empty(), blocksRestored, entitiesRemoved, entitiesMissing);
        }
    }

    /**
     * Placement target that forwards every call to the wrapped target and adds recording. setBlock
     * and discardBlockEntity snapshot the position before delegating, and all other methods pass
     * straight through.
     */
    public static final class CaptureTarget implements LegacyPlacementTarget {
        private final LegacyPlacementTarget delegate;
        private final Map<BlockPos, BlockSnapshot> snapshots = new LinkedHashMap<>();
        private final Set<UUID> spawnedEntities = new LinkedHashSet<>();

        private CaptureTarget(LegacyPlacementTarget delegate) {
            this.delegate = delegate;
        }

        public Entry entry(String label) {
            return entry(label, dimension().m_135782_().toString());
        }

        public Entry entry(String label, String dimension) {
            return new Entry(label, dimension, List.copyOf(snapshots.values()), Set.copyOf(spawnedEntities));
        }

        public int capturedBlockCount() {
            return snapshots.size();
        }

        public int spawnedEntityCount() {
            return spawnedEntities.size();
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return delegate.getBlockState(pos);
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state) {
            capture(pos);
            return delegate.setBlock(pos, state);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return delegate.getBlockEntity(pos);
        }

        @Override
        public void discardBlockEntity(BlockPos pos) {
            capture(pos);
            delegate.discardBlockEntity(pos);
        }

        /**
         * An entity is recorded only when the wrapped target accepted it, so undo never tries to
         * remove an entity that was never added.
         */
        @Override
        public boolean addFreshEntity(Entity entity) {
            boolean added = delegate.addFreshEntity(entity);
            if (added) {
                spawnedEntities.add(entity.m_20148_());
            }
            return added;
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
            delegate.markBlockUpdated(pos);
        }

        @Override
        public BlockPos worldPosition(BlockPos pos) {
            return delegate.worldPosition(pos);
        }

        @Override
        public boolean allowsWrite(BlockPos pos) {
            return delegate.allowsWrite(pos);
        }

        /**
         * Only the first capture of each position is kept. After several writes to one block, the
         * snapshot still holds the state from before the whole operation.
         */
        private void capture(BlockPos pos) {
            BlockPos immutable = pos.m_7949_();
            if (snapshots.containsKey(immutable)) {
                return;
            }
            BlockState state = delegate.getBlockState(pos);
            BlockEntity blockEntity = delegate.getBlockEntity(pos);
            CompoundTag tag = blockEntity == null ? null : blockEntity.m_187480_();
            snapshots.put(immutable, new BlockSnapshot(immutable, state, Optional.ofNullable(tag)));
        }
    }
}
