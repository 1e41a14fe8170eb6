/*
 * Runs a server-side queue of legacy structure placements handed over by worldgen, and places them
 * a few at a time at the end of each server tick once the chunks they cover are loaded. Entries
 * live in an insertion-ordered map guarded by LOCK. Each tick, process ages the entries and fills
 * in unknown chunk bounds. It then sweeps long-waiting or stale entries into per-level planned or
 * active stores, resumes stored work, turns ledger admissions into ledger entries and complement
 * tasks, and spends a small work and time budget on the best-ranked entries. Large or transforming
 * structures are stepped in bounded phases, while others place at once and may queue scripted
 * children. At server stop the remaining work is written to the stores, and a daemon watchdog
 * thread reads the per-tick heartbeat to log queue stats and thread stacks when ticks stall.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyEnsureBlocksTransformer;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyNaturalAirCleaner;
import elvinor.reccomplex.legacy.LegacyNaturalTerrainBlender;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyRuinsTransformer;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyTransformedPlacementTarget;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
import net.minecraft.server.level.ServerPlayer;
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
     * Monitor for PENDING, LEDGER_ADMISSIONS, RECENT, TOUCHED_CHUNK_HINTS and the counters.
     * Callers copy what they need while holding it and run structure loading, chunk lookups and
     * placement after releasing it, so threads that only enqueue or read stats are not held up by
     * a slow placement.
     */
    private static final Object LOCK = new Object();

    /**
     * Work units the main loop in process may spend per tick. A natural placement costs all four,
     * so once any unit is spent no natural entry fits. A waiting check costs one unit, so four
     * waiting entries also end the tick.
     */
    private static final int MAX_PLACEMENT_WORK_PER_TICK = 4;
    private static final int NATURAL_PLACEMENT_WORK = MAX_PLACEMENT_WORK_PER_TICK;
    /**
     * Minimum cost of a decoration; decorationPlacementWorkCost scales it with the block estimate
     * up to the natural cost.
     */
    private static final int DECORATION_PLACEMENT_WORK = 1;
    /**
     * Block estimate per decoration work unit: 512 blocks or fewer cost 1, 513 to 1024 cost 2,
     * 1025 to 1536 cost 3, and 1537 or more cost 4.
     */
    private static final int DECORATION_BLOCKS_PER_WORK = 512;
    /**
     * Returned by waitingCheckWorkCost; process itself adds one unit for each WAITING result, the
     * same amount.
     */
    private static final int WAITING_CHECK_WORK = 1;
    /**
     * Block count at or above which a structure is placed in phases instead of all at once;
     * smaller structures phase only when ruins, natural air cleaning or terrain blending settings
     * are enabled.
     */
    private static final int PHASED_PLACEMENT_BLOCK_THRESHOLD = 256;
    /**
     * Block operations handed to each step of a phased placement, so one visit writes a bounded
     * slice of a large structure.
     */
    private static final int MAX_BLOCK_OPERATIONS_PER_PHASED_STEP = 128;
    /**
     * Minimum tick gap between two script child placements: a child handled at tick 100 holds back
     * every other child until tick 103.
     */
    private static final int SCRIPT_CHILD_PLACEMENT_INTERVAL_TICKS = 3;
    /**
     * Wall-clock budget of 4 ms, checked after each entry once some work has been spent; it can
     * end a tick before the work-unit budget does.
     */
    private static final long MAX_PROCESS_NANOS_PER_TICK = 4_000_000L; // 4 ms
    /**
     * Hard ceiling on the queue whatever the configuration: effectivePlanningQueueCapacity clamps
     * to it, and trimPendingIfNeeded evicts the oldest entries while the queue is at this size.
     */
    private static final int MAX_PENDING_PLACEMENTS = 256;
    /**
     * Pressure-skip counters log on the first skip and on each multiple of this value.
     */
    private static final int PRESSURE_LOG_INTERVAL = 64;
    /**
     * Idle entries whose known chunks are still unloaded after this many ticks, about 10 seconds
     * at 20 ticks per second, are parked in the planned store or dropped.
     */
    private static final int MAX_PASSIVE_WAIT_TICKS = 200;
    /**
     * Idle entries still WAITING past this age, about 5 minutes at 20 ticks per second, are
     * expired by process; active phased entries are never expired this way.
     */
    private static final int MAX_PENDING_AGE_TICKS = 6000;
    /**
     * Size of the RECENT ring shown in diagnostics; addRecent drops the oldest event beyond it.
     */
    private static final int MAX_RECENT_PLACEMENTS = 12;
    /**
     * Queue samples kept in QueueStats; the planned, active and ledger store samples are asked for
     * the same budget of 8.
     */
    private static final int MAX_QUEUE_STAT_SAMPLES = 8;
    /**
     * Resume caps come in pairs: the per-tick value bounds the untargeted pass in process, and the
     * per-chunk-load value bounds each touched-chunk hint drained in the same tick.
     */
    private static final int MAX_PLANNED_RESUMES_PER_TICK = 4;
    private static final int MAX_PLANNED_RESUMES_PER_CHUNK_LOAD = 2;
    private static final int MAX_ACTIVE_RESUMES_PER_TICK = 4;
    private static final int MAX_ACTIVE_RESUMES_PER_CHUNK_LOAD = 2;
    /**
     * Complement tasks queued from the generation ledger per tick, and per drained chunk hint.
     */
    private static final int MAX_LEDGER_COMPLEMENTS_PER_TICK = 4;
    private static final int MAX_LEDGER_COMPLEMENTS_PER_CHUNK_LOAD = 2;
    /**
     * Round-robin sweep limits: at most 32 entries inspected and 8 parked per tick, so a large
     * queue is covered over several ticks.
     */
    private static final int MAX_STALE_PARK_SWEEP_INSPECTIONS_PER_TICK = 32;
    private static final int MAX_STALE_PARK_SWEEP_PARKS_PER_TICK = 8;
    /**
     * The same two limits for the sweep that drops stale active decorations.
     */
    private static final int MAX_ACTIVE_WAIT_SWEEP_INSPECTIONS_PER_TICK = 32;
    private static final int MAX_ACTIVE_WAIT_SWEEP_SKIPS_PER_TICK = 8;
    /**
     * Stored active decorations pruned per tick, one budget shared by all levels in turn.
     */
    private static final int MAX_STORED_ACTIVE_DECORATION_PRUNES_PER_TICK = 8;
    /**
     * Unknown-bounds entries measured per tick; each one loads and reads a structure, so the
     * number stays small.
     */
    private static final int MAX_UNKNOWN_BOUNDS_HYDRATIONS_PER_TICK = 4;
    /**
     * Worldgen admission closes when ready idle entries plus loaded active entries reach 16, even
     * if the queue itself still has room.
     */
    private static final int MAX_READY_BACKLOG_FOR_WORLDGEN_ADMISSION = 16;
    /**
     * Script children queued directly per expansion; the rest go to the planned store.
     */
    private static final int MAX_SCRIPT_CHILD_LIVE_ENQUEUES_PER_EXPANSION = 16;
    /**
     * Size of TOUCHED_CHUNK_HINTS; recordChunkLoadHint evicts the oldest hint beyond it and counts
     * the overflow.
     */
    private static final int MAX_TOUCHED_CHUNK_HINTS = 512;
    /**
     * Hints turned into targeted resumes per tick; a burst of 512 chunk loads takes at least 32
     * ticks to drain.
     */
    private static final int MAX_TOUCHED_CHUNK_HINT_DRAINS_PER_TICK = 16;
    /**
     * Least gap between two active-progress events in RECENT for one placement, so a busy phased
     * placement does not flood the ring.
     */
    private static final int ACTIVE_PROGRESS_RECENT_INTERVAL_TICKS = 200;
    /**
     * Waiting time after which an active placement gets one long-wait event and debug line.
     */
    private static final int ACTIVE_WAIT_WARNING_TICKS = 600;
    /**
     * Stale age at which a top-level active decoration waiting on unloaded chunks is dropped; it
     * is also reported in QueueStats.
     */
    private static final int MAX_ACTIVE_DECORATION_WAIT_TICKS = 2400;
    /**
     * Watchdog sleep between checks; a stall is noticed at most about this long after it passes
     * the threshold.
     */
    private static final long WATCHDOG_POLL_MILLIS = 1000L;

    /**
     * Structure library, block resolver and scripted placer shared by every placement path; the
     * placer is built on the same resolver and library.
     */
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    private static final LegacyScriptedStructurePlacer SCRIPTED_PLACER = new LegacyScriptedStructurePlacer(BLOCK_STATE_RESOLVER, LIBRARY);

    /**
     * Deferred placements keyed by Key, so a second enqueue of the same key is refused. Insertion
     * order is enqueue order: trimPendingIfNeeded evicts from the front and both round-robin
     * sweeps resume by enqueueOrder.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<Key, PendingPlacement>();
    /**
     * Natural structures accepted by requestNaturalLedger, waiting for drainLedgerAdmissions to
     * turn them into ledger entries during the server tick, oldest first.
     */
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<Key, LedgerAdmission>();
    /**
     * Newest-first ring of status events for diagnostics, capped at MAX_RECENT_PLACEMENTS.
     */
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<RecentPlacement>();
    // Insertion-ordered set of recently loaded chunks; the oldest hint is evicted when full.
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<ChunkHint, ChunkHint>();
    /**
     * Decoration lifecycle counters, all changed under LOCK: queued on enqueue, placed or skipped
     * on processing, dropped by trimming, expired by age, and rejected or pressure-skipped by
     * callers that record them.
     */
    private static long decorationQueued;
    private static long decorationPlaced;
    private static long decorationRejected;
    private static long decorationPressureSkipped;
    private static long decorationSkipped;
    private static long decorationDropped;
    private static long decorationExpired;
    /**
     * Planned-store counters: parks by source, resumes back into the queue, cap skips overall and
     * per generation type, and prunes of stored entries that no longer qualify for storage.
     */
    private static long planningPressureSkipped;
    private static long plannedParked;
    private static long plannedSweepParked;
    private static long plannedShutdownPersisted;
    private static long plannedResumed;
    private static long plannedCapSkipped;
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<String, Long>();
    private static long plannedPruned;
    /**
     * Active-store counters: phased placements saved at stop, restored into the queue, refused by
     * the store cap, or failed to save or restore.
     */
    private static long activePlanned;
    private static long activeResumed;
    private static long activeResumeCapSkipped;
    private static long activeResumeFailed;
    /**
     * Ledger counters plus the sizes of the last admission drain and the last complement scan,
     * shown in QueueStats.
     */
    private static long ledgerPlanned;
    private static long ledgerComplementQueued;
    private static long ledgerComplementPlaced;
    private static long ledgerCompleted;
    private static long ledgerCapSkipped;
    private static long ledgerAdmissionRequested;
    private static long ledgerAdmissionSkipped;
    private static int lastLedgerAdmissionDrainCount;
    private static int lastLedgerComplementScanChunks;
    /**
     * worldgenPlanningInFlight is the live number of planning tokens taken by
     * tryAcquireWorldgenPlanning and not yet released; the others are running counts.
     */
    private static long decorationStaleSkipped;
    private static long activeWaitingEvents;
    private static long unknownBoundsHydrated;
    private static long unknownBoundsParked;
    private static long unknownBoundsSkipped;
    private static int worldgenPlanningInFlight;
    private static long planningInflightSkipped;
    // Counts template selections skipped because the selector catalog was still warming.
    private static long catalogWarmupSkipped;
    /**
     * Chunk hints recorded, drained, and evicted before they could be drained.
     */
    private static long touchedChunkHintsRecorded;
    private static long touchedChunkHintsDrained;
    private static long touchedChunkHintOverflow;
    /**
     * Watchdog outcomes with the wall-clock time of the latest of each: emitted dumps, idle
     * suppressions and pause suppressions.
     */
    private static long watchdogLastStallEpochMillis;
    private static long watchdogLastSuppressedEpochMillis;
    private static long watchdogLastPauseSuppressedEpochMillis;
    private static long watchdogDumps;
    private static long watchdogSuppressed;
    private static long watchdogPauseSuppressed;
    /**
     * Active decorations dropped as stale by processing, by the sweep, at stop, and by the
     * stored-active prune, plus sweep inspections and long-wait warnings.
     */
    private static long activeDecorationStaleSkipped;
    private static long activeDecorationSweepInspections;
    private static long activeDecorationSweepSkipped;
    private static long activeDecorationStopSkipped;
    private static long activeStoredDecorationStaleSkipped;
    private static long activeLongWaitWarnings;
    /**
     * Long.MIN_VALUE means none yet: no script child has worked, and both sweeps start from the
     * front of the queue.
     */
    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;
    private static long lastStaleParkSweepOrder = Long.MIN_VALUE;
    private static long lastActiveWaitSweepOrder = Long.MIN_VALUE;
    /**
     * Last enqueue order handed out; it is incremented before use, so the first entry gets 1.
     */
    private static long nextEnqueueOrder;
    /**
     * Backlog counts from the latest updateAdmissionBacklogSnapshot, read by
     * worldgenAdmissionHasCapacity and the watchdog without scanning the queue.
     */
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;
    /**
     * Volatile because the watchdog thread reads them while the server thread writes them;
     * lastWatchdogDumpNanos is written only by the watchdog and by clearForTests.
     */
    private static volatile MinecraftServer watchedServer;
    private static volatile long lastServerTickNanos = System.nanoTime();
    private static volatile long lastServerTickCount;
    private static volatile long lastWatchdogDumpNanos;
    private static volatile boolean watchdogStarted;

    /**
     * Only static members; never instantiated.
     */
    private LegacyDeferredWorldgenPlacements() {
    }

    /**
     * Convenience overloads fill defaults in turn: no transform, the natural generation type, a
     * block estimate of 0 and unknown chunk bounds.
     */
    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin) {
        return enqueue(dimension, structureId, origin, LegacyPlacementTransform.NONE);
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform) {
        return enqueue(dimension, structureId, origin, transform, "natural");
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, String generationType) {
        return enqueue(dimension, structureId, origin, transform, generationType, 0);
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, String generationType, int estimatedBlocks) {
        return enqueue(dimension, structureId, origin, transform, generationType, estimatedBlocks, null);
    }

    /**
     * Builds a top-level key with script depth 0, seed 0, no variables, no frames and no
     * complement chunk. Unknown bounds are filled in later by hydrateUnknownBoundsPlacements or by
     * the first processing attempt.
     */
    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, String generationType, int estimatedBlocks, ChunkBounds knownChunkBounds) {
        Key key = new Key(dimension, structureId, origin.m_7949_(), transform == null ? LegacyPlacementTransform.NONE : transform, generationType, 0, 0L, Set.of(), List.of());
        return enqueue(key, estimatedBlocks, knownChunkBounds);
    }

    /**
     * Records a natural structure for later ledger admission on the server thread, or queues it directly
     * when chunk complements are disabled.
     */
    public static boolean requestNaturalLedger(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, int estimatedBlocks, ChunkBounds chunkBounds) {
        // With complements off the ledger is bypassed and the structure goes straight to the
        // deferred queue, subject to that queue's own capacity checks.
        if (!RCConfig.legacyWorldgenChunkComplementsEnabled()) {
            return enqueue(dimension, structureId, origin, transform, "natural", estimatedBlocks, chunkBounds);
        }
        // The ledger needs an id, an origin and a footprint; without any of them the request is
        // refused rather than queued.
        if (structureId == null || structureId.isBlank() || origin == null || chunkBounds == null) {
            return false;
        }
        Key key = new Key(dimension, structureId, origin.m_7949_(), transform == null ? LegacyPlacementTransform.NONE : transform, "natural", 0, 0L, Set.of(), List.of());
        // Negative estimates become 0.
        LedgerAdmission admission = new LedgerAdmission(key, Math.max(0, estimatedBlocks), chunkBounds);
        int admissionCap;
        int pendingAdmissions;
        long skipped;
        synchronized (LOCK) {
            // A key already awaiting admission counts as accepted, so repeated requests for the
            // same placement are harmless.
            if (LEDGER_ADMISSIONS.containsKey(key)) {
                return true;
            }
            admissionCap = RCConfig.legacyWorldgenMaxPendingLedgerAdmissions();
            pendingAdmissions = LEDGER_ADMISSIONS.size();
            // A cap of 0 or less turns ledger admission off; the skip is counted and shown in
            // RECENT.
            if (admissionCap <= 0 || pendingAdmissions >= admissionCap) {
                ledgerAdmissionSkipped++;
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
        // Logging runs outside LOCK on values copied while holding it.
        if (shouldLogPressureSkip(skipped)) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural ledger admission for '{}' at {}: pending admissions are full ({}/{})",
                    structureId, origin.m_123344_(), pendingAdmissions, admissionCap);
        }
        return false;
    }

    /**
     * Internal enqueue with unknown bounds, used by tests.
     */
    private static boolean enqueue(Key key, int estimatedBlocks) {
        return enqueue(key, estimatedBlocks, null);
    }

    /**
     * Admits a key only if it is new, the queue has planning room and, for decorations, the
     * decoration share has room. Returns false on any refusal; a duplicate is refused without
     * counting as pressure.
     */
    private static boolean enqueue(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds) {
        synchronized (LOCK) {
            if (PENDING.containsKey(key)) {
                return false;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements())) {
                planningPressureSkipped++;
                return false;
            }
            // Decorations have a separate, smaller cap so they cannot fill the whole queue; see
            // effectiveDecorationQueueCapacity.
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(), RCConfig.legacyDecorationMaxPendingPlacements())) {
                decorationPressureSkipped++;
                return false;
            }
            // Evicts oldest entries only if the queue has reached the hard ceiling of 256.
            trimPendingIfNeeded();
            // The order is taken under LOCK together with the insert, so it matches insertion
            // order in PENDING.
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder);
            // A null bounds argument leaves the entry unknown until hydration or its first
            // processing attempt measures it.
            pending.cacheChunkBounds(knownChunkBounds);
            PENDING.put(key, pending);
            if (key.decoration()) {
                decorationQueued++;
            }
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "queued"));
        }
        // Top-level non-decoration entries always log; decorations and script children only with
        // verbose logging.
        if (shouldLogPlacementDetails(key)) {
            RecurrentComplex.LOGGER.debug("Queued legacy RC {} structure '{}' at {} for deferred server placement (transform={})",
                    LegacyGenerationTypes.displayName(key.generationType()), key.structureId(), key.origin().m_123344_(), key.transform().serializedName());
        }
        return true;
    }

    /**
     * Runs once per server tick, at the END phase. The heartbeats bracket process, so a tick that
     * hangs inside placement shows to the watchdog as time since the first heartbeat.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        heartbeat(event.getServer());
        ensureWatchdogStarted();
        process(event.getServer());
        heartbeat(event.getServer());
    }

    /**
     * Only records a hint; the resume work happens later during the tick, bounded by
     * MAX_TOUCHED_CHUNK_HINT_DRAINS_PER_TICK.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            recordChunkLoadHint(level.m_46472_(), event.getChunk().m_7697_());
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // Accepted admissions go into the saved ledger first, or they would be lost at stop.
        while (drainLedgerAdmissions(event.getServer()) > 0) {
        }
        // Moves what is still queued into the planned and active stores and clears the queue.
        persistPendingQueueAtStop(event.getServer());
        // A null server makes the watchdog skip every check until the next tick heartbeat sets it
        // again.
        watchedServer = null;
    }

    /**
     * Sizes read under LOCK; the count can change as soon as the lock is released.
     */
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

    /**
     * True while decorations are below their effective cap, the smaller of their own limit and
     * half the shared queue.
     */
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
        // Uses the backlog cached by the last updateAdmissionBacklogSnapshot, so every admission
        // check made between two snapshots sees the same backlog.
        synchronized (LOCK) {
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
        // A configured limit below 1 still allows one planning task at a time.
        int maxInFlight = Math.max(1, RCConfig.legacyWorldgenMaxConcurrentPlanning());
        int inFlight;
        synchronized (LOCK) {
            if (worldgenPlanningInFlight >= maxInFlight) {
                planningInflightSkipped++;
                long skipped = planningInflightSkipped;
                // The RECENT event is placed at the centre column of the chunk: chunk (2, -1)
                // gives block (40, 0, -8).
                addRecent(new RecentPlacement("worldgen-planning", dimension, new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8), LegacyPlacementTransform.NONE.serializedName(), "planning-inflight-skip"));
                if (shouldLogPressureSkip(skipped)) {
                    RecurrentComplex.LOGGER.debug("Skipped legacy RC worldgen planning near chunk {}, {}: {} / {} planning worker token(s) in use ({} in-flight skip(s) so far)",
                            chunkX, chunkZ, worldgenPlanningInFlight, maxInFlight, skipped);
                }
                return false;
            }
            // Each successful acquire must be matched by one releaseWorldgenPlanning, or the token
            // stays taken.
            inFlight = ++worldgenPlanningInFlight;
        }
        if (inFlight > maxInFlight) {
            RecurrentComplex.LOGGER.debug("Legacy RC planning in-flight unexpectedly exceeded cap: {} / {}", inFlight, maxInFlight);
        }
        return true;
    }

    /**
     * Releases one token and never goes below zero, so an extra release cannot create spare
     * tokens.
     */
    public static void releaseWorldgenPlanning() {
        synchronized (LOCK) {
            if (worldgenPlanningInFlight > 0) {
                worldgenPlanningInFlight--;
            }
        }
    }

    /**
     * Counts one catalog selection skipped during warmup, records it in RECENT and logs the first
     * and every 64th.
     */
    public static void recordCatalogWarmupSkipped(ResourceKey<Level> dimension, String catalog, int chunkX, int chunkZ) {
        long skipped;
        synchronized (LOCK) {
            catalogWarmupSkipped++;
            skipped = catalogWarmupSkipped;
            addRecent(new RecentPlacement("catalog:" + catalog, dimension, new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8), LegacyPlacementTransform.NONE.serializedName(), "catalog-warmup-skip"));
        }
        if (shouldLogPressureSkip(skipped)) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC {} catalog selection near chunk {}, {}: selector catalog is warming ({} warmup skip(s) so far)",
                    catalog, chunkX, chunkZ, skipped);
        }
    }

    /**
     * Converts the level key and chunk position to a plain dimension id and chunk coordinates;
     * null arguments are ignored.
     */
    public static void recordChunkLoadHint(ResourceKey<Level> dimension, ChunkPos chunkPos) {
        if (dimension == null || chunkPos == null) {
            return;
        }
        recordChunkLoadHint(dimension.m_135782_().toString(), chunkPos.f_45578_, chunkPos.f_45579_);
    }

    static void recordChunkLoadHintForTests(String dimensionId, int chunkX, int chunkZ) {
        recordChunkLoadHint(dimensionId, chunkX, chunkZ);
    }

    /**
     * Stores one hint per dimension and chunk under LOCK. Recording the same chunk again keeps its
     * original place in the insertion order but still adds to the recorded count.
     */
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
            touchedChunkHintsRecorded++;
        }
    }

    /**
     * Clamps the configured cap to 0..256: 1000 gives 256, 100 gives 100, -5 gives 0.
     */
    static int effectivePlanningQueueCapacity(int configuredMaxPending) {
        return Math.max(0, Math.min(MAX_PENDING_PLACEMENTS, configuredMaxPending));
    }

    /**
     * A capacity of 0 means no room at all, so a queue configured to 0 refuses everything.
     */
    static boolean hasPlanningCapacity(int pendingTotal, int configuredMaxPending) {
        int capacity = effectivePlanningQueueCapacity(configuredMaxPending);
        return capacity > 0 && pendingTotal < capacity;
    }

    /**
     * Negative inputs count as 0. With 10 ready and 5 active the sum 15 admits; 10 and 6 reach 16
     * and refuse.
     */
    static boolean readyBacklogAllowsAdmission(int readyBacklog, int activeBacklog) {
        return Math.max(0, readyBacklog) + Math.max(0, activeBacklog) < MAX_READY_BACKLOG_FOR_WORLDGEN_ADMISSION;
    }

    /**
     * Decorations may take at most half of the shared queue, and never more than their own configured limit.
     */
    static int effectiveDecorationQueueCapacity(int configuredMaxDecorations, int configuredMaxPending) {
        // Example: an own limit of 200 with a shared cap of 300 gives global 256, guard 128,
        // result 128. A shared cap of 1 gives a guard of 1, so one decoration can still queue
        // whenever both limits are positive.
        if (configuredMaxDecorations <= 0) {
            return 0;
        }
        int globalCapacity = effectivePlanningQueueCapacity(configuredMaxPending);
        if (globalCapacity <= 0) {
            return 0;
        }
        int monopolyGuard = Math.max(1, globalCapacity / 2);
        return Math.min(configuredMaxDecorations, monopolyGuard);
    }

    static boolean hasDecorationCapacity(int pendingDecorations, int maxPendingDecorations) {
        return hasDecorationCapacity(pendingDecorations, maxPendingDecorations, RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    /**
     * Room exists only when the effective cap is positive and the current count is below it.
     */
    static boolean hasDecorationCapacity(int pendingDecorations, int maxPendingDecorations, int maxPendingTotal) {
        int capacity = effectiveDecorationQueueCapacity(maxPendingDecorations, maxPendingTotal);
        return capacity > 0 && pendingDecorations < capacity;
    }

    /**
     * True when the level has no players.
     */
    public static boolean shouldDeferWorldgenAdmissionUntilPlayerPresent(ServerLevel level) {
        // A null level gives false, so worldgen is not held back when there is no level to check.
        return level != null && level.m_6907_().isEmpty();
    }

    /**
     * Counters bumped by callers outside this class, with no logging.
     */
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

    /**
     * Counts a skip and logs the queue mix near the given chunk for the first and every 64th skip.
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
        if (shouldLogPressureSkip(skipped))
        {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC decoration selection near chunk {}, {}: deferred queue has {} decoration / {} total pending placement(s) ({} decoration pressure skip(s) so far)", chunkX, chunkZ, pendingDecorations, pendingTotal, skipped);
        }
    }

    /**
     * Same pattern for the shared queue, also logging the cached ready and active backlogs that
     * feed worldgenAdmissionHasCapacity.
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
        // Skip counts 1, 64 and 128 log; 2 through 63 do not.
        return skipped == 1L || skipped % PRESSURE_LOG_INTERVAL == 0L;
    }

    /**
     * All values are copied under one lock, so the counts agree with each other.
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
     * Classifies each queued entry from a snapshot, copies every counter under a single LOCK, then
     * adds per-level store stats. With a null server, as the watchdog passes, every known-bounds
     * entry counts as waiting and the store stats are empty.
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
        // Ages in samples use the live server tick when a server is given, otherwise the tick
        // saved by the last heartbeat.
        long serverTick = server == null ? lastServerTickCount : server.m_129921_();
        for (PendingPlacement pending : snapshot)
        {
            byType.merge(displayGenerationType(pending.key()), 1, Integer::sum);
            oldestAge = Math.max(oldestAge, pending.ageTicks());
            boolean activePlacement = pending.activePlacement() != null;
            if (activePlacement)
            {
                active++;
            }
            String state;
            ChunkBounds bounds = pending.knownChunkBounds();
            // No bounds gives unknown or active-waiting; loaded bounds give ready or active;
            // unloaded bounds give waiting or active-waiting. An active entry is counted in active
            // and in exactly one of activeLoaded or activeWaiting.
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
            // Complement tasks get a complement- prefix so they can be told apart from ordinary
            // entries in samples.
            if (!shouldWarnEmptyPlacement(pending.key()))
            {
                state = "complement-" + state;
            }
            // Samples are the first eight entries in queue order, not the oldest or largest.
            if (samples.size() < MAX_QUEUE_STAT_SAMPLES)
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
        // Counters are copied together under one lock so they describe the same moment.
        synchronized (LOCK)
        {
            planningPressure = planningPressureSkipped;
            decorationPressure = decorationPressureSkipped;
            plannedParkedCount = plannedParked;
            plannedSweepParkedCount = plannedSweepParked;
            plannedShutdownPersistedCount = plannedShutdownPersisted;
            plannedResumedCount = plannedResumed;
            plannedCapSkippedCount = plannedCapSkipped;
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
        // Store stats need store access and chunk lookups, so they run outside LOCK.
        PlannedStats plannedStats = plannedStats(server);
        ActiveStoredStats activeStats = activeStats(server);
        LedgerStats ledgerStats = ledgerStats(server);
        // Configured caps are read live from RCConfig at this point rather than cached.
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
            MAX_ACTIVE_DECORATION_WAIT_TICKS,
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
     * Immutable copy, newest first.
     */
    public static List<RecentPlacement> recentPlacements()
    {
        synchronized (LOCK)
        {
            return List.copyOf(RECENT);
        }
    }

    /**
     * Sums the planned stores of every level that already has one; levels without a store are
     * skipped, not created. The sample budget of 8 is shared: if the first level returns 5 samples
     * the next is asked for 3.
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
            LegacyPlannedWorldgenPlacements.Stats stats = store.stats(server, Math.max(0, 8 - samples.size()));
            total += stats.total();
            ready += stats.ready();
            waiting += stats.waiting();
            unknown += stats.unknown();
            oldestAge = Math.max(oldestAge, stats.oldestAgeTicks());
            stats.byType().forEach((type, count) -> byType.merge(type, count, Integer::sum));
            samples.addAll(stats.samples());
        }
        return new PlannedStats(total, ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Same aggregation over the stores of started phased placements.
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
     * Same aggregation over the generation ledgers, summing entries and chunk counts.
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
     * Read under LOCK so the latest value written by the server thread is seen.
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

    /**
     * Resets queues, counters and sentinels to their start state. The watchdog thread, its started
     * flag, the watched server and the tick heartbeat are left as they are.
     */
    static void clearForTests() {
        synchronized (LOCK) {
            PENDING.clear();
            LEDGER_ADMISSIONS.clear();
            RECENT.clear();
            decorationQueued = 0;
            decorationPlaced = 0;
            decorationRejected = 0;
            decorationPressureSkipped = 0;
            decorationSkipped = 0;
            decorationDropped = 0;
            decorationExpired = 0;
            planningPressureSkipped = 0;
            plannedParked = 0;
            plannedSweepParked = 0;
            plannedShutdownPersisted = 0;
            plannedResumed = 0;
            plannedCapSkipped = 0;
            plannedCapSkippedByType.clear();
            plannedPruned = 0;
            activePlanned = 0;
            activeResumed = 0;
            activeResumeCapSkipped = 0;
            activeResumeFailed = 0;
            ledgerPlanned = 0;
            ledgerComplementQueued = 0;
            ledgerComplementPlaced = 0;
            ledgerCompleted = 0;
            ledgerCapSkipped = 0;
            ledgerAdmissionRequested = 0;
            ledgerAdmissionSkipped = 0;
            lastLedgerAdmissionDrainCount = 0;
            lastLedgerComplementScanChunks = 0;
            decorationStaleSkipped = 0;
            activeWaitingEvents = 0;
            unknownBoundsHydrated = 0;
            unknownBoundsParked = 0;
            unknownBoundsSkipped = 0;
            worldgenPlanningInFlight = 0;
            planningInflightSkipped = 0;
            catalogWarmupSkipped = 0;
            TOUCHED_CHUNK_HINTS.clear();
            touchedChunkHintsRecorded = 0;
            touchedChunkHintsDrained = 0;
            touchedChunkHintOverflow = 0;
            watchdogLastStallEpochMillis = 0;
            watchdogLastSuppressedEpochMillis = 0;
            watchdogLastPauseSuppressedEpochMillis = 0;
            watchdogDumps = 0;
            watchdogSuppressed = 0;
            watchdogPauseSuppressed = 0;
            activeDecorationStaleSkipped = 0;
            activeDecorationSweepInspections = 0;
            activeDecorationSweepSkipped = 0;
            activeDecorationStopSkipped = 0;
            activeStoredDecorationStaleSkipped = 0;
            activeLongWaitWarnings = 0;
            lastWatchdogDumpNanos = 0;
            lastScriptChildPlacementTick = Long.MIN_VALUE;
            lastStaleParkSweepOrder = Long.MIN_VALUE;
            lastActiveWaitSweepOrder = Long.MIN_VALUE;
            nextEnqueueOrder = 0;
            cachedReadyBacklog = 0;
            cachedActiveBacklog = 0;
        }
    }

    /**
     * Test hooks that run the private watchdog counters directly.
     */
    static void recordSuppressedWatchdogStallForTests() {
        recordSuppressedWatchdogStall();
    }

    static void recordEmittedWatchdogStallForTests() {
        recordEmittedWatchdogStall();
    }

    static void recordPauseSuppressedWatchdogStallForTests() {
        recordPauseSuppressedWatchdogStall();
    }

    static void recordActiveDecorationStaleSkipForTests() {
        synchronized (LOCK) {
            activeDecorationStaleSkipped++;
        }
    }

    /**
     * Adds test counts, treating negative numbers as 0.
     */
    static void recordActiveDecorationSweepForTests(int inspected, int skipped, int stopSkipped) {
        synchronized (LOCK) {
            activeDecorationSweepInspections += Math.max(0, inspected);
            activeDecorationSweepSkipped += Math.max(0, skipped);
            activeDecorationStopSkipped += Math.max(0, stopSkipped);
        }
    }

    /**
     * Inserts an entry with a chosen age and known bounds, bypassing capacity checks, trimming and
     * RECENT.
     */
    static boolean enqueueKnownBoundsForTests(Key key, int estimatedBlocks, int ageTicks, ChunkBounds chunkBounds) {
        synchronized (LOCK) {
            if (PENDING.containsKey(key)) {
                return false;
            }
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder);
            pending.ageTicks = Math.max(0, ageTicks);
            pending.cacheChunkBounds(chunkBounds);
            PENDING.put(key, pending);
            return true;
        }
    }

    static boolean enqueueForTests(Key key, int estimatedBlocks) {
        return enqueue(key, estimatedBlocks);
    }

    /**
     * Runs the stale-park rule over every entry with chunks treated as unloaded, so each idle
     * entry with bounds aged 200 ticks or more is parked into the given store. Only a PLANNED or
     * SKIPPED result removes the entry.
     */
    static int sweepStalePendingPlacementsForTests(LegacyPlannedWorldgenPlacements store, int cap) {
        int parked = 0;
        for (PendingPlacement pending : pendingSnapshot()) {
            ChunkBounds bounds = pending.knownChunkBounds();
            if (!shouldSweepParkPendingPlacement(pending.activePlacement() != null, bounds, pending.ageTicks(), false)) {
                continue;
            }
            ProcessResult result = parkPendingInStore(pending, bounds, store, cap, "test-sweep", PlannedParkSource.SWEEP);
            if (result != ProcessResult.PLANNED && result != ProcessResult.SKIPPED) {
                continue;
            }
            removePending(pending.key());
            recordProcessedDecoration(pending.key(), result);
            parked++;
        }
        return parked;
    }

    /**
     * Static footprint from the origin and the transformed width and length, without the frame
     * mapping the server path uses.
     */
    static ChunkBounds chunkBounds(BlockPos origin, LegacyBlockCollection blockCollection) {
        return chunkBounds(origin, blockCollection, LegacyPlacementTransform.NONE);
    }

    /**
     * Inclusive chunk range. Origin x -5 with an output width of 20 spans blocks -5..14, giving
     * chunks -1..0; floorDiv keeps negative coordinates in the correct chunk.
     */
    static ChunkBounds chunkBounds(BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        int minChunkX = Math.floorDiv(origin.m_123341_(), 16);
        int minChunkZ = Math.floorDiv(origin.m_123343_(), 16);
        int maxChunkX = Math.floorDiv(origin.m_123341_() + transform.outputWidth(blockCollection.width(), blockCollection.length()) - 1, 16);
        int maxChunkZ = Math.floorDiv(origin.m_123343_() + transform.outputLength(blockCollection.width(), blockCollection.length()) - 1, 16);
        return new ChunkBounds(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }

    /**
     * Publishes the server, time and tick count for the watchdog; the tick count is 0 when no
     * server is given.
     */
    private static void heartbeat(MinecraftServer server) {
        watchedServer = server;
        lastServerTickNanos = System.nanoTime();
        lastServerTickCount = server == null ? 0 : server.m_129921_();
    }

    /**
     * Double-checked so only one watchdog thread is started per class load: once the flag is set
     * the volatile read returns without taking the lock.
     */
    private static void ensureWatchdogStarted() {
        if (watchdogStarted) {
            return;
        }
        synchronized (LOCK) {
            if (watchdogStarted) {
                return;
            }
            watchdogStarted = true;
        }
        // Daemon so it does not keep the JVM alive after the server stops.
        Thread thread = new Thread(LegacyDeferredWorldgenPlacements::runWatchdog, "RC Freeze Watchdog");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Loops until interrupted, waking each second. It does nothing while no server is watched or
     * diagnostics are off, and emits at most one dump per three thresholds.
     */
    private static void runWatchdog() {
        while (true) {
            try {
                Thread.sleep(WATCHDOG_POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            MinecraftServer server = watchedServer;
            if (server == null || !RCConfig.legacyWorldgenFreezeDiagnosticsEnabled()) {
                continue;
            }

            long now = System.nanoTime();
            long thresholdMillis = RCConfig.legacyWorldgenFreezeDiagnosticsThresholdMs();
            if (!shouldEmitFreezeDiagnostic(now, lastServerTickNanos, lastWatchdogDumpNanos, thresholdMillis)) {
                continue;
            }

            // Chunk lookups and store scans only work on the server thread, so the watchdog reads
            // the queue without them and takes the backlog cached by the server thread.
            QueueStats stats = queueStats(null);
            int readyBacklog;
            int activeBacklog;
            synchronized (LOCK) {
                readyBacklog = cachedReadyBacklog;
                activeBacklog = cachedActiveBacklog;
            }
            // Stacks are captured once and used both for the suppression checks and for the dump.
            WatchdogThreads threads = captureRelevantThreadStacks();
            // Stamped before the suppression checks, so suppressed stalls also hold off the next
            // dump by three thresholds.
            lastWatchdogDumpNanos = now;
            // A paused integrated server is checked first; only after that can an idle queue with
            // idle threads suppress the dump.
            if (shouldSuppressPausedWatchdog(isPausedIntegratedServer(server), threads)) {
                recordPauseSuppressedWatchdogStall();
                continue;
            }
            if (shouldSuppressIdleWatchdog(readyBacklog, activeBacklog, threads)) {
                recordSuppressedWatchdogStall();
                continue;
            }

            recordEmittedWatchdogStall();
            logFreezeDiagnostic(server, stats, threads, now - lastServerTickNanos);
        }
    }

    /**
     * A heartbeat or threshold of zero or less disables the check. With a 5000 ms threshold a dump
     * needs 5 s since the last heartbeat and 15 s since the last dump, or no dump yet.
     */
    static boolean shouldEmitFreezeDiagnostic(long nowNanos, long lastTickNanos, long lastDumpNanos, long thresholdMillis) {
        if (lastTickNanos <= 0 || thresholdMillis <= 0) {
            return false;
        }
        long thresholdNanos = thresholdMillis * 1_000_000L;
        if (nowNanos - lastTickNanos < thresholdNanos) {
            return false;
        }
        return lastDumpNanos <= 0 || nowNanos - lastDumpNanos >= thresholdNanos * 3;
    }

    /**
     * Quiet only when the queue has no ready or loaded active work and both the server thread and
     * the worker threads look idle; a stall with any of these busy is reported.
     */
    static boolean shouldSuppressIdleWatchdog(int ready, int activeLoaded, WatchdogThreads threads) {
        return ready <= 0
                && activeLoaded <= 0
                && isServerThreadIdleWait(threads.serverThread())
                && workerThreadsIdle(threads.workerThreads());
    }

    /**
     * A paused integrated server with idle threads is expected to stop ticking, so such a stall is
     * not reported.
     */
    static boolean shouldSuppressPausedWatchdog(boolean integratedServerPaused, WatchdogThreads threads) {
        return integratedServerPaused
                && isServerThreadIdleWait(threads.serverThread())
                && workerThreadsIdle(threads.workerThreads());
    }

    static boolean isPausedIntegratedServerForTests(Object server, String className) {
        return isPausedIntegratedServer(server, className);
    }

    private static boolean isPausedIntegratedServer(Object server) {
        return server != null
                && isPausedIntegratedServer(server, server.getClass().getName());
    }

    /**
     * Matches only the exact integrated server class name, then tries three field names in turn
     * and returns the value of the first one that is boolean. A missing field moves on; any other
     * reflection failure gives false, and so does finding none.
     */
    private static boolean isPausedIntegratedServer(Object server, String className) {
        if (server == null || !"net.minecraft.client.server.IntegratedServer".equals(className)) {
            return false;
        }

        for (String fieldName : List.of("paused", "f_120016_", "q")) {
            try {
                Field field = server.getClass().getDeclaredField(fieldName);
                if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                    field.setAccessible(true);
                    return field.getBoolean(server);
                }
            } catch (NoSuchFieldException ignored) {
                // Try the next obfuscated name. Any deeper reflection fault disables pause suppression.
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Idle when the stack shows the tick wait method, or when it shows parking or yielding
     * together with both loop methods; a null thread is not idle.
     */
    static boolean isServerThreadIdleWait(WatchdogThread thread) {
        if (thread == null) {
            return false;
        }

        List<String> frames = thread.frames();
        if (frames.stream().anyMatch(frame -> frame.contains("net.minecraft.server.MinecraftServer.waitUntilNextTick"))) {
            return true;
        }

        boolean parked = frames.stream().anyMatch(frame ->
                frame.contains("java.util.concurrent.locks.LockSupport.parkNanos")
                        || frame.contains("java.util.concurrent.locks.LockSupport.parkUntil")
                        || frame.contains("java.lang.Thread.yield"));
        boolean blockableIdle = frames.stream().anyMatch(frame ->
                frame.contains("net.minecraft.util.thread.BlockableEventLoop.m_5667_"));
        boolean serverIdleLoop = frames.stream().anyMatch(frame ->
                frame.contains("net.minecraft.server.MinecraftServer.m_130012_"));
        return parked && blockableIdle && serverIdleLoop;
    }

    /**
     * A Worker-Main- thread in any state other than WAITING or TIMED_WAITING counts as busy; other
     * names are ignored, and an empty list counts as idle.
     */
    static boolean workerThreadsIdle(List<WatchdogThread> threads) {
        for (WatchdogThread thread : threads) {
            if (thread.name().startsWith("Worker-Main-")
                    && thread.state() != Thread.State.WAITING
                    && thread.state() != Thread.State.TIMED_WAITING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each watchdog outcome updates its counter and wall-clock time together under LOCK.
     */
    private static void recordSuppressedWatchdogStall() {
        synchronized (LOCK) {
            watchdogLastSuppressedEpochMillis = System.currentTimeMillis();
            watchdogSuppressed++;
        }
    }

    private static void recordPauseSuppressedWatchdogStall() {
        synchronized (LOCK) {
            watchdogLastPauseSuppressedEpochMillis = System.currentTimeMillis();
            watchdogPauseSuppressed++;
        }
    }

    private static void recordEmittedWatchdogStall() {
        synchronized (LOCK) {
            watchdogLastStallEpochMillis = System.currentTimeMillis();
            watchdogDumps++;
        }
    }

    /**
     * Logs at error level: one summary line from the stats, the recent events if there are any,
     * then each captured stack.
     */
    private static void logFreezeDiagnostic(MinecraftServer server, QueueStats stats, WatchdogThreads threads, long stalledNanos) {
        RecurrentComplex.LOGGER.error("Legacy RC freeze watchdog: server tick heartbeat stalled for {} ms at tick {}. Pending {}/{} ready={} waiting={} unknown={} activeLoaded={} activeWaiting={}; planned {}/{}; planningInFlight={}/{} tokenSkips={} catalogWarmupSkips={} touchedHints={} overflow={}",
                stalledNanos / 1_000_000L,
                lastServerTickCount,
                stats.pendingTotal(),
                stats.maxPendingTotal(),
                stats.ready(),
                stats.waiting(),
                stats.unknown(),
                stats.activeLoaded(),
                stats.activeWaiting(),
                stats.plannedTotal(),
                stats.maxPlannedTotal(),
                stats.planningInFlight(),
                stats.maxPlanningInFlight(),
                stats.planningInflightSkipped(),
                stats.catalogWarmupSkipped(),
                stats.touchedChunkHintBacklog(),
                stats.touchedChunkHintOverflow());

        List<RecentPlacement> recent = recentPlacements();
        if (!recent.isEmpty()) {
            RecurrentComplex.LOGGER.error("Legacy RC freeze watchdog recent events: {}",
                    recent.stream()
                            .map(entry -> entry.status() + ":" + entry.structureId() + "@"
                                    + (entry.dimension() == null ? "<unknown>" : entry.dimension().m_135782_())
                                    + ":" + entry.origin().m_123344_())
                            .toList());
        }

        logRelevantThreadStacks(threads);
    }

    /**
     * Keeps the server thread and Worker-Main- threads, sorted by name and capped at 24. "Server
     * thread" sorts before every "Worker-Main-" name, so the cap can only cut worker threads.
     */
    private static WatchdogThreads captureRelevantThreadStacks() {
        List<WatchdogThread> threads = Thread.getAllStackTraces().entrySet().stream()
                .filter(entry -> {
                    String name = entry.getKey().getName();
                    return "Server thread".equals(name) || name.startsWith("Worker-Main-");
                })
                .sorted(Map.Entry.comparingByKey((left, right) -> left.getName().compareTo(right.getName())))
                .limit(24)
                .map(entry -> new WatchdogThread(
                        entry.getKey().getName(),
                        entry.getKey().getState(),
                        stackFrames(entry.getValue())))
                .toList();
        WatchdogThread serverThread = threads.stream()
                .filter(thread -> "Server thread".equals(thread.name()))
                .findFirst()
                .orElse(null);
        return new WatchdogThreads(serverThread, threads);
    }

    /**
     * Keeps at most 32 frames; a 40-frame stack gives 32 lines plus "... 8 more".
     */
    private static List<String> stackFrames(StackTraceElement[] stack) {
        int frames = Math.min(32, stack.length);
        List<String> result = new ArrayList<>(frames + 1);
        for (int i = 0; i < frames; i++) {
            result.add(stack[i].toString());
        }
        if (stack.length > frames) {
            result.add("... " + (stack.length - frames) + " more");
        }
        return result;
    }

    /**
     * One error line per thread, with its state and frames indented beneath it.
     */
    private static void logRelevantThreadStacks(WatchdogThreads threads) {
        threads.workerAndServerThreads().forEach(thread -> {
            StringBuilder builder = new StringBuilder(thread.name())
                    .append(" state=").append(thread.state());
            thread.frames().forEach(frame -> builder.append("\n    at ").append(frame));
            RecurrentComplex.LOGGER.error("Legacy RC freeze watchdog thread:\n{}", builder);
        });
    }

    /**
     * One tick of queue work in a fixed order: age entries, measure unknown bounds, sweep stale
     * ones into stores, prune store entries that no longer qualify, drain chunk hints, resume
     * stored active and planned work, drain ledger admissions and queue complements, then place by
     * priority within the work and time budgets.
     */
    private static void process(MinecraftServer server) {
        agePendingPlacements(server.m_129921_());
        hydrateUnknownBoundsPlacements(server);
        sweepStalePendingPlacements(server);
        sweepStaleActiveDecorations(server);
        pruneEphemeralPlannedPlacements(server);
        pruneStaleStoredActiveDecorations(server);
        drainTouchedChunkHints(server);
        // Refreshed before and after the active resume, so the planned resume, which gates on the
        // cached backlog, sees the entries just resumed.
        updateAdmissionBacklogSnapshot(server);
        resumeActivePlacements(server, null, null, MAX_ACTIVE_RESUMES_PER_TICK);
        updateAdmissionBacklogSnapshot(server);
        resumePlannedPlacements(server, null, null, MAX_PLANNED_RESUMES_PER_TICK, true);
        drainLedgerAdmissions(server);
        enqueueLedgerComplements(server, null, null, MAX_LEDGER_COMPLEMENTS_PER_TICK);
        // Refreshed again so script-child enqueues during the main loop see the queue as it stands
        // after resumes and complements.
        updateAdmissionBacklogSnapshot(server);

        long tick = server.m_129921_();
        long started = System.nanoTime();
        int placementWork = 0;
        // Entries come in priority order from pendingProcessingSnapshot; removals during the loop
        // act on PENDING, not on this list.
        for (PendingPlacement pending : pendingProcessingSnapshot(server)) {
            // A throttled script child is passed over at no cost.
            if (pending.key().scriptChild() && !canProcessScriptChildAtTick(tick, lastScriptChildPlacementTick)) {
                continue;
            }

            int workCost = placementWorkCost(pending.key().generationType(), pending.estimatedBlocks());
            // The first costed entry always runs, even if its cost exceeds the budget; after that,
            // a natural entry costing 4 cannot follow any spent unit.
            if (placementWork > 0 && placementWork + workCost > MAX_PLACEMENT_WORK_PER_TICK) {
                break;
            }

            ProcessResult result = tryProcess(server, pending);
            // Only idle entries older than 6000 ticks are expired here; a waiting check costs one
            // unit whatever the entry's size.
            if (result == ProcessResult.WAITING) {
                if (pending.activePlacement() == null && pending.ageTicks() > MAX_PENDING_AGE_TICKS) {
                    expire(pending);
                }
                placementWork++;
                if (exhaustedTickBudget(placementWork, started)) {
                    break;
                }
                continue;
            }

            // IN_PROGRESS leaves the entry queued for its next step and charges its full cost.
            if (result == ProcessResult.IN_PROGRESS) {
                placementWork += workCost;
                recordScriptChildWork(pending.key(), tick);
                if (exhaustedTickBudget(placementWork, started)) {
                    break;
                }
                continue;
            }

            // PLACED, SKIPPED and PLANNED all take the entry out of the queue; decoration counters
            // record placed or skipped.
            removePending(pending.key());
            recordProcessedDecoration(pending.key(), result);
            if (consumesPlacementWork(result)) {
                placementWork += workCost;
                recordScriptChildWork(pending.key(), tick);
            }
            if (exhaustedTickBudget(placementWork, started)) {
                break;
            }
        }
        // Final snapshot, read by admission checks made before the next tick.
        updateAdmissionBacklogSnapshot(server);
    }

    /**
     * Counts only entries whose known chunks are loaded: idle ones as ready, active ones as
     * active. Unknown-bounds and unloaded entries do not hold back admission.
     */
    private static void updateAdmissionBacklogSnapshot(MinecraftServer server) {
        int ready = 0;
        int active = 0;
        for (PendingPlacement pending : pendingSnapshot()) {
            boolean activePlacement = pending.activePlacement() != null;
            ChunkBounds bounds = pending.knownChunkBounds();
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
            if (activePlacement && loaded) {
                active++;
            }
            if (!activePlacement && loaded) {
                ready++;
            }
        }
        synchronized (LOCK) {
            cachedReadyBacklog = ready;
            cachedActiveBacklog = active;
        }
    }

    /**
     * With no script child yet processing is always allowed; with an interval of 3, a child at
     * tick 100 lets the next one run at tick 103.
     */
    static boolean canProcessScriptChildAtTick(long currentTick, long lastProcessedTick) {
        return lastProcessedTick == Long.MIN_VALUE || currentTick - lastProcessedTick >= SCRIPT_CHILD_PLACEMENT_INTERVAL_TICKS;
    }

    /**
     * Every result but WAITING spends work, including skips and parks.
     */
    static boolean consumesPlacementWork(ProcessResult result) {
        return result != ProcessResult.WAITING;
    }

    static boolean shouldWarnEmptyPlacementForTests(Key key) {
        return shouldWarnEmptyPlacement(key);
    }

    /**
     * Complement tasks may legitimately write nothing in their chunk, so only non-complement keys,
     * or a null key, are treated as plain entries.
     */
    private static boolean shouldWarnEmptyPlacement(Key key) {
        return key == null || !key.complementTask();
    }

    static int waitingCheckWorkCost() {
        return WAITING_CHECK_WORK;
    }

    static int placementWorkCost(String generationType) {
        return placementWorkCost(generationType, 0);
    }

    /**
     * Decorations cost by size; every other generation type costs the full natural amount.
     */
    static int placementWorkCost(String generationType, int estimatedBlocks) {
        return LegacyGenerationTypes.isDecoration(generationType) ? decorationPlacementWorkCost(estimatedBlocks) : NATURAL_PLACEMENT_WORK;
    }

    /**
     * An unknown footprint never parks. With bounds known and unloaded, age 200 parks and age 199
     * keeps waiting.
     */
    static boolean shouldParkAfterPassiveWait(int ageTicks, ChunkBounds chunkBounds, boolean chunksLoaded) {
        return chunkBounds != null && !chunksLoaded && ageTicks >= MAX_PASSIVE_WAIT_TICKS;
    }

    /**
     * Active entries are never parked by the sweep; they keep their started placement in the
     * queue.
     */
    static boolean shouldSweepParkPendingPlacement(boolean activePlacement, ChunkBounds chunkBounds, int ageTicks, boolean chunksLoaded) {
        return !activePlacement && shouldParkAfterPassiveWait(ageTicks, chunkBounds, chunksLoaded);
    }

    /**
     * Only idle entries without bounds need hydration; active ones are passed over.
     */
    static boolean shouldHydrateUnknownBoundsPlacement(boolean activePlacement, ChunkBounds chunkBounds) {
        return !activePlacement && chunkBounds == null;
    }

    /**
     * Zero or negative estimates cost one unit. With the rounding below, 1300 blocks gives 3 and
     * 3000 gives 6, clamped to 4.
     */
    private static int decorationPlacementWorkCost(int estimatedBlocks) {
        if (estimatedBlocks <= 0) {
            return 1;
        }

        // One work unit per started 512 blocks, clamped to 1..4
        int sizeCost = (estimatedBlocks + DECORATION_BLOCKS_PER_WORK - 1) / DECORATION_BLOCKS_PER_WORK;
        return Math.max(DECORATION_PLACEMENT_WORK, Math.min(NATURAL_PLACEMENT_WORK, sizeCost));
    }

    /**
     * Handles one entry and reports what to do with it. The idle path loads the structure, checks
     * build height, measures bounds, waits or parks while chunks are unloaded, tests ensureBlocks,
     * then either starts a phased placement or places the root at once and queues its script
     * children.
     */
    private static ProcessResult tryProcess(MinecraftServer server, PendingPlacement pending) {
        // Entries whose dimension is null or has no level are dropped.
        if (pending.key().dimension() == null) {
            return ProcessResult.SKIPPED;
        }

        ServerLevel level = server.m_129880_(pending.key().dimension());
        if (level == null) {
            return ProcessResult.SKIPPED;
        }

        // Complement tasks follow their own single-chunk path.
        if (pending.key().complementTask()) {
            return tryProcessComplement(level, pending);
        }

        if (pending.activePlacement() != null) {
            return processActivePlacement(level, pending);
        }

        // One report collects conversion notes for this attempt; a phased placement keeps it for
        // its later steps.
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn("Deferred legacy RC worldgen configured unknown structure '{}'", pending.key().structureId());
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(),
                        pending.key().transform().serializedName(), "missing"));
                return ProcessResult.SKIPPED;
            }

            // The block collection is read again on each attempt, since an idle entry can be
            // processed many times before it is placed.
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            // frameTarget applies the key's parent frames; writeTarget adds the entry's own
            // transform for the footprint and block tests.
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            LegacyPlacementTarget writeTarget = writeTarget(frameTarget, pending.key().origin(), blockCollection, pending.key().transform());
            // Height is checked before chunk readiness, so an out-of-range root is dropped without
            // waiting.
            if (!LegacyWorldgenPlacement.withinBuildHeight(level.m_141937_(), level.m_141937_() + level.m_141928_(), pending.key().origin(), blockCollection)) {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC worldgen structure '{}' at {}: outside build height",
                        structure.id(), pending.key().origin().m_123344_());
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(),
                        pending.key().transform().serializedName(), "height-skip"));
                return ProcessResult.SKIPPED;
            }
            // Bounds come from corners mapped through writeTarget, so rotated footprints are
            // measured in world chunks.
            ChunkBounds chunkBounds = chunkBounds(writeTarget, pending.key().origin(), blockCollection);
            pending.cacheChunkBounds(chunkBounds);
            // While chunks are unloaded the entry waits until the passive limit, then is parked
            // into the planned store.
            if (!chunksLoaded(level, chunkBounds)) {
                if (!shouldParkAfterPassiveWait(pending.ageTicks(), chunkBounds, false)) {
                    return ProcessResult.WAITING;
                }
                return parkPending(server, pending, chunkBounds, "passive-wait", PlannedParkSource.PASSIVE);
            }

            // ensureBlocks is evaluated only for top-level roots; script children skip it.
            if (pending.key().scriptDepth() == 0) {
                LegacyEnsureBlocksTransformer.Result ensureBlocks = LegacyEnsureBlocksTransformer.parse(structure, pending.key().generationType())
                        .evaluate(blockCollection, pending.key().origin(), writeTarget::getBlockState);
                if (!ensureBlocks.fullySupported()) {
                    RecurrentComplex.LOGGER.warn("Legacy RC worldgen structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset", structure.id(), ensureBlocks.unsupportedRules());
                }
                if (!ensureBlocks.passes()) {
                    if (shouldLogPlacementDetails(pending.key())) {
                        RecurrentComplex.LOGGER.debug("Skipped deferred legacy RC worldgen structure '{}' at {}: {} found {}",
                                structure.id(), pending.key().origin().m_123344_(), ensureBlocks.reason(), ensureBlocks.failedBlock());
                    }
                    addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(),
                            pending.key().transform().serializedName(), "ensure-skip"));
                    return ProcessResult.SKIPPED;
                }
            }

            // Scripted structures get their children planned only after a phased root has
            // finished.
            boolean activeScriptExpansion = LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() != 0;
            // The phased placement writes through frameTarget with the transform in its settings,
            // and its first step runs in this same call.
            if (shouldUsePhasedPlacement(structure, blockCollection, pending.key().generationType())) {
                PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(
                        structure,
                        blockCollection,
                        BLOCK_STATE_RESOLVER,
                        frameTarget,
                        pending.key().origin(),
                        LegacyPlacementSettings.compatibility()
                                .withTransform(pending.key().transform())
                                .withGenerationType(pending.key().generationType()),
                        report
                );
                pending.startActivePlacement(activePlacement, report, chunkBounds, activeScriptExpansion, server.m_129921_());
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(),
                        pending.key().transform().serializedName(), "phasing"));
                return processActivePlacement(level, pending);
            }

            // A root's seed comes from its frame, id and origin; children reuse the seed stored in
            // their key.
            long seed = pending.key().scriptDepth() == 0
                    ? LegacyScriptedStructurePlacer.stablePlacementSeed(frameTarget, structure.id(), pending.key().origin())
                    : pending.key().scriptSeed();
            LegacyScriptedStructurePlacer.DeferredExpansion expansion = SCRIPTED_PLACER.placeRootAndPlanChildren(
                    structure,
                    frameTarget,
                    pending.key().origin(),
                    LegacyPlacementSettings.compatibility()
                            .withTransform(pending.key().transform())
                            .withGenerationType(pending.key().generationType()),
                    report,
                    seed,
                    pending.key().scriptDepth(),
                    pending.key().variables()
            );
            LegacyStructurePlacer.PlacementResult result = expansion.rootResult();
            // Children are queued or parked before the emptiness check, so a root that placed
            // nothing but planned children still counts as placed.
            int childPlacements = enqueueChildren(level, pending.key(), blockCollection.width(), blockCollection.length(), expansion.children());
            // A root that wrote no blocks or air and planned no children is dropped as empty.
            if (result.blocksPlaced() + result.airBlocksPlaced() <= 0 && childPlacements == 0) {
                RecurrentComplex.LOGGER.warn("Deferred legacy RC worldgen structure '{}' at {} placed no blocks",
                        structure.id(), pending.key().origin().m_123344_());
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(),
                        pending.key().transform().serializedName(), "empty"));
                return ProcessResult.SKIPPED;
            }

            if (shouldLogPlacementDetails(pending.key())) {
                RecurrentComplex.LOGGER.info("Completed deferred legacy RC worldgen structure '{}' at {} transform={} ({} blocks, {} air, {} fallback blocks, {} ruined/skipped, {} fallen, {} eroded, {} unsupported attachments removed, {} child placement(s) scheduled, {} report entries)",
                        structure.id(),
                        pending.key().origin().m_123344_(),
                        pending.key().transform().serializedName(),
                        result.blocksPlaced(),
                        result.airBlocksPlaced(),
                        result.missingBlocksReplaced(),
                        result.ruinedBlocksSkipped(),
                        result.ruinsFallenBlocks(),
                        result.ruinsErodedBlocks(),
                        result.ruinsAttachmentsRemoved(),
                        childPlacements,
                        report.entries().size());
            }

            logReportEntries(pending.key(), report);
            addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(),
                    pending.key().transform().serializedName(), "placed"));
            return ProcessResult.PLACED;
        } catch (IOException | LegacyStructureLoadException e) {
            // Load and runtime failures become SKIPPED, which removes the entry; nothing retries
            // it.
            RecurrentComplex.LOGGER.warn("Failed deferred legacy RC worldgen structure '{}'", pending.key().structureId(), e);
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(),
                    pending.key().transform().serializedName(), "load-failed"));
            return ProcessResult.SKIPPED;
        } catch (RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Unexpected deferred legacy RC worldgen failure for '{}'", pending.key().structureId(), e);
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(),
                    pending.key().transform().serializedName(), "failed"));
            return ProcessResult.SKIPPED;
        }
    }

    /**
     * Places one chunk's share of a ledger structure through a target clipped to that chunk. Every
     * finished outcome, placed or not, marks the ledger chunk complete, except giving up on a
     * chunk that never loaded.
     */
    private static ProcessResult tryProcessComplement(ServerLevel level, PendingPlacement pending) {
        Key key = pending.key();
        int chunkX = key.complementChunkX();
        int chunkZ = key.complementChunkZ();
        ChunkBounds singleChunk = new ChunkBounds(chunkX, chunkZ, chunkX, chunkZ);
        pending.cacheChunkBounds(singleChunk);
        // An unloaded chunk waits up to 200 ticks, then the task is skipped without marking the
        // ledger.
        if (!chunkLoaded(level, chunkX, chunkZ)) {
            if (pending.ageTicks() >= MAX_PASSIVE_WAIT_TICKS) {
                addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                        key.transform().serializedName(), "complement-waiting"));
                return ProcessResult.SKIPPED;
            }
            return ProcessResult.WAITING;
        }

        // A started complement keeps stepping; its ledger chunk completes only when the step
        // returns PLACED or SKIPPED.
        if (pending.activePlacement() != null) {
            ProcessResult result = processActivePlacement(level, pending);
            if (result == ProcessResult.PLACED || result == ProcessResult.SKIPPED) {
                markLedgerComplementComplete(level, key, result == ProcessResult.PLACED);
            }
            return result;
        }

        LegacyConversionReport report = new LegacyConversionReport();
        try {
            LegacyStructure structure = LIBRARY.load(key.structureId(), report).orElse(null);
            if (structure == null) {
                addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                        key.transform().serializedName(), "complement-missing"));
                markLedgerComplementComplete(level, key, false);
                return ProcessResult.SKIPPED;
            }

            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            LegacyPlacementTarget frameTarget = frameTarget(level, key);
            // The clipped target confines this task's writes to its own chunk.
            LegacyPlacementTarget clippedFrameTarget = LegacyPlacementTarget.clippedToChunk(frameTarget, chunkX, chunkZ);
            if (shouldUsePhasedPlacement(structure, blockCollection, key.generationType())) {
                PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(
                        structure,
                        blockCollection,
                        BLOCK_STATE_RESOLVER,
                        clippedFrameTarget,
                        key.origin(),
                        LegacyPlacementSettings.compatibility()
                                .withTransform(key.transform())
                                .withGenerationType(key.generationType()),
                        report
                );
                // The active bounds are this single chunk, so waiting and staleness look only at
                // it.
                pending.startActivePlacement(
                        activePlacement,
                        report,
                        singleChunk,
                        LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() != 0,
                        level.m_7654_().m_129921_()
                );
                addRecent(new RecentPlacement(structure.id(), key.dimension(), key.origin(),
                        key.transform().serializedName(), "complement-phasing"));
                ProcessResult result = processActivePlacement(level, pending);
                if (result == ProcessResult.PLACED || result == ProcessResult.SKIPPED) {
                    markLedgerComplementComplete(level, key, result == ProcessResult.PLACED);
                }
                return result;
            }

            LegacyScriptedStructurePlacer.DeferredExpansion expansion = SCRIPTED_PLACER.placeRootAndPlanChildren(
                    structure,
                    clippedFrameTarget,
                    key.origin(),
                    LegacyPlacementSettings.compatibility()
                            .withTransform(key.transform())
                            .withGenerationType(key.generationType()),
                    report,
                    LegacyScriptedStructurePlacer.stablePlacementSeed(clippedFrameTarget, structure.id(), key.origin()),
                    key.scriptDepth(),
                    key.variables()
            );
            LegacyStructurePlacer.PlacementResult result = expansion.rootResult();
            // Children planned here are logged and not queued.
            if (!expansion.children().isEmpty()) {
                RecurrentComplex.LOGGER.warn("Legacy RC complement task '{}' unexpectedly planned {} child placement(s); scripted roots should use the existing deferred path",
                        structure.id(), expansion.children().size());
            }

            // A complement counts as placed if it wrote blocks, air, natural fill, block entities
            // or entities, so a chunk receiving only an entity still counts.
            boolean placedAny = result.blocksPlaced() + result.airBlocksPlaced() + result.naturalBlocksFilled()
                    + result.blockEntitiesApplied() + result.entitiesPlaced() > 0;
            markLedgerComplementComplete(level, key, placedAny);
            if (placedAny && shouldLogPlacementDetails(key)) {
                RecurrentComplex.LOGGER.info("Completed legacy RC complement chunk {}, {} for '{}' at {} transform={} ({} blocks, {} air, {} fallback blocks, {} report entries)",
                        chunkX, chunkZ, structure.id(), key.origin().m_123344_(), key.transform().serializedName(),
                        result.blocksPlaced(), result.airBlocksPlaced(), result.missingBlocksReplaced(), report.entries().size());
            }
            logReportEntries(key, report);
            return placedAny ? ProcessResult.PLACED : ProcessResult.SKIPPED;
        } catch (IOException | LegacyStructureLoadException e) {
            RecurrentComplex.LOGGER.warn("Failed legacy RC complement chunk {}, {} for '{}'", chunkX, chunkZ, key.structureId(), e);
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "complement-load-failed"));
            markLedgerComplementComplete(level, key, false);
            return ProcessResult.SKIPPED;
        } catch (RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Unexpected legacy RC complement chunk {}, {} failure for '{}'", chunkX, chunkZ, key.structureId(), e);
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "complement-failed"));
            markLedgerComplementComplete(level, key, false);
            return ProcessResult.SKIPPED;
        }
    }

    /**
     * Steps a started phased placement once. Unloaded chunks give WAITING, or SKIPPED for a stale
     * top-level decoration; otherwise 128 block operations run, and completion runs script
     * expansion, logs and records the result.
     */
    private static ProcessResult processActivePlacement(ServerLevel level, PendingPlacement pending) {
        long tick = level.m_7654_().m_129921_();
        if (!chunksLoaded(level, pending.activeChunkBounds())) {
            recordActiveWaiting(pending, tick);
            if (shouldSkipStaleActiveDecoration(pending, tick)) {
                return skipStaleActiveDecoration(pending, tick);
            }
            recordLongActiveWaiting(pending, tick);
            return ProcessResult.WAITING;
        }
        // Loaded chunks reset the waiting marks so a later wait is reported afresh.
        pending.clearActiveWaitingReported();

        PhasedLegacyStructurePlacement.StepResult step = pending.activePlacement().step(MAX_BLOCK_OPERATIONS_PER_PHASED_STEP);
        recordActiveProgress(pending, tick, step);
        // A partial step returns IN_PROGRESS; the main loop charges its cost and revisits it on a
        // later tick.
        if (!step.complete()) {
            return ProcessResult.IN_PROGRESS;
        }

        LegacyStructurePlacer.PlacementResult result = pending.activePlacement().result();
        // Scripted roots plan their children only now, after every phased step has written the
        // root.
        ScriptExpansion expansion = pending.activeScriptExpansion()
                ? expandScriptsAfterActiveRoot(level, pending, pending.activeReport())
                : new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
        // Blocks written by script expansion are added to the root totals before the emptiness
        // check.
        result = result.plus(expansion.supplementalResult());
        if (result.blocksPlaced() + result.airBlocksPlaced() <= 0 && expansion.childPlacements() == 0) {
            // Complement tasks that wrote nothing are skipped without a warning.
            if (pending.key().complementTask()) {
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(),
                        pending.key().transform().serializedName(), "complement-empty"));
                return ProcessResult.SKIPPED;
            }
            RecurrentComplex.LOGGER.warn("Deferred phased legacy RC worldgen structure '{}' at {} placed no blocks",
                    pending.key().structureId(), pending.key().origin().m_123344_());
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(),
                    pending.key().transform().serializedName(), "empty"));
            return ProcessResult.SKIPPED;
        }

        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.info("Completed phased deferred legacy RC worldgen structure '{}' at {} transform={} over {} step(s) ({} blocks, {} air, {} fallback blocks, {} ruined/skipped, {} fallen, {} eroded, {} unsupported attachments removed, {} child placement(s) scheduled, {} report entries)",
                    pending.key().structureId(),
                    pending.key().origin().m_123344_(),
                    pending.key().transform().serializedName(),
                    pending.activePlacement().steps(),
                    result.blocksPlaced(),
                    result.airBlocksPlaced(),
                    result.missingBlocksReplaced(),
                    result.ruinedBlocksSkipped(),
                    result.ruinsFallenBlocks(),
                    result.ruinsErodedBlocks(),
                    result.ruinsAttachmentsRemoved(),
                    expansion.childPlacements(),
                    pending.activeReport().entries().size());
        }

        logReportEntries(pending.key(), pending.activeReport());
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(),
                pending.key().transform().serializedName(), "placed"));
        return ProcessResult.PLACED;
    }

    /**
     * Reloads the structure and plans children from the finished root with the same seed rule as
     * the direct path. Any failure returns an empty result with no children, so the placed root is
     * judged on its own blocks.
     */
    private static ScriptExpansion expandScriptsAfterActiveRoot(ServerLevel level, PendingPlacement pending, LegacyConversionReport report) {
        try {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn("Deferred phased legacy RC worldgen configured unknown structure '{}' while expanding scripts", pending.key().structureId());
                return new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
            }
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            long seed = pending.key().scriptDepth() == 0
                    ? LegacyScriptedStructurePlacer.stablePlacementSeed(frameTarget, structure.id(), pending.key().origin())
                    : pending.key().scriptSeed();
            LegacyScriptedStructurePlacer.DeferredExpansion expansion = SCRIPTED_PLACER.planChildrenAfterPlacedRoot(structure,
                    frameTarget,
                    pending.key().origin(),
                    LegacyPlacementSettings.compatibility().withTransform(pending.key().transform()).withGenerationType(pending.key().generationType()),
                    report,
                    seed,
                    pending.key().scriptDepth(),
                    pending.key().variables());
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            int childPlacements = enqueueChildren(level, pending.key(), blockCollection.width(), blockCollection.length(), expansion.children());
            return new ScriptExpansion(expansion.rootResult(), childPlacements);
        } catch (IOException | LegacyStructureLoadException e) {
            RecurrentComplex.LOGGER.warn("Failed expanding deferred phased legacy RC scripts for '{}'", pending.key().structureId(), e);
        } catch (RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Unexpected deferred phased legacy RC script expansion failure for '{}'", pending.key().structureId(), e);
        }
        return new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
    }

    /**
     * Completes the complement's chunk in the ledger when the level has a ledger and the entry is
     * found; otherwise nothing is counted or recorded.
     */
    private static void markLedgerComplementComplete(ServerLevel level, Key complementKey, boolean placed) {
        LegacyGenerationLedger ledger = LegacyGenerationLedger.getIfPresent(level);
        if (ledger == null) {
            return;
        }
        LegacyGenerationLedger.Completion completion = ledger.markCompleted(complementKey);
        if (!completion.found()) {
            return;
        }
        // Counters are changed only under LOCK. The recent entries are added after it is released.
        // Only a chunk that wrote something counts as placed; an empty one still completes.
        synchronized (LOCK) {
            if (placed) {
                ledgerComplementPlaced++;
            }
            if (completion.allComplete()) {
                ledgerCompleted++;
            }
        }
        addRecent(new RecentPlacement(complementKey.structureId(),
                complementKey.dimension(),
                complementKey.origin(),
                complementKey.transform().serializedName(),
                placed ? "complement-placed" : "complement-empty"));
        if (completion.allComplete()) {
            addRecent(new RecentPlacement(complementKey.structureId(),
                    complementKey.dimension(),
                    complementKey.origin(),
                    complementKey.transform().serializedName(),
                    "complement-complete"));
        }
    }

    /**
     * Uses an empty generation type for callers without one.
     */
    static boolean shouldUsePhasedPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection) {
        return shouldUsePhasedPlacement(structure, blockCollection, "");
    }

    /**
     * Scripted structures defer to shouldPhaseScriptedRootPlacement; others phase at 256 blocks,
     * or when ruins, natural air cleaning or terrain blending are enabled. A 100-block structure
     * with ruins on phases, while one with all three off places at once.
     */
    static boolean shouldUsePhasedPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection, String generationType) {
        LegacyWorldScriptAnalyzer.Summary scriptSummary = LegacyWorldScriptAnalyzer.analyze(structure);
        if (scriptSummary.worldScripts() != 0) {
            return shouldPhaseScriptedRootPlacement(blockCollection, structure, generationType);
        }
        if (blockCollection.size() >= PHASED_PLACEMENT_BLOCK_THRESHOLD) {
            return true;
        }
        // A throwaway report; notes from parsing the settings here are not kept.
        LegacyConversionReport report = new LegacyConversionReport();
        return LegacyRuinsTransformer.Settings.parse(structure, report).enabled()
            || LegacyNaturalAirCleaner.Settings.parse(structure, report, generationType).enabled()
            || LegacyNaturalTerrainBlender.Settings.parse(structure, report, generationType).enabled();
    }

    static boolean shouldPhaseScriptedRootPlacement(LegacyBlockCollection blockCollection, LegacyStructure structure, String generationType) {
        if (blockCollection.size() >= PHASED_PLACEMENT_BLOCK_THRESHOLD) {
            return true;
        }
        LegacyConversionReport report = new LegacyConversionReport();
        return LegacyRuinsTransformer.Settings.parse(structure, report).enabled()
                || LegacyNaturalAirCleaner.Settings.parse(structure, report, generationType).enabled()
                || LegacyNaturalTerrainBlender.Settings.parse(structure, report, generationType).enabled();
    }

    /**
     * Top-level entries log every report entry; script children hide only the internal
     * spawn_script marker.
     */
    static boolean shouldLogChildReportEntry(int scriptDepth, LegacyConversionReport.Entry entry) {
        if (scriptDepth <= 0
                || entry.kind() != LegacyConversionReport.Kind.INTERNAL_MARKER) {
            return true;
        }
        return !"reccomplex:spawn_script".equals(entry.id());
    }

    /**
     * Queues or parks each planned child and returns how many were accepted. Up to 16 go straight
     * into the queue while admission has room; the rest, unless already queued, go to the planned
     * store.
     */
    private static int enqueueChildren(ServerLevel level, Key parent, int parentWidth, int parentLength, List<LegacyScriptedStructurePlacer.PlannedChild> children) {
        int accepted = 0;
        int liveQueued = 0;
        LegacyPlannedWorldgenPlacements store = null;
        for (LegacyScriptedStructurePlacer.PlannedChild child : children) {
            List<TransformFrame> frames = new ArrayList<>(parent.targetFrames());
            // The parent's own transform becomes a frame too, so the child's origin, given in the
            // parent's frame, turns with the parent; the child itself then needs no transform.
            if (!parent.transform().isIdentity()) {
                frames.add(new TransformFrame(parent.origin(), parentWidth, parentLength, parent.transform()));
            }
            // The child's own placement becomes the last frame, so frameTarget applies its
            // transform.
            frames.add(new TransformFrame(child.origin(), child.width(), child.length(), child.transform()));
            // Child keys carry no transform of their own, one more script depth, and the seed and
            // variables the planner chose.
            Key childKey = new Key(
                    parent.dimension(),
                    child.structure().id(),
                    child.origin().m_7949_(),
                    LegacyPlacementTransform.NONE,
                    parent.generationType(),
                    parent.scriptDepth() + 1,
                    child.seed(),
                    child.variables(),
                    frames);
            ChunkBounds childBounds = childChunkBounds(level, childKey, child);
            // Admission reads the cached backlog, which does not grow as children are added in
            // this loop; the limit of 16 bounds that.
            if (liveQueued < MAX_SCRIPT_CHILD_LIVE_ENQUEUES_PER_EXPANSION
                    && worldgenAdmissionHasCapacity()
                    && enqueue(childKey, child.estimatedBlocks(), childBounds)) {
                liveQueued++;
                accepted++;
                continue;
            }
            // A child already in the queue is neither parked nor counted.
            if (isPending(childKey)) {
                continue;
            }
            // The store is fetched only if some child overflows.
            if (store == null) {
                store = LegacyPlannedWorldgenPlacements.get(level);
            }
            if (parkScriptChildOverflow(store, childKey, child, childBounds)) {
                accepted++;
            }
        }
        return accepted;
    }

    /**
     * Wraps the server target once per frame in list order, each new frame around the previous
     * target.
     */
    private static LegacyPlacementTarget frameTarget(ServerLevel level, Key key) {
        LegacyPlacementTarget target = LegacyPlacementTarget.server(level);
        for (TransformFrame frame : key.targetFrames()) {
            target = new LegacyTransformedPlacementTarget(target, frame.origin(), frame.width(), frame.length(), frame.transform());
        }
        return target;
    }

    private static LegacyPlacementTarget writeTarget(LegacyPlacementTarget target, BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        return writeTarget(target, origin, blockCollection.width(), blockCollection.length(), transform);
    }

    /**
     * An identity transform returns the target unchanged instead of adding a wrapper.
     */
    private static LegacyPlacementTarget writeTarget(LegacyPlacementTarget target, BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        return transform.isIdentity()
                ? target
                : new LegacyTransformedPlacementTarget(target, origin, width, length, transform);
    }

    private static ChunkBounds chunkBounds(LegacyPlacementTarget target, BlockPos origin, LegacyBlockCollection blockCollection) {
        return chunkBounds(target, origin, blockCollection.width(), blockCollection.height(), blockCollection.length());
    }

    /**
     * Maps six corners of the box through the target and takes the min and max chunk in X and Z,
     * so rotation or mirroring by any frame is covered. A 1x1x1 box collapses all corners to the
     * origin's chunk.
     */
    private static ChunkBounds chunkBounds(LegacyPlacementTarget target, BlockPos origin, int width, int height, int length) {
        int maxX = width - 1;
        int maxY = height - 1;
        int maxZ = length - 1;
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (BlockPos corner : List.of(origin,
                origin.m_7918_(maxX, 0, 0),
                origin.m_7918_(0, 0, maxZ),
                origin.m_7918_(maxX, 0, maxZ),
                origin.m_7918_(0, maxY, 0),
                origin.m_7918_(maxX, maxY, maxZ))) {
            BlockPos world = target.worldPosition(corner);
            int chunkX = Math.floorDiv(world.m_123341_(), 16);
            int chunkZ = Math.floorDiv(world.m_123343_(), 16);
            minChunkX = Math.min(minChunkX, chunkX);
            minChunkZ = Math.min(minChunkZ, chunkZ);
            maxChunkX = Math.max(maxChunkX, chunkX);
            maxChunkZ = Math.max(maxChunkZ, chunkZ);
        }
        return new ChunkBounds(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }

    /**
     * Child keys carry no transform, so writeTarget equals frameTarget here and the bounds use the
     * child's box under its frames.
     */
    private static ChunkBounds childChunkBounds(ServerLevel level, Key key, LegacyScriptedStructurePlacer.PlannedChild child) {
        LegacyPlacementTarget frameTarget = frameTarget(level, key);
        LegacyPlacementTarget writeTarget = writeTarget(frameTarget, key.origin(), child.width(), child.length(), key.transform());
        return chunkBounds(writeTarget, key.origin(), child.width(), child.height(), child.length());
    }

    /**
     * Stores an overflowing child with age 0; a full store counts a cap skip and returns false.
     */
    private static boolean parkScriptChildOverflow(LegacyPlannedWorldgenPlacements store, Key key, LegacyScriptedStructurePlacer.PlannedChild child, ChunkBounds bounds) {
        LegacyPlannedWorldgenPlacements.StoredPlacement stored = LegacyPlannedWorldgenPlacements.StoredPlacement.from(
                key,
                child.estimatedBlocks(),
                bounds,
                0);
        if (!store.add(stored, RCConfig.legacyWorldgenMaxStoredPlacements())) {
            long skipped = recordPlannedCapSkip(key);
            if (shouldLogPressureSkip(skipped)) {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC script child '{}' at {}: planned-placement store is full ({}/{})",
                        key.structureId(),
                        key.origin().m_123344_(),
                        store.count(),
                        RCConfig.legacyWorldgenMaxStoredPlacements());
            }
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "planned-cap-skip"));
            return false;
        }
        recordPlannedPark(PlannedParkSource.SCRIPT_CHILD_OVERFLOW, 1);
        if (shouldLogPlacementDetails(key)) {
            RecurrentComplex.LOGGER.debug("Parked deferred legacy RC script child '{}' at {} as planned placement (reason=script-child-overflow, chunks={}..{}, {}..{})",
                    key.structureId(),
                    key.origin().m_123344_(),
                    bounds.minChunkX(),
                    bounds.maxChunkX(),
                    bounds.minChunkZ(),
                    bounds.maxChunkZ());
        }
        addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "planned"));
        return true;
    }

    /**
     * True only if every chunk in the inclusive range passes chunkLoaded; stops at the first
     * missing one. Bounds -1..0 by 2..4 check up to 6 chunks.
     */
    static boolean chunksLoaded(ServerLevel level, ChunkBounds bounds) {
        for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
            for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
                if (!chunkLoaded(level, chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null level counts as unloaded.
     */
    static boolean chunkLoaded(ServerLevel level, int chunkX, int chunkZ) {
        return level != null && level.m_7726_().m_7131_(chunkX, chunkZ) != null;
    }

    /**
     * Copies under LOCK so callers can iterate while PENDING changes.
     */
    private static List<PendingPlacement> pendingSnapshot() {
        synchronized (LOCK) {
            return new ArrayList<>(PENDING.values());
        }
    }

    /**
     * Computes each entry's scheduling info once before sorting, since it involves chunk lookups
     * and player distances.
     */
    private static List<PendingPlacement> pendingProcessingSnapshot(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        List<ScheduledPlacement> scheduled = new ArrayList<>();
        for (PendingPlacement pending : snapshot) {
            scheduled.add(new ScheduledPlacement(pending, schedulingInfo(server, pending)));
        }
        scheduled.sort((left, right) -> compareScheduling(left.info(), right.info()));
        List<PendingPlacement> prioritized = new ArrayList<>(scheduled.size());
        for (ScheduledPlacement placement : scheduled) {
            prioritized.add(placement.pending());
        }
        return prioritized;
    }

    private static SchedulingInfo schedulingInfo(MinecraftServer server, PendingPlacement pending) {
        ChunkBounds bounds = pending.knownChunkBounds();
        boolean known = bounds != null;
        boolean loaded = known && chunksLoaded(server, pending.key().dimension(), bounds);
        return new SchedulingInfo(pending.activePlacement() != null,
                known,
                loaded,
                nearestPlayerDistanceSqr(server, pending.key()),
                pending.estimatedBlocks(),
                pending.enqueueOrder());
    }

    /**
     * Orders by stage, then nearest player, then smaller block estimate, then earlier enqueue. Two
     * ready entries at equal distance run the 200-block one before the 900-block one.
     */
    static int compareScheduling(SchedulingInfo left, SchedulingInfo right) {
        int stage = Integer.compare(schedulingStage(left), schedulingStage(right));
        if (stage != 0) {
            return stage;
        }
        int distance = Double.compare(left.nearestPlayerDistanceSqr(), right.nearestPlayerDistanceSqr());
        if (distance != 0) {
            return distance;
        }
        int work = Integer.compare(left.estimatedBlocks(), right.estimatedBlocks());
        if (work != 0) {
            return work;
        }
        return Long.compare(left.enqueueOrder(), right.enqueueOrder());
    }

    /**
     * Stage 0 is active with loaded chunks, 1 idle with known loaded chunks, 2 unknown bounds, 3
     * known but unloaded. Active work that can step runs before new placements start.
     */
    static int schedulingStage(SchedulingInfo info) {
        if (info.active() && info.affectedChunksLoaded()) {
            return 0;
        }
        if (!info.active() && info.affectedChunksKnown() && info.affectedChunksLoaded()) {
            return 1;
        }
        if (!info.affectedChunksKnown()) {
            return 2;
        }
        return 3;
    }

    /**
     * Squared distance from the centre of the origin block to the nearest player in the same
     * level; with no level or no players it is Double.MAX_VALUE and sorts last within its stage.
     */
    private static double nearestPlayerDistanceSqr(MinecraftServer server, Key key) {
        if (server == null || key.dimension() == null) {
            return Double.MAX_VALUE;
        }
        ServerLevel level = server.m_129880_(key.dimension());
        if (level == null || level.m_6907_().isEmpty()) {
            return Double.MAX_VALUE;
        }
        double best = Double.MAX_VALUE;
        double x = key.origin().m_123341_() + 0.5;
        double y = key.origin().m_123342_() + 0.5;
        double z = key.origin().m_123343_() + 0.5;
        for (ServerPlayer player : level.m_6907_()) {
            double dx = player.m_20185_() - x;
            double dy = player.m_20186_() - y;
            double dz = player.m_20189_() - z;
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        return best;
    }

    /**
     * Any null argument or a missing level counts as unloaded.
     */
    static boolean chunksLoaded(MinecraftServer server, ResourceKey<Level> dimension, ChunkBounds bounds) {
        if (server == null || dimension == null || bounds == null) {
            return false;
        }
        ServerLevel level = server.m_129880_(dimension);
        return level != null && chunksLoaded(level, bounds);
    }

    /**
     * Each process tick ages every entry by one; the first call also records the tick the entry
     * started at.
     */
    private static void agePendingPlacements(long serverTick) {
        synchronized (LOCK) {
            PENDING.values().forEach(pending -> pending.ageOneTick(serverTick));
        }
    }

    /**
     * Ends the tick at 4 units, or at any spent work once 4 ms have passed. Zero work never ends
     * it, so entries passed over at no cost cannot stop the loop.
     */
    private static boolean exhaustedTickBudget(int placementWork, long startedNanos) {
        return placementWork >= MAX_PLACEMENT_WORK_PER_TICK
                || placementWork > 0 && System.nanoTime() - startedNanos >= MAX_PROCESS_NANOS_PER_TICK;
    }

    /**
     * Removes only if still queued, so an entry already removed is not counted twice; the warning
     * is logged either way.
     */
    private static void expire(PendingPlacement pending) {
        synchronized (LOCK) {
            if (PENDING.remove(pending.key()) != null) {
                if (pending.key().decoration()) {
                    decorationExpired++;
                }
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "expired"));
            }
        }
        RecurrentComplex.LOGGER.warn("Expired deferred legacy RC worldgen structure '{}' at {}; required chunks did not load in time",
                pending.key().structureId(),
                pending.key().origin().m_123344_());
    }

    static int hydrateUnknownBoundsPlacementsForTests(MinecraftServer server) {
        return hydrateUnknownBoundsPlacements(server);
    }

    /**
     * Measures up to 4 idle entries without bounds per tick, in queue order; each attempt counts
     * toward the limit whatever its outcome.
     */
    private static int hydrateUnknownBoundsPlacements(MinecraftServer server) {
        int hydrated = 0;
        for (PendingPlacement pending : pendingSnapshot()) {
            if (hydrated >= MAX_UNKNOWN_BOUNDS_HYDRATIONS_PER_TICK) {
                break;
            }
            if (!shouldHydrateUnknownBoundsPlacement(pending.activePlacement() != null, pending.knownChunkBounds())) {
                continue;
            }
            hydrated++;
            hydrateUnknownBoundsPlacement(server, pending);
        }
        return hydrated;
    }

    /**
     * Loads the structure to compute bounds. A missing dimension, a missing structure or a failure
     * drops the entry as a skip; a measured entry parks at once if it is old enough and its chunks
     * are unloaded.
     */
    private static void hydrateUnknownBoundsPlacement(MinecraftServer server, PendingPlacement pending) {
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
            pending.cacheChunkBounds(bounds);
            synchronized (LOCK) {
                unknownBoundsHydrated++;
            }
            boolean loaded = chunksLoaded(level, bounds);
            // A PLANNED or SKIPPED park removes the entry; an entry that stays keeps its new
            // bounds for scheduling.
            if (shouldParkAfterPassiveWait(pending.ageTicks(), bounds, loaded)) {
                ProcessResult result = parkPending(server, pending, bounds, "hydrate", PlannedParkSource.HYDRATE);
                if (result == ProcessResult.PLANNED || result == ProcessResult.SKIPPED) {
                    removePending(pending.key());
                    recordProcessedDecoration(pending.key(), result);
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

    /**
     * Round-robin over the queue, parking idle entries whose known chunks stayed unloaded for 200
     * ticks, within 32 inspections and 8 parks per tick.
     */
    private static void sweepStalePendingPlacements(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }
        // Resume round-robin after the last inspected placement so every entry is eventually visited
        int start = staleParkingSweepStartIndex(snapshot);
        int inspected = 0;
        int parked = 0;
        for (int offset = 0; offset < snapshot.size() && inspected < MAX_STALE_PARK_SWEEP_INSPECTIONS_PER_TICK && parked < MAX_STALE_PARK_SWEEP_PARKS_PER_TICK; offset++) {
            PendingPlacement pending = snapshot.get((start + offset) % snapshot.size());
            inspected++;
            // Recorded for each inspected entry so the next tick starts just after it.
            lastStaleParkSweepOrder = pending.enqueueOrder();
            ChunkBounds bounds = pending.knownChunkBounds();
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
            if (shouldSweepParkPendingPlacement(pending.activePlacement() != null, bounds, pending.ageTicks(), loaded)) {
                // Complement tasks are dropped instead of parked; complement keys are never stored
                // durably.
                if (pending.key().complementTask()) {
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-waiting"));
                    removePending(pending.key());
                    parked++;
                    continue;
                }
                ProcessResult result = parkPending(server, pending, bounds, "sweep", PlannedParkSource.SWEEP);
                if (result == ProcessResult.PLANNED || result == ProcessResult.SKIPPED) {
                    removePending(pending.key());
                    recordProcessedDecoration(pending.key(), result);
                    parked++;
                }
            }
        }
    }

    /**
     * Returns the first index whose enqueue order is above the last visited one, or 0 if none.
     * With orders 3, 7, 9 and 7 last visited it starts at index 2; with 9 last visited it wraps to
     * 0.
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

    static boolean shouldSweepSkipStaleActiveDecorationForTests(Key key, boolean activeScriptExpansion, int waitingAgeTicks, int lastProgressAgeTicks) {
        return shouldSkipStaleActiveDecoration(key, activeScriptExpansion, effectiveActiveStaleAgeTicks(waitingAgeTicks, lastProgressAgeTicks));
    }

    static boolean shouldPruneStoredActiveDecorationForTests(Key key, boolean activeScriptExpansion, int waitingAgeTicks, int lastProgressAgeTicks, boolean chunksLoaded) {
        return shouldPruneStoredActiveDecoration(key, activeScriptExpansion, effectiveActiveStaleAgeTicks(waitingAgeTicks, lastProgressAgeTicks), chunksLoaded);
    }

    /**
     * Round-robin over active entries, dropping top-level decorations whose chunks are unloaded
     * and whose stale age reached 2400 ticks; at most 32 inspected and 8 dropped per tick, with
     * the totals added to the counters.
     */
    private static void sweepStaleActiveDecorations(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }
        int start = activeWaitSweepStartIndex(snapshot);
        int inspected = 0;
        int skipped = 0;
        long tick = server.m_129921_();
        for (int offset = 0; offset < snapshot.size() && inspected < MAX_ACTIVE_WAIT_SWEEP_INSPECTIONS_PER_TICK && skipped < MAX_ACTIVE_WAIT_SWEEP_SKIPS_PER_TICK; offset++) {
            PendingPlacement pending = snapshot.get((start + offset) % snapshot.size());
            inspected++;
            lastActiveWaitSweepOrder = pending.enqueueOrder();
            if (pending.activePlacement() == null) {
                continue;
            }
            ChunkBounds bounds = pending.activeChunkBounds();
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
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

    /**
     * Same start rule as the stale-park sweep, with its own cursor.
     */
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
     * Returns WAITING for active entries so they stay queued, SKIPPED for complement tasks and
     * missing levels, otherwise the planned store's outcome.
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

    /**
     * Keys that may not persist, top-level decorations and complements, are skipped as stale
     * instead of stored; a full store also skips and is counted by generation type.
     */
    private static ProcessResult parkPendingInStore(PendingPlacement pending, ChunkBounds chunkBounds, LegacyPlannedWorldgenPlacements store, int cap, String reason, PlannedParkSource source) {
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
        if (!store.add(stored, cap)) {
            long skipped = recordPlannedCapSkip(pending.key());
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
     * Adds to the total, and to the source's own counter for sweep, shutdown and hydration parks;
     * passive and script-child parks only add to the total.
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

    /**
     * Counts the skip, updates decoration stats and records the given reason in RECENT.
     */
    private static void recordUnknownBoundsSkipped(Key key, String status) {
        synchronized (LOCK) {
            unknownBoundsSkipped++;
        }
        recordProcessedDecoration(key, ProcessResult.SKIPPED);
        addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), status));
    }

    /**
     * Prunes every level's planned store on each tick.
     */
    private static void pruneEphemeralPlannedPlacements(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            pruneEphemeralPlannedPlacements(level);
        }
    }

    /**
     * Removes stored entries that shouldPersistPlannedPlacement now rejects, counts them, and
     * names the first one as a sample.
     */
    private static void pruneEphemeralPlannedPlacements(ServerLevel level) {
        if (level == null) {
            return;
        }
        LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.getIfPresent(level);
        if (store == null || store.count() <= 0) {
            return;
        }

        List<LegacyPlannedWorldgenPlacements.StoredPlacement> removed = store.removeIf(placement -> !shouldPersistPlannedPlacement(placement.key()));
        if (removed.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            plannedPruned += removed.size();
        }
        LegacyPlannedWorldgenPlacements.StoredPlacement sample = removed.get(0);
        addRecent(new RecentPlacement(sample.key().structureId(), sample.key().dimension(), sample.key().origin(), sample.key().transform().serializedName(), "planned-pruned"));
        RecurrentComplex.LOGGER.info("Pruned {} stale legacy RC decoration planned placement(s) from {} planned store; decoration catch-up is ephemeral under fast-flight pressure",
                removed.size(), level.m_46472_().m_135782_());
    }

    /**
     * Drops stored active decorations that are stale with unloaded chunks; the budget of 8
     * removals is shared by all levels in order.
     */
    private static void pruneStaleStoredActiveDecorations(MinecraftServer server) {
        if (server == null) {
            return;
        }
        int remaining = MAX_STORED_ACTIVE_DECORATION_PRUNES_PER_TICK;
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
            // Logs when the running total after this batch is 1 or a multiple of 64.
            if (shouldLogPressureSkip(activeStoredDecorationStaleSkipped)) {
                RecurrentComplex.LOGGER.info("Pruned {} stale stored active legacy RC decoration placement(s) from {} active store; already-started far-away decoration catch-up remains ephemeral under fast-flight pressure",
                        removed.size(), level.m_46472_().m_135782_());
            }
        }
    }

    /**
     * Takes up to 16 hints oldest first, each under LOCK. For a known level it prunes, then runs
     * targeted active resume, planned resume and complement scans around that chunk; hints for
     * unknown dimensions are discarded but still count as drained.
     */
    private static void drainTouchedChunkHints(MinecraftServer server) {
        if (server == null) {
            return;
        }
        int drained = 0;
        while (drained < MAX_TOUCHED_CHUNK_HINT_DRAINS_PER_TICK) {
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
            ServerLevel level = levelForDimension(server, hint.dimensionId());
            if (level != null) {
                pruneEphemeralPlannedPlacements(level);
                resumeActivePlacements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), MAX_ACTIVE_RESUMES_PER_CHUNK_LOAD);
                // Targeted planned resumes leave out entries with unknown bounds; the untargeted
                // pass in process includes them.
                resumePlannedPlacements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), MAX_PLANNED_RESUMES_PER_CHUNK_LOAD, false);
                enqueueLedgerComplements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), MAX_LEDGER_COMPLEMENTS_PER_CHUNK_LOAD);
            }
            drained++;
        }
    }

    /**
     * Matches the dimension id string against each level in turn.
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

    /**
     * Moves up to the configured per-tick number of admissions, oldest first, into ledgers and
     * records how many; a limit of 0 or less moves none.
     */
    private static int drainLedgerAdmissions(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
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

    /**
     * Creates the ledger entry for one admission. If complements were turned off after acceptance
     * the structure goes straight to the queue; a key already in the ledger is left alone; a full
     * ledger counts a cap skip.
     */
    private static void drainLedgerAdmission(MinecraftServer server, LedgerAdmission admission) {
        Key key = admission.key();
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
        if (ledger.contains(key)) {
            return;
        }
        if (!ledger.add(LegacyGenerationLedger.Entry.from(key, admission.estimatedBlocks(), admission.chunkBounds()),
                RCConfig.legacyWorldgenMaxGenerationLedgerEntries())) {
            long skipped;
            synchronized (LOCK) {
                ledgerCapSkipped++;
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

    /**
     * Queues complement tasks for chunks the ledger reports ready, up to limit tasks and a chunk
     * scan budget, stopping as soon as the shared queue is full.
     */
    private static int enqueueLedgerComplements(MinecraftServer server, ServerLevel onlyLevel, ChunkPos touchedChunk, int limit)
    {
        if (server == null || limit <= 0 || !RCConfig.legacyWorldgenChunkComplementsEnabled())
        {
            return 0;
        }
        if (!planningQueueHasCapacity())
        {
            return 0;
        }

        int queued = 0;
        int scanned = 0;
        // A touched chunk always gets at least one chunk scanned; the tick-wide scan uses the
        // config as is, so 0 turns it off.
        int scanBudget = touchedChunk == null
                ? Math.max(0, RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick())
                : Math.max(1, RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick());
        if (scanBudget <= 0)
        {
            return 0;
        }
        Iterable<ServerLevel> levels = onlyLevel == null ? server.m_129785_() : List.of(onlyLevel);
        for (ServerLevel level : levels)
        {
            if (queued >= limit || scanned >= scanBudget || !planningQueueHasCapacity())
            {
                break;
            }
            LegacyGenerationLedger ledger = LegacyGenerationLedger.getIfPresent(level);
            if (ledger == null)
            {
                continue;
            }
            // Both remaining limits are passed so the levels together stay within the totals.
            LegacyGenerationLedger.ComplementCandidates candidates = ledger.readyComplementCandidates(server, level, limit - queued, touchedChunk, scanBudget - scanned);
            scanned += candidates.inspectedChunks();
            for (LegacyGenerationLedger.ComplementCandidate candidate : candidates.candidates())
            {
                if (!planningQueueHasCapacity())
                {
                    break;
                }
                Key complementKey = candidate.complementKey();
                // A complement already queued is passed over and not counted.
                if (isPending(complementKey))
                {
                    continue;
                }
                ChunkBounds bounds = new ChunkBounds(candidate.chunkX(), candidate.chunkZ(), candidate.chunkX(), candidate.chunkZ());
                if (!enqueue(complementKey, candidate.entry().estimatedBlocks(), bounds))
                {
                    continue;
                }
                synchronized (LOCK)
                {
                    ledgerComplementQueued++;
                }
                addRecent(new RecentPlacement(complementKey.structureId(), complementKey.dimension(), complementKey.origin(), complementKey.transform().serializedName(), "complement-queued"));
                queued++;
            }
        }
        synchronized (LOCK)
        {
            lastLedgerComplementScanChunks = scanned;
        }
        return queued;
    }

    /**
     * Restores stored phased placements into the queue, counting only successful resumes against
     * the limit. It checks the plain queue cap, not the backlog, so started work returns even
     * while worldgen admission is closed.
     */
    private static void resumeActivePlacements(MinecraftServer server, ServerLevel onlyLevel, ChunkPos touchedChunk, int limit)
    {
        if (server == null || limit <= 0 || !planningQueueHasCapacity())
        {
            return;
        }
        int remaining = limit;
        Iterable<ServerLevel> levels = onlyLevel == null ? server.m_129785_() : List.of(onlyLevel);
        for (ServerLevel level : levels)
        {
            if (remaining <= 0 || !planningQueueHasCapacity())
            {
                return;
            }
            LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.getIfPresent(level);
            if (store == null || store.count() <= 0)
            {
                continue;
            }
            List<LegacyActiveWorldgenPlacements.StoredActivePlacement> candidates = store.resumeCandidates(server, level, remaining, touchedChunk);
            for (LegacyActiveWorldgenPlacements.StoredActivePlacement placement : candidates)
            {
                if (!planningQueueHasCapacity())
                {
                    return;
                }
                // RESUMED and FAILED both drop the store entry; FULL keeps it for a later tick.
                ActiveResumeResult result = enqueueResumedActive(level, placement);
                if (result == ActiveResumeResult.RESUMED || result == ActiveResumeResult.FAILED)
                {
                    store.remove(placement.key());
                }
                if (result == ActiveResumeResult.RESUMED && --remaining <= 0)
                {
                    return;
                }
            }
        }
    }

    /**
     * Checks under LOCK, rebuilds the placement outside it, then checks again before inserting. An
     * entry already queued counts as resumed so its stored copy is removed.
     */
    private static ActiveResumeResult enqueueResumedActive(ServerLevel level, LegacyActiveWorldgenPlacements.StoredActivePlacement stored)
    {
        synchronized (LOCK)
        {
            if (PENDING.containsKey(stored.key()))
            {
                return ActiveResumeResult.RESUMED;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements()))
            {
                return ActiveResumeResult.FULL;
            }
        }

        PendingPlacement pending = restoreActivePending(level, stored);
        if (pending == null)
        {
            recordActiveResumeFailed(stored.key());
            addRecent(new RecentPlacement(stored.key().structureId(), stored.key().dimension(), stored.key().origin(), stored.key().transform().serializedName(), "active-resume-failed"));
            return ActiveResumeResult.FAILED;
        }

        // The restore ran outside the lock, so queue state is checked again before inserting
        synchronized (LOCK)
        {
            if (PENDING.containsKey(stored.key()))
            {
                return ActiveResumeResult.RESUMED;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements()))
            {
                return ActiveResumeResult.FULL;
            }
            PENDING.put(stored.key(), pending);
            activeResumed++;
            addRecent(new RecentPlacement(stored.key().structureId(), stored.key().dimension(), stored.key().origin(), stored.key().transform().serializedName(), "active-resumed"));
        }
        if (shouldLogPlacementDetails(stored.key()))
        {
            RecurrentComplex.LOGGER.debug("Resumed active phased legacy RC {} structure '{}' at {} into deferred placement queue (transform={}, activeSteps={})",
                    LegacyGenerationTypes.displayName(stored.key().generationType()), stored.key().structureId(), stored.key().origin().m_123344_(), stored.key().transform().serializedName(), stored.activeSteps());
        }
        return ActiveResumeResult.RESUMED;
    }

    /**
     * Rebuilds the phased placement from the stored snapshot and timing, or logs and returns null
     * when the structure is missing or fails to load.
     */
    private static PendingPlacement restoreActivePending(ServerLevel level, LegacyActiveWorldgenPlacements.StoredActivePlacement stored)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            LegacyStructure structure = LIBRARY.load(stored.key().structureId(), report).orElse(null);
            if (structure == null)
            {
                RecurrentComplex.LOGGER.warn("Stored active phased legacy RC worldgen configured unknown structure '{}'", stored.key().structureId());
                return null;
            }
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            LegacyPlacementTarget frameTarget = frameTarget(level, stored.key());
            // A complement resumes clipped to its one chunk, as tryProcessComplement started it.
            if (stored.key().complementTask()) {
                frameTarget = LegacyPlacementTarget.clippedToChunk(frameTarget, stored.key().complementChunkX(), stored.key().complementChunkZ());
            }
            PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(structure, blockCollection, BLOCK_STATE_RESOLVER, frameTarget, stored.key().origin(), LegacyPlacementSettings.compatibility().withTransform(stored.key().transform()).withGenerationType(stored.key().generationType()), report);
            activePlacement.restore(stored.snapshot());
            // A fresh enqueue order puts the resumed entry at the back of the queue order.
            PendingPlacement pending = new PendingPlacement(stored.key(), stored.estimatedBlocks(), nextEnqueueOrder());
            pending.ageTicks = stored.ageTicks();
            pending.restoreActivePlacement(activePlacement, report, stored.chunkBounds(), stored.activeScriptExpansion(), level.m_7654_().m_129921_(), stored.activeAgeTicks(), stored.activeLastProgressAgeTicks(), stored.activeWaitingAgeTicks(), stored.activeSteps());
            return pending;
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            RecurrentComplex.LOGGER.warn("Failed to restore active phased legacy RC worldgen structure '{}'", stored.key().structureId(), e);
            return null;
        }
        catch (RuntimeException e)
        {
            RecurrentComplex.LOGGER.warn("Unexpected active phased legacy RC worldgen restore failure for '{}'", stored.key().structureId(), e);
            return null;
        }
    }

    /**
     * Moves stored not-yet-started entries back into the queue while worldgen admission has room;
     * an entry refused by enqueueResumed stays stored and does not use up the limit.
     */
    private static void resumePlannedPlacements(MinecraftServer server, ServerLevel onlyLevel, ChunkPos touchedChunk, int limit, boolean includeUnknown)
    {
        if (server == null || limit <= 0 || !worldgenAdmissionHasCapacity())
        {
            return;
        }
        int remaining = limit;
        Iterable<ServerLevel> levels = onlyLevel == null ? server.m_129785_() : List.of(onlyLevel);
        for (ServerLevel level : levels)
        {
            if (remaining <= 0 || !worldgenAdmissionHasCapacity())
            {
                return;
            }
            LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.getIfPresent(level);
            if (store == null || store.count() <= 0)
            {
                continue;
            }
            List<LegacyPlannedWorldgenPlacements.StoredPlacement> candidates = store.resumeCandidates(server, level, remaining, touchedChunk, includeUnknown);
            for (LegacyPlannedWorldgenPlacements.StoredPlacement placement : candidates)
            {
                if (!worldgenAdmissionHasCapacity())
                {
                    return;
                }
                if (!enqueueResumed(placement.key(), placement.estimatedBlocks()))
                {
                    continue;
                }
                store.remove(placement.key());
                if (--remaining <= 0)
                {
                    return;
                }
            }
        }
    }

    /**
     * Like enqueue, except that a key already queued returns true so its stored copy is removed,
     * and bounds start unknown so hydration measures them.
     */
    private static boolean enqueueResumed(Key key, int estimatedBlocks)
    {
        synchronized (LOCK)
        {
            if (PENDING.containsKey(key))
            {
                return true;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements()))
            {
                return false;
            }
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(), RCConfig.legacyDecorationMaxPendingPlacements()))
            {
                return false;
            }
            trimPendingIfNeeded();
            PENDING.put(key, new PendingPlacement(key, estimatedBlocks, nextEnqueueOrder += 1L));
            plannedResumed++;
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "resumed"));
        }
        if (shouldLogPlacementDetails(key))
        {
            RecurrentComplex.LOGGER.debug("Resumed planned legacy RC {} structure '{}' at {} into deferred placement queue (transform={})",
                    LegacyGenerationTypes.displayName(key.generationType()), key.structureId(), key.origin().m_123344_(), key.transform().serializedName());
        }
        return true;
    }

    private static void removePending(Key key)
    {
        synchronized (LOCK)
        {
            PENDING.remove(key);
        }
    }

    private static long nextEnqueueOrder()
    {
        synchronized (LOCK)
        {
            return ++nextEnqueueOrder;
        }
    }

    private static boolean isPending(Key key)
    {
        synchronized (LOCK)
        {
            return PENDING.containsKey(key);
        }
    }

    /**
     * Caller holds LOCK. Evicts from the front of PENDING until it is below 256, counting
     * decoration drops and logging each eviction.
     */
    private static void trimPendingIfNeeded()
    {
        while (PENDING.size() >= MAX_PENDING_PLACEMENTS)
        {
            Iterator<PendingPlacement> iterator = PENDING.values().iterator();
            if (!iterator.hasNext())
            {
                return;
            }
            PendingPlacement removed = iterator.next();
            iterator.remove();
            if (removed.key().decoration())
            {
                decorationDropped++;
            }
            addRecent(new RecentPlacement(removed.key().structureId(), removed.key().dimension(), removed.key().origin(), removed.key().transform().serializedName(), "dropped"));
            RecurrentComplex.LOGGER.warn("Dropped deferred legacy RC worldgen structure '{}' at {}; pending queue is full",
                    removed.key().structureId(), removed.key().origin().m_123344_());
        }
    }

    /**
     * Adds at the front and trims the tail back to 12 events.
     */
    private static void addRecent(RecentPlacement recent)
    {
        synchronized (LOCK)
        {
            RECENT.addFirst(recent);
            while (RECENT.size() > MAX_RECENT_PLACEMENTS)
            {
                RECENT.removeLast();
            }
        }
    }

    /**
     * Logs what is left, then stores each entry: active ones whose chunks are loaded or that are
     * not yet stale go to the level's active store, and idle ones with known bounds that may
     * persist go to the planned store. Entries with unknown bounds or a missing level are dropped,
     * and the queue is cleared.
     */
    private static void persistPendingQueueAtStop(MinecraftServer server)
    {
        QueueStats stats = queueStats(server);
        if (stats.pendingTotal() <= 0)
        {
            return;
        }
        RecurrentComplex.LOGGER.info("Legacy RC deferred queue still had {}/{} pending placement(s) at server stop: ready={}, waiting={}, unknown={}, activePhased={}, oldestAgeTicks={}, byType={}",
                stats.pendingTotal(), stats.maxPendingTotal(), stats.ready(), stats.waiting(), stats.unknown(), stats.activePhased(), stats.oldestAgeTicks(), stats.pendingByType());
        StringBuilder samples = new StringBuilder();
        for (QueueSample sample : stats.samples())
        {
            if (!samples.isEmpty())
            {
                samples.append("; ");
            }
            samples.append(sample.state()).append(' ')
                    .append(sample.generationType()).append(' ')
                    .append(sample.structureId())
                    .append(" at ").append(sample.origin().m_123344_())
                    .append(" in ").append(sample.dimension() == null ? "<unknown>" : sample.dimension().m_135782_())
                    .append(" age=").append(sample.ageTicks()).append('t');
        }
        if (!samples.isEmpty())
        {
            RecurrentComplex.LOGGER.info("Legacy RC deferred queue sample at stop: {}", samples);
        }
        long serverTick = server.m_129921_();
        int activePersisted = 0, activeCapSkipped = 0, activeFailed = 0, activeStopSkipped = 0, parked = 0, ephemeralSkipped = 0;
        for (PendingPlacement pending : pendingSnapshot())
        {
            if (pending.activePlacement() != null)
            {
                if (pending.key().dimension() == null)
                {
                    activeFailed++;
                    recordActiveResumeFailed(pending.key());
                    continue;
                }
                ServerLevel level = server.m_129880_(pending.key().dimension());
                if (level == null)
                {
                    activeFailed++;
                    recordActiveResumeFailed(pending.key());
                    continue;
                }
                // Stale top-level decorations waiting on unloaded chunks are dropped rather than
                // saved.
                if (!chunksLoaded(level, pending.activeChunkBounds()) && shouldSkipStaleActiveDecoration(pending, serverTick))
                {
                    activeStopSkipped++;
                    recordActiveDecorationStaleSkip(pending.key(), "stop");
                    continue;
                }
                // A null snapshot counts as a failed save.
                LegacyActiveWorldgenPlacements.StoredActivePlacement stored = pending.storedActivePlacement(serverTick);
                if (stored == null)
                {
                    activeFailed++;
                    recordActiveResumeFailed(pending.key());
                    continue;
                }
                LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.get(level);
                if (store.add(stored, RCConfig.legacyWorldgenMaxStoredActivePlacements()))
                {
                    activePersisted++;
                    recordActivePlanned(1);
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-planned"));
                }
                else
                {
                    activeCapSkipped++;
                    long skipped = recordActiveResumeCapSkip(pending.key());
                    if (shouldLogPressureSkip(skipped))
                    {
                        RecurrentComplex.LOGGER.warn("Skipped active phased legacy RC {} structure '{}' at {}: active-placement store is full ({}/{})",
                                LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(), pending.key().origin().m_123344_(), store.count(), RCConfig.legacyWorldgenMaxStoredActivePlacements());
                    }
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-resume-cap-skip"));
                }
                continue;
            }
            ChunkBounds bounds = pending.knownChunkBounds();
            if (bounds == null || pending.key().dimension() == null)
            {
                continue;
            }
            ServerLevel level = server.m_129880_(pending.key().dimension());
            if (level == null)
            {
                continue;
            }
            // Complement tasks and top-level decorations are not persisted; only decorations add
            // to the stale-skip counter.
            if (!shouldPersistPlannedPlacement(pending.key()))
            {
                if (pending.key().complementTask())
                {
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-waiting"));
                }
                else
                {
                    recordDecorationStaleSkip(pending.key());
                }
                ephemeralSkipped++;
                continue;
            }
            LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.get(level);
            LegacyPlannedWorldgenPlacements.StoredPlacement stored = LegacyPlannedWorldgenPlacements.StoredPlacement.from(pending.key(), pending.estimatedBlocks(), bounds, pending.ageTicks());
            if (store.add(stored, RCConfig.legacyWorldgenMaxStoredPlacements()))
            {
                parked++;
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "planned"));
            }
            else
            {
                recordPlannedCapSkip(pending.key());
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "planned-cap-skip"));
            }
        }
        // Cleared in one step after the loop; entries that were not stored are lost.
        synchronized (LOCK)
        {
            PENDING.clear();
        }
        // Shutdown parks are counted in bulk once the loop has finished.
        recordPlannedPark(PlannedParkSource.SHUTDOWN, parked);
        if (parked > 0)
        {
            RecurrentComplex.LOGGER.info("Persisted {} not-yet-started legacy RC deferred placement(s) as planned worldgen before server stop", parked);
        }
        if (ephemeralSkipped > 0)
        {
            RecurrentComplex.LOGGER.info("Skipped {} stale decoration deferred placement(s) instead of persisting them before server stop", ephemeralSkipped);
        }
        if (activePersisted > 0)
        {
            RecurrentComplex.LOGGER.info("Persisted {} active phased legacy RC placement(s) for resume before server stop", activePersisted);
        }
        if (activeStopSkipped > 0)
        {
            RecurrentComplex.LOGGER.info("Skipped {} stale active phased legacy RC decoration placement(s) instead of persisting them before server stop", activeStopSkipped);
        }
        if (activeCapSkipped > 0 || activeFailed > 0)
        {
            RecurrentComplex.LOGGER.warn("Could not persist {} active phased legacy RC placement(s) before server stop (capSkipped={}, failed={})",
                    activeCapSkipped + activeFailed, activeCapSkipped, activeFailed);
        }
    }

    /**
     * Caller holds LOCK; counts with a full scan of the queue.
     */
    private static int decorationPendingCountLocked()
    {
        int count = 0;
        for (PendingPlacement pending : PENDING.values())
        {
            if (pending.key().decoration())
            {
                count++;
            }
        }
        return count;
    }

    private static String displayGenerationType(Key key)
    {
        return LegacyGenerationTypes.displayName(key.generationType());
    }

    /**
     * Returns true for top-level non-decoration keys; otherwise the verbose decoration setting
     * decides.
     */
    private static boolean shouldLogPlacementDetails(Key key)
    {
        if (!key.decoration() && !key.scriptChild())
        {
            return true;
        }
        return RCConfig.legacyDecorationVerboseLogging();
    }

    /**
     * Only script children move the throttle tick.
     */
    private static void recordScriptChildWork(Key key, long tick)
    {
        if (key.scriptChild())
        {
            lastScriptChildPlacementTick = tick;
        }
    }

    /**
     * Entries hidden for children or marked quiet go to debug, and only with verbose logging; the
     * rest are logged as warnings.
     */
    private static void logReportEntries(Key key, LegacyConversionReport report)
    {
        for (LegacyConversionReport.Entry entry : report.entries())
        {
            if (!shouldLogChildReportEntry(key.scriptDepth(), entry) || isQuietDeferredReportEntry(entry))
            {
                if (RCConfig.legacyDecorationVerboseLogging())
                {
                    RecurrentComplex.LOGGER.debug("Legacy deferred child worldgen conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
                }
                continue;
            }
            RecurrentComplex.LOGGER.warn("Legacy deferred worldgen conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
        }
    }

    static boolean isQuietDeferredReportEntryForTests(LegacyConversionReport.Entry entry)
    {
        return isQuietDeferredReportEntry(entry);
    }

    private static boolean isQuietDeferredReportEntry(LegacyConversionReport.Entry entry)
    {
        return LegacyConversionReport.isQuietReservedInternalMarker(entry);
    }

    /**
     * Only decoration keys count; a PLANNED result adds to neither counter.
     */
    private static void recordProcessedDecoration(Key key, ProcessResult result) {
        if (!key.decoration()) {
            return;
        }
        synchronized (LOCK) {
            if (result == ProcessResult.PLACED) {
                decorationPlaced++;
            } else if (result == ProcessResult.SKIPPED) {
                decorationSkipped++;
            }
        }
    }

    /**
     * Persist unless the key is a complement task or a top-level decoration. A natural root
     * persists, a decoration script child persists, a decoration root does not.
     */
    static boolean shouldPersistPlannedPlacement(Key key) {
        return key != null && !key.complementTask() && (!key.decoration() || key.scriptChild());
    }

    static boolean shouldSkipStaleActiveDecoration(Key key, int waitingAgeTicks) {
        return shouldSkipStaleActiveDecoration(key, false, waitingAgeTicks);
    }

    /**
     * Only a top-level, non-complement decoration outside an active script expansion can go stale.
     */
    static boolean shouldSkipStaleActiveDecoration(Key key, boolean activeScriptExpansion, int staleAgeTicks) {
        // With the 2400-tick threshold, a qualifying decoration at stale age 2399 keeps waiting
        // and at 2400 is dropped.
        return key != null
                && key.decoration()
                && !key.scriptChild()
                && !key.complementTask()
                && !activeScriptExpansion
                && staleAgeTicks >= MAX_ACTIVE_DECORATION_WAIT_TICKS;
    }

    /**
     * Uses the ages saved with the stored placement and the current load state of its chunks.
     */
    private static boolean shouldPruneStoredActiveDecoration(MinecraftServer server, LegacyActiveWorldgenPlacements.StoredActivePlacement placement) {
        if (placement == null) {
            return false;
        }
        ChunkBounds bounds = placement.chunkBounds();
        boolean chunksLoaded = bounds != null && chunksLoaded(server, placement.key().dimension(), bounds);
        int staleAgeTicks = effectiveActiveStaleAgeTicks(placement.activeWaitingAgeTicks(), placement.activeLastProgressAgeTicks());
        return shouldPruneStoredActiveDecoration(placement.key(), placement.activeScriptExpansion(), staleAgeTicks, chunksLoaded);
    }

    private static boolean shouldPruneStoredActiveDecoration(Key key, boolean activeScriptExpansion, int staleAgeTicks, boolean chunksLoaded) {
        return !chunksLoaded && shouldSkipStaleActiveDecoration(key, activeScriptExpansion, staleAgeTicks);
    }

    /**
     * The larger of the two ages, each floored at 0. Waiting 0 with last progress 2500 gives 2500;
     * a progress age of -1, meaning none recorded, counts as 0.
     */
    static int effectiveActiveStaleAgeTicks(int waitingAgeTicks, int lastProgressAgeTicks) {
        return Math.max(Math.max(0, waitingAgeTicks), Math.max(0, lastProgressAgeTicks));
    }

    /**
     * Reported threshold only; shouldSkipStaleActiveDecoration checks the same constant.
     */
    static int activeDecorationStaleThresholdTicks() {
        return MAX_ACTIVE_DECORATION_WAIT_TICKS;
    }

    private static boolean shouldSkipStaleActiveDecoration(PendingPlacement pending, long tick) {
        return shouldSkipStaleActiveDecoration(pending.key(), pending.activeScriptExpansion(), pending.activeStaleAgeTicks(tick));
    }

    /**
     * Only the stop source also bumps the stop counter.
     */
    private static void recordActiveDecorationStaleSkip(Key key, String source) {
        synchronized (LOCK) {
            activeDecorationStaleSkipped++;
            if ("stop".equals(source)) {
                activeDecorationStopSkipped++;
            }
        }
        if (key != null) {
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "active-decoration-stale-skip"));
        }
    }

    private static ProcessResult skipStaleActiveDecoration(PendingPlacement pending, long tick) {
        recordActiveDecorationStaleSkip(pending.key(), "process");
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug("Skipped stale active phased legacy RC decoration '{}' at {} after waiting {} tick(s) for unloaded chunks", pending.key().structureId(),
                    pending.key().origin().m_123344_(), pending.activeStaleAgeTicks(tick));
        }
        return ProcessResult.SKIPPED;
    }

    private static void recordDecorationStaleSkip(Key key) {
        if (key != null && key.decoration()) {
            synchronized (LOCK) {
                decorationStaleSkipped++;
            }
        }
        if (key != null) {
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "decoration-stale-skip"));
        }
    }

    private static long recordPlannedCapSkip(Key key) {
        synchronized (LOCK) {
            plannedCapSkipped++;
            if (key != null) {
                plannedCapSkippedByType.merge(displayGenerationType(key), 1L, Long::sum);
            }
            return plannedCapSkipped;
        }
    }

    private static long recordActiveResumeCapSkip(Key key) {
        synchronized (LOCK) {
            activeResumeCapSkipped++;
            return activeResumeCapSkipped;
        }
    }

    private static void recordActivePlanned(int count) {
        if (count <= 0) {
            return;
        }
        synchronized (LOCK) {
            activePlanned += count;
        }
    }

    private static void recordActiveResumeFailed(Key key) {
        synchronized (LOCK) {
            activeResumeFailed++;
        }
    }

    /**
     * Counts and logs only the first unloaded visit of a wait; later visits just keep the wait
     * start tick.
     */
    private static void recordActiveWaiting(PendingPlacement pending, long tick) {
        if (!pending.markActiveWaitingReported(tick)) {
            return;
        }
        synchronized (LOCK) {
            activeWaitingEvents++;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-waiting"));
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug("Deferred phased legacy RC {} structure '{}' at {} is waiting for affected chunks to load",
                    LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(),
                    pending.key().origin().m_123344_());
        }
    }

    /**
     * Fires once per wait, after 600 ticks of waiting.
     */
    private static void recordLongActiveWaiting(PendingPlacement pending, long tick) {
        if (!pending.markLongActiveWaitingReported(tick)) {
            return;
        }
        synchronized (LOCK) {
            activeLongWaitWarnings++;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-wait-long"));
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug("Deferred phased legacy RC {} structure '{}' at {} has waited {} tick(s) for affected chunks",
                    LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(),
                    pending.key().origin().m_123344_(), pending.activeWaitingAgeTicks(tick));
        }
    }

    /**
     * Writes a RECENT event at most once per 200 ticks of progress.
     */
    private static void recordActiveProgress(PendingPlacement pending, long tick, PhasedLegacyStructurePlacement.StepResult step) {
        if (!pending.recordActiveProgress(tick, step.steps(), step.workDone())) {
            return;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-progress"));
    }

    /**
     * Outcome of one attempt: WAITING keeps the entry without a step, IN_PROGRESS follows a
     * partial phased step, PLANNED means moved to the planned store, PLACED means finished,
     * SKIPPED means dropped.
     */
    enum ProcessResult {
        WAITING,
        IN_PROGRESS,
        PLANNED,
        PLACED,
        SKIPPED
    }

    /**
     * Outcome of restoring one stored active placement; see resumeActivePlacements for what each
     * does to the store entry.
     */
    private enum ActiveResumeResult {
        RESUMED,
        FULL,
        FAILED
    }

    /**
     * Which path parked an entry; recordPlannedPark picks the counter from it.
     */
    private enum PlannedParkSource {
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    private record ScheduledPlacement(PendingPlacement pending, SchedulingInfo info) {
    }

    /**
     * Per-store aggregates built by plannedStats, activeStats and ledgerStats.
     */
    private record PlannedStats(
            int total,
            int ready,
            int waiting,
            int unknown,
            int oldestAgeTicks,
            Map<String, Integer> byType,
            List<QueueSample> samples) {
    }

    private record ActiveStoredStats(
            int total,
            int ready,
            int waiting,
            int unknown,
            int oldestAgeTicks,
            Map<String, Integer> byType,
            List<QueueSample> samples) {
    }

    private record LedgerStats(
            int entries,
            int completedChunks,
            int pendingChunks,
            int readyChunks,
            int oldestAgeTicks,
            Map<String, Integer> byType,
            List<QueueSample> samples) {
    }

    /**
     * Blocks written by script expansion and how many children it accepted.
     */
    private record ScriptExpansion(LegacyStructurePlacer.PlacementResult supplementalResult, int childPlacements) {
    }

    /**
     * Dimension id as a string plus chunk coordinates; record equality lets the hint map keep one
     * hint per chunk.
     */
    private record ChunkHint(String dimensionId, int chunkX, int chunkZ) {
    }

    /**
     * Frames are copied, with null becoming an empty list.
     */
    record WatchdogThread(String name, Thread.State state, List<String> frames) {
        WatchdogThread {
            frames = frames == null ? List.of() : List.copyOf(frames);
        }
    }

    /**
     * serverThread may be null; workerAndServerThreads includes it when it was captured.
     */
    record WatchdogThreads(WatchdogThread serverThread, List<WatchdogThread> workerAndServerThreads) {
        WatchdogThreads {
            workerAndServerThreads = workerAndServerThreads == null ? List.of() : List.copyOf(workerAndServerThreads);
        }

        List<WatchdogThread> workerThreads() {
            return workerAndServerThreads.stream().filter(thread -> thread.name().startsWith("Worker-Main-")).toList();
        }
    }

    /**
     * Inputs to compareScheduling, gathered once per entry.
     */
    record SchedulingInfo(boolean active, boolean affectedChunksKnown, boolean affectedChunksLoaded, double nearestPlayerDistanceSqr, int estimatedBlocks, long enqueueOrder) {
    }

    /**
     * Identity of a queued placement. Record equality covers every component, so the same
     * structure at the same origin is a different key if transform, type, depth, seed, variables,
     * frames or complement chunk differ.
     */
    record Key(
            ResourceKey<Level> dimension,
            String structureId,
            BlockPos origin,
            LegacyPlacementTransform transform,
            String generationType,
            int scriptDepth,
            long scriptSeed,
            Set<String> variables,
            List<TransformFrame> targetFrames,
            Integer complementChunkX,
            Integer complementChunkZ
    ) {
        /**
         * Non-complement constructor; both complement coordinates stay null.
         */
        Key(
                ResourceKey<Level> dimension,
                String structureId,
                BlockPos origin,
                LegacyPlacementTransform transform,
                String generationType,
                int scriptDepth,
                long scriptSeed,
                Set<String> variables,
                List<TransformFrame> targetFrames
        ) {
            this(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames, null, null);
        }

        /**
         * Normalizes so equal placements compare equal: a null transform becomes NONE, the type
         * goes through LegacyGenerationTypes.normalize, negative depth becomes 0, and collections
         * become immutable copies.
         */
        Key {
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            generationType = LegacyGenerationTypes.normalize(generationType);
            scriptDepth = Math.max(0, scriptDepth);
            variables = variables == null ? Set.of() : Set.copyOf(variables);
            targetFrames = targetFrames == null ? List.of() : List.copyOf(targetFrames);
        }

        /**
         * Compares the normalized type.
         */
        boolean decoration() {
            return "decoration".equals(generationType);
        }

        boolean scriptChild() {
            return scriptDepth > 0;
        }

        /**
         * A complement task needs both coordinates.
         */
        boolean complementTask() {
            return complementChunkX != null && complementChunkZ != null;
        }

        /**
         * Same root with one chunk attached; rootKey reverses it.
         */
        Key complementChunk(int chunkX, int chunkZ) {
            return new Key(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames,
                    chunkX, chunkZ);
        }

        Key rootKey() {
            return complementTask()
                    ? new Key(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames)
                    : this;
        }
    }

    /**
     * Floors width and length at 1 and replaces a null transform with NONE.
     */
    record TransformFrame(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        TransformFrame {
            origin = origin.m_7949_();
            width = Math.max(1, width);
            length = Math.max(1, length);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
        }
    }

    /**
     * Mutable queue entry held in PENDING. Idle entries have a null activePlacement; starting or
     * restoring sets the active fields, whose tick fields use Long.MIN_VALUE for unset.
     */
    private static final class PendingPlacement {
        private final Key key;
        private final int estimatedBlocks;
        private final long enqueueOrder;
        /**
         * Tick of the first aging; Long.MIN_VALUE until then.
         */
        private long enqueueTick = Long.MIN_VALUE;
        private int ageTicks;
        /**
         * Bounds measured or supplied for the entry; a null argument never clears them.
         */
        private ChunkBounds cachedChunkBounds;
        private PhasedLegacyStructurePlacement activePlacement;
        private LegacyConversionReport activeReport;
        private ChunkBounds activeChunkBounds;
        private boolean activeScriptExpansion;
        private boolean activeWaitingReported;
        private boolean activeLongWaitingReported;
        private long activeStartTick = Long.MIN_VALUE;
        private long activeLastProgressTick = Long.MIN_VALUE;
        private long activeLastProgressRecentTick = Long.MIN_VALUE;
        /**
         * Tick the current wait began, or Long.MIN_VALUE when not waiting.
         */
        private long activeWaitingSinceTick = Long.MIN_VALUE;
        private int activeLastStepCount;

        private PendingPlacement(Key key, int estimatedBlocks, long enqueueOrder) {
            this.key = key;
            // Negative estimates become 0.
            this.estimatedBlocks = Math.max(0, estimatedBlocks);
            this.enqueueOrder = enqueueOrder;
        }

        private Key key() {
            return key;
        }

        private int ageTicks() {
            return ageTicks;
        }

        private long enqueueOrder() {
            return enqueueOrder;
        }

        private long enqueueTick() {
            return enqueueTick;
        }

        /**
         * Age counts process ticks since enqueue, starting at 0.
         */
        private void ageOneTick(long serverTick) {
            if (enqueueTick == Long.MIN_VALUE) {
                enqueueTick = serverTick;
            }
            ageTicks++;
        }

        private int estimatedBlocks() {
            return estimatedBlocks;
        }

        private PhasedLegacyStructurePlacement activePlacement() {
            return activePlacement;
        }

        /**
         * Returns a new empty report when none was set, so callers never receive null.
         */
        private LegacyConversionReport activeReport() {
            return activeReport == null ? new LegacyConversionReport() : activeReport;
        }

        private ChunkBounds activeChunkBounds() {
            return activeChunkBounds;
        }

        private boolean activeScriptExpansion() {
            return activeScriptExpansion;
        }

        /**
         * Active bounds take precedence over cached bounds.
         */
        private ChunkBounds knownChunkBounds() {
            return activeChunkBounds != null ? activeChunkBounds : cachedChunkBounds;
        }

        private void cacheChunkBounds(ChunkBounds chunkBounds) {
            if (chunkBounds != null) {
                cachedChunkBounds = chunkBounds;
            }
        }

        /**
         * Resets progress to the start tick and clears the wait start; the two waiting flags keep
         * their values.
         */
        private void startActivePlacement(PhasedLegacyStructurePlacement activePlacement, LegacyConversionReport activeReport, ChunkBounds activeChunkBounds, boolean activeScriptExpansion, long serverTick) {
            this.activePlacement = activePlacement;
            this.activeReport = activeReport;
            this.activeChunkBounds = activeChunkBounds;
            this.activeScriptExpansion = activeScriptExpansion;
            this.activeStartTick = serverTick;
            this.activeLastProgressTick = serverTick;
            this.activeLastProgressRecentTick = Long.MIN_VALUE;
            this.activeWaitingSinceTick = Long.MIN_VALUE;
            this.activeLastStepCount = activePlacement == null ? 0 : activePlacement.steps();
            cacheChunkBounds(activeChunkBounds);
        }

        /**
         * Rebuilds absolute ticks from stored ages. At tick 5000 with active age 300 the start
         * becomes 4700; a progress age below 0 means none, and a waiting age of 0 or less means
         * not waiting.
         */
        private void restoreActivePlacement(PhasedLegacyStructurePlacement activePlacement, LegacyConversionReport activeReport, ChunkBounds activeChunkBounds, boolean activeScriptExpansion, long serverTick,
                int activeAgeTicks, int activeLastProgressAgeTicks, int activeWaitingAgeTicks, int activeSteps) {
            this.activePlacement = activePlacement;
            this.activeReport = activeReport;
            this.activeChunkBounds = activeChunkBounds;
            this.activeScriptExpansion = activeScriptExpansion;
            this.activeStartTick = serverTick - Math.max(0, activeAgeTicks);
            this.activeLastProgressTick = activeLastProgressAgeTicks < 0 ? Long.MIN_VALUE : serverTick - Math.max(0, activeLastProgressAgeTicks);
            this.activeLastProgressRecentTick = Long.MIN_VALUE;
            this.activeWaitingSinceTick = activeWaitingAgeTicks <= 0 ? Long.MIN_VALUE : serverTick - Math.max(0, activeWaitingAgeTicks);
            this.activeWaitingReported = false;
            this.activeLongWaitingReported = false;
            this.activeLastStepCount = Math.max(activeSteps, activePlacement == null ? 0 : activePlacement.steps());
            cacheChunkBounds(activeChunkBounds);
        }

        /**
         * Null when idle. Saves ages relative to serverTick so restoreActivePlacement can rebuild
         * them at a later tick.
         */
        private LegacyActiveWorldgenPlacements.StoredActivePlacement storedActivePlacement(long serverTick) {
            if (activePlacement == null) {
                return null;
            }
            int activeAgeTicks = activeStartTick == Long.MIN_VALUE ? 0 : (int) Math.max(0L, serverTick - activeStartTick);
            return LegacyActiveWorldgenPlacements.StoredActivePlacement.from(key, estimatedBlocks, knownChunkBounds(), ageTicks, activeScriptExpansion, activeAgeTicks,
                    activeLastProgressAgeTicks(serverTick), activeWaitingAgeTicks(serverTick), activeStepCount(), activePlacement.snapshot());
        }

        /**
         * Starts the wait clock on the first call and returns true only once per wait.
         */
        private boolean markActiveWaitingReported(long serverTick) {
            if (activeWaitingSinceTick == Long.MIN_VALUE) {
                activeWaitingSinceTick = serverTick;
            }
            if (activeWaitingReported) {
                return false;
            }
            activeWaitingReported = true;
            return true;
        }

        private void clearActiveWaitingReported() {
            activeWaitingReported = false;
            activeLongWaitingReported = false;
            activeWaitingSinceTick = Long.MIN_VALUE;
        }

        /**
         * True once per wait, when the wait has lasted 600 ticks or more.
         */
        private boolean markLongActiveWaitingReported(long serverTick) {
            if (activeWaitingAgeTicks(serverTick) >= ACTIVE_WAIT_WARNING_TICKS && !activeLongWaitingReported) {
                activeLongWaitingReported = true;
                return true;
            }
            return false;
        }

        /**
         * Keeps the highest step count. Work moves the last-progress tick; returns true on the
         * first progress and then only once 200 ticks have passed since the last reported one.
         */
        private boolean recordActiveProgress(long serverTick, int stepCount, int workDone) {
            activeLastStepCount = Math.max(activeLastStepCount, stepCount);
            if (workDone <= 0) {
                return false;
            }
            activeLastProgressTick = serverTick;
            if (activeLastProgressRecentTick != Long.MIN_VALUE && serverTick - activeLastProgressRecentTick < ACTIVE_PROGRESS_RECENT_INTERVAL_TICKS) {
                return false;
            }
            activeLastProgressRecentTick = serverTick;
            return true;
        }

        private int activeStepCount() {
            return activePlacement == null ? 0 : Math.max(activeLastStepCount, activePlacement.steps());
        }

        /**
         * -1 when idle or when no progress has been recorded.
         */
        private int activeLastProgressAgeTicks(long serverTick) {
            return activePlacement == null || activeLastProgressTick == Long.MIN_VALUE ? -1 : (int) Math.max(0L, serverTick - activeLastProgressTick);
        }

        /**
         * 0 when idle or not waiting.
         */
        private int activeWaitingAgeTicks(long serverTick) {
            return activePlacement == null || activeWaitingSinceTick == Long.MIN_VALUE ? 0 : (int) Math.max(0L, serverTick - activeWaitingSinceTick);
        }

        private int activeStaleAgeTicks(long serverTick) {
            return effectiveActiveStaleAgeTicks(activeWaitingAgeTicks(serverTick), activeLastProgressAgeTicks(serverTick));
        }
    }

    /**
     * Inclusive chunk range in X and Z.
     */
    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * Chunks -1..0 in X by 2..4 in Z give 2 x 3 = 6.
         */
        public int chunkCount() {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status) {
    }

    /**
     * An accepted natural structure awaiting conversion into a ledger entry.
     */
    private record LedgerAdmission(Key key, int estimatedBlocks, ChunkBounds chunkBounds) {
    }

    /**
     * Read-only diagnostics snapshot built by queueStats; its maps and sample lists are immutable
     * copies.
     */
    public record QueueStats(
            int pendingTotal,
            int maxPendingTotal,
            int pendingDecorations,
            int maxPendingDecorations,
            int ready,
            int waiting,
            int unknown,
            int activePhased,
            int activeLoaded,
            int activeWaiting,
            int oldestAgeTicks,
            int plannedTotal,
            int maxPlannedTotal,
            int plannedReady,
            int plannedWaiting,
            int plannedUnknown,
            int plannedOldestAgeTicks,
            int activeStoredTotal,
            int maxActiveStoredTotal,
            int activeStoredReady,
            int activeStoredWaiting,
            int activeStoredUnknown,
            int activeStoredOldestAgeTicks,
            int ledgerEntries,
            int maxLedgerEntries,
            int ledgerCompletedChunks,
            int ledgerPendingChunks,
            int ledgerReadyChunks,
            int ledgerOldestAgeTicks,
            long ledgerPlanned,
            long ledgerComplementQueued,
            long ledgerComplementPlaced,
            long ledgerCompleted,
            long ledgerCapSkipped,
            int pendingLedgerAdmissions,
            int maxPendingLedgerAdmissions,
            long ledgerAdmissionRequested,
            long ledgerAdmissionSkipped,
            int lastLedgerAdmissionDrainCount,
            boolean chunkComplementsEnabled,
            int maxLedgerAdmissionsPerTick,
            int maxLedgerComplementScanChunksPerTick,
            int lastLedgerComplementScanChunks,
            long planningPressureSkipped,
            long decorationPressureSkipped,
            long plannedParked,
            long plannedResumed,
            long plannedCapSkipped,
            Map<String, Long> plannedCapSkippedByType,
            long plannedPruned,
            long activePlanned,
            long activeResumed,
            long activeResumeCapSkipped,
            long activeResumeFailed,
            long decorationStaleSkipped,
            long activeWaitingEvents,
            long plannedSweepParked,
            long plannedShutdownPersisted,
            long unknownBoundsHydrated,
            long unknownBoundsParked,
            long unknownBoundsSkipped,
            int planningInFlight,
            int maxPlanningInFlight,
            long planningInflightSkipped,
            long catalogWarmupSkipped,
            int touchedChunkHintBacklog,
            long touchedChunkHintsRecorded,
            long touchedChunkHintsDrained,
            long touchedChunkHintOverflow,
            long watchdogLastStallEpochMillis,
            long watchdogDumps,
            long watchdogLastSuppressedEpochMillis,
            long watchdogSuppressed,
            long watchdogLastPauseSuppressedEpochMillis,
            long watchdogPauseSuppressed,
            long activeDecorationStaleSkipped,
            long activeDecorationSweepInspections,
            long activeDecorationSweepSkipped,
            long activeDecorationStopSkipped,
            long activeStoredDecorationStaleSkipped,
            int activeDecorationStaleThresholdTicks,
            long activeLongWaitWarnings,
            Map<String, Integer> pendingByType,
            Map<String, Integer> plannedByType,
            Map<String, Integer> activeStoredByType,
            List<QueueSample> samples,
            List<QueueSample> plannedSamples,
            List<QueueSample> activeStoredSamples,
            Map<String, Integer> ledgerByType,
            List<QueueSample> ledgerSamples
    ) {
    }

    public record QueueSample(String structureId,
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
                              int activeStaleAgeTicks) {
    }

    /**
     * Decoration counters and capacity copied together by decorationStats.
     */
    public record DecorationStats(int pendingDecorations,
                                  int pendingTotal,
                                  int maxPendingDecorations,
                                  long queued,
                                  long placed,
                                  long rejected,
                                  long pressureSkipped,
                                  long skipped,
                                  long dropped,
                                  long expired,
                                  long staleSkipped) {
    }

}
