/*
 * Places a legacy structure into a target through a fixed sequence of passes over one placement
 * plan. place reads the block data, wraps the target in a transforming target when a transform is
 * set, and builds a seeded plan. It then clears air, writes blocks, fills natural terrain, runs
 * ruins post-processing, refreshes the connection states of iron bars, walls, fence gates and
 * tripwire, places redstone markers, and finally imports block entities and entities. Each pass
 * adds to local counters that end up in one PlacementResult, while the static helpers hold no
 * state.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.block.LegacyScriptMarkerBlockPlacer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class SimpleLegacyStructurePlacer implements LegacyStructurePlacer
{
    /**
     * Collaborators are fixed at construction and place only reads them, so one placer can serve
     * repeated calls.
     */
    private final LegacyBlockStateResolver blockStateResolver;
    private final LegacyBlockEntityImporter blockEntityImporter;
    private final LegacyEntityImporter entityImporter;

    public SimpleLegacyStructurePlacer(LegacyBlockStateResolver blockStateResolver)
    {
        // Builds direct item and entity resolvers here and hands the same two instances to both
        // the block-entity importer and the entity importer.
        this(blockStateResolver, new DirectLegacyItemResolver(), new DirectLegacyEntityResolver());
    }

    private SimpleLegacyStructurePlacer(
            LegacyBlockStateResolver blockStateResolver,
            LegacyItemResolver itemResolver,
            LegacyEntityResolver entityResolver
    )
    {
        this(blockStateResolver, new LegacyBlockEntityImporter(itemResolver, entityResolver), new LegacyEntityImporter(entityResolver, itemResolver));
    }

    public SimpleLegacyStructurePlacer(LegacyBlockStateResolver blockStateResolver, LegacyBlockEntityImporter blockEntityImporter)
    {
        // The entity importer built here gets its own new direct resolvers, separate from any
        // inside the supplied blockEntityImporter.
        this(blockStateResolver, blockEntityImporter, new LegacyEntityImporter(new DirectLegacyEntityResolver(), new DirectLegacyItemResolver()));
    }

    public SimpleLegacyStructurePlacer(
            LegacyBlockStateResolver blockStateResolver,
            LegacyBlockEntityImporter blockEntityImporter,
            LegacyEntityImporter entityImporter
    )
    {
        this.blockStateResolver = blockStateResolver;
        this.blockEntityImporter = blockEntityImporter;
        this.entityImporter = entityImporter;
    }

    @Override
    public PlacementResult place(
            LegacyStructure structure,
            LegacyPlacementTarget target,
            BlockPos origin,
            LegacyPlacementSettings settings,
            LegacyConversionReport report
    )
    {
        try
        {
            // If reading throws LegacyStructureLoadException, nothing has been written yet and
            // control goes straight to the catch below.
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            // From here on, target may be the wrapper, so every later read, write and seed lookup
            // goes through it; the wrapper gets the origin, the transform and the block data's
            // width and length.
            if (!settings.transform().isIdentity())
                target = new LegacyTransformedPlacementTarget(target, origin, blockCollection.width(), blockCollection.length(), settings.transform());

            // The seed depends only on structure id, target dimension and origin, so the same
            // structure at the same spot gets the same plan.
            LegacyPlacementPlan plan = LegacyPlacementPlan.create(
                    structure,
                    blockCollection,
                    blockStateResolver,
                    settings,
                    report,
                    placementSeed(structure, target, origin)
            );
            // Collected before any writes so the third pass can leave these positions out of
            // internalMarkersSkipped; the markers themselves are placed after the neighbour
            // refresh.
            Set<BlockPos> redstoneScriptMarkers = LegacyScriptMarkerBlockPlacer.redstoneTriggerableMarkerPositions(structure);
            // Prepared before any writes so ruins.skips can filter the block pass below and its
            // post-placement step can run afterwards.
            LegacyRuinsTransformer.Prepared ruins = LegacyRuinsTransformer.prepare(
                    structure,
                    blockCollection,
                    plan,
                    target,
                    origin,
                    settings,
                    report
            );
            // In every pass, a position that allowsWrite rejects is dropped without touching any
            // counter; only a failed setBlock counts as skipped.
            int blocksPlaced = 0;
            int airBlocksPlaced = 0;
            int missingBlocksReplaced = 0;
            int blocksSkipped = 0;
            int placeholdersPreserved = 0;
            int airCleared = 0;
            int naturalBlocksFilled = 0;
            int internalMarkersSkipped = 0;
            // The first pass handles only CLEAR_TO_AIR, so clearing finishes before any structure
            // block is written; a successful clear counts in both airCleared and airBlocksPlaced.
            for (LegacyPlacementPlan.Operation operation : plan.operations())
            {
                if (operation.kind() != LegacyPlacementPlan.OperationKind.CLEAR_TO_AIR)
                    continue;

                BlockPos targetPos = operation.target(origin);
                if (!target.allowsWrite(targetPos))
                    continue;

                if (target.setBlock(targetPos, Blocks.f_50016_.m_49966_()))
                {
                    airCleared++;
                    airBlocksPlaced++;
                }
                else
                {
                    blocksSkipped++;
                }
            }

            // Natural air cleaning runs between the clear pass and the block pass, and its cleared
            // count feeds the same two air totals.
            LegacyNaturalAirCleaner.Result naturalAir = LegacyNaturalAirCleaner.apply(
                    structure,
                    plan,
                    target,
                    origin,
                    report,
                    settings.generationType()
            );
            airCleared += naturalAir.cleared();
            airBlocksPlaced += naturalAir.cleared();
            blocksSkipped += naturalAir.skipped();

            // The second pass writes SET_BLOCK and SET_INTERNAL_AIR states unless the prepared
            // ruins skip that local position. A fallback state counts twice, once as a placed
            // block or air and once in missingBlocksReplaced.
            for (LegacyPlacementPlan.Operation operation : plan.operations())
            {
                if ((operation.kind() == LegacyPlacementPlan.OperationKind.SET_BLOCK
                        || operation.kind() == LegacyPlacementPlan.OperationKind.SET_INTERNAL_AIR)
                        && !ruins.skips(operation.localPos()))
                {
                    BlockPos targetPos = operation.target(origin);
                    if (!target.allowsWrite(targetPos))
                        continue;

                    if (target.setBlock(targetPos, operation.state()))
                    {
                        // States for which this test is true count as air, and all others count as
                        // placed blocks.
                        if (operation.state().m_60795_())
                        {
                            airBlocksPlaced++;
                        }
                        else
                        {
                            blocksPlaced++;
                        }
                        if (operation.fallback())
                            missingBlocksReplaced++;
                    }
                    else
                    {
                        blocksSkipped++;
                    }
                }
            }

            // The third pass only counts PRESERVE_WORLD. SKIP_INTERNAL is counted unless the
            // position is a redstone marker. NATURAL_FILL writes a natural block only where the
            // current block may be replaced, and otherwise counts the spot as preserved.
            for (LegacyPlacementPlan.Operation operation : plan.operations())
            {
                if (operation.kind() == LegacyPlacementPlan.OperationKind.PRESERVE_WORLD)
                {
                    placeholdersPreserved++;
                }
                else if (operation.kind() == LegacyPlacementPlan.OperationKind.SKIP_INTERNAL)
                {
                    if (!redstoneScriptMarkers.contains(operation.localPos()))
                        internalMarkersSkipped++;
                }
                else if (operation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL)
                {
                    BlockPos targetPos = operation.target(origin);
                    if (!target.allowsWrite(targetPos))
                        continue;

                    if (!shouldFillNatural(target.getBlockState(targetPos)))
                    {
                        placeholdersPreserved++;
                        continue;
                    }

                    BlockState naturalState = LegacyNaturalTerrainBlender.naturalBlock(target, targetPos, false);
                    if (target.setBlock(targetPos, naturalState))
                    {
                        // The surface cap is applied only after the natural block was actually
                        // written.
                        LegacyNaturalTerrainBlender.applySurfaceCap(target, targetPos, naturalState);
                        naturalBlocksFilled++;
                        blocksPlaced++;
                    }
                    else
                    {
                        blocksSkipped++;
                    }
                }
            }

            // Expansion runs after the plan's own fills, and each block it fills also counts in
            // blocksPlaced.
            LegacyNaturalTerrainBlender.Result naturalExpansion = LegacyNaturalTerrainBlender.apply(
                    structure,
                    plan,
                    target,
                    origin,
                    report,
                    settings.generationType()
            );
            naturalBlocksFilled += naturalExpansion.filled();
            blocksPlaced += naturalExpansion.filled();
            blocksSkipped += naturalExpansion.skipped();

            // Ruins post-processing runs before the neighbour refresh, so connection states are
            // recomputed on the blocks it leaves. Redstone markers are written after the refresh,
            // so the refresh sees the world without them.
            LegacyRuinsTransformer.Result ruinsResult = ruins.applyPostPlacement(plan, target, origin);
            refreshNeighborDerivedStates(plan, target, origin);
            LegacyScriptMarkerBlockPlacer.Result redstoneMarkers =
                    LegacyScriptMarkerBlockPlacer.placeRedstoneTriggerableMarkers(structure, target, origin, report);
            blocksPlaced += redstoneMarkers.placed();
            blocksSkipped += redstoneMarkers.skipped();

            // Block entities are not imported where the ruins skipped blocks or made them fall,
            // nor where unsupported attachments were removed; relocated targets are passed so the
            // importer can follow moved blocks.
            Set<BlockPos> skippedBlockEntities = combine(ruins.skippedOrFallingBlocks(), ruinsResult.unsupportedAttachmentBlocks());
            LegacyBlockEntityImporter.Result blockEntityResult = blockEntityImporter.apply(
                    structure,
                    target,
                    origin,
                    skippedBlockEntities,
                    ruinsResult.relocatedBlockEntityTargets(),
                    report
            );

            // Entities are imported last, after every block write.
            LegacyEntityImporter.Result entityResult = entityImporter.apply(structure, target, origin, report);

            return new PlacementResult(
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
                    ruinsResult.skippedBlocks(),
                    ruinsResult.fallingBlocks(),
                    ruinsResult.fallenBlocks(),
                    ruinsResult.fallSkipped(),
                    ruinsResult.erodedBlocks(),
                    ruinsResult.decorationsPlaced(),
                    ruinsResult.unsupportedAttachmentsRemoved()
            );
        }
        catch (LegacyStructureLoadException e)
        {
            // A load failure anywhere in place is recorded against the structure id, and a
            // not-implemented result is returned; counts gathered so far are discarded, but blocks
            // already written stay.
            report.recordUnresolvedNbt(structure.id(), e.getMessage());
            return PlacementResult.notImplemented();
        }
    }

    static boolean shouldFillNatural(BlockState state)
    {
        // The NATURAL_FILL check delegates to the blender's own replaceability rule.
        return LegacyNaturalTerrainBlender.canReplaceNaturally(state);
    }

    static Set<BlockPos> combine(Set<BlockPos> first, Set<BlockPos> second)
    {
        // Skips copying when one side is empty by returning the other set itself, which may be
        // mutable; when both are empty, second is returned. Otherwise the union goes through
        // Set.copyOf, which gives an immutable set and throws NullPointerException if either set
        // holds null. Example: {a} with {} gives the first set itself, and {a} with {b} gives a
        // new immutable {a, b}.
        if (first.isEmpty())
            return second;
        if (second.isEmpty())
            return first;

        HashSet<BlockPos> combined = new HashSet<>(first);
        combined.addAll(second);
        return Set.copyOf(combined);
    }

    // Deterministic seed from structure id, dimension and origin
    static long placementSeed(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin)
    {
        // Each int hashCode is widened to long before multiplying, and the products wrap on
        // overflow. Because id and dimension use different multipliers, equal nonzero hashes for
        // the two do not cancel under XOR.
        long seed = 5927686341504552001L;
        seed ^= structure.id().hashCode() * -7046029254386353131L;
        seed ^= target.dimension().m_135782_().toString().hashCode() * -4417276706812531889L;
        // The origin contributes the long returned by m_121878_ directly, with no multiplier.
        seed ^= origin.m_121878_();
        return seed;
    }

    // Recomputes connection states once all blocks are in place
    static void refreshNeighborDerivedStates(LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin)
    {
        // Only SET_BLOCK positions are revisited. A block is written back only when the recomputed
        // state differs, and the result of setBlock is ignored.
        for (LegacyPlacementPlan.Operation operation : plan.operations())
        {
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK)
                continue;

            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos))
                continue;

            BlockState currentState = target.getBlockState(targetPos);
            BlockState refreshedState = refreshNeighborDerivedState(currentState, target, targetPos);
            if (!refreshedState.equals(currentState))
                target.setBlock(targetPos, refreshedState);
        }
    }

    static BlockState refreshNeighborDerivedState(BlockState state, LegacyPlacementTarget target, BlockPos pos)
    {
        // For iron bars, each horizontal side's connection property is set from bars.m_54217_,
        // given the neighbour state and a sturdy-face check made on the neighbour with
        // direction.m_122424_() as the face.
        if (state.m_60734_() instanceof IronBarsBlock bars)
        {
            BlockState refreshed = state;
            for (Direction direction : Direction.Plane.HORIZONTAL)
            {
                BlockPos neighborPos = pos.m_121945_(direction);
                BlockState neighborState = target.getBlockState(neighborPos);
                boolean sturdyFace = target.isFaceSturdy(neighborState, neighborPos, direction.m_122424_());
                refreshed = refreshed.m_61124_(horizontalConnectionProperty(direction), bars.m_54217_(neighborState, sturdyFace));
            }
            return refreshed;
        }

        // For walls, the state's m_60728_ is applied with each of the six neighbours in turn, and
        // each result feeds the next call, so later directions see earlier changes.
        if (state.m_60734_() instanceof WallBlock)
        {
            BlockState refreshed = state;
            for (Direction direction : Direction.values())
            {
                BlockPos neighborPos = pos.m_121945_(direction);
                BlockState neighborState = target.getBlockState(neighborPos);
                refreshed = refreshed.m_60728_(direction, neighborState, target.level(), pos, neighborPos);
            }
            return refreshed;
        }

        // A fence gate changes only when both properties exist. The axis of its f_54117_ value
        // picks which pair of neighbours is checked. f_53343_ becomes true when either neighbour
        // of that pair is a WallBlock, and false otherwise.
        if (state.m_60734_() instanceof FenceGateBlock && state.m_61138_(FenceGateBlock.f_53343_) && state.m_61138_(FenceGateBlock.f_54117_))
        {
            Direction.Axis axis = state.m_61143_(FenceGateBlock.f_54117_).m_122434_();
            boolean inWall = axis == Direction.Axis.Z
                    ? target.getBlockState(pos.m_122024_()).m_60734_() instanceof WallBlock || target.getBlockState(pos.m_122029_()).m_60734_() instanceof WallBlock
                    : target.getBlockState(pos.m_122012_()).m_60734_() instanceof WallBlock || target.getBlockState(pos.m_122019_()).m_60734_() instanceof WallBlock;
            return state.m_61124_(FenceGateBlock.f_53343_, inWall);
        }

        // Tripwire uses the same six-direction m_60728_ chain as walls.
        if (state.m_60734_() instanceof TripWireBlock)
        {
            BlockState refreshed = state;
            for (Direction direction : Direction.values())
            {
                BlockPos neighborPos = pos.m_121945_(direction);
                BlockState neighborState = target.getBlockState(neighborPos);
                refreshed = refreshed.m_60728_(direction, neighborState, target.level(), pos, neighborPos);
            }
            return refreshed;
        }

        // Any other block comes back unchanged, so the caller writes nothing for it.
        return state;
    }

    private static BooleanProperty horizontalConnectionProperty(Direction direction)
    {
        // Maps a horizontal side to the matching CrossCollisionBlock connection property. The
        // refresh loop passes only horizontal directions, so it never reaches the exception
        // branch.
        return switch (direction)
        {
            case NORTH -> CrossCollisionBlock.f_52309_;
            case EAST -> CrossCollisionBlock.f_52310_;
            case SOUTH -> CrossCollisionBlock.f_52311_;
            case WEST -> CrossCollisionBlock.f_52312_;
            default -> throw new IllegalArgumentException("Expected horizontal direction, got " + direction);
        };
    }
}
