package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * Queues and paces deferred legacy structure placements on the server.
 */
public final class LegacyDeferredWorldgenPlacements {
    /**
     * Guards the queue maps, the recent list, the chunk hints and the non-volatile counters.
     */
    private static final Object LOCK = new Object();

    private static final int MAX_PLACEMENT_WORK_PER_TICK = 4;
    /**
     * A natural placement costs the whole per-tick work budget.
     */
    private static final int NATURAL_PLACEMENT_WORK = MAX_PLACEMENT_WORK_PER_TICK;
    private static final int DECORATION_PLACEMENT_WORK = 1;
    private static final int DECORATION_BLOCKS_PER_WORK = 512;
    private static final int WAITING_CHECK_WORK = 1;
    private static final int PHASED_PLACEMENT_BLOCK_THRESHOLD = 256;
    private static final int MAX_BLOCK_OPERATIONS_PER_PHASED_STEP = 128;
    private static final int SCRIPT_CHILD_PLACEMENT_INTERVAL_TICKS = 3;
    private static final long MAX_PROCESS_NANOS_PER_TICK = 4_000_000L; // 4 ms
    private static final int MAX_PENDING_PLACEMENTS = 256;
    private static final int PRESSURE_LOG_INTERVAL = 64;
    private static final int MAX_PASSIVE_WAIT_TICKS = 200;
    private static final int MAX_PENDING_AGE_TICKS = 6000;
    private static final int MAX_RECENT_PLACEMENTS = 12;
    private static final int MAX_QUEUE_STAT_SAMPLES = 8;
    private static final int MAX_PLANNED_RESUMES_PER_TICK = 4;
    private static final int MAX_PLANNED_RESUMES_PER_CHUNK_LOAD = 2;
    private static final int MAX_ACTIVE_RESUMES_PER_TICK = 4;
    private static final int MAX_ACTIVE_RESUMES_PER_CHUNK_LOAD = 2;
    private static final int MAX_LEDGER_COMPLEMENTS_PER_TICK = 4;
    private static final int MAX_LEDGER_COMPLEMENTS_PER_CHUNK_LOAD = 2;
    private static final int MAX_STALE_PARK_SWEEP_INSPECTIONS_PER_TICK = 32;
    private static final int MAX_STALE_PARK_SWEEP_PARKS_PER_TICK = 8;
    private static final int MAX_ACTIVE_WAIT_SWEEP_INSPECTIONS_PER_TICK = 32;
    private static final int MAX_ACTIVE_WAIT_SWEEP_SKIPS_PER_TICK = 8;
    private static final int MAX_STORED_ACTIVE_DECORATION_PRUNES_PER_TICK = 8;
    private static final int MAX_UNKNOWN_BOUNDS_HYDRATIONS_PER_TICK = 4;
    private static final int MAX_READY_BACKLOG_FOR_WORLDGEN_ADMISSION = 16;
    private static final int MAX_SCRIPT_CHILD_LIVE_ENQUEUES_PER_EXPANSION = 16;
    private static final int MAX_TOUCHED_CHUNK_HINTS = 512;
    private static final int MAX_TOUCHED_CHUNK_HINT_DRAINS_PER_TICK = 16;
    private static final int ACTIVE_PROGRESS_RECENT_INTERVAL_TICKS = 200;
    private static final int ACTIVE_WAIT_WARNING_TICKS = 600;
    private static final int MAX_ACTIVE_DECORATION_WAIT_TICKS = 2400;
    private static final long WATCHDOG_POLL_MILLIS = 1000L;

    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    private static final LegacyScriptedStructurePlacer SCRIPTED_PLACER = new LegacyScriptedStructurePlacer(BLOCK_STATE_RESOLVER, LIBRARY);

    /**
     * Insertion order keeps iteration in enqueue order.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<Key, PendingPlacement>();
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<Key, LedgerAdmission>();
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<RecentPlacement>();
    // Insertion-ordered set of recently loaded chunks; the oldest hint is evicted when full.
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<ChunkHint, ChunkHint>();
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
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<String, Long>();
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
    // Counts template selections skipped because the selector catalog was still warming.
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
    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;
    private static long lastStaleParkSweepOrder = Long.MIN_VALUE;
    private static long lastActiveWaitSweepOrder = Long.MIN_VALUE;
    private static long nextEnqueueOrder;
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;
    /**
     * These volatile fields can be read across threads without taking LOCK.
     */
    private static volatile MinecraftServer watchedServer;
    private static volatile long lastServerTickNanos = System.nanoTime();
    private static volatile long lastServerTickCount;
    private static volatile long lastWatchdogDumpNanos;
    private static volatile boolean watchdogStarted;

    private LegacyDeferredWorldgenPlacements() {
    }

    /**
     * This overload defaults to no transform.
     */
    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin) {
        return enqueue(dimension, structureId, origin, LegacyPlacementTransform.NONE);
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform) {
        // This overload defaults to the "natural" generation type.
        return enqueue(dimension, structureId, origin, transform, "natural");
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, String generationType) {
        // The block estimate defaults to zero.
        return enqueue(dimension, structureId, origin, transform, generationType, 0);
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, String generationType, int estimatedBlocks) {
        // No chunk bounds are known up front.
        return enqueue(dimension, structureId, origin, transform, generationType, estimatedBlocks, null);
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, String generationType, int estimatedBlocks, ChunkBounds knownChunkBounds) {
        // A null transform becomes NONE. The remaining key fields start as zero and empty.
        Key key = new Key(dimension, structureId, origin.m_7949_(), transform == null ? LegacyPlacementTransform.NONE : transform, generationType, 0, 0L, Set.of(), List.of());
        return enqueue(key, estimatedBlocks, knownChunkBounds);
    }

    /**
     * Records a natural structure for later ledger admission on the server thread, or queues it directly
     * when chunk complements are disabled.
     */
    public static boolean requestNaturalLedger(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, int estimatedBlocks, ChunkBounds chunkBounds) {
        // With complements disabled, the ledger is bypassed and the structure goes straight to the
        // pending queue. The argument checks below then apply only to the ledger path.
        if (!RCConfig.legacyWorldgenChunkComplementsEnabled()) {
            return enqueue(dimension, structureId, origin, transform, "natural", estimatedBlocks, chunkBounds);
        }
        if (structureId == null || structureId.isBlank() || origin == null || chunkBounds == null) {
            return false;
        }
        Key key = new Key(dimension, structureId, origin.m_7949_(), transform == null ? LegacyPlacementTransform.NONE : transform, "natural", 0, 0L, Set.of(), List.of());
        // Negative block estimates are stored as zero.
        LedgerAdmission admission = new LedgerAdmission(key, Math.max(0, estimatedBlocks), chunkBounds);
        int admissionCap;
        int pendingAdmissions;
        long skipped;
        synchronized (LOCK) {
            // A repeat request for the same key counts as accepted and changes no counter. The
            // direct queue path instead returns false for a key that is already pending.
            if (LEDGER_ADMISSIONS.containsKey(key)) {
                return true;
            }
            admissionCap = RCConfig.legacyWorldgenMaxPendingLedgerAdmissions();
            pendingAdmissions = LEDGER_ADMISSIONS.size();
            // A cap of zero or less turns ledger admission off entirely, and every request is
            // counted as skipped.
            if (admissionCap <= 0 || pendingAdmissions >= admissionCap) {
                ledgerAdmissionSkipped++;
                // The counter is copied under the lock so the log below, which runs outside it,
                // sees a consistent value.
                skipped = ledgerAdmissionSkipped;
                addRecent(new RecentPlacement(structureId, dimension, origin, key.transform().serializedName(), "ledger-admission-skip"));
            } else {
                LEDGER_ADMISSIONS.put(key, admission);
                ledgerAdmissionRequested++;
                addRecent(new RecentPlacement(structureId, dimension, origin, key.transform().serializedName(), "ledger-admission"));
                if (shouldLogPlacementDetails(key)) {
                    RecurrentComplex.LOGGER.debug("Accepted legacy RC natural structure '{}' at {} for server-thread ledger admission (transform={}, chunks={}..{}, {}..{})",
                            structureId, origin.m_123344_(), key.transform().serializedName(), chunkBounds.minChunkX(), chunkBounds.maxChunkX(), chunkBounds.minChunkZ(), chunkBounds.maxChunkZ());
                }
                return true;
            }
        }
        if (shouldLogPressureSkip(skipped)) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural ledger admission for '{}' at {}: pending admissions are full ({}/{})",
                    structureId, origin.m_123344_(), pendingAdmissions, admissionCap);
        }
        return false;
    }

    private static boolean enqueue(Key key, int estimatedBlocks) {
        return enqueue(key, estimatedBlocks, null);
    }

    private static boolean enqueue(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds) {
        synchronized (LOCK) {
            if (PENDING.containsKey(key)) {
                return false;
            }
            // Checks run in a fixed order: duplicate, then total capacity, then decoration share.
            // Only the counter for the first check that fails is incremented.
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements())) {
                planningPressureSkipped++;
                return false;
            }
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(), RCConfig.legacyDecorationMaxPendingPlacements())) {
                decorationPressureSkipped++;
                return false;
            }
            trimPendingIfNeeded();
            // The pre-increment makes the enqueue order strictly increasing, starting at 1.
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder);
            pending.cacheChunkBounds(knownChunkBounds);
            PENDING.put(key, pending);
            if (key.decoration()) {
                decorationQueued++;
            }
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "queued"));
        }
        // Logging runs after the lock is released.
        if (shouldLogPlacementDetails(key)) {
            RecurrentComplex.LOGGER.debug("Queued legacy RC {} structure '{}' at {} for deferred server placement (transform={})",
                    LegacyGenerationTypes.displayName(key.generationType()), key.structureId(), key.origin().m_123344_(), key.transform().serializedName());
        }
        return true;
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Heartbeat is recorded on both sides of process, so the last recorded tick time follows
        // that tick's deferred work.
        heartbeat(event.getServer());
        ensureWatchdogStarted();
        process(event.getServer());
        heartbeat(event.getServer());
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only server levels record hints; client-side chunk loads are ignored.
        if (event.getLevel() instanceof ServerLevel level) {
            recordChunkLoadHint(level.m_46472_(), event.getChunk().m_7697_());
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        persistPendingQueueAtStop(event.getServer());
        // The queue is persisted before the watched server is cleared.
        watchedServer = null;
    }

    public static int pendingCount() {
        synchronized (LOCK) {
            return PENDING.size();
        }
    }

    public static int pendingDecorationCount() {
        synchronized (LOCK) {
            return decorationPendingCountLocked();
        }
    }

    public static boolean decorationQueueHasCapacity() {
        synchronized (LOCK) {
            return hasDecorationCapacity(decorationPendingCountLocked(), RCConfig.legacyDecorationMaxPendingPlacements());
        }
    }

    public static int decorationQueueCapacity() {
        return effectiveDecorationQueueCapacity(RCConfig.legacyDecorationMaxPendingPlacements(), RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    public static boolean planningQueueHasCapacity() {
        synchronized (LOCK) {
            return hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements());
        }
    }

    /**
     * New worldgen is admitted only while the queue has room and the ready plus active backlog is small.
     */
    public static boolean worldgenAdmissionHasCapacity() {
        synchronized (LOCK) {
            // Reads backlog values cached under the lock instead of recomputing them here.
            return hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements())
                    && readyBacklogAllowsAdmission(cachedReadyBacklog, cachedActiveBacklog);
        }
    }

    public static int planningQueueCapacity() {
        return effectivePlanningQueueCapacity(RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    /**
     * Takes one of the limited worldgen planning tokens; returns false when all are in use.
     */
    public static boolean tryAcquireWorldgenPlanning(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        // At least one planning token always exists, even when the setting is zero or negative.
        int maxInFlight = Math.max(1, RCConfig.legacyWorldgenMaxConcurrentPlanning());
        int inFlight;
        synchronized (LOCK) {
            if (worldgenPlanningInFlight >= maxInFlight) {
                planningInflightSkipped++;
                long skipped = planningInflightSkipped;
                // Records the block at the centre of the chunk: chunk 2 maps to x = 40, and chunk
                // -1 maps to x = -8.
                addRecent(new RecentPlacement("worldgen-planning", dimension, new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8), LegacyPlacementTransform.NONE.serializedName(), "planning-inflight-skip"));
                if (shouldLogPressureSkip(skipped)) {
                    RecurrentComplex.LOGGER.debug("Skipped legacy RC worldgen planning near chunk {}, {}: {} / {} planning worker token(s) in use ({} in-flight skip(s) so far)",
                            chunkX, chunkZ, worldgenPlanningInFlight, maxInFlight, skipped);
                }
                return false;
            }
            // The increment happens under the same lock as the cap check, so a token is taken only
            // when one was free.
            inFlight = ++worldgenPlanningInFlight;
        }
        if (inFlight > maxInFlight) {
            RecurrentComplex.LOGGER.debug("Legacy RC planning in-flight unexpectedly exceeded cap: {} / {}", inFlight, maxInFlight);
        }
        return true;
    }

    public static void releaseWorldgenPlanning() {
        synchronized (LOCK) {
            // An extra release never drives the count below zero.
            if (worldgenPlanningInFlight > 0) {
                worldgenPlanningInFlight--;
            }
        }
    }

    public static void recordCatalogWarmupSkipped(ResourceKey<Level> dimension, String catalog, int chunkX, int chunkZ) {
        long skipped;
        synchronized (LOCK) {
            // The counter is captured under the lock for the throttled log below.
            catalogWarmupSkipped++;
            skipped = catalogWarmupSkipped;
            addRecent(new RecentPlacement("catalog:" + catalog, dimension, new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8), LegacyPlacementTransform.NONE.serializedName(), "catalog-warmup-skip"));
        }
        if (shouldLogPressureSkip(skipped)) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC {} catalog selection near chunk {}, {}: selector catalog is warming ({} warmup skip(s) so far)",
                    catalog, chunkX, chunkZ, skipped);
        }
    }

    public static void recordChunkLoadHint(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        if (dimension == null || chunkPos == null) {
            return;
        }
        // Hints are keyed by the dimension's id string.
        recordChunkLoadHint(dimension.m_135782_().toString(), chunkPos.f_45578_, chunkPos.f_45579_);
    }

    static void recordChunkLoadHintForTests(String dimensionId, int chunkX, int chunkZ) {
        recordChunkLoadHint(dimensionId, chunkX, chunkZ);
    }

    private static void recordChunkLoadHint(String dimensionId, int chunkX, int chunkZ) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return;
        }
        synchronized (LOCK) {
            ChunkHint hint = new ChunkHint(dimensionId, chunkX, chunkZ);
            // Evict the oldest hint when a new one would exceed the cap.
            if (!TOUCHED_CHUNK_HINTS.containsKey(hint) && TOUCHED_CHUNK_HINTS.size() >= MAX_TOUCHED_CHUNK_HINTS) {
                Iterator<ChunkHint> iterator = TOUCHED_CHUNK_HINTS.keySet().iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                    touchedChunkHintOverflow++;
                }
            }
            TOUCHED_CHUNK_HINTS.put(hint, hint);
            // Counts every call, including repeats of a chunk that is already held.
            touchedChunkHintsRecorded++;
        }
    }

    static int effectivePlanningQueueCapacity(int configuredMaxPending) {
        // Clamps the configured limit to 0..256. A setting of 1000 gives 256, and -5 gives 0.
        return Math.max(0, Math.min(MAX_PENDING_PLACEMENTS, configuredMaxPending));
    }

    static boolean hasPlanningCapacity(int pendingTotal, int configuredMaxPending) {
        int capacity = effectivePlanningQueueCapacity(configuredMaxPending);
        // A capacity of zero admits nothing, even into an empty queue.
        return capacity > 0 && pendingTotal < capacity;
    }

    static boolean readyBacklogAllowsAdmission(int readyBacklog, int activeBacklog) {
        // Negative counts are treated as zero. The sum must stay strictly below 16, so 10 ready
        // plus 6 active already blocks admission.
        return Math.max(0, readyBacklog) + Math.max(0, activeBacklog) < MAX_READY_BACKLOG_FOR_WORLDGEN_ADMISSION;
    }

    /**
     * Decorations may take at most half of the shared queue, and never more than their own configured limit.
     */
    static int effectiveDecorationQueueCapacity(int configuredMaxDecorations, int configuredMaxPending) {
        // A decoration limit of zero or less disables decoration queuing.
        if (configuredMaxDecorations <= 0) {
            return 0;
        }
        int globalCapacity = effectivePlanningQueueCapacity(configuredMaxPending);
        // With no global capacity there is no room for decorations either.
        if (globalCapacity <= 0) {
            return 0;
        }
        // Decorations get at most half of the shared queue, and at least one slot. For example, a
        // total of 256 and a decoration limit of 200 give min(200, 128) = 128. A total of 1 still
        // allows one decoration.
        int monopolyGuard = Math.max(1, globalCapacity / 2);
        return Math.min(configuredMaxDecorations, monopolyGuard);
    }

    static boolean hasDecorationCapacity(int pendingDecorations, int maxPendingDecorations) {
        return hasDecorationCapacity(pendingDecorations, maxPendingDecorations, RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    static boolean hasDecorationCapacity(int pendingDecorations, int maxPendingDecorations, int maxPendingTotal) {
        int capacity = effectiveDecorationQueueCapacity(maxPendingDecorations, maxPendingTotal);
        return capacity > 0 && pendingDecorations < capacity;
    }

    /**
     * True when the level has no players.
     */
    public static boolean shouldDeferWorldgenAdmissionUntilPlayerPresent(ServerLevel level) {
        // A null level never defers admission.
        return level != null && level.m_6907_().isEmpty();
    }

    public static void recordDecorationRejected() {
        synchronized (LOCK) {
            decorationRejected++;
        }
    }

    public static void recordDecorationPressureSkipped() {
        synchronized (LOCK) {
            decorationPressureSkipped++;
        }
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * The bounds are inclusive. For example, x 0..1 and z 0..2 cover 2 × 3 = 6 chunks.
         */
        public int chunkCount() {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    private record ChunkHint(String dimensionId, int chunkX, int chunkZ) {
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status) {
    }

    private record LedgerAdmission(Key key, int estimatedBlocks, ChunkBounds chunkBounds) {
    }

}
