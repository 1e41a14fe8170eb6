/*
 * Chooses where a legacy structure goes during world generation and checks whether the terrain
 * there fits. surfaceOrigin centers the structure's transformed footprint on the feature origin
 * and samples heights under the footprint columns, which come from the structure's baseline layer.
 * It rejects ground that is too uneven, then builds an allowed flag and a weight for each origin Y
 * from the placement factors and their limit rays, optionally reweights them with block-matching
 * factors, and draws one Y with a seeded random source. The conformity methods check a chosen
 * origin against match factors or liquid surfaces and allow a number of misses set by the required
 * conformity. Terrain is read only through the three sampler interfaces, except in canWriteBounds,
 * which queries the level directly.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyRcInternalBlockPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class LegacyWorldgenPlacement {
    /**
     * Cap on the allowed footprint height spread when the generation info's surface ray kind is
     * AVERAGE; effectiveMaxSurfaceDelta applies it.
     */
    public static final int LEGACY_RAY_AVERAGE_MAX_HEIGHT_SPREAD = 4;

    private LegacyWorldgenPlacement() {}

    /**
     * Centers with the NONE transform, so the width and length are used without rotation or
     * mirroring.
     */
    public static BlockPos centeredOrigin(BlockPos surfaceOrigin, LegacyBlockCollection blockCollection) {
        return centeredOrigin(surfaceOrigin, blockCollection, LegacyPlacementTransform.NONE);
    }

    /**
     * Moves the surface origin by minus half the transformed width on x and minus half the
     * transformed length on z, keeping y, so the structure's middle column lands on it. Unary
     * minus applies before the division, which truncates toward zero: an output width of 7 gives a
     * shift of -3 and a width of 8 gives -4.
     */
    public static BlockPos centeredOrigin(BlockPos surfaceOrigin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        return surfaceOrigin.m_7918_(-transform.outputWidth(blockCollection.width(), blockCollection.length()) / 2, 0, -transform.outputLength(blockCollection.width(), blockCollection.length()) / 2);
    }

    /**
     * Short form that assumes sea level 63, seed 0 and no transform. With a fixed seed, identical
     * inputs always draw the same Y.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta
    ) {
        return surfaceOrigin(featureOrigin, blockCollection, generationInfo, heightSampler, minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, 63, 0L, LegacyPlacementTransform.NONE);
    }

    /**
     * Adds sea level and seed but still uses the NONE transform.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta,
            int seaLevel,
            long placementSeed
    ) {
        return surfaceOrigin(featureOrigin, blockCollection, generationInfo, heightSampler, minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, seaLevel, placementSeed, LegacyPlacementTransform.NONE);
    }

    /**
     * Passes a null block-state sampler, so selectPlacementY skips the match-factor pass and only
     * the placement factors shape the weights.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta,
            int seaLevel,
            long placementSeed,
            LegacyPlacementTransform transform
    ) {
        return surfaceOrigin(featureOrigin, blockCollection, generationInfo, heightSampler, null, minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, seaLevel, placementSeed, transform);
    }

    /**
     * Returns one of four outcomes. It is fallback when the legacy placer is unsupported, and
     * rejected when the footprint is needed but empty, too uneven, or when no Y survives. It is
     * fixed when no surface-based factor or ray took part, and surface otherwise. Surface stats
     * are sampled once here and shared by the spread check and by every factor evaluated later.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            BlockStateSampler blockStateSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta,
            int seaLevel,
            long placementSeed,
            LegacyPlacementTransform transform
    ) {
        // Centering happens first so that even the fallback result carries a horizontally placed
        // origin.
        BlockPos centeredOrigin = centeredOrigin(featureOrigin, blockCollection, transform);
        if (!generationInfo.placementSupported()) {
            return SurfacePlacementResult.fallback(
                    centeredOrigin,
                    "legacy natural placer is not supported by the modern adapter"
            );
        }

        // placementFootprint may widen an empty block footprint to the whole baseline layer.
        Footprint footprint = placementFootprint(blockCollection, generationInfo, transform);
        // Only surface-based factor kinds and AVERAGE or MATCHER rays read terrain heights.
        // Factors built purely from fixed kinds and other rays skip both the empty-footprint check
        // and the spread check.
        boolean needsSurface = generationInfo.placementFactors().stream()
                .anyMatch(factor -> factor.kind().surfaceBased()
                        || factor.rays().stream().anyMatch(ray -> ray.rayKind() == LegacyNaturalGenerationInfo.RayKind.AVERAGE || ray.rayKind() == LegacyNaturalGenerationInfo.RayKind.MATCHER));
        // An empty footprint here means the baseline layer had no source blocks and a non-blank
        // source expression kept placementFootprint from widening it.
        if (needsSurface && footprint.positions().isEmpty()) {
            return SurfacePlacementResult.rejected(
                    "legacy surface footprint was empty after source fallback",
                    0,
                    0,
                    0
            );
        }

        // Stats are sampled whenever columns exist, even if no factor needs them. emptyStats
        // covers the case surfaceStats cannot handle, since that method divides by the column
        // count.
        SurfaceStats surfaceStats = footprint.positions().isEmpty()
                ? SurfaceStats.emptyStats()
                : surfaceStats(footprint.positions(), centeredOrigin, heightSampler);
        if (needsSurface) {
            int effectiveMaxSurfaceDelta = effectiveMaxSurfaceDelta(generationInfo, maxSurfaceDelta);
            // Spread is the highest minus the lowest column height. For example, heights 64 to 70
            // give 6, which exceeds the cap of 4 under an AVERAGE ray kind with a configured delta
            // of 8, so the placement is rejected.
            int spread = surfaceStats.maxSurfaceY() - surfaceStats.minSurfaceY();
            if (spread > Math.max(0, effectiveMaxSurfaceDelta)) {
                return SurfacePlacementResult.rejected(
                        "legacy surface footprint height spread " + spread
                                + " exceeds maxSurfaceDelta " + Math.max(0, effectiveMaxSurfaceDelta),
                        footprint.positions().size(),
                        surfaceStats.minSurfaceY(),
                        surfaceStats.maxSurfaceY()
                );
            }
        }

        // The footprint and stats are passed on so that surface rays reuse them instead of
        // resampling every column.
        PlacementSelection selection = selectPlacementY(
                centeredOrigin,
                blockCollection,
                generationInfo,
                transform,
                footprint,
                surfaceStats,
                heightSampler,
                blockStateSampler,
                minBuildHeight,
                maxBuildHeightExclusive,
                seaLevel,
                placementSeed
        );
        if (selection.rejected()) {
            return SurfacePlacementResult.rejected(
                    selection.reason(),
                    footprint.positions().size(),
                    surfaceStats.minSurfaceY(),
                    surfaceStats.maxSurfaceY()
            );
        }

        // The first and third coordinates come from the centered origin; only the drawn Y is new.
        BlockPos origin = new BlockPos(centeredOrigin.m_123341_(), selection.originY(), centeredOrigin.m_123343_());
        // When no factor or ray was surface-based, the result is reported as fixed with the reason
        // text chosen during selection, and the footprint count and baseline are not carried over.
        if (!selection.surfaceAdjusted()) {
            return SurfacePlacementResult.fixed(
                    origin,
                    generationInfo.placementKind(),
                    generationInfo.minYOffset(),
                    generationInfo.maxYOffset(),
                    selection.reason()
            );
        }

        // The reported baseline is that of the last factor evaluated in selectPlacementY.
        return SurfacePlacementResult.surface(
                origin,
                footprint.positions().size(),
                surfaceStats.minSurfaceY(),
                surfaceStats.maxSurfaceY(),
                selection.baseline(),
                footprint.sourceExpressionSupported()
        );
    }

    /**
     * Clamps a negative configured delta to 0. Only for the AVERAGE surface ray kind with a
     * positive value does it cap the delta at the legacy limit: 8 becomes 4, 3 stays 3, and 0
     * stays 0.
     */
    private static int effectiveMaxSurfaceDelta(LegacyNaturalGenerationInfo generationInfo, int configuredMaxSurfaceDelta) {
        int safeConfigured = Math.max(0, configuredMaxSurfaceDelta);
        if (generationInfo.surfaceRayKind() == LegacyNaturalGenerationInfo.SurfaceRayKind.AVERAGE && safeConfigured > 0) {
            return Math.min(safeConfigured, LEGACY_RAY_AVERAGE_MAX_HEIGHT_SPREAD);
        }
        return safeConfigured;
    }

    /**
     * Averages column heights after dropping values farther from the mean than twice the mean
     * absolute deviation. For example, heights 10, 10, 10, 10, 30 have mean 14 and mean deviation
     * 6.4, so the limit is 12.8; 30 is 16 away and is dropped, giving 10. The caller ensures the
     * list is non-empty; an empty list would make the divisions produce NaN.
     */
    private static int robustAverage(List<LocalColumn> footprint, BlockPos centeredOrigin, HeightSampler heightSampler) {
        double average = 0.0D;
        int[] values = new int[footprint.size()];
        for (int i = 0; i < footprint.size(); i++) {
            LocalColumn localColumn = footprint.get(i);
            values[i] = heightSampler.height(centeredOrigin.m_123341_() + localColumn.x(), centeredOrigin.m_123343_() + localColumn.z());
            average += values[i];
        }

        average /= values.length;
        double averageDistance = 0.0D;
        for (int value : values) {
            averageDistance += Math.abs(value - average);
        }
        averageDistance /= values.length;

        double filteredAverage = 0.0D;
        int ignored = 0;
        for (int value : values) {
            // The comparison is inclusive, so when all heights are equal the deviation is 0 and
            // every value still passes.
            if (Math.abs(value - average) <= averageDistance * 2.0D) {
                filteredAverage += value;
            } else {
                ignored++;
            }
        }

        int remaining = values.length - ignored;
        // The plain rounded mean is used only when no value passes the filter.
        return remaining > 0 ? (int) Math.round(filteredAverage / remaining) : Math.round((float) average);
    }

    /**
     * Uses the NONE transform.
     */
    public static Footprint footprint(LegacyBlockCollection blockCollection, LegacyNaturalGenerationInfo generationInfo) {
        return footprint(blockCollection, generationInfo, LegacyPlacementTransform.NONE);
    }

    /**
     * Collects the distinct transformed columns of the baseline layer that hold a footprint source
     * block, scanning z, then x. The baseline is clamped into the structure's height: baseline 5
     * with height 3 reads layer 2, and a negative baseline reads layer 0.
     */
    public static Footprint footprint(LegacyBlockCollection blockCollection, LegacyNaturalGenerationInfo generationInfo, LegacyPlacementTransform transform) {
        int safeBaseline = Math.max(0, Math.min(generationInfo.baseline(), blockCollection.height() - 1));
        String sourceExpression = generationInfo.sourceExpression();
        // The flag only records whether the source expression is one of three accepted forms; it
        // does not change which blocks are collected. The comparison uses normalize, so case and
        // outer whitespace are ignored but inner spacing must match exactly.
        boolean supportedExpression = sourceExpression.isBlank()
                || "!air".equals(normalize(sourceExpression))
                || "!(air | reccomplex:generic_space)".equals(normalize(sourceExpression));
        // The LinkedHashSet drops columns that the transform maps to the same place and keeps a
        // stable scan order.
        Set<LocalColumn> positions = new LinkedHashSet<>();

        for (int z = 0; z < blockCollection.length(); z++) {
            for (int x = 0; x < blockCollection.width(); x++) {
                int index = blockCollection.index(x, safeBaseline, z);
                LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(index);
                if (isFootprintSource(mapping.blockId())) {
                    // The transform gets the untransformed width and length, so each column lands
                    // in the same output frame that centeredOrigin uses.
                    BlockPos transformed = transform.local(new BlockPos(x, safeBaseline, z), blockCollection.width(), blockCollection.length());
                    positions.add(new LocalColumn(transformed.m_123341_(), transformed.m_123343_()));
                }
            }
        }

        return new Footprint(new ArrayList<>(positions), supportedExpression);
    }

    /**
     * Falls back to every column of the baseline layer only when the block-based footprint is
     * empty and no source expression was given. Any non-blank expression keeps the empty result,
     * which the caller then rejects if it needs the surface.
     */
    private static Footprint placementFootprint(LegacyBlockCollection blockCollection, LegacyNaturalGenerationInfo generationInfo, LegacyPlacementTransform transform) {
        Footprint footprint = footprint(blockCollection, generationInfo, transform);
        if (!footprint.positions().isEmpty() || !generationInfo.sourceExpression().isBlank()) {
            return footprint;
        }

        Set<LocalColumn> positions = new LinkedHashSet<>();
        int safeBaseline = Math.max(0, Math.min(generationInfo.baseline(), blockCollection.height() - 1));
        for (int z = 0; z < blockCollection.length(); z++) {
            for (int x = 0; x < blockCollection.width(); x++) {
                BlockPos transformed = transform.local(new BlockPos(x, safeBaseline, z), blockCollection.width(), blockCollection.length());
                positions.add(new LocalColumn(transformed.m_123341_(), transformed.m_123343_()));
            }
        }
        // The widened footprint reports its expression as supported because a blank expression is
        // one of the accepted forms.
        return new Footprint(new ArrayList<>(positions), true);
    }

    /**
     * Keeps one allowed flag and one weight for each candidate origin Y, from minBuildHeight up to
     * the highest origin at which the structure still fits. Each factor's weight is multiplied in,
     * and one Y is then drawn with probability proportional to its weight.
     */
    private static PlacementSelection selectPlacementY(
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            Footprint footprint,
            SurfaceStats surfaceStats,
            HeightSampler heightSampler,
            BlockStateSampler blockStateSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int seaLevel,
            long placementSeed
    ) {
        int minOriginY = minBuildHeight;
        // For example, a build range of -64 to 320 exclusive and a structure height of 10 give
        // origins -64 to 310, which is 375 candidates.
        int maxOriginY = maxBuildHeightExclusive - blockCollection.height();
        if (maxOriginY < minOriginY) {
            return PlacementSelection.rejected("legacy structure is taller than the writable build height");
        }

        int count = maxOriginY - minOriginY + 1;
        boolean[] allowed = new boolean[count];
        double[] weights = new double[count];
        Arrays.fill(allowed, true);
        Arrays.fill(weights, 1.0D);
        boolean surfaceAdjusted = false;
        // baseline starts from the generation info and ends as the last factor's clamped baseline,
        // which the surface result reports.
        int baseline = Math.max(0, Math.min(generationInfo.baseline(), blockCollection.height() - 1));
        // Without explicit factors, one factor is built from 1.0 and the generation info's own
        // kind, baseline, offsets and surface settings, with an empty ray list.
        List<LegacyNaturalGenerationInfo.PlacementFactor> factors = generationInfo.placementFactors().isEmpty()
                ? List.of(new LegacyNaturalGenerationInfo.PlacementFactor(
                        1.0D,
                        generationInfo.placementKind(),
                        generationInfo.baseline(),
                        generationInfo.minYOffset(),
                        generationInfo.maxYOffset(),
                        generationInfo.surfaceRayKind(),
                        generationInfo.surfaceDestExpression(),
                        List.of()
                ))
                : generationInfo.placementFactors();

        for (LegacyNaturalGenerationInfo.PlacementFactor factor : factors) {
            FactorSelection selection = evaluatePlacementFactor(
                    factor,
                    centeredOrigin,
                    blockCollection,
                    footprint,
                    surfaceStats,
                    heightSampler,
                    minOriginY,
                    maxOriginY,
                    seaLevel
            );
            // Any rejected factor rejects the whole placement, and later factors are not
            // evaluated.
            if (selection.rejected()) {
                return PlacementSelection.rejected(selection.reason());
            }
            // The result counts as surface-adjusted if any factor was.
            surfaceAdjusted |= selection.surfaceAdjusted();
            baseline = Math.max(0, Math.min(factor.baseline(), blockCollection.height() - 1));

            for (int y = minOriginY; y <= maxOriginY; y++) {
                int index = y - minOriginY;
                double weight = selection.weight(y);
                // A zero or negative weight removes the Y for good. Later factors cannot restore
                // it, and removed slots are never multiplied.
                if (weight <= 0.0D) {
                    allowed[index] = false;
                } else if (allowed[index]) {
                    weights[index] *= weight;
                }
            }
        }

        // Match factors run last, only over the Y values that survived every placement factor, and
        // only when a block-state sampler was given.
        if (blockStateSampler != null) {
            applyMatchFactors(centeredOrigin, blockCollection, generationInfo, transform, blockStateSampler, minOriginY, maxOriginY, allowed, weights);
        }

        double totalWeight = 0.0D;
        for (int i = 0; i < count; i++) {
            if (allowed[i] && weights[i] > 0.0D) {
                totalWeight += weights[i];
            }
        }
        // A zero total means every slot was removed or had zero weight.
        if (totalWeight <= 0.0D) {
            return PlacementSelection.rejected("legacy generic placer found no supported candidate Y lines");
        }

        // The seed is XORed with a fixed constant before seeding, so a given seed always yields
        // the same draw for identical weights.
        RandomSource random = RandomSource.m_216335_(placementSeed ^ 0x52435F504C414345L);
        // Roulette selection. With weights 1, 2, 1 the total is 4; a random value of 0.6 gives
        // 2.4, which drops to 1.4 after the first slot and to -0.6 after the second, so the second
        // Y is chosen.
        double selected = random.m_188500_() * totalWeight;
        String fixedReason = fixedPlacementReason(generationInfo);
        for (int i = 0; i < count; i++) {
            if (!allowed[i] || weights[i] <= 0.0D) {
                continue;
            }
            selected -= weights[i];
            if (selected <= 0.0D) {
                // Surface-adjusted results carry an empty reason; fixed ones get the
                // preset-dependent text.
                return PlacementSelection.accepted(minOriginY + i, surfaceAdjusted, baseline, surfaceAdjusted ? "" : fixedReason);
            }
        }

        // Reached only when floating-point rounding leaves a positive remainder after the loop;
        // the top origin is returned in that case.
        return PlacementSelection.accepted(maxOriginY, surfaceAdjusted, baseline, surfaceAdjusted ? "" : fixedReason);
    }

    /**
     * The preset is compared after normalize, so case and outer whitespace do not matter.
     */
    private static String fixedPlacementReason(LegacyNaturalGenerationInfo generationInfo) {
        if ("nether_surface".equals(normalize(generationInfo.placerPreset()))) {
            return "legacy nether_surface generic placer";
        }
        return "legacy fixed-height generic placer";
    }

    /**
     * A factor without rays yields one range of weight 1 spanning its base height plus its two
     * offsets. With rays, pos starts at the top origin and each ray moves it, clamped to the
     * origin range. Each ray that has a weight adds a range spanning its start and end, weighted
     * by that weight raised to the factor priority. Example: an unweighted sea-level ray sets pos
     * to 63, then a MOVE ray of distance 10 with weight 2 and priority 1 adds the range 63 to 73
     * with weight 2.
     */
    private static FactorSelection evaluatePlacementFactor(
            LegacyNaturalGenerationInfo.PlacementFactor factor,
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            Footprint footprint,
            SurfaceStats surfaceStats,
            HeightSampler heightSampler,
            int minOriginY,
            int maxOriginY,
            int seaLevel
    ) {
        if (factor.rays().isEmpty()) {
            int baseY = directBaseY(factor, surfaceStats, minOriginY, maxOriginY, seaLevel);
            // Integer.MIN_VALUE is directBaseY's marker for no usable base; checking it before
            // adding the offsets avoids integer overflow.
            if (baseY == Integer.MIN_VALUE) {
                return FactorSelection.rejected("legacy surface factor had no footprint");
            }
            return FactorSelection.ofRange(
                    baseY + factor.minYOffset(),
                    baseY + factor.maxYOffset(),
                    minOriginY,
                    maxOriginY,
                    1.0D,
                    factor.kind().surfaceBased()
            );
        }

        // Rays run in order starting from the top origin, so a MOVE given as the first ray is
        // relative to maxOriginY.
        int pos = maxOriginY;
        List<WeightedRange> ranges = new ArrayList<>();
        boolean surfaceAdjusted = false;
        for (LegacyNaturalGenerationInfo.LimitRay ray : factor.rays()) {
            int before = pos;
            Integer cast = castRay(ray, factor, centeredOrigin, blockCollection, footprint, surfaceStats, heightSampler, pos, minOriginY, maxOriginY, seaLevel);
            if (cast == null) {
                return FactorSelection.rejected("legacy generic placer ray could not find a supported Y line");
            }
            // Clamping keeps the next ray and every range inside the candidate origins even when a
            // ray overshoots.
            pos = Math.max(minOriginY, Math.min(cast, maxOriginY));
            surfaceAdjusted |= ray.rayKind() == LegacyNaturalGenerationInfo.RayKind.AVERAGE
                    || ray.rayKind() == LegacyNaturalGenerationInfo.RayKind.MATCHER;
            if (ray.weight() != null) {
                // Negative ray weights become 0, which removes the range's Y values in
                // selectPlacementY. A priority of 0 turns any weight into 1, including 0, since
                // Math.pow(0, 0) is 1.
                double weight = Math.pow(Math.max(0.0D, ray.weight()), factor.priority());
                ranges.add(new WeightedRange(Math.min(before, pos), Math.max(before, pos), weight));
            }
        }

        // When no ray has a weight, the factor allows only the final ray position.
        if (ranges.isEmpty()) {
            ranges.add(new WeightedRange(pos, pos, 1.0D));
        }
        // Ray-based factors are never rejected at this point; only a null ray result rejects them.
        return new FactorSelection(ranges, false, "", surfaceAdjusted);
    }

    /**
     * Returns the Y line a ray points at, or null when its dynamic position is not handled, which
     * makes the caller reject the factor. Only DYNAMIC_MOVE and MOVE depend on currentY.
     */
    private static Integer castRay(
            LegacyNaturalGenerationInfo.LimitRay ray,
            LegacyNaturalGenerationInfo.PlacementFactor factor,
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            Footprint footprint,
            SurfaceStats surfaceStats,
            HeightSampler heightSampler,
            int currentY,
            int minOriginY,
            int maxOriginY,
            int seaLevel
    ) {
        return switch (ray.rayKind()) {
            case DYNAMIC -> switch (ray.dynamicPosition()) {
                case BEDROCK -> minOriginY;
                case SEA_LEVEL -> seaLevel;
                case WORLD_HEIGHT -> maxOriginY - 1;
                default -> null;
            };
            case DYNAMIC_MOVE -> switch (ray.dynamicPosition()) {
                // STRUCTURE_HEIGHT moves by the full structure height, up or down depending on the
                // ray.
                case STRUCTURE_HEIGHT -> currentY + (ray.up() ? blockCollection.height() : -blockCollection.height());
                default -> null;
            };
            case MOVE -> currentY + ray.distance();
            // AVERAGE resamples with the outlier-filtered mean, while MATCHER uses the plain mean
            // already held in the surface stats.
            case AVERAGE -> surfaceLine(centeredOrigin, footprint, factor, surfaceStats, heightSampler, true);
            case MATCHER -> surfaceLine(centeredOrigin, footprint, factor, surfaceStats, heightSampler, false);
        };
    }

    /**
     * Returns the origin Y that puts the factor's baseline layer at the footprint's surface
     * height; for example, surface 70 with baseline 2 gives 68. An empty footprint returns null,
     * which rejects the factor.
     */
    private static Integer surfaceLine(
            BlockPos centeredOrigin,
            Footprint footprint,
            LegacyNaturalGenerationInfo.PlacementFactor factor,
            SurfaceStats surfaceStats,
            HeightSampler heightSampler,
            boolean robust
    ) {
        if (footprint.positions().isEmpty()) {
            return null;
        }
        // Negative baselines count as 0.
        int safeBaseline = Math.max(0, factor.baseline());
        int surfaceY = robust
                ? robustAverage(footprint.positions(), centeredOrigin, heightSampler)
                : Math.round((float) surfaceStats.totalSurfaceY() / footprint.positions().size());
        return surfaceY - safeBaseline;
    }

    /**
     * Computes the base Y before offsets. Surface kinds use the precomputed average minus the
     * baseline; for example, an average of 70 with baseline 3 gives 67. Integer.MIN_VALUE signals
     * that there is no usable base, both for empty stats and for unhandled kinds.
     */
    private static int directBaseY(
            LegacyNaturalGenerationInfo.PlacementFactor factor,
            SurfaceStats surfaceStats,
            int minOriginY,
            int maxOriginY,
            int seaLevel
    ) {
        return switch (factor.kind()) {
            case BEDROCK -> minOriginY;
            case SEA_LEVEL -> seaLevel;
            case WORLD_HEIGHT -> maxOriginY - 1;
            case SURFACE, UNDERWATER_FLOOR, LIQUID_SURFACE -> surfaceStats.isEmpty()
                    ? Integer.MIN_VALUE
                    : surfaceStats.averageSurfaceY() - Math.max(0, factor.baseline());
            default -> Integer.MIN_VALUE;
        };
    }

    /**
     * Unsupported match factors are skipped silently here, whereas the conformity checks report
     * them. Each supported factor removes a Y where too many destination blocks fail. Otherwise it
     * multiplies the weight by the matched fraction raised to the factor priority.
     */
    private static void applyMatchFactors(
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            BlockStateSampler blockStateSampler,
            int minOriginY,
            int maxOriginY,
            boolean[] allowed,
            double[] weights
    ) {
        for (LegacyNaturalGenerationInfo.MatchFactor factor : generationInfo.matchFactors()) {
            if (!supportsMatchFactor(factor)) {
                continue;
            }

            // Required conformity is clamped to the range 0 to 1 before the miss budget is derived
            // from it.
            double requiredConformity = Math.max(0.0D, Math.min(1.0D, factor.requiredConformity()));
            for (int y = minOriginY; y <= maxOriginY; y++) {
                int index = y - minOriginY;
                if (!allowed[index]) {
                    continue;
                }

                MatchWeight matchWeight = matchWeight(centeredOrigin, blockCollection, transform, blockStateSampler, y, factor, requiredConformity);
                if (!matchWeight.passes()) {
                    allowed[index] = false;
                } else {
                    weights[index] *= Math.pow(matchWeight.weight(), factor.priority());
                }
            }
        }
    }

    /**
     * Tests one candidate origin Y by placing every structure block that matches the source
     * expression at that origin and testing the destination block state. Allowed misses equal the
     * source count times one minus the required conformity, truncated. For example, 20 sources at
     * 0.9 allow 2 misses and the third rejects; at 1.0 the first miss rejects.
     */
    private static MatchWeight matchWeight(
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            LegacyPlacementTransform transform,
            BlockStateSampler blockStateSampler,
            int originY,
            LegacyNaturalGenerationInfo.MatchFactor factor,
            double requiredConformity
    ) {
        int sourcePositions = 0;
        int matched = 0;
        // A value of -1 means the source count has not been taken yet. Counting waits until the
        // first source block, so structures with none skip the extra pass.
        int failChances = -1;

        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            if (!matchesMatchSource(factor.sourceExpression(), mapping.blockId(), metadata)) {
                continue;
            }

            if (failChances < 0) {
                sourcePositions = countMatchSourcePositions(blockCollection, factor.sourceExpression());
                // The cast truncates toward zero, so 19 sources at 0.9 give 1.9, which allows one
                // miss.
                failChances = (int) (sourcePositions * (1.0D - requiredConformity));
            }

            // The block's local position is transformed into the output frame, then combined with
            // the centered origin horizontally and with the candidate Y vertically.
            BlockPos local = transform.local(new BlockPos(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i)), blockCollection.width(), blockCollection.length());
            BlockPos target = new BlockPos(
                    centeredOrigin.m_123341_() + local.m_123341_(),
                    originY + local.m_123342_(),
                    centeredOrigin.m_123343_() + local.m_123343_()
            );
            if (matchesMatchDestination(factor.destExpression(), blockStateSampler.blockState(target))) {
                matched++;
            } else if (--failChances < 0) {
                return new MatchWeight(false, 0.0D);
            }
        }

        // With no source blocks the factor is neutral with weight 1. Otherwise the weight is the
        // matched fraction among all sources; for example, 18 of 20 gives 0.9.
        return sourcePositions == 0
                ? new MatchWeight(true, 1.0D)
                : new MatchWeight(true, (double) matched / sourcePositions);
    }

    /**
     * Samples each column once for the minimum, maximum, sum and float-rounded mean. The sum is
     * kept in a long so large footprints cannot overflow it. The caller guarantees a non-empty
     * list; an empty one would leave the minimum at MAX_VALUE and the maximum at MIN_VALUE.
     */
    private static SurfaceStats surfaceStats(List<LocalColumn> footprint, BlockPos centeredOrigin, HeightSampler heightSampler) {
        int minSurfaceY = Integer.MAX_VALUE;
        int maxSurfaceY = Integer.MIN_VALUE;
        long totalSurfaceY = 0L;

        for (LocalColumn localColumn : footprint) {
            int worldX = centeredOrigin.m_123341_() + localColumn.x();
            int worldZ = centeredOrigin.m_123343_() + localColumn.z();
            int surfaceY = heightSampler.height(worldX, worldZ);
            minSurfaceY = Math.min(minSurfaceY, surfaceY);
            maxSurfaceY = Math.max(maxSurfaceY, surfaceY);
            totalSurfaceY += surfaceY;
        }

        return new SurfaceStats(
                false,
                minSurfaceY,
                maxSurfaceY,
                totalSurfaceY,
                Math.round((float) totalSurfaceY / footprint.size())
        );
    }

    /**
     * Uses the NONE transform with block-state matching.
     */
    public static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            BlockStateSampler blockStateSampler
    ) {
        return surfaceConformity(origin, blockCollection, generationInfo, LegacyPlacementTransform.NONE, blockStateSampler);
    }

    /**
     * Uses the NONE transform with liquid-only matching.
     */
    static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LiquidSampler liquidSampler
    ) {
        return surfaceConformity(origin, blockCollection, generationInfo, LegacyPlacementTransform.NONE, liquidSampler);
    }

    /**
     * Checks a fixed origin against every match factor using the liquid sampler, which supports
     * only the destination '!is:liquid'. With no factors it passes with supported true. An
     * unsupported factor passes with supported false, so callers must read supported to tell a
     * real pass from a skip. The first failing factor is returned; on success, counts are summed
     * and the last factor's conformity is reported.
     */
    static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            LiquidSampler liquidSampler
    ) {
        if (generationInfo.matchFactors().isEmpty()) {
            return ConformityResult.pass(true, "no legacy match factor", 0, 0, generationInfo.requiredConformity());
        }

        int totalSources = 0;
        int totalMatched = 0;
        double lastRequiredConformity = generationInfo.requiredConformity();
        for (LegacyNaturalGenerationInfo.MatchFactor factor : generationInfo.matchFactors()) {
            // Both expressions are compared in normalized form, with whitespace removed and
            // metadata written as '#'.
            if (!supportsMatchSource(factor.sourceExpression()) || !"!is:liquid".equals(normalizeExpression(factor.destExpression()))) {
                return ConformityResult.pass(false, "unsupported legacy match factor source='" + factor.sourceExpression() + "' dest='" + factor.destExpression() + "'", 0, 0, factor.requiredConformity());
            }

            ConformityResult result = surfaceConformity(origin, blockCollection, transform, liquidSampler, factor);
            if (!result.passes()) {
                return result;
            }
            totalSources += result.sourcePositions();
            totalMatched += result.matchedPositions();
            lastRequiredConformity = result.requiredConformity();
        }

        return ConformityResult.pass(true, "", totalSources, totalMatched, lastRequiredConformity);
    }

    /**
     * Uses the same miss counting as matchWeight, but the target is the origin combined with the
     * transformed local position, and a block matches when it is not liquid.
     */
    private static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyPlacementTransform transform,
            LiquidSampler liquidSampler,
            LegacyNaturalGenerationInfo.MatchFactor factor
    ) {
        int sourcePositions = 0;
        int matched = 0;
        double requiredConformity = Math.max(0.0D, Math.min(1.0D, factor.requiredConformity()));
        int failChances = -1;

        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            if (!matchesMatchSource(factor.sourceExpression(), mapping.blockId(), metadata)) {
                continue;
            }

            if (failChances < 0) {
                sourcePositions = countMatchSourcePositions(blockCollection, factor.sourceExpression());
                failChances = (int) (sourcePositions * (1.0D - requiredConformity));
            }

            BlockPos target = origin.m_121955_(transform.local(new BlockPos(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i)), blockCollection.width(), blockCollection.length()));
            if (!liquidSampler.isLiquid(target)) {
                matched++;
            } else if (--failChances < 0) {
                return ConformityResult.reject(true, "legacy match factor rejected terrain for dest '" + factor.destExpression() + "'", sourcePositions, matched, requiredConformity);
            }
        }

        // A factor with no source blocks passes with zero counts and an explanatory reason.
        if (sourcePositions == 0) {
            return ConformityResult.pass(true, "legacy match factor had no source positions", 0, 0, requiredConformity);
        }

        return ConformityResult.pass(true, "", sourcePositions, matched, requiredConformity);
    }

    /**
     * Follows the same flow as the liquid overload but accepts every supported destination and
     * tests block states.
     */
    static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            BlockStateSampler blockStateSampler
    ) {
        if (generationInfo.matchFactors().isEmpty()) {
            return ConformityResult.pass(true, "no legacy match factor", 0, 0, generationInfo.requiredConformity());
        }

        int totalSources = 0;
        int totalMatched = 0;
        double lastRequiredConformity = generationInfo.requiredConformity();
        for (LegacyNaturalGenerationInfo.MatchFactor factor : generationInfo.matchFactors()) {
            if (!supportsMatchFactor(factor)) {
                return ConformityResult.pass(false, "unsupported legacy match factor source='" + factor.sourceExpression() + "' dest='" + factor.destExpression() + "'", 0, 0, factor.requiredConformity());
            }

            ConformityResult result = surfaceConformity(origin, blockCollection, transform, blockStateSampler, factor);
            if (!result.passes()) {
                return result;
            }
            totalSources += result.sourcePositions();
            totalMatched += result.matchedPositions();
            lastRequiredConformity = result.requiredConformity();
        }

        return ConformityResult.pass(true, "", totalSources, totalMatched, lastRequiredConformity);
    }

    /**
     * Mirrors matchWeight for a fixed origin. Each miss spends the budget derived from the clamped
     * conformity, and exhausting the budget rejects with the counts reached so far.
     */
    private static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyPlacementTransform transform,
            BlockStateSampler blockStateSampler,
            LegacyNaturalGenerationInfo.MatchFactor factor
    ) {
        int sourcePositions = 0;
        int matched = 0;
        double requiredConformity = Math.max(0.0D, Math.min(1.0D, factor.requiredConformity()));
        int failChances = -1;

        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            if (!matchesMatchSource(factor.sourceExpression(), mapping.blockId(), metadata)) {
                continue;
            }

            if (failChances < 0) {
                sourcePositions = countMatchSourcePositions(blockCollection, factor.sourceExpression());
                failChances = (int) (sourcePositions * (1.0D - requiredConformity));
            }

            BlockPos target = origin.m_121955_(transform.local(new BlockPos(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i)), blockCollection.width(), blockCollection.length()));
            if (matchesMatchDestination(factor.destExpression(), blockStateSampler.blockState(target))) {
                matched++;
            } else if (--failChances < 0) {
                return ConformityResult.reject(true, "legacy match factor rejected terrain for dest '" + factor.destExpression() + "'", sourcePositions, matched, requiredConformity);
            }
        }

        if (sourcePositions == 0) {
            return ConformityResult.pass(true, "legacy match factor had no source positions", 0, 0, requiredConformity);
        }

        return ConformityResult.pass(true, "", sourcePositions, matched, requiredConformity);
    }

    /**
     * Passes immediately unless the generation info excludes water biomes, and otherwise delegates
     * with the NONE transform.
     */
    public static ConformityResult waterSurfaceFootprintConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            LiquidSampler liquidSampler
    ) {
        if (!generationInfo.waterBiomesExcluded()) {
            return ConformityResult.pass(true, "legacy generation metadata does not exclude water biomes", 0, 0, generationInfo.requiredConformity());
        }
        return waterSurfaceFootprintConformity(origin, blockCollection, generationInfo, LegacyPlacementTransform.NONE, heightSampler, liquidSampler);
    }

    /**
     * Rejects when too many footprint columns have liquid at their surface block, which is taken
     * as the block one below the sampled height. A required conformity of 0 or less is read as 1,
     * so by default no column may be liquid. At 0.8, 10 columns allow 2 liquid columns and the
     * third rejects.
     */
    public static ConformityResult waterSurfaceFootprintConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            HeightSampler heightSampler,
            LiquidSampler liquidSampler
    ) {
        if (!generationInfo.waterBiomesExcluded()) {
            return ConformityResult.pass(true, "legacy generation metadata does not exclude water biomes", 0, 0, generationInfo.requiredConformity());
        }

        // Uses the plain block footprint, without placementFootprint's widening, so an empty
        // baseline layer passes.
        Footprint footprint = footprint(blockCollection, generationInfo, transform);
        int sourcePositions = footprint.positions().size();
        if (sourcePositions == 0) {
            return ConformityResult.pass(true, "legacy surface footprint had no source positions", 0, 0, generationInfo.requiredConformity());
        }

        int matched = 0;
        double requiredConformity = Math.max(0.0D, Math.min(1.0D, generationInfo.requiredConformity() > 0.0D ? generationInfo.requiredConformity() : 1.0D));
        // The column count is known up front, so the miss budget is set before the loop rather
        // than lazily.
        int failChances = (int) (sourcePositions * (1.0D - requiredConformity));
        for (LocalColumn localColumn : footprint.positions()) {
            int worldX = origin.m_123341_() + localColumn.x();
            int worldZ = origin.m_123343_() + localColumn.z();
            int surfaceBlockY = heightSampler.height(worldX, worldZ) - 1;
            BlockPos surfacePos = new BlockPos(worldX, surfaceBlockY, worldZ);
            if (!liquidSampler.isLiquid(surfacePos)) {
                matched++;
                continue;
            }

            if (--failChances < 0) {
                return ConformityResult.reject(true, "legacy water-biome exclusion rejected liquid surface footprint", sourcePositions, matched, requiredConformity);
            }
        }

        return ConformityResult.pass(true, "", sourcePositions, matched, requiredConformity);
    }

    /**
     * Uses the NONE transform.
     */
    public static boolean canWriteBounds(WorldGenLevel level, BlockPos origin, LegacyBlockCollection blockCollection) {
        return canWriteBounds(level, origin, blockCollection, LegacyPlacementTransform.NONE);
    }

    /**
     * Checks the vertical range against the level first. It then requires the level to accept
     * seven probe positions: the four bottom corners of the transformed box, the top above the
     * origin, the far top corner and the center. Positions between the probes are not checked.
     */
    public static boolean canWriteBounds(WorldGenLevel level, BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        // The build range comes from two level values, with the second added to the first to form
        // the exclusive top.
        if (!withinBuildHeight(level.m_141937_(), level.m_141937_() + level.m_141928_(), origin, blockCollection)) {
            return false;
        }

        int outputWidth = transform.outputWidth(blockCollection.width(), blockCollection.length());
        int outputLength = transform.outputLength(blockCollection.width(), blockCollection.length());
        int maxX = origin.m_123341_() + outputWidth - 1;
        int maxY = origin.m_123342_() + blockCollection.height() - 1;
        int maxZ = origin.m_123343_() + outputLength - 1;
        // The center uses halves of the transformed width, the height and the transformed length,
        // each truncated.
        BlockPos center = origin.m_7918_(outputWidth / 2, blockCollection.height() / 2, outputLength / 2);

        return level.m_180807_(origin)
                && level.m_180807_(new BlockPos(maxX, origin.m_123342_(), origin.m_123343_()))
                && level.m_180807_(new BlockPos(origin.m_123341_(), origin.m_123342_(), maxZ))
                && level.m_180807_(new BlockPos(maxX, origin.m_123342_(), maxZ))
                && level.m_180807_(new BlockPos(origin.m_123341_(), maxY, origin.m_123343_()))
                && level.m_180807_(new BlockPos(maxX, maxY, maxZ))
                && level.m_180807_(center);
    }

    /**
     * Example: an origin Y of 300 and height 21 give a top of 320, which fails against an
     * exclusive maximum of 320; height 20 passes.
     */
    public static boolean withinBuildHeight(int minBuildHeight, int maxBuildHeightExclusive, BlockPos origin, LegacyBlockCollection blockCollection) {
        int maxY = origin.m_123342_() + blockCollection.height() - 1;
        return origin.m_123342_() >= minBuildHeight && maxY < maxBuildHeightExclusive;
    }

    /**
     * Blank and air ids never count. An id the internal block policy recognizes counts only if it
     * is generic_solid; any other id counts.
     */
    private static boolean isFootprintSource(String legacyBlockId) {
        String normalized = normalize(legacyBlockId);
        if (normalized.isBlank() || "air".equals(normalized) || "minecraft:air".equals(normalized)) {
            return false;
        }

        return LegacyRcInternalBlockPolicy.normalizedInternalId(legacyBlockId)
                .map("reccomplex:generic_solid"::equals)
                .orElse(true);
    }

    private static int countNonAirSourcePositions(LegacyBlockCollection blockCollection) {
        int count = 0;
        for (int i = 0; i < blockCollection.size(); i++) {
            if (isNonAirLegacySource(blockCollection.mappingAt(i).blockId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Makes a full pass over every block, so matchWeight and the conformity checks call it only
     * once per evaluation.
     */
    private static int countMatchSourcePositions(LegacyBlockCollection blockCollection, String sourceExpression) {
        int count = 0;
        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            if (matchesMatchSource(sourceExpression, mapping.blockId(), blockCollection.metadataAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Air is recognized both with and without the minecraft namespace.
     */
    private static boolean isNonAirLegacySource(String legacyBlockId) {
        String normalized = normalize(legacyBlockId);
        return !normalized.isBlank() && !"air".equals(normalized) && !"minecraft:air".equals(normalized);
    }

    /**
     * Both the source and the destination must be among the recognized spellings.
     */
    private static boolean supportsMatchFactor(LegacyNaturalGenerationInfo.MatchFactor factor) {
        return supportsMatchSource(factor.sourceExpression()) && supportsMatchDestination(factor.destExpression());
    }

    /**
     * Only exact normalized spellings are supported; the same expression written with other
     * grouping or ordering is not.
     */
    private static boolean supportsMatchSource(String sourceExpression) {
        return switch (normalizeExpression(sourceExpression)) {
            case "!air", "reccomplex:generic_solid&#0", "reccomplex:naturalfloor&#0", "!(reccomplex:generic_solid|reccomplex:generic_space)",
                    "!(reccomplex:naturalfloor|reccomplex:negativespace)" -> true;
            default -> false;
        };
    }

    /**
     * Lists every destination spelling that matchesMatchDestination can test.
     */
    private static boolean supportsMatchDestination(String destExpression) {
        return switch (normalizeExpression(destExpression)) {
            case "!is:liquid", "air", "is:air", "minecraft:air", "netherrack", "minecraft:netherrack" -> true;
            default -> false;
        };
    }

    /**
     * The naturalfloor forms are evaluated with the generic_solid and generic_space internal ids.
     * The '&#0' forms also require metadata 0.
     */
    private static boolean matchesMatchSource(String sourceExpression, String legacyBlockId, int metadata) {
        return switch (normalizeExpression(sourceExpression)) {
            case "!air" -> isNonAirLegacySource(legacyBlockId);
            case "reccomplex:generic_solid&#0", "reccomplex:naturalfloor&#0" -> isInternal(legacyBlockId, "reccomplex:generic_solid") && metadata == 0;
            case "!(reccomplex:generic_solid|reccomplex:generic_space)",
                    "!(reccomplex:naturalfloor|reccomplex:negativespace)" -> !isInternal(legacyBlockId, "reccomplex:generic_solid")
                    && !isInternal(legacyBlockId, "reccomplex:generic_space");
            default -> false;
        };
    }

    /**
     * Each accepted destination spelling maps to a single test on the sampled state. Any other
     * spelling never matches.
     */
    private static boolean matchesMatchDestination(String destExpression, BlockState state) {
        return switch (normalizeExpression(destExpression)) {
            case "!is:liquid" -> state.m_60819_().m_76178_();
            case "air", "is:air", "minecraft:air" -> state.m_60795_();
            case "netherrack", "minecraft:netherrack" -> state.m_60713_(Blocks.f_50134_);
            default -> false;
        };
    }

    /**
     * Ids the policy does not recognize are never treated as internal.
     */
    private static boolean isInternal(String legacyBlockId, String internalId) {
        return LegacyRcInternalBlockPolicy.normalizedInternalId(legacyBlockId)
                .map(internalId::equals)
                .orElse(false);
    }

    /**
     * Strips all whitespace and rewrites "metadata=" as "#", so "reccomplex:generic_solid &
     * metadata=0" becomes "reccomplex:generic_solid&#0".
     */
    private static String normalizeExpression(String value) {
        // normalize runs first, so null becomes empty and case is folded before the whitespace is
        // removed.
        return normalize(value).replaceAll("\\s+", "").replace("metadata=", "#");
    }

    private static String normalize(String value) {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Supplies one height per world column. The footprint stats use it directly, while the water
     * check treats the block one below it as the surface.
     */
    @FunctionalInterface
    public interface HeightSampler {
        int height(int x, int z);
    }

    /**
     * Supplies block states for match-factor tests during Y selection and conformity checks.
     */
    @FunctionalInterface
    public interface BlockStateSampler {
        net.minecraft.world.level.block.state.BlockState blockState(BlockPos pos);
    }

    /**
     * Answers the liquid question for the liquid-only conformity checks and the water-surface
     * check.
     */
    @FunctionalInterface
    public interface LiquidSampler {
        boolean isLiquid(BlockPos pos);
    }

    /**
     * A column offset in the transformed output frame, relative to the centered origin.
     */
    public record LocalColumn(int x, int z) {
    }

    /**
     * Holds the footprint columns and whether the source expression was one of the accepted forms.
     */
    public record Footprint(List<LocalColumn> positions, boolean sourceExpressionSupported) {
        public Footprint {
            // List.copyOf makes the list unmodifiable and throws on null elements.
            positions = List.copyOf(positions);
        }
    }

    /**
     * isEmpty separates the case where no columns were sampled from real zero heights.
     */
    private record SurfaceStats(
            boolean isEmpty,
            int minSurfaceY,
            int maxSurfaceY,
            long totalSurfaceY,
            int averageSurfaceY
    ) {
        private static SurfaceStats emptyStats() {
            return new SurfaceStats(true, 0, 0, 0L, 0);
        }
    }

    /**
     * Both ends of the range are inclusive.
     */
    private record WeightedRange(int minY, int maxY, double weight) {
        private boolean contains(int y) {
            return y >= minY && y <= maxY;
        }
    }

    /**
     * Holds a factor's weighted ranges, or its rejection reason, together with whether surface
     * heights shaped it.
     */
    private record FactorSelection(List<WeightedRange> ranges, boolean rejected, String reason, boolean surfaceAdjusted) {
        public FactorSelection {
            ranges = List.copyOf(ranges);
        }

        /**
         * Orders the two ends, clamps them to the candidate origins, and rejects if nothing is
         * left. For example, base 64 with offsets 3 and -2 gives 62 to 67.
         */
        private static FactorSelection ofRange(int minY, int maxY, int minOriginY, int maxOriginY, double weight, boolean surfaceAdjusted) {
            int min = Math.max(minOriginY, Math.min(minY, maxY));
            int max = Math.min(maxOriginY, Math.max(minY, maxY));
            if (max < min) {
                return rejected("legacy generic placer factor had no writable Y lines");
            }
            return new FactorSelection(List.of(new WeightedRange(min, max, weight)), false, "", surfaceAdjusted);
        }

        private static FactorSelection rejected(String reason) {
            return new FactorSelection(List.of(), true, reason, false);
        }

        /**
         * Multiplies the weights of all ranges containing y and returns 0 outside every range.
         * With ranges 60 to 70 at weight 2 and 65 to 75 at weight 3, y 67 gives 6, y 62 gives 2,
         * and y 80 gives 0.
         */
        private double weight(int y) {
            double result = 1.0D;
            boolean contained = false;
            for (WeightedRange range : ranges) {
                if (range.contains(y)) {
                    contained = true;
                    result *= range.weight();
                }
            }
            return contained ? result : 0.0D;
        }
    }

    /**
     * The drawn origin Y with its flags, baseline and reason, or a rejection reason with zeroed
     * fields.
     */
    private record PlacementSelection(int originY, boolean surfaceAdjusted, int baseline, String reason, boolean rejected) {
        private static PlacementSelection accepted(int originY, boolean surfaceAdjusted, int baseline, String reason) {
            return new PlacementSelection(originY, surfaceAdjusted, baseline, reason, false);
        }

        private static PlacementSelection rejected(String reason) {
            return new PlacementSelection(0, false, 0, reason, true);
        }
    }

    /**
     * Whether a candidate Y stays within the miss budget, and its matched fraction if so.
     */
    private record MatchWeight(boolean passes, double weight) {
    }

    /**
     * rejected and surfaceAdjusted together mark the outcome. Surface counts and the baseline are
     * meaningful only for surface results.
     */
    public record SurfacePlacementResult(
            BlockPos origin,
            boolean surfaceAdjusted,
            boolean rejected,
            String reason,
            int footprintPositions,
            int minSurfaceY,
            int maxSurfaceY,
            int baseline,
            boolean sourceExpressionSupported
    ) {
        private static SurfacePlacementResult surface(
                BlockPos origin,
                int footprintPositions,
                int minSurfaceY,
                int maxSurfaceY,
                int baseline,
                boolean sourceExpressionSupported
        ) {
            return new SurfacePlacementResult(origin, true, false, "", footprintPositions, minSurfaceY, maxSurfaceY, baseline, sourceExpressionSupported);
        }

        /**
         * Not rejected, so callers receive the centered origin together with the explanatory
         * reason.
         */
        private static SurfacePlacementResult fallback(BlockPos origin, String reason) {
            return new SurfacePlacementResult(origin, false, false, reason, 0, 0, 0, 0, true);
        }

        private static SurfacePlacementResult fixed(BlockPos origin, LegacyNaturalGenerationInfo.PlacementKind kind, int minYOffset, int maxYOffset) {
            return fixed(origin, kind, minYOffset, maxYOffset, "legacy fixed-height placer " + kind.name().toLowerCase(Locale.ROOT) + " offset " + minYOffset + ".." + maxYOffset);
        }

        /**
         * A null or blank reason is replaced by generated text. The origin Y is reported as both
         * the minimum and the maximum surface.
         */
        private static SurfacePlacementResult fixed(BlockPos origin, LegacyNaturalGenerationInfo.PlacementKind kind, int minYOffset, int maxYOffset, String reason) {
            return new SurfacePlacementResult(
                    origin,
                    false,
                    false,
                    reason == null || reason.isBlank() ? "legacy fixed-height placer " + kind.name().toLowerCase(Locale.ROOT) + " offset " + minYOffset + ".." + maxYOffset : reason,
                    0,
                    origin.m_123342_(),
                    origin.m_123342_(),
                    0,
                    true
            );
        }

        /**
         * The origin is a fixed constant, so callers must check rejected before using it.
         */
        private static SurfacePlacementResult rejected(String reason, int footprintPositions, int minSurfaceY, int maxSurfaceY) {
            return new SurfacePlacementResult(BlockPos.f_121853_, false, true, reason, footprintPositions, minSurfaceY, maxSurfaceY, 0, true);
        }
    }

    /**
     * passes and supported are separate flags: a check can pass only because its factor was not
     * supported, which the flag records as false.
     */
    public record ConformityResult(
            boolean passes,
            boolean supported,
            String reason,
            int sourcePositions,
            int matchedPositions,
            double requiredConformity
    ) {
        private static ConformityResult pass(boolean supported, String reason, int sourcePositions, int matchedPositions, double requiredConformity) {
            return new ConformityResult(true, supported, reason, sourcePositions, matchedPositions, requiredConformity);
        }

        private static ConformityResult reject(boolean supported, String reason, int sourcePositions, int matchedPositions, double requiredConformity) {
            return new ConformityResult(false, supported, reason, sourcePositions, matchedPositions, requiredConformity);
        }
    }
}
