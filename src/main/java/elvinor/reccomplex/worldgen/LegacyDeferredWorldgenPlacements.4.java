package elvinor.reccomplex.worldgen;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyEnsureBlocksTransformer;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Queue-side processing of deferred legacy structure placements. Each call returns a
 * ProcessResult, and only WAITING leaves a placement's work budget unspent.
 */
public final class LegacyDeferredWorldgenPlacements {
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    private static final LegacyScriptedStructurePlacer SCRIPTED_PLACER = new LegacyScriptedStructurePlacer(BLOCK_STATE_RESOLVER, LIBRARY);

    enum ProcessResult {
        WAITING, IN_PROGRESS, PLANNED, PLACED, SKIPPED
    }

    private enum PlannedParkSource {
        PASSIVE, HYDRATE, SWEEP, SHUTDOWN, SCRIPT_CHILD_OVERFLOW
    }

    private record ScriptExpansion(LegacyStructurePlacer.PlacementResult supplementalResult, int childPlacements) {
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public int chunkCount() {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status) {
    }

    static boolean canProcessScriptChildAtTick(long currentTick, long lastProcessedTick) {
        // Long.MIN_VALUE marks a child that has never run. It is tested first because currentTick
        // - Long.MIN_VALUE would overflow. Otherwise at least 3 ticks must separate two runs: a
        // child last run at tick 10 may run again at tick 13.
        return lastProcessedTick == Long.MIN_VALUE || currentTick - lastProcessedTick >= 3L;
    }

    static boolean consumesPlacementWork(ProcessResult result) {
        // IN_PROGRESS, PLANNED, PLACED and SKIPPED all count against the budget, even when nothing
        // was written.
        return result != ProcessResult.WAITING;
    }

    static boolean shouldWarnEmptyPlacementForTests(Key key) {
        return shouldWarnEmptyPlacement(key);
    }

    private static boolean shouldWarnEmptyPlacement(Key key) {
        // A null key still warns. Complement tasks never warn about empty results.
        return key == null || !key.complementTask();
    }

    static int waitingCheckWorkCost() {
        return 1;
    }

    static int placementWorkCost(String generationType) {
        return placementWorkCost(generationType, 0);
    }

    static int placementWorkCost(String generationType, int estimatedBlocks) {
        // Non-decoration types always cost 4. Decoration cost scales with size but never exceeds
        // that.
        return LegacyGenerationTypes.isDecoration(generationType) ? decorationPlacementWorkCost(estimatedBlocks) : 4;
    }

    static boolean shouldParkAfterPassiveWait(int ageTicks, ChunkBounds chunkBounds, boolean chunksLoaded) {
        // Placements with unknown (null) bounds are never parked by this rule. Parking needs known
        // bounds, unloaded chunks and an age of at least 200 ticks.
        return chunkBounds != null && !chunksLoaded && ageTicks >= 200;
    }

    static boolean shouldSweepParkPendingPlacement(boolean activePlacement, ChunkBounds chunkBounds, int ageTicks, boolean chunksLoaded) {
        // Placements already in phased progress are never sweep-parked.
        return !activePlacement && shouldParkAfterPassiveWait(ageTicks, chunkBounds, chunksLoaded);
    }

    static boolean shouldHydrateUnknownBoundsPlacement(boolean activePlacement, ChunkBounds chunkBounds) {
        // Only idle placements with no cached bounds are hydrated, so their bounds can be
        // computed.
        return !activePlacement && chunkBounds == null;
    }

    /**
     * A zero or negative estimate costs 1. For example, 513 blocks cost 2, 2000 blocks cost 4, and
     * 5000 blocks would be 10 but are clamped to 4.
     */
    private static int decorationPlacementWorkCost(int estimatedBlocks) {
        if (estimatedBlocks <= 0) {
            return 1;
        }

        // One work unit per started 512 blocks, clamped to 1..4
        int sizeCost = (estimatedBlocks + 512 - 1) / 512;
        return Math.max(1, Math.min(4, sizeCost));
    }

    /**
     * Cheap rejections (no dimension, no level) come first. Complement tasks then take their own
     * path, and a placement already in progress resumes without reloading the structure. Every
     * failure is turned into SKIPPED plus a recent entry and is never rethrown.
     */
    private static ProcessResult tryProcess(MinecraftServer server, PendingPlacement pending) {
        if (pending.key().dimension() == null) {
            return ProcessResult.SKIPPED;
        }

        ServerLevel level = server.m_129880_(pending.key().dimension());
        if (level == null) {
            return ProcessResult.SKIPPED;
        }

        if (pending.key().complementTask()) {
            return tryProcessComplement(level, pending);
        }

        if (pending.activePlacement() != null) {
            return processActivePlacement(level, pending);
        }

        // This report is handed to a phased placement, so its entries keep collecting across later
        // steps.
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn("Deferred legacy RC worldgen configured unknown structure '{}'", pending.key().structureId());
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(),
                        pending.key().transform().serializedName(), "missing"));
                return ProcessResult.SKIPPED;
            }

            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            LegacyPlacementTarget writeTarget = writeTarget(frameTarget, pending.key().origin(), blockCollection, pending.key().transform());
            // The height check runs before any chunk waiting, so a structure that can never fit is
            // dropped at once instead of aging in the queue.
            if (!LegacyWorldgenPlacement.withinBuildHeight(level.m_141937_(), level.m_141937_() + level.m_141928_(), pending.key().origin(), blockCollection)) {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC worldgen structure '{}' at {}: outside build height",
                        structure.id(), pending.key().origin().m_123344_());
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(),
                        pending.key().transform().serializedName(), "height-skip"));
                return ProcessResult.SKIPPED;
            }
            ChunkBounds chunkBounds = chunkBounds(writeTarget, pending.key().origin(), blockCollection);
            // Bounds are cached before the load check so that park and sweep logic can see them
            // even while this returns WAITING.
            pending.cacheChunkBounds(chunkBounds);
            if (!chunksLoaded(level, chunkBounds)) {
                // Unloaded chunks give WAITING until the placement is 200 ticks old, then it is
                // parked.
                if (!shouldParkAfterPassiveWait(pending.ageTicks(), chunkBounds, false)) {
                    return ProcessResult.WAITING;
                }
                return parkPending(server, pending, chunkBounds, "passive-wait", PlannedParkSource.PASSIVE);
            }

            // ensureBlocks rules apply only at script depth 0. Script children are placed without
            // them. Unsupported rules are logged and only the supported subset decides the result.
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

            // Computed before the phased branch so the active placement knows whether to expand
            // scripts once its root finishes.
            boolean activeScriptExpansion = LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() != 0;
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
                // The first phased step runs in this same call instead of waiting for the next
                // tick.
                return processActivePlacement(level, pending);
            }

            // A root derives its seed from the target, structure id and origin, so the same spot
            // reproduces the same result. Children reuse the seed carried in their key.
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
            int childPlacements = enqueueChildren(level, pending.key(), expansion.children());
            // Counts only blocks and air. A root that wrote nothing but scheduled children is
            // still treated as placed.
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
     * Works on one chunk only. If that chunk stays unloaded for 200 ticks, the task is skipped
     * without being parked, and the ledger is left untouched.
     */
    private static ProcessResult tryProcessComplement(ServerLevel level, PendingPlacement pending) {
        Key key = pending.key();
        int chunkX = key.complementChunkX();
        int chunkZ = key.complementChunkZ();
        ChunkBounds singleChunk = new ChunkBounds(chunkX, chunkZ, chunkX, chunkZ);
        pending.cacheChunkBounds(singleChunk);
        if (!chunkLoaded(level, chunkX, chunkZ)) {
            if (pending.ageTicks() >= 200) {
                addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                        key.transform().serializedName(), "complement-waiting"));
                return ProcessResult.SKIPPED;
            }
            return ProcessResult.WAITING;
        }

        // A resumed complement marks the ledger only on a terminal result. WAITING and IN_PROGRESS
        // leave it open.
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
            // Writes are clipped to this one chunk, so a complement never touches neighbouring
            // chunks.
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
            // Children planned here are only logged and never enqueued.
            if (!expansion.children().isEmpty()) {
                RecurrentComplex.LOGGER.warn("Legacy RC complement task '{}' unexpectedly planned {} child placement(s); scripted roots should use the existing deferred path",
                        structure.id(), expansion.children().size());
            }

            // A wider test than the main path: a chunk slice that only fills natural blocks or
            // only applies block entities or entities still counts as placed.
            boolean placedAny = result.blocksPlaced() + result.airBlocksPlaced() + result.naturalBlocksFilled()
                    + result.blockEntitiesApplied() + result.entitiesPlaced() > 0;
            // The ledger is marked on every terminal outcome of this path, including load and
            // runtime failures below.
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
     * Resumes a phased placement. All of its chunks must be loaded before any step runs, and each
     * call advances it by at most 128 units.
     */
    private static ProcessResult processActivePlacement(ServerLevel level, PendingPlacement pending) {
        long tick = level.m_7654_().m_129921_();
        if (!chunksLoaded(level, pending.activeChunkBounds())) {
            // Every unloaded check is recorded first, so staleness and long-wait reporting see the
            // full waiting time.
            recordActiveWaiting(pending, tick);
            if (shouldSkipStaleActiveDecoration(pending, tick)) {
                return skipStaleActiveDecoration(pending, tick);
            }
            recordLongActiveWaiting(pending, tick);
            return ProcessResult.WAITING;
        }
        // Clearing the flag lets a later stall be reported again.
        pending.clearActiveWaitingReported();

        PhasedLegacyStructurePlacement.StepResult step = pending.activePlacement().step(128);
        recordActiveProgress(pending, tick, step);
        if (!step.complete()) {
            return ProcessResult.IN_PROGRESS;
        }

        LegacyStructurePlacer.PlacementResult result = pending.activePlacement().result();
        // Scripts expand only after the root has fully finished. Otherwise a notImplemented result
        // with zero children is merged in.
        ScriptExpansion expansion = pending.activeScriptExpansion()
                ? expandScriptsAfterActiveRoot(level, pending, pending.activeReport())
                : new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
        result = result.plus(expansion.supplementalResult());
        // The empty check uses the merged result, so blocks written by script expansion count.
        // Complement tasks end quietly as complement-empty without a warning.
        if (result.blocksPlaced() + result.airBlocksPlaced() <= 0 && expansion.childPlacements() == 0) {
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
}
