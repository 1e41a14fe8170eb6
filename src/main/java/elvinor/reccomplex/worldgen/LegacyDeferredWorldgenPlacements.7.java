package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;
import java.util.ArrayDeque;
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

public final class LegacyDeferredWorldgenPlacements
{
    private static final Object LOCK = new Object();
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    /**
     * Insertion order doubles as queue age: trimming evicts from the front, so the oldest entries
     * go first. All access is under LOCK.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    /**
     * Newest first, capped at 12 entries by addRecent.
     */
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<>();

    private static long decorationDropped;
    private static long plannedResumed;
    private static long activeResumed;
    private static long ledgerComplementQueued;
    private static int lastLedgerComplementScanChunks;
    /**
     * Long.MIN_VALUE means no script-child placement has been recorded yet.
     */
    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;

    private static long nextEnqueueOrder;

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ)
    {
        /**
         * Bounds are inclusive on both ends, so chunks 0..2 by 0..2 give 3 * 3 = 9. This assumes
         * max is never below min.
         */
        public int chunkCount()
        {
            return (this.maxChunkX - this.minChunkX + 1) * (this.maxChunkZ - this.minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status)
    {
    }

    public record QueueSample(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String generationType, int ageTicks, int estimatedBlocks, ChunkBounds chunkBounds, String state, int activeSteps, int activeLastProgressAgeTicks, int activeWaitingAgeTicks, int activeStaleAgeTicks)
    {
    }

    /**
     * RESUMED means the key is now in the queue, whether new or already present. FULL means retry
     * later. FAILED means the stored state could not be restored.
     */
    private enum ActiveResumeResult
    {
        RESUMED,
        FULL,
        FAILED
    }

    private enum PlannedParkSource
    {
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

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
        // With a touched chunk the scan budget is at least one, so that chunk is still inspected
        // when the configured budget is zero or negative. Without one, a budget of zero turns the
        // sweep off. A config of 0 scans 1 chunk for a touched chunk and returns 0 for a sweep.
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
            // Both the remaining candidate count and the remaining scan budget are passed, so all
            // levels share one limit and one budget.
            LegacyGenerationLedger.ComplementCandidates candidates = ledger.readyComplementCandidates(server, level, limit - queued, touchedChunk, scanBudget - scanned);
            scanned += candidates.inspectedChunks();
            for (LegacyGenerationLedger.ComplementCandidate candidate : candidates.candidates())
            {
                if (!planningQueueHasCapacity())
                {
                    break;
                }
                Key complementKey = candidate.complementKey();
                // Keys already queued are skipped without counting toward the limit.
                if (isPending(complementKey))
                {
                    continue;
                }
                // A complement covers exactly one chunk, so its min and max are the same.
                ChunkBounds bounds = new ChunkBounds(candidate.chunkX(), candidate.chunkZ(), candidate.chunkX(), candidate.chunkZ());
                // A rejected enqueue only skips this candidate. The capacity check above is what
                // ends the loop.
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
            // Records the chunks inspected by this call only. The early returns above leave the
            // previous value in place.
            lastLedgerComplementScanChunks = scanned;
        }
        return queued;
    }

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
                ActiveResumeResult result = enqueueResumedActive(level, placement);
                // FAILED entries are removed as well, because a placement that cannot be restored
                // would fail again on every retry. Only FULL stays in the store for a later tick.
                if (result == ActiveResumeResult.RESUMED || result == ActiveResumeResult.FAILED)
                {
                    store.remove(placement.key());
                }
                // Only RESUMED results use up the limit, so failed entries are cleared without
                // slowing the resume rate.
                if (result == ActiveResumeResult.RESUMED && --remaining <= 0)
                {
                    return;
                }
            }
        }
    }

    private static ActiveResumeResult enqueueResumedActive(ServerLevel level, LegacyActiveWorldgenPlacements.StoredActivePlacement stored)
    {
        synchronized (LOCK)
        {
            // A key already in the queue counts as resumed, so the caller drops the stored copy
            // instead of restoring it a second time.
            if (PENDING.containsKey(stored.key()))
            {
                return ActiveResumeResult.RESUMED;
            }
            // FULL leaves the stored placement untouched so a later tick can retry it.
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements()))
            {
                return ActiveResumeResult.FULL;
            }
        }

        // Restoring loads and replays the structure, so it runs without holding LOCK. The second
        // check below exists because another thread may queue the same key or fill the queue in
        // the meantime.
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

    private static PendingPlacement restoreActivePending(ServerLevel level, LegacyActiveWorldgenPlacements.StoredActivePlacement stored)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            // Every failure path returns null. The caller records null as an active-resume failure
            // and removes the entry from its store.
            LegacyStructure structure = LIBRARY.load(stored.key().structureId(), report).orElse(null);
            if (structure == null)
            {
                RecurrentComplex.LOGGER.warn("Stored active phased legacy RC worldgen configured unknown structure '{}'", stored.key().structureId());
                return null;
            }
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            LegacyPlacementTarget frameTarget = frameTarget(level, stored.key());
            PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(structure, blockCollection, BLOCK_STATE_RESOLVER, frameTarget, stored.key().origin(), LegacyPlacementSettings.compatibility().withTransform(stored.key().transform()).withGenerationType(stored.key().generationType()), report);
            activePlacement.restore(stored.snapshot());
            // An order number is taken here even if the placement is later rejected as FULL, so
            // enqueue order values can have gaps.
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
                // False means the queue cap or the decoration cap refused it. The placement stays
                // stored and the next candidate is still tried, since a non-decoration one may
                // still fit.
                if (!enqueueResumed(placement.key(), placement.estimatedBlocks()))
                {
                    continue;
                }
                // A true result also covers a key that was already queued, so the stored duplicate
                // is removed and counts against the limit.
                store.remove(placement.key());
                if (--remaining <= 0)
                {
                    return;
                }
            }
        }
    }

    private static boolean enqueueResumed(Key key, int estimatedBlocks)
    {
        synchronized (LOCK)
        {
            // An already queued key counts as success but does not increase plannedResumed.
            if (PENDING.containsKey(key))
            {
                return true;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements()))
            {
                return false;
            }
            // Decorations face a separate cap of their own on top of the overall queue cap.
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(), RCConfig.legacyDecorationMaxPendingPlacements()))
            {
                return false;
            }
            // Must run under LOCK, because it may evict the oldest entries before the put below.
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
            // Pre-increment, so the first order handed out is 1.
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

    private static void trimPendingIfNeeded()
    {
        // Evicts from the front of the insertion-ordered map until the size drops below 256,
        // leaving room for one insert. At 256 entries one is evicted to reach 255, and the
        // caller's put brings it back to 256. Callers must hold LOCK. addRecent takes LOCK again,
        // which Java monitors allow.
        while (PENDING.size() >= 256)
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

    private static void addRecent(RecentPlacement recent)
    {
        synchronized (LOCK)
        {
            // The newest entry goes to the front, and entries beyond 12 are dropped from the back.
            RECENT.addFirst(recent);
            while (RECENT.size() > 12)
            {
                RECENT.removeLast();
            }
        }
    }

    private static void persistPendingQueueAtStop(MinecraftServer server)
    {
        QueueStats stats = queueStats(server);
        // An empty queue is neither logged nor persisted.
        if (stats.pendingTotal() <= 0)
        {
            return;
        }
        RecurrentComplex.LOGGER.info("Legacy RC deferred queue still had {}/{} pending placement(s) at server stop: ready={}, waiting={}, unknown={}, activePhased={}, oldestAgeTicks={}, byType={}",
                stats.pendingTotal(), stats.maxPendingTotal(), stats.ready(), stats.waiting(), stats.unknown(), stats.activePhased(), stats.oldestAgeTicks(), stats.pendingByType());
        StringBuilder samples = new StringBuilder();
        for (QueueSample sample : stats.samples())
        {
            // Separates samples with "; ", with no separator before the first one.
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
                // An active decoration whose chunks are not loaded and which is judged stale is
                // dropped instead of persisted.
                if (!chunksLoaded(level, pending.activeChunkBounds()) && shouldSkipStaleActiveDecoration(pending, serverTick))
                {
                    activeStopSkipped++;
                    recordActiveDecorationStaleSkip(pending.key(), "stop");
                    continue;
                }
                LegacyActiveWorldgenPlacements.StoredActivePlacement stored = pending.storedActivePlacement(serverTick);
                if (stored == null)
                {
                    activeFailed++;
                    recordActiveResumeFailed(pending.key());
                    continue;
                }
                LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.get(level);
                // The store's cap comes from config. A refusal is counted as a cap skip and the
                // placement is not kept.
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
            // Not-yet-started placements with no known bounds or dimension, or whose level is
            // missing, are dropped without being counted in any tally.
            if (bounds == null || pending.key().dimension() == null)
            {
                continue;
            }
            ServerLevel level = server.m_129880_(pending.key().dimension());
            if (level == null)
            {
                continue;
            }
            // Placements not worth persisting are counted as ephemeral. Complement tasks are only
            // noted as waiting, and the rest are recorded as stale decoration skips.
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
        synchronized (LOCK)
        {
            // The whole queue is cleared, including every entry that was skipped or failed above.
            PENDING.clear();
        }
        // Called even when nothing was parked.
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
     * Caller must hold LOCK. This walks the whole queue on every call.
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

    private static boolean shouldLogPlacementDetails(Key key)
    {
        // Ordinary placements are always logged in detail. Decoration and script-child placements
        // are logged only with verbose decoration logging.
        if (!key.decoration() && !key.scriptChild())
        {
            return true;
        }
        return RCConfig.legacyDecorationVerboseLogging();
    }

    private static void recordScriptChildWork(Key key, long tick)
    {
        // Only script-child work moves the tick; other keys leave it unchanged.
        if (key.scriptChild())
        {
            lastScriptChildPlacementTick = tick;
        }
    }

    private static void logReportEntries(Key key, LegacyConversionReport report)
    {
        for (LegacyConversionReport.Entry entry : report.entries())
        {
            // Entries filtered out by script depth or marked quiet are demoted to debug, and shown
            // only with verbose decoration logging.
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

    /**
     * Package-private so tests can reach the private check.
     */
    static boolean isQuietDeferredReportEntryForTests(LegacyConversionReport.Entry entry)
    {
        return isQuietDeferredReportEntry(entry);
    }

    private static boolean isQuietDeferredReportEntry(LegacyConversionReport.Entry entry)
    {
        return LegacyConversionReport.isQuietReservedInternalMarker(entry);
    }

}
