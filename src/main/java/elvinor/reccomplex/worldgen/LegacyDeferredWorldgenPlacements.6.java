package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Static state and per-call maintenance for deferred legacy placements. Pending entries can be
 * parked in a per-level planned store, stale decorations are dropped, and queued chunk hints and
 * ledger admissions are drained, each within a fixed per-call budget.
 */
public final class LegacyDeferredWorldgenPlacements {
    /**
     * Guards the counters, the admission queue and the chunk-hint queue. Work on a dequeued item
     * is done after the lock is released.
     */
    private static final Object LOCK = new Object();
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    /**
     * Keyed by Key, so a repeated admission for the same key collapses into one entry. Insertion
     * order makes draining first-in, first-out.
     */
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<>();
    /**
     * Used as an insertion-ordered set: each hint maps to itself, so repeated hints for the same
     * chunk stay a single entry.
     */
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<>();

    private static long plannedParked;
    private static long plannedSweepParked;
    private static long plannedShutdownPersisted;
    private static long plannedPruned;
    private static long ledgerPlanned;
    private static long ledgerCapSkipped;
    private static int lastLedgerAdmissionDrainCount;
    private static long unknownBoundsHydrated;
    private static long unknownBoundsParked;
    private static long unknownBoundsSkipped;
    private static long touchedChunkHintsDrained;
    private static long activeDecorationStaleSkipped;
    private static long activeDecorationSweepInspections;
    private static long activeDecorationSweepSkipped;
    private static long activeStoredDecorationStaleSkipped;
    /**
     * Long.MIN_VALUE means no sweep has run yet, so the next sweep starts at index 0.
     */
    private static long lastStaleParkSweepOrder = Long.MIN_VALUE;
    private static long lastActiveWaitSweepOrder = Long.MIN_VALUE;

    enum ProcessResult {
        WAITING,
        IN_PROGRESS,
        PLANNED,
        PLACED,
        SKIPPED
    }

    private enum PlannedParkSource {
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    private record ChunkHint(String dimensionId, int chunkX, int chunkZ) {
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public int chunkCount() {
            // Bounds are inclusive on both axes, so this is only meaningful when max >= min. For
            // example, min 0 and max 2 on both axes gives 3 * 3 = 9 chunks.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(
            String structureId,
            ResourceKey<Level> dimension,
            BlockPos origin,
            String transform,
            String status) {
    }

    private record LedgerAdmission(Key key, int estimatedBlocks, ChunkBounds chunkBounds) {
    }

    private static void hydrateUnknownBoundsPlacement(MinecraftServer server, PendingPlacement pending) {
        // Without a dimension, or a level for it, the bounds cannot be computed, so the entry is
        // dropped and counted as an unknown-bounds skip.
        if (pending.key().dimension() == null) {
            removePending(pending.key());
            recordUnknownBoundsSkipped(pending.key(), "missing-dimension");
            return;
        }
        ServerLevel level = server.m_129880_(pending.key().dimension());
        if (level == null) {
            removePending(pending.key());
            recordUnknownBoundsSkipped(pending.key(), "missing-dimension");
            return;
        }
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC worldgen structure '{}': unknown structure while hydrating queue bounds", pending.key().structureId());
                removePending(pending.key());
                recordUnknownBoundsSkipped(pending.key(), "missing");
                return;
            }
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            LegacyPlacementTarget writeTarget = writeTarget(frameTarget, pending.key().origin(), blockCollection, pending.key().transform());
            ChunkBounds bounds = chunkBounds(writeTarget, pending.key().origin(), blockCollection);
            // Bounds are cached before the park decision, so an entry left in the queue carries
            // known bounds into later stale sweeps.
            pending.cacheChunkBounds(bounds);
            synchronized (LOCK) {
                unknownBoundsHydrated++;
            }
            boolean loaded = chunksLoaded(level, bounds);
            // When parking is not chosen, the entry stays pending with its bounds cached. A
            // WAITING result from parking also leaves it queued.
            if (shouldParkAfterPassiveWait(pending.ageTicks(), bounds, loaded)) {
                ProcessResult result = parkPending(server, pending, bounds, "hydrate", PlannedParkSource.HYDRATE);
                if (result == ProcessResult.PLANNED || result == ProcessResult.SKIPPED) {
                    removePending(pending.key());
                    recordProcessedDecoration(pending.key(), result);
                    // A SKIPPED result from parking does not pass through
                    // recordUnknownBoundsSkipped, so the counter is bumped here. PLANNED is
                    // counted by recordPlannedPark under HYDRATE instead.
                    if (result == ProcessResult.SKIPPED) {
                        synchronized (LOCK) {
                            unknownBoundsSkipped++;
                        }
                    }
                }
            }
        } catch (IOException | LegacyStructureLoadException e) {
            RecurrentComplex.LOGGER.warn("Failed to hydrate deferred legacy RC worldgen structure '{}' bounds", pending.key().structureId(), e);
            removePending(pending.key());
            recordUnknownBoundsSkipped(pending.key(), "load-failed");
        } catch (RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Unexpected deferred legacy RC worldgen bounds hydration failure for '{}'", pending.key().structureId(), e);
            removePending(pending.key());
            recordUnknownBoundsSkipped(pending.key(), "failed");
        }
    }

    private static void sweepStalePendingPlacements(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }
        // Resume round-robin after the last inspected placement so every entry is eventually visited
        int start = staleParkingSweepStartIndex(snapshot);
        int inspected = 0;
        int parked = 0;
        // At most 32 entries are inspected and 8 removed per call, which bounds per-tick work.
        // offset < size keeps a small queue from being visited twice in one call.
        for (int offset = 0; offset < snapshot.size() && inspected < 32 && parked < 8; offset++) {
            PendingPlacement pending = snapshot.get((start + offset) % snapshot.size());
            inspected++;
            // The cursor is set before any removal or continue, so the next sweep resumes after
            // this entry even when it was dropped.
            lastStaleParkSweepOrder = pending.enqueueOrder();
            ChunkBounds bounds = pending.knownChunkBounds();
            // Unknown bounds count as not loaded, and chunksLoaded is only called when bounds
            // exist.
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
            if (shouldSweepParkPendingPlacement(pending.activePlacement() != null, bounds, pending.ageTicks(), loaded)) {
                // Complement tasks are never stored durably. They are dropped here and use up the
                // park budget.
                if (pending.key().complementTask()) {
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-waiting"));
                    removePending(pending.key());
                    parked++;
                    continue;
                }
                ProcessResult result = parkPending(server, pending, bounds, "sweep", PlannedParkSource.SWEEP);
                // WAITING leaves the entry queued for a later sweep and does not count against the
                // park budget.
                if (result == ProcessResult.PLANNED || result == ProcessResult.SKIPPED) {
                    removePending(pending.key());
                    recordProcessedDecoration(pending.key(), result);
                    parked++;
                }
            }
        }
    }

    /**
     * Returns the first entry enqueued after the last one inspected. It wraps to 0 on the first
     * sweep or when no later entry remains.
     */
    private static int staleParkingSweepStartIndex(List<PendingPlacement> snapshot) {
        if (lastStaleParkSweepOrder == Long.MIN_VALUE) {
            return 0;
        }
        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i).enqueueOrder() > lastStaleParkSweepOrder) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Test hooks that combine waiting and last-progress ages through effectiveActiveStaleAgeTicks,
     * just as the live sweep derives its age.
     */
    static boolean shouldSweepSkipStaleActiveDecorationForTests(Key key, boolean activeScriptExpansion, int waitingAgeTicks, int lastProgressAgeTicks) {
        return shouldSkipStaleActiveDecoration(key, activeScriptExpansion, effectiveActiveStaleAgeTicks(waitingAgeTicks, lastProgressAgeTicks));
    }

    static boolean shouldPruneStoredActiveDecorationForTests(Key key, boolean activeScriptExpansion, int waitingAgeTicks, int lastProgressAgeTicks, boolean chunksLoaded) {
        return shouldPruneStoredActiveDecoration(key, activeScriptExpansion, effectiveActiveStaleAgeTicks(waitingAgeTicks, lastProgressAgeTicks), chunksLoaded);
    }

    private static void sweepStaleActiveDecorations(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }
        int start = activeWaitSweepStartIndex(snapshot);
        int inspected = 0;
        int skipped = 0;
        long tick = server.m_129921_();
        // Same budget as the stale-park sweep: 32 inspections and 8 removals. Entries without an
        // active placement still use up inspections.
        for (int offset = 0; offset < snapshot.size() && inspected < 32 && skipped < 8; offset++) {
            PendingPlacement pending = snapshot.get((start + offset) % snapshot.size());
            inspected++;
            lastActiveWaitSweepOrder = pending.enqueueOrder();
            if (pending.activePlacement() == null) {
                continue;
            }
            ChunkBounds bounds = pending.activeChunkBounds();
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
            // An active decoration is dropped only when its chunks are not loaded or its bounds
            // are unknown, and only once it counts as stale.
            if (!loaded && shouldSkipStaleActiveDecoration(pending.key(), pending.activeScriptExpansion(), pending.activeStaleAgeTicks(tick))) {
                removePending(pending.key());
                recordActiveDecorationStaleSkip(pending.key(), "sweep");
                skipped++;
            }
        }
        if (inspected > 0 || skipped > 0) {
            synchronized (LOCK) {
                activeDecorationSweepInspections += inspected;
                activeDecorationSweepSkipped += skipped;
            }
        }
    }

    private static int activeWaitSweepStartIndex(List<PendingPlacement> snapshot) {
        if (lastActiveWaitSweepOrder == Long.MIN_VALUE) {
            return 0;
        }
        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i).enqueueOrder() > lastActiveWaitSweepOrder) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Active placements report WAITING before any store is touched. Complement tasks and entries
     * with no level report SKIPPED, and callers remove entries on both PLANNED and SKIPPED.
     */
    private static ProcessResult parkPending(MinecraftServer server, PendingPlacement pending, ChunkBounds chunkBounds, String reason, PlannedParkSource source) {
        if (pending.activePlacement() != null) {
            return ProcessResult.WAITING;
        }
        if (pending.key().complementTask()) {
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-waiting"));
            return ProcessResult.SKIPPED;
        }
        if (pending.key().dimension() == null) {
            return ProcessResult.SKIPPED;
        }
        ServerLevel level = server.m_129880_(pending.key().dimension());
        if (level == null) {
            return ProcessResult.SKIPPED;
        }
        LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.get(level);
        return parkPendingInStore(pending, chunkBounds, store, RCConfig.legacyWorldgenMaxStoredPlacements(), reason, source);
    }

    private static ProcessResult parkPendingInStore(PendingPlacement pending, ChunkBounds chunkBounds, LegacyPlannedWorldgenPlacements store, int cap, String reason, PlannedParkSource source) {
        // Entries that would not persist are dropped instead of stored, and counted as stale
        // decoration skips.
        if (!shouldPersistPlannedPlacement(pending.key())) {
            recordDecorationStaleSkip(pending.key());
            if (shouldLogPlacementDetails(pending.key())) {
                RecurrentComplex.LOGGER.debug("Skipped stale deferred legacy RC decoration '{}' at {} instead of storing it durably (reason={}, age={}t)",
                        pending.key().structureId(), pending.key().origin().m_123344_(), reason, pending.ageTicks());
            }
            return ProcessResult.SKIPPED;
        }
        LegacyPlannedWorldgenPlacements.StoredPlacement stored = LegacyPlannedWorldgenPlacements.StoredPlacement.from(
                pending.key(),
                pending.estimatedBlocks(),
                chunkBounds,
                pending.ageTicks());
        // A full store yields SKIPPED, so the caller removes the pending entry and it is lost
        // rather than retried.
        if (!store.add(stored, cap)) {
            long skipped = recordPlannedCapSkip(pending.key());
            // The warning is throttled by the running skip count.
            if (shouldLogPressureSkip(skipped)) {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC {} structure '{}' at {}: planned-placement store is full ({}/{})",
                        LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(), pending.key().origin().m_123344_(), store.count(), cap);
            }
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "planned-cap-skip"));
            return ProcessResult.SKIPPED;
        }
        recordPlannedPark(source, 1);
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug("Parked deferred legacy RC {} structure '{}' at {} as planned placement (reason={}, chunks={}..{}, {}..{}, age={}t)",
                    LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(), pending.key().origin().m_123344_(), reason,
                    chunkBounds.minChunkX(), chunkBounds.maxChunkX(), chunkBounds.minChunkZ(), chunkBounds.maxChunkZ(), pending.ageTicks());
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "planned"));
        return ProcessResult.PLANNED;
    }

    /**
     * plannedParked counts every source. Only SWEEP, SHUTDOWN and HYDRATE have their own counters,
     * so PASSIVE and SCRIPT_CHILD_OVERFLOW appear only in the total. Non-positive counts are
     * ignored.
     */
    private static void recordPlannedPark(PlannedParkSource source, int count) {
        if (count <= 0) {
            return;
        }
        synchronized (LOCK) {
            plannedParked += count;
            if (source == PlannedParkSource.SWEEP) {
                plannedSweepParked += count;
            } else if (source == PlannedParkSource.SHUTDOWN) {
                plannedShutdownPersisted += count;
            } else if (source == PlannedParkSource.HYDRATE) {
                unknownBoundsParked += count;
            }
        }
    }

    private static void recordUnknownBoundsSkipped(Key key, String status) {
        synchronized (LOCK) {
            unknownBoundsSkipped++;
        }
        recordProcessedDecoration(key, ProcessResult.SKIPPED);
        addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), status));
    }

    private static void pruneEphemeralPlannedPlacements(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            pruneEphemeralPlannedPlacements(level);
        }
    }

    private static void pruneEphemeralPlannedPlacements(ServerLevel level) {
        if (level == null) {
            return;
        }
        LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.getIfPresent(level);
        if (store == null || store.count() <= 0) {
            return;
        }

        // Removes stored entries that shouldPersistPlannedPlacement now rejects.
        List<LegacyPlannedWorldgenPlacements.StoredPlacement> removed = store.removeIf(placement -> !shouldPersistPlannedPlacement(placement.key()));
        if (removed.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            plannedPruned += removed.size();
        }
        // Only the first removed entry goes to the recent list, so a large prune adds one record.
        LegacyPlannedWorldgenPlacements.StoredPlacement sample = removed.get(0);
        addRecent(new RecentPlacement(sample.key().structureId(), sample.key().dimension(), sample.key().origin(), sample.key().transform().serializedName(), "planned-pruned"));
        RecurrentComplex.LOGGER.info("Pruned {} stale legacy RC decoration planned placement(s) from {} planned store; decoration catch-up is ephemeral under fast-flight pressure",
                removed.size(), level.m_46472_().m_135782_());
    }

    private static void pruneStaleStoredActiveDecorations(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // A budget of 8 removals is shared across all levels per call. It is passed to removeIf as
        // the limit and reduced after each level.
        int remaining = 8;
        for (ServerLevel level : server.m_129785_()) {
            if (remaining <= 0) {
                return;
            }
            LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.getIfPresent(level);
            if (store == null || store.count() <= 0) {
                continue;
            }
            List<LegacyActiveWorldgenPlacements.StoredActivePlacement> removed = store.removeIf(
                    placement -> shouldPruneStoredActiveDecoration(server, placement),
                    remaining);
            if (removed.isEmpty()) {
                continue;
            }
            remaining -= removed.size();
            synchronized (LOCK) {
                activeStoredDecorationStaleSkipped += removed.size();
                activeDecorationStaleSkipped += removed.size();
            }
            for (LegacyActiveWorldgenPlacements.StoredActivePlacement placement : removed) {
                addRecent(new RecentPlacement(placement.key().structureId(), placement.key().dimension(), placement.key().origin(), placement.key().transform().serializedName(), "active-stored-decoration-stale-skip"));
            }
            // The throttle reads the cumulative counter after it has been updated.
            if (shouldLogPressureSkip(activeStoredDecorationStaleSkipped)) {
                RecurrentComplex.LOGGER.info("Pruned {} stale stored active legacy RC decoration placement(s) from {} active store; already-started far-away decoration catch-up remains ephemeral under fast-flight pressure",
                        removed.size(), level.m_46472_().m_135782_());
            }
        }
    }

    private static void drainTouchedChunkHints(MinecraftServer server) {
        if (server == null) {
            return;
        }
        int drained = 0;
        // At most 16 hints are handled per call. Each hint is removed under the lock and processed
        // outside it.
        while (drained < 16) {
            ChunkHint hint;
            synchronized (LOCK) {
                Iterator<ChunkHint> iterator = TOUCHED_CHUNK_HINTS.keySet().iterator();
                if (!iterator.hasNext()) {
                    return;
                }
                hint = iterator.next();
                iterator.remove();
                touchedChunkHintsDrained++;
            }
            // A hint whose dimension matches no level is still consumed and counted, but does
            // nothing.
            ServerLevel level = levelForDimension(server, hint.dimensionId());
            if (level != null) {
                // Pruning runs first, so stale planned entries are removed before planned
                // placements around this chunk are resumed.
                pruneEphemeralPlannedPlacements(level);
                resumeActivePlacements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2);
                resumePlannedPlacements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2, false);
                enqueueLedgerComplements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2);
            }
            drained++;
        }
    }

    /**
     * Linear scan that compares the string form of each level's dimension id. Returns null for a
     * null server or id, or when nothing matches.
     */
    private static ServerLevel levelForDimension(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            if (dimensionId.equals(level.m_46472_().m_135782_().toString())) {
                return level;
            }
        }
        return null;
    }

    private static int drainLedgerAdmissions(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        // A negative config value is treated as 0. Zero disables draining and resets the last
        // drain count.
        int limit = Math.max(0, RCConfig.legacyWorldgenMaxLedgerAdmissionsPerTick());
        if (limit <= 0) {
            synchronized (LOCK) {
                lastLedgerAdmissionDrainCount = 0;
            }
            return 0;
        }
        int drained = 0;
        while (drained < limit) {
            LedgerAdmission admission;
            synchronized (LOCK) {
                // Dequeues in insertion order under the lock, then processes the admission outside
                // it.
                Iterator<LedgerAdmission> iterator = LEDGER_ADMISSIONS.values().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                admission = iterator.next();
                iterator.remove();
            }
            drainLedgerAdmission(server, admission);
            drained++;
        }
        synchronized (LOCK) {
            lastLedgerAdmissionDrainCount = drained;
        }
        return drained;
    }

    private static void drainLedgerAdmission(MinecraftServer server, LedgerAdmission admission) {
        Key key = admission.key();
        // With chunk complements disabled, the admission bypasses the ledger and goes straight to
        // the pending queue.
        if (!RCConfig.legacyWorldgenChunkComplementsEnabled()) {
            enqueue(key, admission.estimatedBlocks(), admission.chunkBounds());
            return;
        }
        if (key.dimension() == null) {
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "ledger-admission-skip"));
            return;
        }
        ServerLevel level = server.m_129880_(key.dimension());
        if (level == null) {
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "ledger-admission-skip"));
            return;
        }
        LegacyGenerationLedger ledger = LegacyGenerationLedger.get(level);
        // An admission whose key is already in the ledger is dropped silently, with no counter or
        // recent entry.
        if (ledger.contains(key)) {
            return;
        }
        if (!ledger.add(LegacyGenerationLedger.Entry.from(key, admission.estimatedBlocks(), admission.chunkBounds()),
                RCConfig.legacyWorldgenMaxGenerationLedgerEntries())) {
            long skipped;
            synchronized (LOCK) {
                ledgerCapSkipped++;
                // The count is read under the same lock, so the throttle sees this increment.
                skipped = ledgerCapSkipped;
            }
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "ledger-cap-skip"));
            if (shouldLogPressureSkip(skipped)) {
                RecurrentComplex.LOGGER.warn("Skipped legacy RC natural structure '{}' at {}: generation ledger is full ({}/{})",
                        key.structureId(), key.origin().m_123344_(), ledger.stats(level.m_7654_(), 0).entries(), RCConfig.legacyWorldgenMaxGenerationLedgerEntries());
            }
            return;
        }
        synchronized (LOCK) {
            ledgerPlanned++;
        }
        addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "ledger-planned"));
    }
}
