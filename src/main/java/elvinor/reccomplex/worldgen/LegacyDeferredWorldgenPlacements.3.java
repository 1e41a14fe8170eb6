package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class LegacyDeferredWorldgenPlacements {

    private static final Object LOCK = new Object();
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<>();
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<>();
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
    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;
    private static long lastStaleParkSweepOrder = Long.MIN_VALUE;
    private static long lastActiveWaitSweepOrder = Long.MIN_VALUE;
    private static long nextEnqueueOrder;
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;

    private static volatile MinecraftServer watchedServer;
    private static volatile long lastServerTickNanos = System.nanoTime();
    private static volatile long lastServerTickCount;
    private static volatile long lastWatchdogDumpNanos;
    private static volatile boolean watchdogStarted;

    enum ProcessResult {
        WAITING, IN_PROGRESS, PLANNED, PLACED, SKIPPED
    }

    private enum PlannedParkSource {
        PASSIVE, HYDRATE, SWEEP, SHUTDOWN, SCRIPT_CHILD_OVERFLOW
    }

    record WatchdogThread(String name, Thread.State state, List<String> frames) {
        WatchdogThread {
            // A null frame list becomes empty, and the copy is immutable. List.copyOf rejects null
            // elements.
            frames = frames == null ? List.of() : List.copyOf(frames);
        }
    }

    record WatchdogThreads(WatchdogThread serverThread, List<WatchdogThread> workerAndServerThreads) {
        WatchdogThreads {
            workerAndServerThreads = workerAndServerThreads == null ? List.of() : List.copyOf(workerAndServerThreads);
        }

        /**
         * Filters by name prefix only. The server thread is excluded because its name differs.
         */
        List<WatchdogThread> workerThreads() {
            return workerAndServerThreads.stream()
                    .filter(thread -> thread.name().startsWith("Worker-Main-"))
                    .toList();
        }
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * Both bounds are inclusive: chunks 1..2 by 0..0 give 2.
         */
        public int chunkCount() {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }
    public record RecentPlacement(String structureId,
                                  ResourceKey<Level> dimension,
                                  BlockPos origin,
                                  String transform,
                                  String status) {
    }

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
            // Order and tick markers go back to the MIN_VALUE sentinel, meaning "never", not zero.
            lastScriptChildPlacementTick = Long.MIN_VALUE;
            lastStaleParkSweepOrder = Long.MIN_VALUE;
            lastActiveWaitSweepOrder = Long.MIN_VALUE;
            nextEnqueueOrder = 0;
            cachedReadyBacklog = 0;
            cachedActiveBacklog = 0;
        }
    }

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

    static void recordActiveDecorationSweepForTests(int inspected, int skipped, int stopSkipped) {
        synchronized (LOCK) {
            activeDecorationSweepInspections += Math.max(0, inspected);
            activeDecorationSweepSkipped += Math.max(0, skipped);
            activeDecorationStopSkipped += Math.max(0, stopSkipped);
        }
    }

    static boolean enqueueKnownBoundsForTests(Key key, int estimatedBlocks, int ageTicks, ChunkBounds chunkBounds) {
        synchronized (LOCK) {
            if (PENDING.containsKey(key)) {
                return false;
            }
            // A duplicate key is rejected and the existing entry is kept. The order is
            // pre-incremented, so the first entry gets 1.
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder);
            // Negative ages are clamped to 0.
            pending.ageTicks = Math.max(0, ageTicks);
            pending.cacheChunkBounds(chunkBounds);
            PENDING.put(key, pending);
            return true;
        }
    }

    static boolean enqueueForTests(Key key, int estimatedBlocks) {
        return enqueue(key, estimatedBlocks);
    }

    static int sweepStalePendingPlacementsForTests(LegacyPlannedWorldgenPlacements store, int cap) {
        int parked = 0;
        // This loops over a snapshot, so removing entries inside the loop is allowed.
        for (PendingPlacement pending : pendingSnapshot()) {
            ChunkBounds bounds = pending.knownChunkBounds();
            if (!shouldSweepParkPendingPlacement(pending.activePlacement() != null, bounds, pending.ageTicks(), false)) {
                continue;
            }
            ProcessResult result = parkPendingInStore(pending, bounds, store, cap, "test-sweep", PlannedParkSource.SWEEP);
            // Only PLANNED or SKIPPED leave the pending queue. Any other outcome keeps the entry
            // for a later pass.
            if (result != ProcessResult.PLANNED && result != ProcessResult.SKIPPED) {
                continue;
            }
            removePending(pending.key());
            recordProcessedDecoration(pending.key(), result);
            parked++;
        }
        return parked;
    }

    static ChunkBounds chunkBounds(BlockPos origin, LegacyBlockCollection blockCollection) {
        return chunkBounds(origin, blockCollection, LegacyPlacementTransform.NONE);
    }

    /**
     * Chunk indices use floorDiv so negative coordinates round down: origin -1 lands in chunk -1,
     * not 0. The far edge uses the footprint after transform. For origin 30 with output width 5,
     * the chunks are 1 to floorDiv(34, 16) = 2.
     */
    static ChunkBounds chunkBounds(BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        int minChunkX = Math.floorDiv(origin.m_123341_(), 16);
        int minChunkZ = Math.floorDiv(origin.m_123343_(), 16);
        int maxChunkX = Math.floorDiv(origin.m_123341_() + transform.outputWidth(blockCollection.width(), blockCollection.length()) - 1, 16);
        int maxChunkZ = Math.floorDiv(origin.m_123343_() + transform.outputLength(blockCollection.width(), blockCollection.length()) - 1, 16);
        return new ChunkBounds(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }

    private static void heartbeat(MinecraftServer server) {
        watchedServer = server;
        lastServerTickNanos = System.nanoTime();
        // A null server records tick 0. The watchdog skips its checks while the watched server is
        // null.
        lastServerTickCount = server == null ? 0 : server.m_129921_();
    }

    private static void ensureWatchdogStarted() {
        if (watchdogStarted) {
            return;
        }
        // Checked again under the lock so only one caller ever starts the thread. The volatile
        // pre-check skips the lock once started.
        synchronized (LOCK) {
            if (watchdogStarted) {
                return;
            }
            watchdogStarted = true;
        }
        Thread thread = new Thread(LegacyDeferredWorldgenPlacements::runWatchdog, "RC Freeze Watchdog");
        // Daemon, so the watchdog never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    private static void runWatchdog() {
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the thread. It is not restarted because
                // watchdogStarted stays true.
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

            QueueStats stats = queueStats(server);
            WatchdogThreads threads = captureRelevantThreadStacks();
            lastWatchdogDumpNanos = now;
            // The dump time is stamped before the suppression checks, so a suppressed stall also
            // starts the three-threshold cooldown.
            if (shouldSuppressPausedWatchdog(isPausedIntegratedServer(server), threads)) {
                recordPauseSuppressedWatchdogStall();
                continue;
            }
            if (shouldSuppressIdleWatchdog(stats.ready(), stats.activeLoaded(), threads)) {
                recordSuppressedWatchdogStall();
                continue;
            }

            recordEmittedWatchdogStall();
            logFreezeDiagnostic(server, stats, threads, now - lastServerTickNanos);
        }
    }

    /**
     * Reports a stall only once the last heartbeat is at least the threshold old, then at most
     * once per three thresholds. With 5000 ms: nothing before 5 s without a tick, a dump at 5 s,
     * the next no sooner than 15 s after it. A zero or negative threshold or heartbeat disables
     * it.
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
     * Suppress only when nothing loaded is ready or active and both the server and worker threads
     * look idle. Real work or a busy thread always yields a dump.
     */
    static boolean shouldSuppressIdleWatchdog(int ready, int activeLoaded, WatchdogThreads threads) {
        return ready <= 0
                && activeLoaded <= 0
                && isServerThreadIdleWait(threads.serverThread())
                && workerThreadsIdle(threads.workerThreads());
    }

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
     * The class is matched by name, so this works without loading the client class on a dedicated
     * server.
     */
    private static boolean isPausedIntegratedServer(Object server, String className) {
        if (server == null || !"net.minecraft.client.server.IntegratedServer".equals(className)) {
            return false;
        }

        // Names are tried in order and the first declared boolean field wins. A field with a
        // different type falls through to the next name. Only the runtime class itself is
        // searched, not its superclasses.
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
                // Any other reflection failure reports "not paused", so the stall is still logged.
                return false;
            }
        }
        return false;
    }

    /**
     * Idle means either the server is in its tick wait, or all three frame patterns appear
     * together: a park or yield, the event loop frame and the server loop frame. A missing thread
     * is never idle.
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
     * Only "Worker-Main-" threads count, and only WAITING or TIMED_WAITING is idle. An empty list
     * is idle.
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

    private static List<String> stackFrames(StackTraceElement[] stack) {
        // At most 32 frames are kept, plus one summary line for the rest, hence the capacity of
        // frames + 1.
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

    private static void logRelevantThreadStacks(WatchdogThreads threads) {
        threads.workerAndServerThreads().forEach(thread -> {
            StringBuilder builder = new StringBuilder(thread.name())
                    .append(" state=").append(thread.state());
            thread.frames().forEach(frame -> builder.append("\n    at ").append(frame));
            RecurrentComplex.LOGGER.error("Legacy RC freeze watchdog thread:\n{}", builder);
        });
    }

    /**
     * The housekeeping steps run before admission so the resume and ledger steps see aged,
     * hydrated and pruned entries. The backlog snapshot is refreshed between steps so each budget
     * decision sees what the previous step admitted.
     */
    private static void process(MinecraftServer server) {
        agePendingPlacements(server.m_129921_());
        hydrateUnknownBoundsPlacements(server);
        sweepStalePendingPlacements(server);
        sweepStaleActiveDecorations(server);
        pruneEphemeralPlannedPlacements(server);
        pruneStaleStoredActiveDecorations(server);
        drainTouchedChunkHints(server);
        updateAdmissionBacklogSnapshot(server);
        int admissionBudget = 4;
        resumeActivePlacements(server, null, null, admissionBudget);
        updateAdmissionBacklogSnapshot(server);
        resumePlannedPlacements(server, null, null, admissionBudget, true);
        drainLedgerAdmissions(server);
        enqueueLedgerComplements(server, null, null, admissionBudget);
        updateAdmissionBacklogSnapshot(server);

        long tick = server.m_129921_();
        long started = System.nanoTime();
        int placementWork = 0;
        for (PendingPlacement pending : pendingProcessingSnapshot(server)) {
            // Script children are limited per tick against the last tick that did script-child
            // work.
            if (pending.key().scriptChild() && !canProcessScriptChildAtTick(tick, lastScriptChildPlacementTick)) {
                continue;
            }

            int workCost = placementWorkCost(pending.key().generationType(), pending.estimatedBlocks());
            if (placementWork > 0 && placementWork + workCost > 4) {
                // The first item is always processed even if its cost alone exceeds the budget of
                // 4, so one large placement cannot block the queue forever.
                break;
            }

            ProcessResult result = tryProcess(server, pending);
            if (result == ProcessResult.WAITING) {
                // Only placements that have not started are expired after 6000 waiting ticks. A
                // half-built active placement is never dropped here.
                if (pending.activePlacement() == null && pending.ageTicks() > 6000) {
                    expire(pending);
                }
                // A waiting item still costs one unit, so many blocked entries cannot turn one
                // tick into a full scan.
                placementWork++;
                if (exhaustedTickBudget(placementWork, started)) {
                    break;
                }
                continue;
            }

            if (result == ProcessResult.IN_PROGRESS) {
                placementWork += workCost;
                recordScriptChildWork(pending.key(), tick);
                if (exhaustedTickBudget(placementWork, started)) {
                    break;
                }
                continue;
            }

            // Any result other than WAITING or IN_PROGRESS is final, so the entry leaves the queue
            // before its outcome is counted.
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
        updateAdmissionBacklogSnapshot(server);
    }

    private static void updateAdmissionBacklogSnapshot(MinecraftServer server) {
        // Counted outside the lock from a snapshot, then published under it. Entries with unknown
        // bounds count as neither ready nor active.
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

}
