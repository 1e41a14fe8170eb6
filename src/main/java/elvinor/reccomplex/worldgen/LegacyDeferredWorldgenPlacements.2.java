package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

// Tracks deferred legacy worldgen placements: shared counters and queues, statistics records,
// pressure skip logging and queue statistics gathered from the pending, planned, active and ledger stores.
public final class LegacyDeferredWorldgenPlacements
{
    /**
     * Guards the maps, deque and counters below. lastServerTickCount is volatile instead and is
     * read without this lock.
     */
    private static final Object LOCK = new Object();
    /**
     * LinkedHashMap keeps insertion order, so iteration visits pending placements oldest-queued
     * first.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<>();
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<>();
    /**
     * Maps each hint to itself, so it acts as an insertion-ordered set that collapses duplicate
     * hints.
     */
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<>();

    private static long decorationQueued;
    private static long decorationPlaced;
    private static long decorationRejected;
    private static long decorationPressureSkipped;
    private static long decorationSkipped;
    private static long decorationDropped;
    private static long decorationExpired;
    private static long planningPressureSkipped;
    private static long plannedParked;
    private static long plannedSweepParked;
    private static long plannedShutdownPersisted;
    private static long plannedResumed;
    private static long plannedCapSkipped;
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<>();
    private static long plannedPruned;
    private static long activePlanned;
    private static long activeResumed;
    private static long activeResumeCapSkipped;
    private static long activeResumeFailed;
    private static long ledgerPlanned;
    private static long ledgerComplementQueued;
    private static long ledgerComplementPlaced;
    private static long ledgerCompleted;
    private static long ledgerCapSkipped;
    private static long ledgerAdmissionRequested;
    private static long ledgerAdmissionSkipped;
    private static int lastLedgerAdmissionDrainCount;
    private static int lastLedgerComplementScanChunks;
    private static long decorationStaleSkipped;
    private static long activeWaitingEvents;
    private static long unknownBoundsHydrated;
    private static long unknownBoundsParked;
    private static long unknownBoundsSkipped;
    private static int worldgenPlanningInFlight;
    private static long planningInflightSkipped;
    private static long catalogWarmupSkipped;
    private static long touchedChunkHintsRecorded;
    private static long touchedChunkHintsDrained;
    private static long touchedChunkHintOverflow;
    private static long watchdogLastStallEpochMillis;
    private static long watchdogLastSuppressedEpochMillis;
    private static long watchdogLastPauseSuppressedEpochMillis;
    private static long watchdogDumps;
    private static long watchdogSuppressed;
    private static long watchdogPauseSuppressed;
    private static long activeDecorationStaleSkipped;
    private static long activeDecorationSweepInspections;
    private static long activeDecorationSweepSkipped;
    private static long activeDecorationStopSkipped;
    private static long activeStoredDecorationStaleSkipped;
    private static long activeLongWaitWarnings;
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;
    /**
     * Volatile so queueStats can read it without LOCK when no server is passed in.
     */
    private static volatile long lastServerTickCount;

    /**
     * Counts one decoration pressure skip and logs it on a throttle. Values are copied into locals
     * under LOCK so the debug call runs after the lock is released.
     */
    public static void recordDecorationPressureSkipped(int chunkX, int chunkZ)
    {
        long skipped;
        int pendingDecorations;
        int pendingTotal;
        synchronized (LOCK)
        {
            decorationPressureSkipped++;
            skipped = decorationPressureSkipped;
            pendingDecorations = decorationPendingCountLocked();
            pendingTotal = PENDING.size();
        }
        // Runs outside LOCK so logger work never holds up other threads waiting on the queues.
        if (shouldLogPressureSkip(skipped))
        {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC decoration selection near chunk {}, {}: deferred queue has {} decoration / {} total pending placement(s) ({} decoration pressure skip(s) so far)", chunkX, chunkZ, pendingDecorations, pendingTotal, skipped);
        }
    }

    /**
     * Same pattern as the decoration variant but with its own counter, so the two throttles
     * advance independently.
     */
    public static void recordPlanningPressureSkipped(int chunkX, int chunkZ)
    {
        long skipped;
        int pendingTotal;
        int capacity;
        int readyBacklog;
        int activeBacklog;
        synchronized (LOCK)
        {
            planningPressureSkipped++;
            skipped = planningPressureSkipped;
            pendingTotal = PENDING.size();
            capacity = planningQueueCapacity();
            // These backlog figures are cached values read as they stand, not recomputed here.
            readyBacklog = cachedReadyBacklog;
            activeBacklog = cachedActiveBacklog;
        }
        if (shouldLogPressureSkip(skipped))
        {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC worldgen selection near chunk {}, {}: deferred queue has {} / {} pending placement(s), readyBacklog={}, activePhased={} ({} global pressure skip(s) so far)",
                chunkX, chunkZ, pendingTotal, capacity, readyBacklog, activeBacklog, skipped);
        }
    }

    // Logs only the first skip and every 64th one after it.
    static boolean shouldLogPressureSkip(long skipped)
    {
        // For example, skip counts 1, 64, 128 and 192 are logged and 2 through 63 are not.
        return skipped == 1L || skipped % 64L == 0L;
    }

    /**
     * Takes every value under one LOCK hold, so pending counts and totals are consistent with each
     * other.
     */
    public static DecorationStats decorationStats()
    {
        synchronized (LOCK)
        {
            return new DecorationStats(
                decorationPendingCountLocked(),
                PENDING.size(),
                decorationQueueCapacity(),
                decorationQueued,
                decorationPlaced,
                decorationRejected,
                decorationPressureSkipped,
                decorationSkipped,
                decorationDropped,
                decorationExpired,
                decorationStaleSkipped
            );
        }
    }

    /**
     * Builds a point-in-time report. The pending snapshot is classified without LOCK, the counters
     * are then copied in a single locked block, and the per-level stores are scanned after that.
     * The three parts may therefore describe slightly different moments.
     */
    public static QueueStats queueStats(MinecraftServer server)
    {
        List<PendingPlacement> snapshot = pendingSnapshot();
        Map<String, Integer> byType = new HashMap<>();
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int active = 0;
        int activeLoaded = 0;
        int activeWaiting = 0;
        int oldestAge = 0;
        List<QueueSample> samples = new ArrayList<>();
        // Falls back to the last recorded tick when no server is given, so active age fields still
        // have a reference tick.
        long serverTick = server == null ? lastServerTickCount : server.m_129921_();
        for (PendingPlacement pending : snapshot)
        {
            byType.merge(displayGenerationType(pending.key()), 1, Integer::sum);
            oldestAge = Math.max(oldestAge, pending.ageTicks());
            // Active placements are counted both here and in exactly one of ready, waiting or
            // unknown below, so active is not added to those three.
            boolean activePlacement = pending.activePlacement() != null;
            if (activePlacement)
            {
                active++;
            }
            String state;
            ChunkBounds bounds = pending.knownChunkBounds();
            // Without known bounds it cannot be checked for loaded chunks. An active placement in
            // this state still counts as active-waiting, the same as one whose chunks are
            // unloaded.
            if (bounds == null)
            {
                unknown++;
                if (activePlacement)
                {
                    activeWaiting++;
                }
                state = activePlacement ? "active-waiting" : "unknown";
            }
            else if (chunksLoaded(server, pending.key().dimension(), bounds))
            {
                ready++;
                if (activePlacement)
                {
                    activeLoaded++;
                }
                state = activePlacement ? "active" : "ready";
            }
            else
            {
                waiting++;
                if (activePlacement)
                {
                    activeWaiting++;
                }
                state = activePlacement ? "active-waiting" : "waiting";
            }
            // Placements that should not warn when empty get a "complement-" prefix, for example
            // "complement-ready". This keeps them apart in samples without changing the counters.
            if (!shouldWarnEmptyPlacement(pending.key()))
            {
                state = "complement-" + state;
            }
            // Only the first 8 placements in snapshot order are sampled. Counts and byType still
            // cover every entry.
            if (samples.size() < 8)
            {
                samples.add(new QueueSample(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), displayGenerationType(pending.key()), pending.ageTicks(), pending.estimatedBlocks(), bounds, state, pending.activeStepCount(), pending.activeLastProgressAgeTicks(serverTick), pending.activeWaitingAgeTicks(serverTick), pending.activeStaleAgeTicks(serverTick)));
            }
        }
        long planningPressure;
        long decorationPressure;
        int pendingDecorations;
        long plannedParkedCount;
        long plannedSweepParkedCount;
        long plannedShutdownPersistedCount;
        long plannedResumedCount;
        long plannedCapSkippedCount;
        Map<String, Long> plannedCapSkippedByTypeCount;
        long plannedPrunedCount;
        long decorationStaleSkippedCount;
        long activeWaitingEventCount;
        long unknownBoundsHydratedCount;
        long unknownBoundsParkedCount;
        long unknownBoundsSkippedCount;
        int planningInFlightCount;
        long planningInflightSkippedCount;
        long catalogWarmupSkippedCount;
        int touchedChunkHintBacklogCount;
        long touchedChunkHintsRecordedCount;
        long touchedChunkHintsDrainedCount;
        long touchedChunkHintOverflowCount;
        long watchdogLastStallEpochMillisCount;
        long watchdogLastSuppressedEpochMillisCount;
        long watchdogLastPauseSuppressedEpochMillisCount;
        long watchdogDumpsCount;
        long watchdogSuppressedCount;
        long watchdogPauseSuppressedCount;
        long activeDecorationStaleSkippedCount;
        long activeDecorationSweepInspectionCount;
        long activeDecorationSweepSkippedCount;
        long activeDecorationStopSkippedCount;
        long activeStoredDecorationStaleSkippedCount;
        long activeLongWaitWarningCount;
        long ledgerPlannedCount;
        long ledgerComplementQueuedCount;
        long ledgerComplementPlacedCount;
        long ledgerCompletedCount;
        long ledgerCapSkippedCount;
        int pendingLedgerAdmissionsCount;
        long ledgerAdmissionRequestedCount;
        long ledgerAdmissionSkippedCount;
        int lastLedgerAdmissionDrainCountValue;
        int lastLedgerComplementScanChunksValue;
        // One lock hold so these counters agree with each other. The active* accessors called
        // later take LOCK again, so they may differ slightly from these values.
        synchronized (LOCK)
        {
            planningPressure = planningPressureSkipped;
            decorationPressure = decorationPressureSkipped;
            plannedParkedCount = plannedParked;
            plannedSweepParkedCount = plannedSweepParked;
            plannedShutdownPersistedCount = plannedShutdownPersisted;
            plannedResumedCount = plannedResumed;
            plannedCapSkippedCount = plannedCapSkipped;
            // An immutable copy, so the report does not change when later cap skips update the
            // live map.
            plannedCapSkippedByTypeCount = Map.copyOf(plannedCapSkippedByType);
            plannedPrunedCount = plannedPruned;
            decorationStaleSkippedCount = decorationStaleSkipped;
            activeWaitingEventCount = activeWaitingEvents;
            unknownBoundsHydratedCount = unknownBoundsHydrated;
            unknownBoundsParkedCount = unknownBoundsParked;
            unknownBoundsSkippedCount = unknownBoundsSkipped;
            planningInFlightCount = worldgenPlanningInFlight;
            planningInflightSkippedCount = planningInflightSkipped;
            catalogWarmupSkippedCount = catalogWarmupSkipped;
            touchedChunkHintBacklogCount = TOUCHED_CHUNK_HINTS.size();
            touchedChunkHintsRecordedCount = touchedChunkHintsRecorded;
            touchedChunkHintsDrainedCount = touchedChunkHintsDrained;
            touchedChunkHintOverflowCount = touchedChunkHintOverflow;
            watchdogLastStallEpochMillisCount = watchdogLastStallEpochMillis;
            watchdogLastSuppressedEpochMillisCount = watchdogLastSuppressedEpochMillis;
            watchdogLastPauseSuppressedEpochMillisCount = watchdogLastPauseSuppressedEpochMillis;
            watchdogDumpsCount = watchdogDumps;
            watchdogSuppressedCount = watchdogSuppressed;
            watchdogPauseSuppressedCount = watchdogPauseSuppressed;
            activeDecorationStaleSkippedCount = activeDecorationStaleSkipped;
            activeDecorationSweepInspectionCount = activeDecorationSweepInspections;
            activeDecorationSweepSkippedCount = activeDecorationSweepSkipped;
            activeDecorationStopSkippedCount = activeDecorationStopSkipped;
            activeStoredDecorationStaleSkippedCount = activeStoredDecorationStaleSkipped;
            activeLongWaitWarningCount = activeLongWaitWarnings;
            ledgerPlannedCount = ledgerPlanned;
            ledgerComplementQueuedCount = ledgerComplementQueued;
            ledgerComplementPlacedCount = ledgerComplementPlaced;
            ledgerCompletedCount = ledgerCompleted;
            ledgerCapSkippedCount = ledgerCapSkipped;
            pendingLedgerAdmissionsCount = LEDGER_ADMISSIONS.size();
            ledgerAdmissionRequestedCount = ledgerAdmissionRequested;
            ledgerAdmissionSkippedCount = ledgerAdmissionSkipped;
            lastLedgerAdmissionDrainCountValue = lastLedgerAdmissionDrainCount;
            lastLedgerComplementScanChunksValue = lastLedgerComplementScanChunks;
            pendingDecorations = decorationPendingCountLocked();
        }
        // Called after LOCK is released, so the per-level store scans never run while holding it.
        PlannedStats plannedStats = plannedStats(server);
        ActiveStoredStats activeStats = activeStats(server);
        LedgerStats ledgerStats = ledgerStats(server);
        return new QueueStats(
            snapshot.size(),
            planningQueueCapacity(),
            pendingDecorations,
            decorationQueueCapacity(),
            ready,
            waiting,
            unknown,
            active,
            activeLoaded,
            activeWaiting,
            oldestAge,
            plannedStats.total(),
            RCConfig.legacyWorldgenMaxStoredPlacements(),
            plannedStats.ready(),
            plannedStats.waiting(),
            plannedStats.unknown(),
            plannedStats.oldestAgeTicks(),
            activeStats.total(),
            RCConfig.legacyWorldgenMaxStoredActivePlacements(),
            activeStats.ready(),
            activeStats.waiting(),
            activeStats.unknown(),
            activeStats.oldestAgeTicks(),
            ledgerStats.entries(),
            RCConfig.legacyWorldgenMaxGenerationLedgerEntries(),
            ledgerStats.completedChunks(),
            ledgerStats.pendingChunks(),
            ledgerStats.readyChunks(),
            ledgerStats.oldestAgeTicks(),
            ledgerPlannedCount,
            ledgerComplementQueuedCount,
            ledgerComplementPlacedCount,
            ledgerCompletedCount,
            ledgerCapSkippedCount,
            pendingLedgerAdmissionsCount,
            RCConfig.legacyWorldgenMaxPendingLedgerAdmissions(),
            ledgerAdmissionRequestedCount,
            ledgerAdmissionSkippedCount,
            lastLedgerAdmissionDrainCountValue,
            RCConfig.legacyWorldgenChunkComplementsEnabled(),
            RCConfig.legacyWorldgenMaxLedgerAdmissionsPerTick(),
            RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick(),
            lastLedgerComplementScanChunksValue,
            planningPressure,
            decorationPressure,
            plannedParkedCount,
            plannedResumedCount,
            plannedCapSkippedCount,
            plannedCapSkippedByTypeCount,
            plannedPrunedCount,
            activePlannedCount(),
            activeResumedCount(),
            activeResumeCapSkippedCount(),
            activeResumeFailedCount(),
            decorationStaleSkippedCount,
            activeWaitingEventCount,
            plannedSweepParkedCount,
            plannedShutdownPersistedCount,
            unknownBoundsHydratedCount,
            unknownBoundsParkedCount,
            unknownBoundsSkippedCount,
            planningInFlightCount,
            Math.max(1, RCConfig.legacyWorldgenMaxConcurrentPlanning()),
            planningInflightSkippedCount,
            catalogWarmupSkippedCount,
            touchedChunkHintBacklogCount,
            touchedChunkHintsRecordedCount,
            touchedChunkHintsDrainedCount,
            touchedChunkHintOverflowCount,
            watchdogLastStallEpochMillisCount,
            watchdogDumpsCount,
            watchdogLastSuppressedEpochMillisCount,
            watchdogSuppressedCount,
            watchdogLastPauseSuppressedEpochMillisCount,
            watchdogPauseSuppressedCount,
            activeDecorationStaleSkippedCount,
            activeDecorationSweepInspectionCount,
            activeDecorationSweepSkippedCount,
            activeDecorationStopSkippedCount,
            activeStoredDecorationStaleSkippedCount,
            2400,
            activeLongWaitWarningCount,
            Map.copyOf(byType),
            plannedStats.byType(),
            activeStats.byType(),
            List.copyOf(samples),
            plannedStats.samples(),
            activeStats.samples(),
            ledgerStats.byType(),
            ledgerStats.samples()
        );
    }

    /**
     * A copy made under LOCK, so callers can iterate it while placements keep being recorded.
     */
    public static List<RecentPlacement> recentPlacements()
    {
        synchronized (LOCK)
        {
            return List.copyOf(RECENT);
        }
    }

    /**
     * Sums the planned store of every level that has one. Levels without a store are skipped, and
     * a null server yields all zeros.
     */
    private static PlannedStats plannedStats(MinecraftServer server)
    {
        if (server == null)
        {
            return new PlannedStats(0, 0, 0, 0, 0, Map.of(), List.of());
        }

        int total = 0;
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new HashMap<>();
        List<QueueSample> samples = new ArrayList<>();
        for (ServerLevel level : server.m_129785_())
        {
            LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.getIfPresent(level);
            if (store == null)
            {
                continue;
            }
            // Asks each store for at most the sample slots still free. For example, if the first
            // level returns 5 samples, the next is asked for 3, and after 8 the request is 0.
            LegacyPlannedWorldgenPlacements.Stats stats = store.stats(server, Math.max(0, 8 - samples.size()));
            total += stats.total();
            ready += stats.ready();
            waiting += stats.waiting();
            unknown += stats.unknown();
            // The oldest age is the maximum across levels rather than a sum. Type counts are
            // merged by summing.
            oldestAge = Math.max(oldestAge, stats.oldestAgeTicks());
            stats.byType().forEach((type, count) -> byType.merge(type, count, Integer::sum));
            samples.addAll(stats.samples());
        }
        return new PlannedStats(total, ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Same aggregation as plannedStats, applied to the active placement stores.
     */
    private static ActiveStoredStats activeStats(MinecraftServer server)
    {
        if (server == null)
        {
            return new ActiveStoredStats(0, 0, 0, 0, 0, Map.of(), List.of());
        }

        int total = 0;
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new HashMap<>();
        List<QueueSample> samples = new ArrayList<>();
        for (ServerLevel level : server.m_129785_())
        {
            LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.getIfPresent(level);
            if (store == null)
            {
                continue;
            }
            // Shares the 8-sample budget across levels, as in plannedStats.
            LegacyActiveWorldgenPlacements.Stats stats = store.stats(server, Math.max(0, 8 - samples.size()));
            total += stats.total();
            ready += stats.ready();
            waiting += stats.waiting();
            unknown += stats.unknown();
            oldestAge = Math.max(oldestAge, stats.oldestAgeTicks());
            stats.byType().forEach((type, count) -> byType.merge(type, count, Integer::sum));
            samples.addAll(stats.samples());
        }
        return new ActiveStoredStats(total, ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Same aggregation for the generation ledgers. It reports entries and chunk counts rather than
     * ready, waiting and unknown.
     */
    private static LedgerStats ledgerStats(MinecraftServer server)
    {
        if (server == null)
        {
            return new LedgerStats(0, 0, 0, 0, 0, Map.of(), List.of());
        }

        int entries = 0;
        int completedChunks = 0;
        int pendingChunks = 0;
        int readyChunks = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new HashMap<>();
        List<QueueSample> samples = new ArrayList<>();
        for (ServerLevel level : server.m_129785_())
        {
            LegacyGenerationLedger ledger = LegacyGenerationLedger.getIfPresent(level);
            if (ledger == null)
            {
                continue;
            }
            // Shares the 8-sample budget across levels, as in plannedStats.
            LegacyGenerationLedger.Stats stats = ledger.stats(server, Math.max(0, 8 - samples.size()));
            entries += stats.entries();
            completedChunks += stats.completedChunks();
            pendingChunks += stats.pendingChunks();
            readyChunks += stats.readyChunks();
            oldestAge = Math.max(oldestAge, stats.oldestAgeTicks());
            stats.byType().forEach((type, count) -> byType.merge(type, count, Integer::sum));
            samples.addAll(stats.samples());
        }
        return new LedgerStats(entries, completedChunks, pendingChunks, readyChunks, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Each of these accessors takes LOCK on its own. Together they are not one atomic snapshot.
     */
    private static long activePlannedCount()
    {
        synchronized (LOCK)
        {
            return activePlanned;
        }
    }

    private static long activeResumedCount()
    {
        synchronized (LOCK)
        {
            return activeResumed;
        }
    }

    private static long activeResumeCapSkippedCount()
    {
        synchronized (LOCK)
        {
            return activeResumeCapSkipped;
        }
    }

    private static long activeResumeFailedCount()
    {
        synchronized (LOCK)
        {
            return activeResumeFailed;
        }
    }

    private record PlannedStats(int total, int ready, int waiting, int unknown, int oldestAgeTicks, Map<String, Integer> byType, List<QueueSample> samples)
    {
    }

    private record ActiveStoredStats(int total, int ready, int waiting, int unknown, int oldestAgeTicks, Map<String, Integer> byType, List<QueueSample> samples)
    {
    }

    private record LedgerStats(int entries, int completedChunks, int pendingChunks, int readyChunks, int oldestAgeTicks, Map<String, Integer> byType, List<QueueSample> samples)
    {
    }

    /**
     * Chunk-coordinate rectangle with both min and max inclusive.
     */
    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ)
    {
        /**
         * Inclusive on both axes. For example, x 0..2 and z 0..1 give 3 * 2 = 6 chunks. The result
         * is only meaningful when max is at least min on each axis.
         */
        public int chunkCount()
        {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status)
    {
    }

    /**
     * One row of queue diagnostics. All age fields are in ticks, and chunkBounds is null when
     * bounds are not yet known.
     */
    public record QueueSample(
        String structureId,
        ResourceKey<Level> dimension,
        BlockPos origin,
        String transform,
        String generationType,
        int ageTicks,
        int estimatedBlocks,
        ChunkBounds chunkBounds,
        String state,
        int activeSteps,
        int activeLastProgressAgeTicks,
        int activeWaitingAgeTicks,
        int activeStaleAgeTicks
    )
    {
    }

    /**
     * Pending figures are current sizes. The long fields are running totals since they were last
     * reset.
     */
    public record DecorationStats(
        int pendingDecorations,
        int pendingTotal,
        int maxPendingDecorations,
        long queued,
        long placed,
        long rejected,
        long pressureSkipped,
        long skipped,
        long dropped,
        long expired,
        long staleSkipped
    )
    {
    }

}
