/*
 * Plans legacy structures for one chunk at a time and queues accepted ones for deferred placement,
 * without writing blocks itself. One zip-backed structure library feeds three selectors: natural
 * structures, village pieces and decorations. The entry point checks config, dimension, distance
 * from spawn and admission capacity, then holds a shared planning slot while it runs the natural,
 * village and decoration passes in that order. Each plan method reads the structure's block
 * collection, finds a surface origin with LegacyWorldgenPlacement, runs terrain and ensureBlocks
 * checks, and enqueues the placement with its chunk bounds. The surface-height helpers turn a
 * structure's surface destination expression into a downward block scan.
 */
package elvinor.reccomplex.worldgen;

import com.mojang.serialization.Codec;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyEnsureBlocksTransformer;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyTransformedPlacementTarget;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class LegacyCanaryStructureFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * One library instance per feature, shared by all three selectors below, so they draw
     * structures from the same loaded catalog.
     */
    private final LegacyStructureLibrary library = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private final LegacyNaturalStructureSelector selector = new LegacyNaturalStructureSelector(library);
    private final LegacyDecorationStructureSelector decorationSelector = new LegacyDecorationStructureSelector(library);
    private final LegacyVanillaStructureSelector vanillaSelector = new LegacyVanillaStructureSelector(library);

    public LegacyCanaryStructureFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Returns true if at least one natural, village or decoration candidate was queued or admitted
     * to the ledger in this chunk. Every gate before tryAcquireWorldgenPlanning returns without
     * holding the planning slot. Every return after it runs the finally block that releases the
     * slot.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With the config switch off, the feature does no lookups at all.
        if (!RCConfig.legacyWorldgenEnabled()) {
            return false;
        }

        WorldGenLevel level = context.m_159774_();
        ResourceKey<Level> dimension = level.m_6018_().m_46472_();
        // Only the f_46428_ and f_46429_ dimensions are planned. Any other dimension exits before
        // any deferred-placement state is read or recorded.
        if (!Level.f_46428_.equals(dimension) && !Level.f_46429_.equals(dimension)) {
            return false;
        }

        // Hold off planning entirely while admission is deferred until a player is present.
        if (LegacyDeferredWorldgenPlacements.shouldDeferWorldgenAdmissionUntilPlayerPresent(level.m_6018_())) {
            return false;
        }

        // The spawn-distance guard applies only in f_46428_. The comparison uses squared distances
        // to avoid a square root. The config value is cast to double before it is squared so that
        // large settings cannot overflow int. Example: a minimum of 256 gives a threshold of
        // 65536, so a feature origin 200 blocks east of spawn (200² = 40000) is rejected.
        if (Level.f_46428_.equals(dimension)) {
            BlockPos spawn = level.m_6018_().m_220360_();
            if (horizontalDistanceSqr(context.m_159777_(), spawn)
                    < (double) RCConfig.legacyWorldgenMinSpawnDistance()
                    * RCConfig.legacyWorldgenMinSpawnDistance()) {
                return false;
            }
        }

        // floorDiv keeps negative coordinates in the right chunk. Block x = -1 gives chunk -1,
        // while plain division would give 0.
        int chunkX = Math.floorDiv(context.m_159777_().m_123341_(), 16);
        int chunkZ = Math.floorDiv(context.m_159777_().m_123343_(), 16);
        // Fast exits before paying any catalog/roll/I-O cost: first the admission budget,
        // then the shared worldgen planning gate.
        if (!LegacyDeferredWorldgenPlacements.worldgenAdmissionHasCapacity()) {
            LegacyDeferredWorldgenPlacements.recordPlanningPressureSkipped(chunkX, chunkZ);
            return false;
        }
        // A refused planning slot is a silent skip. Unlike the capacity check above, it records
        // nothing.
        if (!LegacyDeferredWorldgenPlacements.tryAcquireWorldgenPlanning(dimension, chunkX, chunkZ)) {
            return false;
        }
        // The try covers every path after the slot is acquired, including the early returns in the
        // decoration pass, so the slot is released exactly once per acquisition.
        try {
        boolean placedAny = false;
        // An empty Optional means the selector could not answer yet and is recorded as a catalog
        // warmup skip. A present but empty list simply runs no iterations.
        Optional<List<LegacyNaturalStructureSelector.SelectedStructure>> selectedStructures = selector.selectIfReady(
                level, chunkX, chunkZ, RCConfig.legacyWorldgenCanaryStructures(), RCConfig.legacyWorldgenRarity());
        if (selectedStructures.isEmpty()) {
            LegacyDeferredWorldgenPlacements.recordCatalogWarmupSkipped(dimension, "natural", chunkX, chunkZ);
        } else {
            for (LegacyNaturalStructureSelector.SelectedStructure selected : selectedStructures.get()) {
                // Each selected structure gets its own report, so the entries logged at the end of
                // planSelectedStructure belong to that structure alone.
                LegacyConversionReport report = new LegacyConversionReport();
                try {
                    if (planSelectedStructure(level, context.m_159777_(), chunkX, chunkZ, selected, report)) {
                        placedAny = true;
                    }
                } catch (IOException | LegacyStructureLoadException e) {
                    RecurrentComplex.LOGGER.warn("Failed to generate legacy RC natural structure '{}'", selected.structure().id(), e);
                } catch (RuntimeException e) {
                    // Unexpected failures cost one diagnostic, never a world-generation crash.
                    RecurrentComplex.LOGGER.warn("Unexpected failure during legacy RC natural worldgen for '{}'",
                            selected.structure().id(), e);
                }
            }
        }

        // Legacy RC village structures are only planned in the overworld.
        if (Level.f_46428_.equals(dimension) && RCConfig.legacyVanillaEnabled()) {
            Optional<List<LegacyVanillaStructureSelector.SelectedVillagePiece>> selectedVillagePieces =
                    vanillaSelector.selectIfReady(level, chunkX, chunkZ, RCConfig.legacyVanillaBaseWeight());
            if (selectedVillagePieces.isEmpty()) {
                LegacyDeferredWorldgenPlacements.recordCatalogWarmupSkipped(dimension, "vanilla", chunkX, chunkZ);
            } else {
                for (LegacyVanillaStructureSelector.SelectedVillagePiece selected : selectedVillagePieces.get()) {
                    // planned starts false and is set only by a normal return, so an exception
                    // also leaves it false and triggers the release below.
                    boolean planned = false;
                    try {
                        planned = planSelectedVillagePiece(level, chunkX, chunkZ, selected);
                        if (planned) {
                            placedAny = true;
                        }
                    } catch (IOException | LegacyStructureLoadException e) {
                        RecurrentComplex.LOGGER.warn("Failed to generate legacy RC village structure '{}'", selected.entry().structure().id(), e);
                    } catch (RuntimeException e) {
                        // Same boundary hardening as the natural pass.
                        RecurrentComplex.LOGGER.warn("Unexpected failure during legacy RC village worldgen for '{}'",
                                selected.entry().structure().id(), e);
                    } finally {
                        // Every outcome except a successful plan hands the selection back through
                        // release, whether the cause was a terrain rejection, a budget refusal, a
                        // failed enqueue or an exception.
                        if (!planned) {
                            vanillaSelector.release(selected);
                        }
                    }
                }
            }
        }

        // Decorations are only planned in the overworld and only while the decoration queue has room.
        if (!Level.f_46428_.equals(dimension)) {
            return placedAny;
        }
        // When the queue is already full, the whole decoration pass is skipped and only a pressure
        // counter is recorded.
        if (!LegacyDeferredWorldgenPlacements.decorationQueueHasCapacity()) {
            LegacyDeferredWorldgenPlacements.recordDecorationPressureSkipped(chunkX, chunkZ);
            return placedAny;
        }
        Optional<List<LegacyDecorationStructureSelector.SelectedDecorationAttempt>> attempts =
                decorationSelector.selectIfReady(level, chunkX, chunkZ);
        if (attempts.isEmpty()) {
            LegacyDeferredWorldgenPlacements.recordCatalogWarmupSkipped(dimension, "decoration", chunkX, chunkZ);
            return placedAny;
        }
        // Each attempt tries its candidates in order and stops at the first one planned. Rejected
        // or failing candidates fall through to the next one. Example: with candidates A, B and C,
        // if A is rejected and B is planned, C is never tried and the loop moves to the next
        // attempt.
        for (LegacyDecorationStructureSelector.SelectedDecorationAttempt attempt : attempts.get()) {
            for (LegacyDecorationStructureSelector.SelectedDecoration selected : attempt.candidates()) {
                try {
                    if (planSelectedDecoration(level, chunkX, chunkZ, selected)) {
                        placedAny = true;
                        // Capacity is checked again after each success, so a full queue ends the
                        // pass immediately instead of trying further attempts.
                        if (!LegacyDeferredWorldgenPlacements.decorationQueueHasCapacity()) {
                            return placedAny;
                        }
                        break;
                    }
                } catch (IOException | LegacyStructureLoadException e) {
                    // One malformed decoration must not abort this chunk's remaining decorations.
                    LegacyDeferredWorldgenPlacements.recordDecorationRejected();
                    RecurrentComplex.LOGGER.warn("Failed to generate legacy RC decoration structure '{}'", selected.structure().id(), e);
                } catch (RuntimeException e) {
                    // Unexpected exceptions are counted as rejections just like load failures, so
                    // the rejection statistics include them.
                    LegacyDeferredWorldgenPlacements.recordDecorationRejected();
                    RecurrentComplex.LOGGER.warn("Unexpected failure during legacy RC decoration worldgen for '{}'",
                            selected.structure().id(), e);
                }
            }
        }
        return placedAny;
        } finally {
            // Runs on every exit path from the try, including the early returns inside the
            // decoration loop.
            LegacyDeferredWorldgenPlacements.releaseWorldgenPlanning();
        }
    }


    /**
     * Checks run in this order: surface origin, spawn shift, build height, ensureBlocks, selector
     * confirmation, enqueue. confirmPlacement is reached only after all the terrain checks pass.
     * Any false return makes the caller release the selection.
     */
    private boolean planSelectedVillagePiece(WorldGenLevel level, int chunkX, int chunkZ,
                                             LegacyVanillaStructureSelector.SelectedVillagePiece selected)
            throws IOException, LegacyStructureLoadException {
        LegacyStructure structure = selected.entry().structure();
        LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
        // Village pieces reuse the default decoration placement settings.
        LegacyNaturalGenerationInfo placementInfo = LegacyNaturalGenerationInfo.defaultDecorationPlacement();
        // The same seed is passed both to the column pick and to surfaceOrigin.
        BlockPos legacySurfacePos = LegacyNaturalGenerationSelector.randomSurfacePos(chunkX, chunkZ, selected.seed());
        LegacyWorldgenPlacement.SurfacePlacementResult placement = LegacyWorldgenPlacement.surfaceOrigin(
                legacySurfacePos,
                blockCollection,
                placementInfo,
                (x, z) -> legacySurfaceHeight(level, placementInfo, x, z),
                pos -> level.m_8055_(pos),
                level.m_141937_(),
                level.m_141937_() + level.m_141928_(),
                RCConfig.legacyWorldgenMaxSurfaceDelta(),
                level.m_5736_(),
                selected.seed(),
                selected.transform());
        if (placement.rejected()) {
            if (RCConfig.legacyVanillaVerboseLogging()) {
                RecurrentComplex.LOGGER.debug("Skipped legacy RC village structure '{}' at {}: {}",
                        structure.id(), legacySurfacePos.m_123344_(), placement.reason());
            }
            return false;
        }

        // The spawn shift is transformed with the same placement transform as the structure before
        // it is added to the surface origin.
        BlockPos origin = placement.origin().m_121955_(selected.entry().generationInfo()
                .transformedSpawnShift(selected.transform()));
        // Build height is checked after the shift because the shift can move the footprint outside
        // the allowed range.
        if (!LegacyWorldgenPlacement.withinBuildHeight(level.m_141937_(), level.m_141937_() + level.m_141928_(), origin, blockCollection)) {
            return false;
        }

        // ensureBlocks reads the world through transformTarget, so structure-local positions are
        // sampled where the transformed structure will actually sit. Unsupported rules only
        // trigger a warning; the supported subset alone decides whether the check passes.
        LegacyEnsureBlocksTransformer.Result ensureBlocks = LegacyEnsureBlocksTransformer.parse(structure, "vanilla")
                .evaluate(blockCollection, origin,
                        transformTarget(level, origin, blockCollection, selected.transform())::getBlockState);
        if (!ensureBlocks.fullySupported()) {
            RecurrentComplex.LOGGER.warn("Legacy RC village structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset",
                    structure.id(), ensureBlocks.unsupportedRules());
        }
        if (!ensureBlocks.passes()) {
            if (RCConfig.legacyVanillaVerboseLogging()) {
                RecurrentComplex.LOGGER.debug("Skipped legacy RC village structure '{}' at {}: {} found {}",
                        structure.id(), origin.m_123344_(), ensureBlocks.reason(), ensureBlocks.failedBlock());
            }
            return false;
        }

        if (!vanillaSelector.confirmPlacement(selected, origin, blockCollection)) {
            if (RCConfig.legacyVanillaVerboseLogging()) {
                RecurrentComplex.LOGGER.debug("Skipped legacy RC village structure '{}' at {}: village budget or footprint guard rejected it",
                        structure.id(), origin.m_123344_());
            }
            return false;
        }

        // Chunk bounds are computed with the transform, so they match the footprint that will
        // actually be placed.
        LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds =
                LegacyDeferredWorldgenPlacements.chunkBounds(origin, blockCollection, selected.transform());
        // A refused enqueue returns false after confirmPlacement has already accepted the piece;
        // the caller's release handles that case too.
        if (!LegacyDeferredWorldgenPlacements.enqueue(level.m_6018_().m_46472_(), structure.id(), origin,
                selected.transform(), "vanilla", blockCollection.size(), chunkBounds)) {
            return false;
        }
        if (RCConfig.legacyVanillaVerboseLogging()) {
            RecurrentComplex.LOGGER.info("Planned legacy RC village structure '{}' at {} for deferred placement (front={}, transform={})",
                    structure.id(), origin.m_123344_(), selected.targetFront().m_122433_(), selected.transform().serializedName());
            RecurrentComplex.LOGGER.info("Legacy RC village limit '{}' used {}/{} for detected village (modern pieces={}, legacy size={})",
                    structure.id(), selected.usedAfterSelection(), selected.cap(),
                    selected.modernPieceCount(), selected.legacyVillageSize());
            if (placement.surfaceAdjusted()) {
                RecurrentComplex.LOGGER.info("Legacy RC village surface placement '{}' used {} footprint columns, y range {}..{}, baseline {}",
                        structure.id(), placement.footprintPositions(), placement.minSurfaceY(),
                        placement.maxSurfaceY(), placement.baseline());
            }
        }
        return true;
    }

    /**
     * Follows the same flow as village pieces, with three differences: placement info comes from
     * the selection's generation info, there is no confirmation step, and every rejection before
     * enqueue is counted through recordDecorationRejected. A refused enqueue returns false without
     * being counted.
     */
    private boolean planSelectedDecoration(WorldGenLevel level, int chunkX, int chunkZ,
                                           LegacyDecorationStructureSelector.SelectedDecoration selected)
            throws IOException, LegacyStructureLoadException {
        LegacyStructure structure = selected.structure();
        LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
        BlockPos legacySurfacePos = LegacyNaturalGenerationSelector.randomSurfacePos(chunkX, chunkZ, selected.seed());
        LegacyNaturalGenerationInfo placementInfo = selected.generationInfo().placementInfo();
        LegacyWorldgenPlacement.SurfacePlacementResult placement = LegacyWorldgenPlacement.surfaceOrigin(
                legacySurfacePos,
                blockCollection,
                placementInfo,
                (x, z) -> legacySurfaceHeight(level, placementInfo, x, z),
                pos -> level.m_8055_(pos),
                level.m_141937_(),
                level.m_141937_() + level.m_141928_(),
                RCConfig.legacyWorldgenMaxSurfaceDelta(),
                level.m_5736_(),
                selected.seed(),
                selected.transform());
        if (placement.rejected()) {
            LegacyDeferredWorldgenPlacements.recordDecorationRejected();
            RecurrentComplex.LOGGER.debug("Skipped legacy RC decoration structure '{}' at {}: {}",
                    structure.id(), legacySurfacePos.m_123344_(), placement.reason());
            return false;
        }
        BlockPos origin = placement.origin().m_121955_(selected.generationInfo()
                .transformedSpawnShift(selected.transform()));
        if (!LegacyWorldgenPlacement.withinBuildHeight(level.m_141937_(), level.m_141937_() + level.m_141928_(), origin, blockCollection)) {
            LegacyDeferredWorldgenPlacements.recordDecorationRejected();
            return false;
        }
        LegacyEnsureBlocksTransformer.Result ensureBlocks = LegacyEnsureBlocksTransformer.parse(structure, "decoration")
                .evaluate(blockCollection, origin,
                        transformTarget(level, origin, blockCollection, selected.transform())::getBlockState);
        // Unlike the village path, the unsupported-rule warning is shown only with verbose
        // decoration logging.
        if (!ensureBlocks.fullySupported() && RCConfig.legacyDecorationVerboseLogging()) {
            RecurrentComplex.LOGGER.warn("Legacy RC decoration structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset",
                    structure.id(), ensureBlocks.unsupportedRules());
        }
        if (!ensureBlocks.passes()) {
            LegacyDeferredWorldgenPlacements.recordDecorationRejected();
            if (RCConfig.legacyDecorationVerboseLogging()) {
                RecurrentComplex.LOGGER.debug("Skipped legacy RC decoration structure '{}' at {}: {} found {}",
                        structure.id(), origin.m_123344_(), ensureBlocks.reason(), ensureBlocks.failedBlock());
            }
            return false;
        }
        LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds =
                LegacyDeferredWorldgenPlacements.chunkBounds(origin, blockCollection, selected.transform());
        if (!LegacyDeferredWorldgenPlacements.enqueue(level.m_6018_().m_46472_(), structure.id(), origin,
                selected.transform(), "decoration", blockCollection.size(), chunkBounds)) {
            return false;
        }
        if (RCConfig.legacyDecorationVerboseLogging()) {
            RecurrentComplex.LOGGER.info("Planned legacy RC decoration structure '{}' type={} at {} for deferred placement (transform={})",
                    structure.id(), selected.generationInfo().type().name().toLowerCase(Locale.ROOT), origin.m_123344_(), selected.transform().serializedName());
            if (placement.surfaceAdjusted()) {
                RecurrentComplex.LOGGER.info("Legacy RC decoration surface placement '{}' used {} footprint columns, y range {}..{}, baseline {}",
                        structure.id(), placement.footprintPositions(), placement.minSurfaceY(),
                        placement.maxSurfaceY(), placement.baseline());
            }
        }
        return true;
    }

    /**
     * The identity transform uses the plain worldgen target. Any other transform wraps it with the
     * origin and the collection's width and length, so lookups are remapped into the transformed
     * footprint.
     */
    private static LegacyPlacementTarget transformTarget(WorldGenLevel level, BlockPos origin,
                                                         LegacyBlockCollection blockCollection,
                                                         LegacyPlacementTransform transform) {
        LegacyPlacementTarget target = LegacyPlacementTarget.worldgen(level);
        return transform.isIdentity() ? target : new LegacyTransformedPlacementTarget(
                target, origin, blockCollection.width(), blockCollection.length(), transform);
    }

    /**
     * Checks run in this order: water-biome exclusion, surface origin, water footprint, surface
     * conformity, build height, then ledger admission or enqueue. A false return means the
     * structure was skipped. Load failures propagate to the caller, which logs them.
     */
    private boolean planSelectedStructure(WorldGenLevel level, BlockPos featureOrigin, int chunkX, int chunkZ,
                                          LegacyNaturalStructureSelector.SelectedStructure selected,
                                          LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
        LegacyStructure structure = selected.structure();
        LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
        LegacyNaturalGenerationInfo generationInfo = selected.generationInfo();
        LegacyPlacementTransform transform = selected.transform();
        // Metadata warnings are logged each time the structure is selected, before any terrain
        // check, so they appear even when placement is later rejected.
        generationInfo.warnings().forEach(warning -> RecurrentComplex.LOGGER.warn("Legacy RC natural structure '{}' placement metadata: {}", structure.id(), warning));
        BlockPos legacySurfacePos = LegacyNaturalGenerationSelector.randomSurfacePos(chunkX, chunkZ, selected.seed());
        // The biome is tested only at the single legacy surface column, before any surface search.
        if (generationInfo.waterBiomesExcluded() && LegacyNaturalGenerationSelector.isWaterBiome(level.m_204166_(legacySurfacePos))) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural structure '{}' at {}: legacy generationBiomes exclude $WATER",
                    structure.id(), legacySurfacePos.m_123344_());
            return false;
        }
        LegacyWorldgenPlacement.SurfacePlacementResult placement = LegacyWorldgenPlacement.surfaceOrigin(
                legacySurfacePos,
                blockCollection,
                generationInfo,
                (x, z) -> legacySurfaceHeight(level, generationInfo, x, z),
                pos -> level.m_8055_(pos),
                level.m_141937_(),
                level.m_141937_() + level.m_141928_(),
                RCConfig.legacyWorldgenMaxSurfaceDelta(),
                level.m_5736_(),
                selected.seed(),
                transform);
        if (placement.rejected()) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural structure '{}' at {}: {}",
                    structure.id(), featureOrigin.m_123344_(), placement.reason());
            return false;
        }
        // An unsupported source expression does not reject the structure; placement continues with
        // the non-air footprint fallback named in the warning.
        if (!placement.sourceExpressionSupported()) {
            RecurrentComplex.LOGGER.warn("Legacy RC natural structure '{}' uses unsupported surface source expression '{}'; using non-air footprint fallback",
                    structure.id(), generationInfo.sourceExpression());
        }
        // When the surface was adjusted, nothing is logged here. Otherwise, surface-based
        // placement kinds warn about the centered heightmap fallback, and all other kinds log the
        // reason at debug level.
        if (!placement.surfaceAdjusted() && generationInfo.placementKind().surfaceBased()) {
            RecurrentComplex.LOGGER.warn("Legacy RC natural structure '{}' used centered heightmap origin fallback: {}",
                    structure.id(), placement.reason());
        } else if (!placement.surfaceAdjusted()) {
            RecurrentComplex.LOGGER.debug("Legacy RC natural structure '{}' used {}",
                    structure.id(), placement.reason());
        }
        BlockPos origin = placement.origin();
        // Uses the WORLD_SURFACE_WG heightmap together with a per-position fluid-state test. On
        // failure the log shows matched over source positions against the required conformity.
        LegacyWorldgenPlacement.ConformityResult waterFootprint = LegacyWorldgenPlacement.waterSurfaceFootprintConformity(
                origin,
                blockCollection,
                generationInfo,
                transform,
                (x, z) -> level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z),
                pos -> !level.m_8055_(pos).m_60819_().m_76178_());
        if (!waterFootprint.passes()) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural structure '{}' at {}: {} (dry {}/{}, required {})",
                    structure.id(), origin.m_123344_(), waterFootprint.reason(),
                    waterFootprint.matchedPositions(), waterFootprint.sourcePositions(), waterFootprint.requiredConformity());
            return false;
        }
        // The cast fixes the lambda's target type to BlockStateSampler.
        LegacyWorldgenPlacement.ConformityResult conformity = LegacyWorldgenPlacement.surfaceConformity(
                origin,
                blockCollection,
                generationInfo,
                transform,
                (LegacyWorldgenPlacement.BlockStateSampler) pos -> level.m_8055_(pos));
        // An unsupported check only warns; the passes result below still decides.
        if (!conformity.supported()) {
            RecurrentComplex.LOGGER.warn("Legacy RC natural structure '{}' skipped unsupported surface conformity check: {}",
                    structure.id(), conformity.reason());
        }
        if (!conformity.passes()) {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural structure '{}' at {}: {} (matched {}/{}, required {})",
                    structure.id(), origin.m_123344_(), conformity.reason(), conformity.matchedPositions(),
                    conformity.sourcePositions(), conformity.requiredConformity());
            return false;
        }
        if (!LegacyWorldgenPlacement.withinBuildHeight(level.m_141937_(), level.m_141937_() + level.m_141928_(), origin, blockCollection)) {
            return false;
        }
        // With chunk complements enabled, roots without world scripts go through the natural
        // ledger; everything else is queued for deferred placement.
        LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds =
                LegacyDeferredWorldgenPlacements.chunkBounds(origin, blockCollection, transform);
        // Example: with complements enabled and zero world scripts, the root goes to
        // requestNaturalLedger. With one or more world scripts, or with complements disabled, it
        // is enqueued as "natural". The same condition chooses the wording in the debug log below.
        boolean complements = RCConfig.legacyWorldgenChunkComplementsEnabled();
        boolean nonScriptedRoot = LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() == 0;
        boolean queued = complements && nonScriptedRoot
                ? LegacyDeferredWorldgenPlacements.requestNaturalLedger(level.m_6018_().m_46472_(), structure.id(),
                        origin, transform, blockCollection.size(), chunkBounds)
                : LegacyDeferredWorldgenPlacements.enqueue(level.m_6018_().m_46472_(), structure.id(), origin,
                        transform, "natural", blockCollection.size(), chunkBounds);
        if (!queued) {
            return false;
        }
        RecurrentComplex.LOGGER.debug("Planned legacy RC natural structure '{}' at {} for {} placement (transform={}, {} report entries)",
                structure.id(), origin.m_123344_(),
                complements && nonScriptedRoot ? "ledger admission" : "deferred",
                transform.serializedName(), report.entries().size());
        if (placement.surfaceAdjusted()) {
            RecurrentComplex.LOGGER.debug("Legacy RC natural surface placement '{}' used {} footprint columns, y range {}..{}, baseline {}",
                    structure.id(), placement.footprintPositions(), placement.minSurfaceY(),
                    placement.maxSurfaceY(), placement.baseline());
        }
        // The report is logged only after a successful plan. shouldWarn decides per entry whether
        // it goes to warn or debug.
        report.entries().forEach(entry -> {
            if (LegacyConversionReport.shouldWarn(entry)) {
                RecurrentComplex.LOGGER.warn("Legacy worldgen conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            } else {
                RecurrentComplex.LOGGER.debug("Legacy worldgen conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
        });
        return true;
    }


    /**
     * UNDERWATER_FLOOR placements measure against OCEAN_FLOOR_WG. Every other placement kind uses
     * WORLD_SURFACE_WG.
     */
    private static Heightmap.Types heightmapType(LegacyNaturalGenerationInfo generationInfo) {
        return generationInfo.placementKind() == LegacyNaturalGenerationInfo.PlacementKind.UNDERWATER_FLOOR
                ? Heightmap.Types.OCEAN_FLOOR_WG
                : Heightmap.Types.WORLD_SURFACE_WG;
    }

    /**
     * Returns the heightmap y unless the generation info has a surface ray and an expression that
     * supportsSurfaceDestExpression accepts. In that case it scans downward from the heightmap and
     * returns one above the first matching block. Example: heightmap 70 with "is:liquid" and the
     * first match at y 62 gives 63. If nothing matches down to minY, the heightmap y is returned.
     */
    private static int legacySurfaceHeight(WorldGenLevel level, LegacyNaturalGenerationInfo generationInfo, int x, int z) {
        int heightmapY = level.m_6924_(heightmapType(generationInfo), x, z);
        if (generationInfo.surfaceRayKind() == LegacyNaturalGenerationInfo.SurfaceRayKind.NONE
                || !supportsSurfaceDestExpression(generationInfo.surfaceDestExpression())) {
            return heightmapY;
        }
        int minY = level.m_141937_();
        int maxY = level.m_141937_() + level.m_141928_() - 1;
        // The start is clamped so the scan never begins above maxY.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, Math.min(maxY, heightmapY), z);
        for (int y = pos.m_123342_(); y >= minY; y--) {
            pos.m_142448_(y);
            if (matchesSurfaceDestExpression(level.m_8055_(pos), generationInfo.surfaceDestExpression())) {
                return y + 1;
            }
        }
        return heightmapY;
    }

    /**
     * Accepts a blank expression or exactly one of four normalized strings. This list must stay in
     * step with the branches in matchesSurfaceDestExpression. Anything else sends
     * legacySurfaceHeight back to the plain heightmap.
     */
    private static boolean supportsSurfaceDestExpression(String expression) {
        String normalized = normalizeExpression(expression);
        return normalized.isBlank()
                || "blocks:movement&!is:foliage".equals(normalized)
                || "(blocks:movement&!is:foliage)|is:liquid".equals(normalized)
                || "!(is:air|is:foliage|is:replaceable)&!is:liquid".equals(normalized)
                || "is:liquid".equals(normalized);
    }

    /**
     * Each supported normalized expression maps to a fixed combination of block-state and
     * fluid-state tests. Both the blank expression and any unrecognized string use the same test.
     */
    private static boolean matchesSurfaceDestExpression(BlockState state, String expression) {
        String normalized = normalizeExpression(expression);
        if (normalized.isBlank()) {
            return !state.m_60795_();
        }
        if ("blocks:movement&!is:foliage".equals(normalized)) {
            return state.m_280555_() && !isFoliage(state);
        }
        if ("(blocks:movement&!is:foliage)|is:liquid".equals(normalized)) {
            return (state.m_280555_() && !isFoliage(state)) || !state.m_60819_().m_76178_();
        }
        if ("!(is:air|is:foliage|is:replaceable)&!is:liquid".equals(normalized)) {
            return !state.m_60795_() && !isFoliage(state) && !state.m_247087_() && state.m_60819_().m_76178_();
        }
        if ("is:liquid".equals(normalized)) {
            return !state.m_60819_().m_76178_();
        }
        return !state.m_60795_();
    }

    /**
     * Counts as foliage when the state carries any one of the four listed block tags.
     */
    private static boolean isFoliage(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_)
                || state.m_204336_(BlockTags.f_13073_);
    }

    /**
     * Null becomes the empty string. The value is trimmed, lowercased with Locale.ROOT so the
     * result does not depend on the default locale, and stripped of all internal whitespace.
     * Example: " Blocks:Movement & !is:Foliage " becomes "blocks:movement&!is:foliage".
     */
    private static String normalizeExpression(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    /**
     * Ignores y, so the spawn guard measures only horizontal spread. Differences are taken in
     * double, and the result stays squared for comparison against the squared threshold.
     */
    private static double horizontalDistanceSqr(BlockPos left, BlockPos right) {
        double dx = left.m_123341_() - right.m_123341_();
        double dz = left.m_123343_() - right.m_123343_();
        return dx * dx + dz * dz;
    }
}
