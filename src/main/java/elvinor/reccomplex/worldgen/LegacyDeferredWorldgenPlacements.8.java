package elvinor.reccomplex.worldgen;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class LegacyDeferredWorldgenPlacements {
    /**
     * Guards every static counter in this class and the plannedCapSkippedByType map, which is a
     * plain HashMap and needs the lock for every read and write.
     */
    private static final Object LOCK = new Object();

    private static long decorationPlaced;
    private static long decorationSkipped;
    private static long plannedCapSkipped;
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<>();
    private static long activePlanned;
    private static long activeResumeCapSkipped;
    private static long activeResumeFailed;
    private static long decorationStaleSkipped;
    private static long activeWaitingEvents;
    private static long activeDecorationStaleSkipped;
    private static long activeDecorationStopSkipped;
    private static long activeLongWaitWarnings;

    /**
     * Only decoration keys are counted, and only the PLACED and SKIPPED outcomes. WAITING,
     * IN_PROGRESS and PLANNED leave the counters alone.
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
     * Complement tasks are never persisted. Decorations are persisted only when they are script
     * children. Every other non-null key is persisted.
     */
    static boolean shouldPersistPlannedPlacement(Key key) {
        return key != null && !key.complementTask() && (!key.decoration() || key.scriptChild());
    }

    /**
     * Same check as below, with no active script expansion assumed.
     */
    static boolean shouldSkipStaleActiveDecoration(Key key, int waitingAgeTicks) {
        return shouldSkipStaleActiveDecoration(key, false, waitingAgeTicks);
    }

    /**
     * Only a top-level, non-complement decoration outside an active script expansion can go stale.
     * The 2400 here must match activeDecorationStaleThresholdTicks.
     */
    static boolean shouldSkipStaleActiveDecoration(Key key, boolean activeScriptExpansion, int staleAgeTicks) {
        return key != null
                && key.decoration()
                && !key.scriptChild()
                && !key.complementTask()
                && !activeScriptExpansion
                && staleAgeTicks >= 2400;
    }

    /**
     * A stored placement with no chunk bounds counts as unloaded, so it can be pruned once it is
     * stale.
     */
    private static boolean shouldPruneStoredActiveDecoration(MinecraftServer server, LegacyActiveWorldgenPlacements.StoredActivePlacement placement) {
        if (placement == null) {
            return false;
        }
        ChunkBounds bounds = placement.chunkBounds();
        boolean chunksLoaded = bounds != null && chunksLoaded(server, placement.key().dimension(), bounds);
        // Stale age uses the same rule as live placements, so stored and in-memory decorations age
        // alike.
        int staleAgeTicks = effectiveActiveStaleAgeTicks(placement.activeWaitingAgeTicks(), placement.activeLastProgressAgeTicks());
        return shouldPruneStoredActiveDecoration(placement.key(), placement.activeScriptExpansion(), staleAgeTicks, chunksLoaded);
    }

    /**
     * Loaded chunks always keep the placement, however long it has waited.
     */
    private static boolean shouldPruneStoredActiveDecoration(Key key, boolean activeScriptExpansion, int staleAgeTicks, boolean chunksLoaded) {
        return !chunksLoaded && shouldSkipStaleActiveDecoration(key, activeScriptExpansion, staleAgeTicks);
    }

    /**
     * Takes the larger of the two ages, with negatives clamped to 0. The -1 that means "no
     * progress yet" therefore never wins. Waiting 300 with progress -1 gives 300. Waiting 0 with
     * progress 2500 gives 2500, which is past the 2400 threshold.
     */
    static int effectiveActiveStaleAgeTicks(int waitingAgeTicks, int lastProgressAgeTicks) {
        return Math.max(Math.max(0, waitingAgeTicks), Math.max(0, lastProgressAgeTicks));
    }

    /**
     * Reported threshold only. The check itself uses the literal in
     * shouldSkipStaleActiveDecoration, so change both together.
     */
    static int activeDecorationStaleThresholdTicks() {
        return 2400;
    }

    private static boolean shouldSkipStaleActiveDecoration(PendingPlacement pending, long tick) {
        return shouldSkipStaleActiveDecoration(pending.key(), pending.activeScriptExpansion(), pending.activeStaleAgeTicks(tick));
    }

    /**
     * Every stale skip is counted, even with a null key. The "stop" source is counted a second
     * time in its own counter.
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

    /**
     * The counter moves only for decoration keys, but a recent entry is added for any non-null
     * key.
     */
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

    /**
     * Returns the running total read under the same lock as the increment, so callers see a value
     * no other thread has raced past.
     */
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

    /**
     * Zero or negative counts are ignored rather than lowering the total.
     */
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
     * Counted and logged once per waiting spell, until clearActiveWaitingReported resets the flag.
     * The waiting start tick is still recorded on the first call, even when this returns early.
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
     * Fires once per waiting spell, after 30 * 20 = 600 ticks of waiting.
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
     * A recent entry is added only when work was done, and at most once every 200 ticks.
     */
    private static void recordActiveProgress(PendingPlacement pending, long tick, PhasedLegacyStructurePlacement.StepResult step) {
        if (!pending.recordActiveProgress(tick, step.steps(), step.workDone())) {
            return;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-progress"));
    }

    enum ProcessResult {
        WAITING,
        IN_PROGRESS,
        PLANNED,
        PLACED,
        SKIPPED
    }

    private enum ActiveResumeResult {
        RESUMED,
        FULL,
        FAILED
    }

    private enum PlannedParkSource {
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    /**
     * Pairs a placement with the scheduling snapshot taken for it, so both travel together.
     */
    private record ScheduledPlacement(PendingPlacement pending, SchedulingInfo info) {
    }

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

    private record ScriptExpansion(LegacyStructurePlacer.PlacementResult supplementalResult, int childPlacements) {
    }

    private record ChunkHint(String dimensionId, int chunkX, int chunkZ) {
    }

    record WatchdogThread(String name, Thread.State state, List<String> frames) {
        /**
         * A null frame list becomes empty. The copy is immutable and rejects null elements.
         */
        WatchdogThread {
            frames = frames == null ? List.of() : List.copyOf(frames);
        }
    }

    record WatchdogThreads(WatchdogThread serverThread, List<WatchdogThread> workerAndServerThreads) {
        WatchdogThreads {
            workerAndServerThreads = workerAndServerThreads == null ? List.of() : List.copyOf(workerAndServerThreads);
        }

        /**
         * Worker threads are picked out by the "Worker-Main-" name prefix alone.
         */
        List<WatchdogThread> workerThreads() {
            return workerAndServerThreads.stream().filter(thread -> thread.name().startsWith("Worker-Main-")).toList();
        }
    }

    record SchedulingInfo(boolean active, boolean affectedChunksKnown, boolean affectedChunksLoaded, double nearestPlayerDistanceSqr, int estimatedBlocks, long enqueueOrder) {
    }

    /**
     * Record equality covers every component, so two keys that differ only in complement chunk are
     * different keys.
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
         * Builds a root key, with both complement coordinates null.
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
         * Normalizing here makes equivalent placements compare equal. A null transform becomes
         * NONE, a negative depth becomes 0, and null collections become empty. The copies are
         * immutable and throw on null elements. Set.copyOf also drops duplicates.
         */
        Key {
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            generationType = LegacyGenerationTypes.normalize(generationType);
            scriptDepth = Math.max(0, scriptDepth);
            variables = variables == null ? Set.of() : Set.copyOf(variables);
            targetFrames = targetFrames == null ? List.of() : List.copyOf(targetFrames);
        }

        boolean decoration() {
            return "decoration".equals(generationType);
        }

        boolean scriptChild() {
            return scriptDepth > 0;
        }

        /**
         * Both coordinates must be set. A key with only one of them is not a complement task.
         */
        boolean complementTask() {
            return complementChunkX != null && complementChunkZ != null;
        }

        /**
         * Keeps every other component, so rootKey on the result compares equal to the original
         * root.
         */
        Key complementChunk(int chunkX, int chunkZ) {
            return new Key(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames,
                    chunkX, chunkZ);
        }

        /**
         * Drops the complement coordinates. A key that is already a root is returned as is.
         */
        Key rootKey() {
            return complementTask()
                    ? new Key(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames)
                    : this;
        }
    }

    record TransformFrame(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        /**
         * Origin must be non-null. Width and length are raised to at least 1, so a frame always
         * covers a block.
         */
        TransformFrame {
            origin = origin.m_7949_();
            width = Math.max(1, width);
            length = Math.max(1, length);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
        }
    }

    /**
     * Mutable per-placement state. Long.MIN_VALUE in any tick field means "not set".
     */
    private static final class PendingPlacement {
        private final Key key;
        private final int estimatedBlocks;
        private final long enqueueOrder;
        private long enqueueTick = Long.MIN_VALUE;
        private int ageTicks;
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
        private long activeWaitingSinceTick = Long.MIN_VALUE;
        private int activeLastStepCount;

        private PendingPlacement(Key key, int estimatedBlocks, long enqueueOrder) {
            this.key = key;
            // Negative estimates are stored as 0.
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

        private void ageOneTick(long serverTick) {
            // The enqueue tick is taken from the first aging call, not at construction.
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

        private LegacyConversionReport activeReport() {
            // With no report set, each call returns a new empty report, so changes to it are not
            // kept.
            return activeReport == null ? new LegacyConversionReport() : activeReport;
        }

        private ChunkBounds activeChunkBounds() {
            return activeChunkBounds;
        }

        private boolean activeScriptExpansion() {
            return activeScriptExpansion;
        }

        private ChunkBounds knownChunkBounds() {
            // Bounds from the active placement take precedence over bounds cached earlier.
            return activeChunkBounds != null ? activeChunkBounds : cachedChunkBounds;
        }

        private void cacheChunkBounds(ChunkBounds chunkBounds) {
            // A null never clears bounds that were cached earlier.
            if (chunkBounds != null) {
                cachedChunkBounds = chunkBounds;
            }
        }

        private void startActivePlacement(PhasedLegacyStructurePlacement activePlacement, LegacyConversionReport activeReport, ChunkBounds activeChunkBounds, boolean activeScriptExpansion, long serverTick) {
            this.activePlacement = activePlacement;
            this.activeReport = activeReport;
            this.activeChunkBounds = activeChunkBounds;
            this.activeScriptExpansion = activeScriptExpansion;
            this.activeStartTick = serverTick;
            // Progress starts counting from the start tick, so a freshly started placement is not
            // stale at once.
            this.activeLastProgressTick = serverTick;
            this.activeLastProgressRecentTick = Long.MIN_VALUE;
            this.activeWaitingSinceTick = Long.MIN_VALUE;
            // The step count baseline comes from the placement itself, or 0 when there is none.
            this.activeLastStepCount = activePlacement == null ? 0 : activePlacement.steps();
            cacheChunkBounds(activeChunkBounds);
        }

        /**
         * Rebuilds absolute ticks from the stored ages. With serverTick 10000 and activeAgeTicks
         * 500, the start tick becomes 9500.
         */
        private void restoreActivePlacement(PhasedLegacyStructurePlacement activePlacement, LegacyConversionReport activeReport, ChunkBounds activeChunkBounds, boolean activeScriptExpansion, long serverTick,
                int activeAgeTicks, int activeLastProgressAgeTicks, int activeWaitingAgeTicks, int activeSteps) {
            this.activePlacement = activePlacement;
            this.activeReport = activeReport;
            this.activeChunkBounds = activeChunkBounds;
            this.activeScriptExpansion = activeScriptExpansion;
            this.activeStartTick = serverTick - Math.max(0, activeAgeTicks);
            // A negative age means no progress was ever made. This mirrors the -1 returned by
            // activeLastProgressAgeTicks.
            this.activeLastProgressTick = activeLastProgressAgeTicks < 0 ? Long.MIN_VALUE : serverTick - Math.max(0, activeLastProgressAgeTicks);
            this.activeLastProgressRecentTick = Long.MIN_VALUE;
            // An age of 0 or less means the placement was not waiting.
            this.activeWaitingSinceTick = activeWaitingAgeTicks <= 0 ? Long.MIN_VALUE : serverTick - Math.max(0, activeWaitingAgeTicks);
            // Reports are cleared so that a restored wait is logged again.
            this.activeWaitingReported = false;
            this.activeLongWaitingReported = false;
            // The step count never falls below the stored count or the placement's own count.
            this.activeLastStepCount = Math.max(activeSteps, activePlacement == null ? 0 : activePlacement.steps());
            cacheChunkBounds(activeChunkBounds);
        }

        /**
         * Returns null when nothing is active. All ages are measured against serverTick.
         */
        private LegacyActiveWorldgenPlacements.StoredActivePlacement storedActivePlacement(long serverTick) {
            if (activePlacement == null) {
                return null;
            }
            // Clamped to at least 0 before the int cast, so a start tick ahead of serverTick gives
            // 0.
            int activeAgeTicks = activeStartTick == Long.MIN_VALUE ? 0 : (int) Math.max(0L, serverTick - activeStartTick);
            return LegacyActiveWorldgenPlacements.StoredActivePlacement.from(key, estimatedBlocks, knownChunkBounds(), ageTicks, activeScriptExpansion, activeAgeTicks,
                    activeLastProgressAgeTicks(serverTick), activeWaitingAgeTicks(serverTick), activeStepCount(), activePlacement.snapshot());
        }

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

        private boolean markLongActiveWaitingReported(long serverTick) {
            // 30 * 20 = 600 ticks.
            if (activeWaitingAgeTicks(serverTick) >= 30 * 20 && !activeLongWaitingReported) {
                activeLongWaitingReported = true;
                return true;
            }
            return false;
        }

        private boolean recordActiveProgress(long serverTick, int stepCount, int workDone) {
            // The step count only ever grows, even on steps that did no work.
            activeLastStepCount = Math.max(activeLastStepCount, stepCount);
            if (workDone <= 0) {
                return false;
            }
            activeLastProgressTick = serverTick;
            // Limits recent entries to one per 10 * 20 = 200 ticks. The progress tick above still
            // updates on every call that does work.
            if (activeLastProgressRecentTick != Long.MIN_VALUE && serverTick - activeLastProgressRecentTick < 10 * 20) {
                return false;
            }
            activeLastProgressRecentTick = serverTick;
            return true;
        }

        private int activeStepCount() {
            return activePlacement == null ? 0 : Math.max(activeLastStepCount, activePlacement.steps());
        }

        private int activeLastProgressAgeTicks(long serverTick) {
            // -1 means inactive or no progress recorded. Otherwise the age is clamped to at least
            // 0.
            return activePlacement == null || activeLastProgressTick == Long.MIN_VALUE ? -1 : (int) Math.max(0L, serverTick - activeLastProgressTick);
        }

        private int activeWaitingAgeTicks(long serverTick) {
            // 0 means inactive or not waiting.
            return activePlacement == null || activeWaitingSinceTick == Long.MIN_VALUE ? 0 : (int) Math.max(0L, serverTick - activeWaitingSinceTick);
        }

        private int activeStaleAgeTicks(long serverTick) {
            return effectiveActiveStaleAgeTicks(activeWaitingAgeTicks(serverTick), activeLastProgressAgeTicks(serverTick));
        }
    }

    /**
     * Bounds are inclusive on both ends. Min 0 and max 2 on X with min 0 and max 1 on Z gives 3 *
     * 2 = 6 chunks.
     */
    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public int chunkCount() {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status) {
    }

    private record LedgerAdmission(Key key, int estimatedBlocks, ChunkBounds chunkBounds) {
    }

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
