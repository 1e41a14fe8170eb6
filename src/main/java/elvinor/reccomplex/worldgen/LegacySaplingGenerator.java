/*
 * Decides whether a sapling grows into a matching legacy structure instead of its vanilla tree,
 * and places that structure. maybeGrow groups pattern matches from the shared selector into
 * complexity tiers, adds the vanilla tree's own tier, and walks the tiers from highest down. The
 * chosen candidate is grown by clearing its delete-flagged pattern blocks, checking its
 * ensureBlocks rules and placing the structure; the cleared blocks are written back if either step
 * fails.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyEnsureBlocksTransformer;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyTransformedPlacementTarget;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacySaplingGenerator {
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final LegacySaplingStructureSelector SELECTOR = new LegacySaplingStructureSelector(LIBRARY);
    private static final LegacyStructurePlacer PLACER = new LegacyScriptedStructurePlacer(new VanillaLegacyBlockStateResolver(), LIBRARY);

    private LegacySaplingGenerator() {
    }

    /**
     * Returns true only when a structure was placed; false covers a non-sapling block, vanilla
     * winning its tier, no usable candidate, or a failed placement.
     */
    public static boolean maybeGrow(ServerLevel level, BlockPos saplingPos, RandomSource random) {
        Optional<LegacySaplingGenerationInfo.SaplingType> currentSapling = LegacySaplingGenerationInfo.SaplingType.fromState(level.m_8055_(saplingPos));
        if (currentSapling.isEmpty()) {
            return false;
        }

        List<LegacySaplingStructureSelector.Candidate> candidates = SELECTOR.candidates(level, saplingPos);
        // Vanilla's tier is its sapling count, 1 or 4, which matches candidates whose patterns
        // have that many slots; -1 keeps a lone dark oak out of the tier set.
        int vanillaComplexity = vanillaComplexity(level, saplingPos, currentSapling.get());
        TreeSet<Integer> complexities = new TreeSet<>();
        if (vanillaComplexity > 0) {
            complexities.add(vanillaComplexity);
        }
        candidates.stream().map(LegacySaplingStructureSelector.Candidate::complexity).forEach(complexities::add);

        // Try the most complex patterns first; vanilla growth competes within its own complexity tier.
        while (!complexities.isEmpty()) {
            int complexity = complexities.pollLast();
            List<LegacySaplingStructureSelector.Candidate> placeable = candidates.stream()
                    .filter(candidate -> candidate.complexity() == complexity)
                    .filter(candidate -> candidate.weight() > 0.0D)
                    .toList();
            double totalWeight = placeable.stream().mapToDouble(LegacySaplingStructureSelector.Candidate::weight).sum();
            // The draw is uniform in [0,1), and vanilla holds a fixed weight of 1 against the
            // scaled candidate weight. Example: total weight 2 and base weight 1.5 give a range of
            // 4, so vanilla wins one time in four; with no placeable candidates the range is 1 and
            // vanilla always wins.
            if (complexity == vanillaComplexity && random.m_188500_() * (totalWeight * RCConfig.legacySaplingBaseWeight() + 1.0D) < 1.0D) {
                return false;
            }
            // A non-vanilla tier without positive weights is skipped; once a candidate is picked,
            // its grow result is returned with no fallback to lower tiers.
            if (totalWeight > 0.0D) {
                LegacySaplingStructureSelector.Candidate selected = selectWeighted(placeable, totalWeight, random);
                return selected != null && grow(level, selected, random);
            }
        }
        return false;
    }

    public static LegacySaplingStructureSelector.Catalog catalog() {
        return SELECTOR.catalog();
    }

    public static void invalidateCatalog() {
        LegacySaplingStructureSelector.invalidateAllCatalogs();
    }

    private static boolean grow(ServerLevel level, LegacySaplingStructureSelector.Candidate candidate, RandomSource random) {
        Map<BlockPos, BlockState> before = deletePatternBlocks(level, candidate);
        LegacyConversionReport report = new LegacyConversionReport();
        LegacyPlacementTarget target = LegacyPlacementTarget.server(level);
        // Identity transforms read the level target directly; otherwise ensureBlocks lookups go
        // through a wrapper given the origin, footprint and transform.
        LegacyPlacementTarget ensureTarget = candidate.transform().isIdentity()
                ? target
                : new LegacyTransformedPlacementTarget(
                        target,
                        candidate.origin(),
                        candidate.entry().blockCollection().width(),
                        candidate.entry().blockCollection().length(),
                        candidate.transform());
        // Runs after the pattern blocks were cleared, so the rules see those positions as air, not
        // as the saplings.
        LegacyEnsureBlocksTransformer.Result ensureBlocks = LegacyEnsureBlocksTransformer
                .parse(candidate.entry().structure(), "sapling")
                .evaluate(candidate.entry().blockCollection(), candidate.origin(), ensureTarget::getBlockState);
        if (!ensureBlocks.fullySupported()) {
            RecurrentComplex.LOGGER.warn("Legacy RC sapling structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset",
                    candidate.entry().structure().id(), ensureBlocks.unsupportedRules());
        }
        // Restoring first leaves a rejected site exactly as it was before.
        if (!ensureBlocks.passes()) {
            restore(level, before);
            RecurrentComplex.LOGGER.debug("Skipped legacy RC sapling structure '{}' at {}: {} found {}",
                    candidate.entry().structure().id(), candidate.origin().m_123344_(), ensureBlocks.reason(), ensureBlocks.failedBlock());
            return false;
        }

        LegacyStructurePlacer.PlacementResult result = PLACER.place(
                candidate.entry().structure(),
                target,
                candidate.origin(),
                LegacyPlacementSettings.compatibility().withTransform(candidate.transform()).withGenerationType("sapling"),
                report);
        // Air writes count, so only a placement that wrote nothing is undone.
        if (result.blocksPlaced() + result.airBlocksPlaced() <= 0) {
            restore(level, before);
            RecurrentComplex.LOGGER.warn("Legacy RC sapling structure '{}' at {} placed no blocks",
                    candidate.entry().structure().id(), candidate.origin().m_123344_());
            return false;
        }

        RecurrentComplex.LOGGER.info("Grew legacy RC sapling structure '{}' at {} transform={} ({} blocks, {} air, {} fallback blocks, {} report entries)",
                candidate.entry().structure().id(),
                candidate.origin().m_123344_(),
                candidate.transform().serializedName(),
                result.blocksPlaced(),
                result.airBlocksPlaced(),
                result.missingBlocksReplaced(),
                report.entries().size());
        report.entries().forEach(entry -> {
            if (LegacyConversionReport.shouldWarn(entry)) {
                RecurrentComplex.LOGGER.warn("Legacy sapling conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            } else {
                RecurrentComplex.LOGGER.debug("Legacy sapling conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
        });
        return true;
    }

    /**
     * Each delete-flagged slot lies at the origin minus the transformed spawn shift plus the slot
     * offset, which undoes the shift the selector added. Example: pattern origin (10,64,10) with
     * shift (2,0,0) gives origin (12,64,10), and slot (1,0,0) maps back to (11,64,10).
     */
    private static Map<BlockPos, BlockState> deletePatternBlocks(ServerLevel level, LegacySaplingStructureSelector.Candidate candidate) {
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        candidate.pattern().slots().stream()
                .filter(LegacySaplingGenerationInfo.Slot::delete)
                .map(slot -> candidate.origin().m_121996_(candidate.entry().generationInfo().transformedSpawnShift(candidate.transform())).m_121955_(slot.localPos()))
                .sorted(Comparator.comparingLong(BlockPos::m_121878_))
                .forEach(pos -> {
                    // The prior state is saved before the air write; flag 3 sends block updates
                    // and notifies clients.
                    before.put(pos.m_7949_(), level.m_8055_(pos));
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                });
        return before;
    }

    private static void restore(ServerLevel level, Map<BlockPos, BlockState> before) {
        before.forEach((pos, state) -> level.m_7731_(pos, state, 3));
    }

    /**
     * Cumulative walk: with weights [1, 3], a total of 4 and a draw of 0.5, the cursor starts at
     * 2, stays positive (1) after the first weight and drops to -2 at the second, which is
     * selected.
     */
    private static LegacySaplingStructureSelector.Candidate selectWeighted(List<LegacySaplingStructureSelector.Candidate> candidates, double totalWeight, RandomSource random) {
        double cursor = random.m_188500_() * totalWeight;
        for (LegacySaplingStructureSelector.Candidate candidate : candidates) {
            cursor -= candidate.weight();
            if (cursor <= 0.0D) {
                return candidate;
            }
        }
        // Reached only if floating-point rounding leaves the cursor positive after every weight.
        return candidates.isEmpty() ? null : candidates.get(candidates.size() - 1);
    }

    private static int vanillaComplexity(ServerLevel level, BlockPos pos, LegacySaplingGenerationInfo.SaplingType type) {
        return switch (type) {
            // Spruce and jungle move to tier 4 inside a 2x2 group; dark oak has no vanilla tier
            // without one.
            case OAK, BIRCH, ACACIA -> 1;
            case SPRUCE, JUNGLE -> hasTwoByTwoSaplings(level, pos, type) ? 4 : 1;
            case DARK_OAK -> hasTwoByTwoSaplings(level, pos, type) ? 4 : -1;
        };
    }

    private static boolean hasTwoByTwoSaplings(ServerLevel level, BlockPos pos, LegacySaplingGenerationInfo.SaplingType type) {
        // Tries the four 2x2 squares that contain pos, taking pos and its west, north and
        // north-west neighbours in turn as the square's minimum corner.
        for (int dx = 0; dx >= -1; dx--) {
            for (int dz = 0; dz >= -1; dz--) {
                if (isSapling(level, pos.m_7918_(dx, 0, dz), type)
                        && isSapling(level, pos.m_7918_(dx + 1, 0, dz), type)
                        && isSapling(level, pos.m_7918_(dx, 0, dz + 1), type)
                        && isSapling(level, pos.m_7918_(dx + 1, 0, dz + 1), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSapling(ServerLevel level, BlockPos pos, LegacySaplingGenerationInfo.SaplingType type) {
        // Compares the block only, ignoring state properties.
        return level.m_8055_(pos).m_60713_(type.block());
    }
}
