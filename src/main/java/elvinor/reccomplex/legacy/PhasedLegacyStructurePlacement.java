/*
 * Places a legacy structure in resumable slices. The constructor builds a placement plan, a write
 * target (wrapped when a transform is set) and a ruins preparation. Each step() call then moves
 * through a fixed stage sequence under an operation budget. Four stages walk the shared plan
 * operation list through operationIndex and pick out their own operation kinds; the other stages
 * make one bulk call each and advance. Counters build up across stages and are turned into a
 * PlacementResult once DONE is reached. snapshot() and restore() copy that progress out and back
 * in, and the saved index only means something against a plan built from the same inputs.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.block.LegacyScriptMarkerBlockPlacer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PhasedLegacyStructurePlacement
{
    private final LegacyStructure structure;
    private final LegacyPlacementTarget target;
    private final BlockPos origin;
    private final LegacyPlacementSettings settings;
    private final LegacyConversionReport report;
    private final LegacyPlacementPlan plan;
    private final Set<BlockPos> redstoneScriptMarkers;
    /**
     * Prepared once in the constructor: SET_BLOCKS asks it which local positions to skip, and
     * RUINS_POST runs its post-placement pass.
     */
    private final LegacyRuinsTransformer.Prepared ruins;
    private final LegacyBlockEntityImporter blockEntityImporter;
    private final LegacyEntityImporter entityImporter;

    /**
     * Only advance() moves the stage forward, and once it reaches DONE it stays there.
     */
    private Stage stage = Stage.CLEAR_TO_AIR;
    /**
     * Position in plan.operations() for the current list-walking stage; advance() resets it to 0
     * and restore() clamps it into the range 0 to size.
     */
    private int operationIndex;
    /**
     * Counts step() calls made before DONE; calls after completion leave it unchanged.
     */
    private int steps;
    private int blocksPlaced;
    private int airBlocksPlaced;
    private int missingBlocksReplaced;
    private int blocksSkipped;
    private int placeholdersPreserved;
    private int airCleared;
    private int naturalBlocksFilled;
    private int internalMarkersSkipped;
    /**
     * Null until RUINS_POST runs; snapshot(), relocatedBlockEntityTargets() and buildResult() all
     * handle the null case.
     */
    private LegacyRuinsTransformer.Result ruinsResult;
    private LegacyBlockEntityImporter.Result blockEntityResult = new LegacyBlockEntityImporter.Result(0, 0);
    private LegacyEntityImporter.Result entityResult = new LegacyEntityImporter.Result(0, 0, 0);
    /**
     * Holds notImplemented() until the stage reaches DONE, either in step() or in restore().
     */
    private LegacyStructurePlacer.PlacementResult result = LegacyStructurePlacer.PlacementResult.notImplemented();
    /**
     * Empty until RUINS_POST fills it; it is then passed to the block entity import so those
     * positions are left out.
     */
    private Set<BlockPos> skippedBlockEntities = Set.of();

    public PhasedLegacyStructurePlacement(LegacyStructure structure,
                                          LegacyBlockCollection blockCollection,
                                          LegacyBlockStateResolver blockStateResolver,
                                          LegacyPlacementTarget target,
                                          BlockPos origin,
                                          LegacyPlacementSettings settings,
                                          LegacyConversionReport report)
    {
        this.structure = structure;
        this.origin = origin;
        this.settings = settings;
        this.report = report;
        // With a non-identity transform, the target is wrapped using origin and the collection's
        // width and length, so every later read and write goes through the transform. The
        // placement seed and the ruins preparation also receive the wrapped target.
        this.target = settings.transform().isIdentity()
                ? target
                : new LegacyTransformedPlacementTarget(target, origin, blockCollection.width(), blockCollection.length(), settings.transform());
        // The plan is built once; every later stage and restore's clamp index into its operations
        // list.
        this.plan = LegacyPlacementPlan.create(structure, blockCollection, blockStateResolver, settings, report, SimpleLegacyStructurePlacer.placementSeed(structure, this.target, origin));
        this.redstoneScriptMarkers = LegacyScriptMarkerBlockPlacer.redstoneTriggerableMarkerPositions(structure);
        this.ruins = LegacyRuinsTransformer.prepare(structure, blockCollection, plan, this.target, origin, settings, report);
        // Both importers share the same item resolver and the same entity resolver.
        DirectLegacyItemResolver itemResolver = new DirectLegacyItemResolver();
        DirectLegacyEntityResolver entityResolver = new DirectLegacyEntityResolver();
        this.blockEntityImporter = new LegacyBlockEntityImporter(itemResolver, entityResolver);
        this.entityImporter = new LegacyEntityImporter(entityResolver, itemResolver);
    }

    /**
     * Runs stages until work reaches the budget or placement finishes. A list stage that completes
     * its scan with budget left falls through to the next stage in the same call. Bulk stages
     * ignore the budget, so work can overshoot it. Example: with a budget of 100, CLEAR_TO_AIR
     * finishes after 40 units and NATURAL_AIR then reports 500, so the call returns workDone 540.
     */
    public StepResult step(int maxBlockOperations)
    {
        // Once done, further calls return complete with zero work and do not increment steps.
        if (stage == Stage.DONE)
            return new StepResult(true, 0, steps);

        steps++;
        // A zero or negative request still allows one unit, so every call makes progress.
        int budget = Math.max(1, maxBlockOperations);
        int work = 0;
        while (stage != Stage.DONE && work < budget)
        {
            work += switch (stage)
            {
                case CLEAR_TO_AIR -> stepClearToAir(budget - work);
                case NATURAL_AIR -> applyNaturalAir();
                case SET_BLOCKS -> stepSetBlocks(budget - work);
                case NATURAL_FILL -> stepNaturalFill(budget - work);
                case NATURAL_TERRAIN -> applyNaturalTerrain();
                case RUINS_POST -> applyRuinsPost();
                case REFRESH_NEIGHBORS -> stepRefreshNeighbors(budget - work);
                case REDSTONE_MARKERS -> placeRedstoneMarkers();
                case BLOCK_ENTITIES -> importBlockEntities();
                case ENTITIES -> importEntities();
                case DONE -> 0;
            };
        }

        // The result is built in the same call that reaches DONE, so result() is final right after
        // a complete StepResult.
        if (stage == Stage.DONE)
            result = buildResult();
        return new StepResult(stage == Stage.DONE, work, steps);
    }

    public LegacyStructurePlacer.PlacementResult result()
    {
        return result;
    }

    public int steps()
    {
        return steps;
    }

    /**
     * Saves the stage by name and includes the ruins outcome only if RUINS_POST has run. Report
     * entries are included so restore() can record them again.
     */
    public Snapshot snapshot()
    {
        RuinsSnapshot ruinsSnapshot = ruinsResult == null ? null : RuinsSnapshot.from(ruinsResult);
        return new Snapshot(stage.name(), operationIndex, steps, blocksPlaced, airBlocksPlaced, missingBlocksReplaced,
                blocksSkipped, placeholdersPreserved, airCleared, naturalBlocksFilled, internalMarkersSkipped,
                ruinsSnapshot, blockEntityResult.applied(), blockEntityResult.skipped(), entityResult.placed(),
                entityResult.missingSkipped(), entityResult.corruptedSkipped(), skippedBlockEntities, report.entries());
    }

    /**
     * A null snapshot is ignored. Every count is clamped to zero or more, and a snapshot already
     * at DONE gets its result rebuilt at once.
     */
    public void restore(Snapshot snapshot)
    {
        if (snapshot == null)
            return;

        // A blank or unknown stage name falls back to CLEAR_TO_AIR through the compact constructor
        // and stageValue().
        this.stage = snapshot.stageValue();
        // Example: an index of 5000 against a plan of 3200 operations becomes 3200, so the current
        // list stage makes no writes and advances on its next call.
        this.operationIndex = Math.max(0, Math.min(snapshot.operationIndex(), plan.operations().size()));
        this.steps = Math.max(0, snapshot.steps());
        this.blocksPlaced = Math.max(0, snapshot.blocksPlaced());
        this.airBlocksPlaced = Math.max(0, snapshot.airBlocksPlaced());
        this.missingBlocksReplaced = Math.max(0, snapshot.missingBlocksReplaced());
        this.blocksSkipped = Math.max(0, snapshot.blocksSkipped());
        this.placeholdersPreserved = Math.max(0, snapshot.placeholdersPreserved());
        this.airCleared = Math.max(0, snapshot.airCleared());
        this.naturalBlocksFilled = Math.max(0, snapshot.naturalBlocksFilled());
        this.internalMarkersSkipped = Math.max(0, snapshot.internalMarkersSkipped());
        this.ruinsResult = snapshot.ruins() == null ? null : snapshot.ruins().toResult();
        this.blockEntityResult = new LegacyBlockEntityImporter.Result(Math.max(0, snapshot.blockEntitiesApplied()), Math.max(0, snapshot.blockEntitiesSkipped()));
        this.entityResult = new LegacyEntityImporter.Result(Math.max(0, snapshot.entitiesPlaced()), Math.max(0, snapshot.entitiesMissingSkipped()), Math.max(0, snapshot.entitiesCorruptedSkipped()));
        this.skippedBlockEntities = Set.copyOf(snapshot.skippedBlockEntities());
        // The saved entries are passed to report.recordAll on the report this instance was built
        // with.
        this.report.recordAll(snapshot.reportEntries());
        this.result = stage == Stage.DONE ? buildResult() : LegacyStructurePlacer.PlacementResult.notImplemented();
    }

    /**
     * Handles only CLEAR_TO_AIR operations. Other kinds, and positions the target refuses, are
     * passed over without using budget. Each write attempt uses one unit whether or not it
     * succeeds, so a call may scan many more operations than its budget.
     */
    private int stepClearToAir(int budget)
    {
        int work = 0;
        while (operationIndex < plan.operations().size() && work < budget)
        {
            LegacyPlacementPlan.Operation operation = plan.operations().get(operationIndex++);
            if (operation.kind() != LegacyPlacementPlan.OperationKind.CLEAR_TO_AIR)
                continue;
            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos))
                continue;

            // A successful write increments both airCleared and airBlocksPlaced; a refused write
            // counts as skipped.
            if (target.setBlock(targetPos, Blocks.f_50016_.m_49966_()))
            {
                airCleared++;
                airBlocksPlaced++;
            }
            else
                blocksSkipped++;
            work++;
        }

        // The stage advances only after the whole list has been scanned; otherwise the next call
        // resumes at operationIndex.
        if (operationIndex >= plan.operations().size())
            advance(Stage.NATURAL_AIR);
        return work;
    }

    /**
     * One unbudgeted pass whose cleared and skipped counts are folded into the shared counters.
     * Its work is reported as at least 1 even when nothing was considered.
     */
    private int applyNaturalAir()
    {
        LegacyNaturalAirCleaner.Result naturalAir = LegacyNaturalAirCleaner.apply(structure, plan, target, origin, report, settings.generationType());
        airCleared += naturalAir.cleared();
        airBlocksPlaced += naturalAir.cleared();
        blocksSkipped += naturalAir.skipped();
        advance(Stage.SET_BLOCKS);
        return Math.max(1, naturalAir.considered());
    }

    /**
     * Handles SET_BLOCK and SET_INTERNAL_AIR operations, leaving out local positions that the
     * ruins preparation marked to skip.
     */
    private int stepSetBlocks(int budget)
    {
        int work = 0;
        while (operationIndex < plan.operations().size() && work < budget)
        {
            LegacyPlacementPlan.Operation operation = plan.operations().get(operationIndex++);
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                    && operation.kind() != LegacyPlacementPlan.OperationKind.SET_INTERNAL_AIR)
                continue;
            if (ruins.skips(operation.localPos()))
                continue;

            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos))
                continue;

            if (target.setBlock(targetPos, operation.state()))
            {
                // When the state's m_60795_() check holds, the write counts toward
                // airBlocksPlaced, otherwise toward blocksPlaced. A fallback operation also
                // increments missingBlocksReplaced, so one write can raise two counters.
                if (operation.state().m_60795_())
                    airBlocksPlaced++;
                else
                    blocksPlaced++;
                if (operation.fallback())
                    missingBlocksReplaced++;
            }
            else
                blocksSkipped++;
            work++;
        }

        if (operationIndex >= plan.operations().size())
            advance(Stage.NATURAL_FILL);
        return work;
    }

    /**
     * PRESERVE_WORLD and SKIP_INTERNAL operations only update tallies and use no budget. A
     * NATURAL_FILL operation uses one unit whether it fills, preserves or fails, but uses none
     * when the target refuses the write.
     */
    private int stepNaturalFill(int budget)
    {
        int work = 0;
        while (operationIndex < plan.operations().size() && work < budget)
        {
            LegacyPlacementPlan.Operation operation = plan.operations().get(operationIndex++);
            switch (operation.kind())
            {
                case PRESERVE_WORLD -> placeholdersPreserved++;
                case SKIP_INTERNAL -> {
                    // Internal positions that hold redstone-triggerable markers are not counted
                    // here, because REDSTONE_MARKERS places those later.
                    if (!redstoneScriptMarkers.contains(operation.localPos()))
                        internalMarkersSkipped++;
                }
                case NATURAL_FILL -> {
                    BlockPos targetPos = operation.target(origin);
                    if (!target.allowsWrite(targetPos))
                        break;
                    // If shouldFillNatural rejects the block already in the world, that block is
                    // kept and counted as preserved.
                    if (!SimpleLegacyStructurePlacer.shouldFillNatural(target.getBlockState(targetPos)))
                    {
                        placeholdersPreserved++;
                        work++;
                        break;
                    }

                    BlockState naturalState = LegacyNaturalTerrainBlender.naturalBlock(target, targetPos, false);
                    if (target.setBlock(targetPos, naturalState))
                    {
                        // The surface cap is applied only after a successful fill write.
                        LegacyNaturalTerrainBlender.applySurfaceCap(target, targetPos, naturalState);
                        naturalBlocksFilled++;
                        blocksPlaced++;
                    }
                    else
                        blocksSkipped++;
                    work++;
                }
                default -> {
                }
            }
        }

        if (operationIndex >= plan.operations().size())
            advance(Stage.NATURAL_TERRAIN);
        return work;
    }

    /**
     * One unbudgeted pass; each block it fills counts toward both naturalBlocksFilled and
     * blocksPlaced.
     */
    private int applyNaturalTerrain()
    {
        LegacyNaturalTerrainBlender.Result naturalExpansion = LegacyNaturalTerrainBlender.apply(structure, plan, target, origin, report, settings.generationType());
        naturalBlocksFilled += naturalExpansion.filled();
        blocksPlaced += naturalExpansion.filled();
        blocksSkipped += naturalExpansion.skipped();
        advance(Stage.RUINS_POST);
        return Math.max(1, naturalExpansion.considered());
    }

    private int applyRuinsPost()
    {
        ruinsResult = ruins.applyPostPlacement(plan, target, origin);
        // Positions the ruins pass skipped or made fall are merged with positions of unsupported
        // attachments. The block entity import then leaves all of them out.
        skippedBlockEntities = SimpleLegacyStructurePlacer.combine(ruins.skippedOrFallingBlocks(), ruinsResult.unsupportedAttachmentBlocks());
        advance(Stage.REFRESH_NEIGHBORS);
        // Work is the sum of the four ruins counts, with a minimum of 1.
        return Math.max(1, ruinsResult.fallingBlocks() + ruinsResult.erodedBlocks() + ruinsResult.decorationsPlaced() + ruinsResult.unsupportedAttachmentsRemoved());
    }

    /**
     * Revisits only SET_BLOCK operations, not SET_INTERNAL_AIR. It reads the block now in the
     * world, so changes from the ruins pass are seen. A write happens only when the refreshed
     * state differs; its outcome is neither checked nor counted.
     */
    private int stepRefreshNeighbors(int budget)
    {
        int work = 0;
        while (operationIndex < plan.operations().size() && work < budget)
        {
            LegacyPlacementPlan.Operation operation = plan.operations().get(operationIndex++);
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK)
                continue;
            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos))
                continue;

            BlockState currentState = target.getBlockState(targetPos);
            BlockState refreshedState = SimpleLegacyStructurePlacer.refreshNeighborDerivedState(currentState, target, targetPos);
            if (!refreshedState.equals(currentState))
                target.setBlock(targetPos, refreshedState);
            work++;
        }

        if (operationIndex >= plan.operations().size())
            advance(Stage.REDSTONE_MARKERS);
        return work;
    }

    /**
     * Runs after the neighbor refresh. Its placed and skipped counts go into the general block
     * counters.
     */
    private int placeRedstoneMarkers()
    {
        LegacyScriptMarkerBlockPlacer.Result redstoneMarkers = LegacyScriptMarkerBlockPlacer.placeRedstoneTriggerableMarkers(structure, target, origin, report);
        blocksPlaced += redstoneMarkers.placed();
        blocksSkipped += redstoneMarkers.skipped();
        advance(Stage.BLOCK_ENTITIES);
        return Math.max(1, redstoneMarkers.placed() + redstoneMarkers.skipped());
    }

    private int importBlockEntities()
    {
        // Uses the skip set and the relocation map, both produced by RUINS_POST.
        blockEntityResult = blockEntityImporter.apply(structure, target, origin, skippedBlockEntities, relocatedBlockEntityTargets(), report);
        advance(Stage.ENTITIES);
        return Math.max(1, blockEntityResult.applied() + blockEntityResult.skipped());
    }

    /**
     * The last stage before DONE: it records its counts and advances.
     */
    private int importEntities()
    {
        entityResult = entityImporter.apply(structure, target, origin, report);
        advance(Stage.DONE);
        return Math.max(1, entityResult.placed() + entityResult.missingSkipped() + entityResult.corruptedSkipped());
    }

    /**
     * Returns an empty map when no ruins outcome exists, for example after restoring a snapshot
     * saved before RUINS_POST.
     */
    private Map<BlockPos, BlockPos> relocatedBlockEntityTargets()
    {
        return ruinsResult == null ? Map.of() : ruinsResult.relocatedBlockEntityTargets();
    }

    // Each stage walks the operation list from the start again.
    private void advance(Stage next)
    {
        stage = next;
        operationIndex = 0;
    }

    /**
     * When ruinsResult is null, a zero-filled ruins result stands in, so every ruins field reads
     * 0.
     */
    private LegacyStructurePlacer.PlacementResult buildResult()
    {
        LegacyRuinsTransformer.Result safeRuinsResult = ruinsResult == null
                ? new LegacyRuinsTransformer.Result(0, 0, 0, 0, 0, 0, 0, Set.of(), Map.of())
                : ruinsResult;
        return new LegacyStructurePlacer.PlacementResult(
                blocksPlaced,
                airBlocksPlaced,
                missingBlocksReplaced,
                blocksSkipped,
                blockEntityResult.applied(),
                blockEntityResult.skipped(),
                entityResult.placed(),
                entityResult.missingSkipped(),
                entityResult.corruptedSkipped(),
                placeholdersPreserved,
                airCleared,
                naturalBlocksFilled,
                internalMarkersSkipped,
                safeRuinsResult.skippedBlocks(),
                safeRuinsResult.fallingBlocks(),
                safeRuinsResult.fallenBlocks(),
                safeRuinsResult.fallSkipped(),
                safeRuinsResult.erodedBlocks(),
                safeRuinsResult.decorationsPlaced(),
                safeRuinsResult.unsupportedAttachmentsRemoved());
    }

    /**
     * complete becomes true once DONE is reached. workDone can exceed the requested budget, and
     * steps is the running call count.
     */
    public record StepResult(boolean complete, int workDone, int steps)
    {
    }

    /**
     * The run order comes from the advance() calls, not from the order of these constants.
     * Snapshots store constant names, so renaming a constant makes older snapshots restore at
     * CLEAR_TO_AIR.
     */
    private enum Stage
    {
        CLEAR_TO_AIR,
        NATURAL_AIR,
        SET_BLOCKS,
        NATURAL_FILL,
        NATURAL_TERRAIN,
        RUINS_POST,
        REFRESH_NEIGHBORS,
        REDSTONE_MARKERS,
        BLOCK_ENTITIES,
        ENTITIES,
        DONE
    }

    public record Snapshot(String stage, int operationIndex, int steps, int blocksPlaced, int airBlocksPlaced,
                           int missingBlocksReplaced, int blocksSkipped, int placeholdersPreserved, int airCleared,
                           int naturalBlocksFilled, int internalMarkersSkipped, RuinsSnapshot ruins,
                           int blockEntitiesApplied, int blockEntitiesSkipped, int entitiesPlaced,
                           int entitiesMissingSkipped, int entitiesCorruptedSkipped, Set<BlockPos> skippedBlockEntities,
                           List<LegacyConversionReport.Entry> reportEntries)
    {
        /**
         * Normalizes nulls and copies both collections into immutable ones, so later changes to
         * the caller's collections do not reach the snapshot.
         */
        public Snapshot
        {
            stage = stage == null || stage.isBlank() ? Stage.CLEAR_TO_AIR.name() : stage;
            skippedBlockEntities = skippedBlockEntities == null ? Set.of() : Set.copyOf(skippedBlockEntities);
            reportEntries = reportEntries == null ? List.of() : List.copyOf(reportEntries);
        }

        /**
         * For a name that matches no constant, the restored instance begins at CLEAR_TO_AIR but
         * keeps the saved operationIndex and counters.
         */
        private Stage stageValue()
        {
            try
            {
                return Stage.valueOf(stage);
            }
            catch (IllegalArgumentException e)
            {
                return Stage.CLEAR_TO_AIR;
            }
        }
    }

    /**
     * Mirrors the nine components of the ruins result one to one, so from() and toResult() convert
     * between the two without loss.
     */
    public record RuinsSnapshot(int skippedBlocks, int fallingBlocks, int fallenBlocks, int fallSkipped,
                                int erodedBlocks, int decorationsPlaced, int unsupportedAttachmentsRemoved,
                                Set<BlockPos> unsupportedAttachmentBlocks,
                                Map<BlockPos, BlockPos> relocatedBlockEntityTargets)
    {
        public RuinsSnapshot
        {
            // Both collections are null-normalized and copied into immutable ones, matching the
            // rule in Snapshot.
            unsupportedAttachmentBlocks = unsupportedAttachmentBlocks == null ? Set.of() : Set.copyOf(unsupportedAttachmentBlocks);
            relocatedBlockEntityTargets = relocatedBlockEntityTargets == null ? Map.of() : Map.copyOf(relocatedBlockEntityTargets);
        }

        private static RuinsSnapshot from(LegacyRuinsTransformer.Result result)
        {
            return new RuinsSnapshot(result.skippedBlocks(), result.fallingBlocks(), result.fallenBlocks(), result.fallSkipped(),
                    result.erodedBlocks(), result.decorationsPlaced(), result.unsupportedAttachmentsRemoved(),
                    result.unsupportedAttachmentBlocks(), result.relocatedBlockEntityTargets());
        }

        private LegacyRuinsTransformer.Result toResult()
        {
            return new LegacyRuinsTransformer.Result(skippedBlocks, fallingBlocks, fallenBlocks, fallSkipped,
                    erodedBlocks, decorationsPlaced, unsupportedAttachmentsRemoved, unsupportedAttachmentBlocks,
                    relocatedBlockEntityTargets);
        }
    }
}
