package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyConversionReport;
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
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

// Manages deferred legacy structure placements for world generation.
public final class LegacyDeferredWorldgenPlacements {
    /**
     * Guards PENDING and the counters.
     */
    private static final Object LOCK = new Object();

    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final LegacyScriptedStructurePlacer SCRIPTED_PLACER = new LegacyScriptedStructurePlacer(BLOCK_STATE_RESOLVER, LIBRARY);
    /**
     * One entry per key, kept in insertion order.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    private static long decorationExpired;
    private static long ledgerComplementPlaced;
    private static long ledgerCompleted;

    private enum PlannedParkSource {
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    private record ScheduledPlacement(PendingPlacement pending, SchedulingInfo info) {
    }

    private record ScriptExpansion(LegacyStructurePlacer.PlacementResult supplementalResult, int childPlacements) {
    }

    record SchedulingInfo(boolean active, boolean affectedChunksKnown, boolean affectedChunksLoaded, double nearestPlayerDistanceSqr, int estimatedBlocks, long enqueueOrder) {
    }

    record TransformFrame(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        TransformFrame {
            // Width and length are clamped to at least 1, and a null transform becomes NONE, so
            // later frame math never sees zero or null.
            origin = origin.m_7949_();
            width = Math.max(1, width);
            length = Math.max(1, length);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
        }
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public int chunkCount() {
            // Bounds are inclusive. Chunks 1..2 by 3..3 count as 2.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status) {
    }

    private static ScriptExpansion expandScriptsAfterActiveRoot(ServerLevel level, PendingPlacement pending, LegacyConversionReport report) {
        try {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn("Deferred phased legacy RC worldgen configured unknown structure '{}' while expanding scripts", pending.key().structureId());
                return new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
            }
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            // Depth 0 derives the seed from the target, structure id and origin, so expanding the
            // same root again plans the same children; deeper levels reuse the seed stored in
            // their key.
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
            int childPlacements = enqueueChildren(level, pending.key(), expansion.children());
            return new ScriptExpansion(expansion.rootResult(), childPlacements);
        } catch (IOException | LegacyStructureLoadException e) {
            RecurrentComplex.LOGGER.warn("Failed expanding deferred phased legacy RC scripts for '{}'", pending.key().structureId(), e);
        } catch (RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Unexpected deferred phased legacy RC script expansion failure for '{}'", pending.key().structureId(), e);
        }
        return new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
    }

    private static void markLedgerComplementComplete(ServerLevel level, Key complementKey, boolean placed) {
        LegacyGenerationLedger ledger = LegacyGenerationLedger.getIfPresent(level);
        // Nothing is counted when the level has no ledger or the key is not part of it.
        if (ledger == null) {
            return;
        }
        LegacyGenerationLedger.Completion completion = ledger.markCompleted(complementKey);
        if (!completion.found()) {
            return;
        }
        // Counters are changed only under LOCK. The recent entries are added after it is released.
        synchronized (LOCK) {
            ledgerComplementPlaced++;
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

    static boolean shouldUsePhasedPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection) {
        // The two-argument form checks with an empty generation type.
        return shouldUsePhasedPlacement(structure, blockCollection, "");
    }

    static boolean shouldUsePhasedPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection, String generationType) {
        LegacyWorldScriptAnalyzer.Summary scriptSummary = LegacyWorldScriptAnalyzer.analyze(structure);
        // Scripted roots are checked separately. This path phases at 256 or more blocks, or when
        // ruins, air cleaning or terrain blending is enabled.
        if (scriptSummary.worldScripts() != 0) {
            return shouldPhaseScriptedRootPlacement(blockCollection, structure, generationType);
        }
        if (blockCollection.size() >= 256) {
            return true;
        }
        // This report only serves the parse and is thrown away, so its messages are not kept.
        LegacyConversionReport report = new LegacyConversionReport();
        return LegacyRuinsTransformer.Settings.parse(structure, report).enabled()
            || LegacyNaturalAirCleaner.Settings.parse(structure, report, generationType).enabled()
            || LegacyNaturalTerrainBlender.Settings.parse(structure, report, generationType).enabled();
    }

    static boolean shouldPhaseScriptedRootPlacement(LegacyBlockCollection blockCollection, LegacyStructure structure, String generationType) {
        if (blockCollection.size() >= 256) {
            return true;
        }
        LegacyConversionReport report = new LegacyConversionReport();
        return LegacyRuinsTransformer.Settings.parse(structure, report).enabled()
                || LegacyNaturalAirCleaner.Settings.parse(structure, report, generationType).enabled()
                || LegacyNaturalTerrainBlender.Settings.parse(structure, report, generationType).enabled();
    }

    static boolean shouldLogChildReportEntry(int scriptDepth, LegacyConversionReport.Entry entry) {
        // The root always logs every entry. Only children drop the spawn-script internal marker.
        if (scriptDepth <= 0
                || entry.kind() != LegacyConversionReport.Kind.INTERNAL_MARKER) {
            return true;
        }
        return !"reccomplex:spawn_script".equals(entry.id());
    }

    private static int enqueueChildren(ServerLevel level, Key parent, List<LegacyScriptedStructurePlacer.PlannedChild> children) {
        int accepted = 0;
        int liveQueued = 0;
        LegacyPlannedWorldgenPlacements store = null;
        for (LegacyScriptedStructurePlacer.PlannedChild child : children) {
            // Each child copies its parent's frame chain and appends its own frame. Nested
            // children then resolve through every ancestor's transform, and the parent's list is
            // left unchanged.
            List<TransformFrame> frames = new ArrayList<>(parent.targetFrames());
            frames.add(new TransformFrame(child.origin(), child.width(), child.length(), child.transform()));
            Key childKey = new Key(
                    parent.dimension(),
                    child.structure().id(),
                    child.origin().m_7949_(),
                    parent.transform(),
                    parent.generationType(),
                    parent.scriptDepth() + 1,
                    child.seed(),
                    child.variables(),
                    frames);
            ChunkBounds childBounds = childChunkBounds(level, childKey, child);
            // At most 16 children per expansion go straight into the live queue, and only while
            // admission has capacity. The rest are parked in the planned-placement store.
            if (liveQueued < 16
                    && worldgenAdmissionHasCapacity()
                    && enqueue(childKey, child.estimatedBlocks(), childBounds)) {
                liveQueued++;
                accepted++;
                continue;
            }
            // A failed enqueue may just mean the key is already live. Parking it as well would
            // place it twice.
            if (isPending(childKey)) {
                continue;
            }
            // The store is looked up only when something overflows.
            if (store == null) {
                store = LegacyPlannedWorldgenPlacements.get(level);
            }
            if (parkScriptChildOverflow(store, childKey, child, childBounds)) {
                accepted++;
            }
        }
        return accepted;
    }

    private static LegacyPlacementTarget frameTarget(ServerLevel level, Key key) {
        LegacyPlacementTarget target = LegacyPlacementTarget.server(level);
        // Frames wrap in list order. The root's frame sits innermost and the newest child's frame
        // outermost, so reordering the list changes where blocks land.
        for (TransformFrame frame : key.targetFrames()) {
            target = new LegacyTransformedPlacementTarget(target, frame.origin(), frame.width(), frame.length(), frame.transform());
        }
        return target;
    }

    private static LegacyPlacementTarget writeTarget(LegacyPlacementTarget target, BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        return writeTarget(target, origin, blockCollection.width(), blockCollection.length(), transform);
    }

    private static LegacyPlacementTarget writeTarget(LegacyPlacementTarget target, BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        // An identity transform returns the target unwrapped.
        return transform.isIdentity()
                ? target
                : new LegacyTransformedPlacementTarget(target, origin, width, length, transform);
    }

    private static ChunkBounds chunkBounds(LegacyPlacementTarget target, BlockPos origin, LegacyBlockCollection blockCollection) {
        return chunkBounds(target, origin, blockCollection.width(), blockCollection.height(), blockCollection.length());
    }

    private static ChunkBounds chunkBounds(LegacyPlacementTarget target, BlockPos origin, int width, int height, int length) {
        int maxX = width - 1;
        int maxY = height - 1;
        int maxZ = length - 1;
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        // Each corner is mapped through the target before chunk math, so rotated or mirrored
        // footprints get the right chunk span.
        for (BlockPos corner : List.of(origin,
                origin.m_7918_(maxX, 0, 0),
                origin.m_7918_(0, 0, maxZ),
                origin.m_7918_(maxX, 0, maxZ),
                origin.m_7918_(0, maxY, 0),
                origin.m_7918_(maxX, maxY, maxZ))) {
            BlockPos world = target.worldPosition(corner);
            // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
            // plain division would give 0. With origin x = 30 and width 5, the corners are 30 and
            // 34, so chunks 1..2.
            int chunkX = Math.floorDiv(world.m_123341_(), 16);
            int chunkZ = Math.floorDiv(world.m_123343_(), 16);
            minChunkX = Math.min(minChunkX, chunkX);
            minChunkZ = Math.min(minChunkZ, chunkZ);
            maxChunkX = Math.max(maxChunkX, chunkX);
            maxChunkZ = Math.max(maxChunkZ, chunkZ);
        }
        return new ChunkBounds(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }

    private static ChunkBounds childChunkBounds(ServerLevel level, Key key, LegacyScriptedStructurePlacer.PlannedChild child) {
        LegacyPlacementTarget frameTarget = frameTarget(level, key);
        // The child's dimensions are combined with the key's transform to find the chunks it will
        // write.
        LegacyPlacementTarget writeTarget = writeTarget(frameTarget, key.origin(), child.width(), child.length(), key.transform());
        return chunkBounds(writeTarget, key.origin(), child.width(), child.height(), child.length());
    }

    private static boolean parkScriptChildOverflow(LegacyPlannedWorldgenPlacements store, Key key, LegacyScriptedStructurePlacer.PlannedChild child, ChunkBounds bounds) {
        LegacyPlannedWorldgenPlacements.StoredPlacement stored = LegacyPlannedWorldgenPlacements.StoredPlacement.from(
                key,
                child.estimatedBlocks(),
                bounds,
                0);
        // When the store is full the child is dropped, not queued. It is counted as a cap skip and
        // returns false, so it is not reported as accepted.
        if (!store.add(stored, RCConfig.legacyWorldgenMaxStoredPlacements())) {
            long skipped = recordPlannedCapSkip(key);
            // Pressure warnings are throttled by the running skip count.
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

    static boolean chunksLoaded(ServerLevel level, ChunkBounds bounds) {
        // Stops at the first unloaded chunk. Empty bounds (min above max) count as loaded.
        for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
            for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
                if (!chunkLoaded(level, chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean chunkLoaded(ServerLevel level, int chunkX, int chunkZ) {
        // A null level counts as not loaded.
        return level != null && level.m_7726_().m_7131_(chunkX, chunkZ) != null;
    }

    private static List<PendingPlacement> pendingSnapshot() {
        synchronized (LOCK) {
            // The copy is taken under LOCK so callers can iterate while other code changes
            // PENDING. It keeps insertion order.
            return new ArrayList<>(PENDING.values());
        }
    }

    private static List<PendingPlacement> pendingProcessingSnapshot(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        List<ScheduledPlacement> scheduled = new ArrayList<>();
        for (PendingPlacement pending : snapshot) {
            // Scheduling info is computed once per entry before sorting, so the comparator sees
            // fixed values while player positions keep changing.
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
     * Orders by stage, then nearest player, then estimated blocks, then enqueue order. The last
     * key makes equal entries keep FIFO order.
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

    static int schedulingStage(SchedulingInfo info) {
        // Stage order: 0 = active and all affected chunks loaded, 1 = idle with known, loaded
        // bounds, 2 = bounds still unknown, 3 = known bounds not yet loaded. An active entry with
        // unknown bounds lands in stage 2, because loaded is only ever true when bounds are known.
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

    private static double nearestPlayerDistanceSqr(MinecraftServer server, Key key) {
        // Missing server, dimension, level or players gives MAX_VALUE, which sorts the entry last
        // within its stage.
        if (server == null || key.dimension() == null) {
            return Double.MAX_VALUE;
        }
        ServerLevel level = server.m_129880_(key.dimension());
        if (level == null || level.m_6907_().isEmpty()) {
            return Double.MAX_VALUE;
        }
        double best = Double.MAX_VALUE;
        // Distance is measured from the origin block's centre.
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

    static boolean chunksLoaded(MinecraftServer server, ResourceKey<Level> dimension, ChunkBounds bounds) {
        // Any null input counts as not loaded.
        if (server == null || dimension == null || bounds == null) {
            return false;
        }
        ServerLevel level = server.m_129880_(dimension);
        return level != null && chunksLoaded(level, bounds);
    }

    private static void agePendingPlacements(long serverTick) {
        synchronized (LOCK) {
            PENDING.values().forEach(pending -> pending.ageOneTick(serverTick));
        }
    }

    private static boolean exhaustedTickBudget(int placementWork, long startedNanos) {
        // At most 4 work units per tick, and stop after 4 ms (4,000,000 ns) once at least one unit
        // is done. The first unit always runs, however slow, so the queue keeps moving.
        return placementWork >= 4
                || placementWork > 0 && System.nanoTime() - startedNanos >= 4000000L;
    }

    private static void expire(PendingPlacement pending) {
        synchronized (LOCK) {
            // The count and recent entry happen only if this call actually removed the entry. The
            // warning is logged either way.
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

    private static int hydrateUnknownBoundsPlacements(MinecraftServer server) {
        int hydrated = 0;
        for (PendingPlacement pending : pendingSnapshot()) {
            // At most 4 hydrations per call.
            if (hydrated >= 4) {
                break;
            }
            if (!shouldHydrateUnknownBoundsPlacement(pending.activePlacement() != null, pending.knownChunkBounds())) {
                continue;
            }
            // The count is raised before the call, so a hydration that does nothing still uses up
            // budget.
            hydrated++;
            hydrateUnknownBoundsPlacement(server, pending);
        }
        return hydrated;
    }

}
