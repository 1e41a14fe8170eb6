/*
 * Grows a cloud of natural terrain outward from a structure's NATURAL_FILL positions and writes
 * ground-like blocks into the target around them. apply reads Settings from the structure's JSON
 * transformer tree and collects the anchors. It then builds a density cloud with buildCloud, a
 * breadth-first spread whose step cost can be varied by a seeded DensityField. Finally it places a
 * top or filler block at each non-anchor cloud position in a fixed coordinate order, optionally
 * capping tops. naturalBlock picks each block from the dimension, the height against sea level, or
 * surface blocks sampled nearby. All state is per call, and the randomization seed depends only on
 * the level, structure id and origin, so those inputs reproduce the same density field.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyNaturalTerrainBlender {
    /**
     * Used when the transformer JSON has no naturalExpansionDistance; with 4.0 a cloud step costs
     * 0.25 or 0.5 of the anchors' starting density of 1.0.
     */
    private static final double DEFAULT_EXPANSION_DISTANCE = 4.0D;
    /**
     * Compared after normalize, so it must stay lower case and keep its exact spacing for the
     * equality checks to match.
     */
    private static final String DEFAULT_DEST_EXPRESSION = "is:replaceable | is:foliage";
    /**
     * Manhattan radius of the column diamond sampled by sampledSurfaceMaterial; radius 5 gives 61
     * columns.
     */
    private static final int SAMPLE_RADIUS = 5;
    /**
     * Each sampled column is scanned from this many blocks above the target position down to
     * SAMPLE_DOWN below, 13 samples in all.
     */
    private static final int SAMPLE_UP = 4;
    private static final int SAMPLE_DOWN = 8;

    private LegacyNaturalTerrainBlender() {
    }

    public static Result apply(LegacyStructure structure, LegacyPlacementPlan plan, LegacyPlacementTarget target,
                               BlockPos origin, LegacyConversionReport report) {
        return apply(structure, plan, target, origin, report, "");
    }

    /**
     * A negative or zero configured distance returns an empty Result even when the transformer is
     * enabled. The counts split three ways: positions not writable are ignored, while
     * unreplaceable states and failed writes count as skipped.
     */
    public static Result apply(LegacyStructure structure, LegacyPlacementPlan plan, LegacyPlacementTarget target,
                               BlockPos origin, LegacyConversionReport report, String generationType) {
        Settings settings = Settings.parse(structure, report, generationType);
        if (!settings.enabled() || settings.expansionDistance() <= 0.0D) {
            return Result.empty(settings);
        }

        Set<BlockPos> anchors = naturalFillAnchors(plan);
        if (anchors.isEmpty()) {
            return Result.empty(settings);
        }

        // Bounds cover every plan operation, not just the anchors, so the random density points
        // spread over the whole structure footprint.
        CloudBounds cloudBounds = CloudBounds.from(plan.operations());
        Map<BlockPos, Double> cloud = buildCloud(anchors, settings, target, origin, cloudBounds,
                randomizationSeed(structure.id(), target, origin));
        // Anchors are excluded because they already get their own NATURAL_FILL handling. Sorting
        // by the three coordinate accessors makes the write order independent of HashMap
        // iteration, so neighbour-dependent choices such as sampling and snow caps come out the
        // same on each run.
        List<BlockPos> expansionPositions = cloud.keySet().stream()
                .filter(pos -> !anchors.contains(pos))
                .sorted(Comparator.comparingInt(BlockPos::m_123342_)
                        .thenComparingInt(BlockPos::m_123341_)
                        .thenComparingInt(BlockPos::m_123343_))
                .toList();

        int filled = 0;
        int skipped = 0;
        for (BlockPos localPos : expansionPositions) {
            BlockPos targetPos = origin.m_121955_(localPos);
            // Not counted as skipped, so considered can exceed filled plus skipped.
            if (!target.allowsWrite(targetPos)) {
                continue;
            }

            if (!canReplaceNaturally(target.getBlockState(targetPos))) {
                skipped++;
                continue;
            }

            // A position counts as filler when its m_7494_ neighbour is also in the cloud. Only
            // non-filler positions get top material and a surface cap.
            boolean filler = cloud.containsKey(localPos.m_7494_());
            BlockState naturalState = naturalBlock(target, targetPos, filler);
            if (target.setBlock(targetPos, naturalState)) {
                if (!filler) {
                    applySurfaceCap(target, targetPos, naturalState);
                }
                filled++;
            } else {
                skipped++;
            }
        }

        // considered is the full expansion list size, including positions that were never written.
        return new Result(filled, skipped, expansionPositions.size(), settings);
    }

    /**
     * Runs without a target, so no penetration check is made and the cloud depends only on
     * anchors, settings and an unrandomized field.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, Settings settings) {
        return buildCloud(anchors, settings, null, BlockPos.f_121853_, CloudBounds.from(anchors), 0L);
    }

    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, Settings settings,
                                            LegacyPlacementTarget target, BlockPos origin) {
        return buildCloud(anchors, settings, target, origin, CloudBounds.from(anchors), 0L);
    }

    /**
     * Breadth-first relaxation seeded with every anchor at density 1.0. Each step subtracts
     * falloff times the density-field value at the neighbour, and a neighbour is re-queued
     * whenever it gains a strictly higher density. Because of that, the final density per position
     * is the best over all allowed paths, not the first one found. With distance 4 and a unit
     * field, densities run 1.0, 0.75, 0.5, 0.25 along cheap steps, and a fourth step reaches 0 and
     * stops.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, Settings settings,
                                            LegacyPlacementTarget target, BlockPos origin,
                                            CloudBounds cloudBounds, long randomizationSeed) {
        Map<BlockPos, Double> cloud = new HashMap<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        DensityField densityField = DensityField.create(cloudBounds, settings.randomization(), randomizationSeed);

        for (BlockPos anchor : anchors) {
            // The stored key is the m_7949_ form so that positions added later do not alias a
            // caller's position object.
            BlockPos immutable = anchor.m_7949_();
            cloud.put(immutable, 1.0D);
            queue.add(immutable);
        }

        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            double density = cloud.getOrDefault(current, 0.0D);
            for (Direction direction : expansionDirections()) {
                double falloff = falloff(direction, settings.expansionDistance());
                if (falloff <= 0.0D) {
                    continue;
                }

                BlockPos next = current.m_121945_(direction).m_7949_();
                double stepCost = falloff * densityField.value(next);
                // A field value of zero or below, possible when randomization exceeds 100, blocks
                // the step entirely.
                if (stepCost <= 0.0D) {
                    continue;
                }
                double nextDensity = density - stepCost;
                // The 0.00001 tolerance stops a position being re-queued for a gain lost to
                // rounding, which would otherwise loop on near-equal densities.
                if (nextDensity <= 0.0D || cloud.getOrDefault(next, 0.0D) >= nextDensity - 0.00001D) {
                    continue;
                }
                // Cloud positions are local, so the world state is read at origin plus next. Only
                // steps below full density are checked, and a blocked step also ends growth
                // through that neighbour.
                if (target != null && !canPenetrateNaturally(target.getBlockState(origin.m_121955_(next)),
                        settings.destExpression(), nextDensity)) {
                    continue;
                }

                cloud.put(next, nextDensity);
                queue.add(next);
            }
        }

        return cloud;
    }

    /**
     * Samples the same density field buildCloud would use for bounds anchored at zero with the
     * given sizes; sizes below 1 are raised to 1.
     */
    static double randomizedFalloffMultiplier(BlockPos pos, int width, int height, int length,
                                              double randomization, long seed) {
        return DensityField.create(new CloudBounds(0, 0, 0, Math.max(1, width), Math.max(1, height), Math.max(1, length)), randomization, seed)
                .value(pos);
    }

    /**
     * The two dimension keys return fixed blocks before any height check. Otherwise, with sea
     * level 63, y 59 is below 60 and gets the fixed deep block, while y 60 falls through to
     * surface sampling and then to the default pair.
     */
    public static BlockState naturalBlock(LegacyPlacementTarget target, BlockPos pos, boolean filler) {
        if (target.dimension() == Level.f_46429_) {
            return Blocks.f_50134_.m_49966_();
        }
        if (target.dimension() == Level.f_46430_) {
            return Blocks.f_50259_.m_49966_();
        }
        if (pos.m_123342_() < target.getSeaLevel() - 3) {
            return Blocks.f_50069_.m_49966_();
        }

        return sampledSurfaceMaterial(target, pos)
                .map(material -> filler ? material.filler() : material.top())
                .orElse(filler ? Blocks.f_50493_.m_49966_() : Blocks.f_50440_.m_49966_());
    }

    /**
     * Only acts in the f_46428_ dimension and only on top blocks listed by isSnowCappableTop. It
     * writes a single block into the position the code calls above, and only when it is writable,
     * replaceable and passes shouldCapWithSnow.
     */
    public static void applySurfaceCap(LegacyPlacementTarget target, BlockPos pos, BlockState placedState) {
        if (target.dimension() != Level.f_46428_ || !isSnowCappableTop(placedState)) {
            return;
        }

        BlockPos above = pos.m_7494_();
        if (!target.allowsWrite(above)) {
            return;
        }
        if (canReplaceSnowCap(target.getBlockState(above)) && shouldCapWithSnow(target, above)) {
            target.setBlock(above, Blocks.f_50125_.m_49966_());
        }
    }

    /**
     * Gates writes in apply and, through canPenetrateNaturally, limits cloud growth below full
     * density.
     */
    public static boolean canReplaceNaturally(BlockState state) {
        return state.m_60795_()
                || state.m_247087_()
                || state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_278411_);
    }

    /**
     * Duplicate positions collapse in the set; an empty result makes apply return an empty Result.
     */
    private static Set<BlockPos> naturalFillAnchors(LegacyPlacementPlan plan) {
        Set<BlockPos> anchors = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            if (operation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL) {
                anchors.add(operation.localPos());
            }
        }
        return anchors;
    }

    /**
     * Each column within the diamond is scanned top-down and stops at its first recognized
     * material. Candidates score horizontal distance times 16 plus vertical offset, so horizontal
     * distance dominates. For example, a hit straight below at dy -8 scores 8 and beats a
     * neighbouring column hit at dy -2, which scores 18. Ties keep the first found because the
     * comparison is strict.
     */
    private static Optional<SurfaceMaterial> sampledSurfaceMaterial(LegacyPlacementTarget target, BlockPos pos) {
        SurfaceMaterial best = null;
        int bestScore = Integer.MAX_VALUE;

        for (int dx = -SAMPLE_RADIUS; dx <= SAMPLE_RADIUS; dx++) {
            for (int dz = -SAMPLE_RADIUS; dz <= SAMPLE_RADIUS; dz++) {
                int horizontalDistance = Math.abs(dx) + Math.abs(dz);
                if (horizontalDistance > SAMPLE_RADIUS) {
                    continue;
                }

                for (int dy = SAMPLE_UP; dy >= -SAMPLE_DOWN; dy--) {
                    BlockPos samplePos = pos.m_7918_(dx, dy, dz);
                    Optional<SurfaceMaterial> material = surfaceMaterial(target, samplePos);
                    if (material.isEmpty()) {
                        continue;
                    }

                    int score = horizontalDistance * 16 + Math.abs(dy);
                    if (score < bestScore) {
                        best = material.get();
                        bestScore = score;
                    }
                    break;
                }
            }
        }

        return Optional.ofNullable(best);
    }

    /**
     * Returns the top/filler pair implied by one sampled block, or empty so the column scan
     * continues downward.
     */
    private static Optional<SurfaceMaterial> surfaceMaterial(LegacyPlacementTarget target, BlockPos samplePos) {
        BlockState state = target.getBlockState(samplePos);
        // States passing either check carry no material, so open or replaceable samples are looked
        // past.
        if (state.m_60795_() || state.m_247087_()) {
            return Optional.empty();
        }

        if (state.m_60713_(Blocks.f_50125_)) {
            // Looks one step via m_7495_ and uses that block's pair when it has one. Otherwise it
            // falls back to a pair of f_50127_, and recurses again if that block is also f_50125_.
            return surfaceMaterial(target, samplePos.m_7495_())
                    .or(() -> Optional.of(new SurfaceMaterial(Blocks.f_50127_.m_49966_(), Blocks.f_50127_.m_49966_())));
        }
        if (state.m_60713_(Blocks.f_50195_)) {
            return Optional.of(new SurfaceMaterial(Blocks.f_50195_.m_49966_(), Blocks.f_50493_.m_49966_()));
        }
        if (state.m_60713_(Blocks.f_50599_)) {
            return Optional.of(new SurfaceMaterial(Blocks.f_50599_.m_49966_(), Blocks.f_50493_.m_49966_()));
        }
        if (state.m_60713_(Blocks.f_50440_)) {
            return Optional.of(new SurfaceMaterial(Blocks.f_50440_.m_49966_(), Blocks.f_50493_.m_49966_()));
        }
        if (state.m_60713_(Blocks.f_50493_)) {
            // f_50493_ becomes an f_50440_ top only when nearbyGrassSurface finds f_50440_ close
            // by. Otherwise both parts stay f_50493_.
            return Optional.of(nearbyGrassSurface(target, samplePos)
                    ? new SurfaceMaterial(Blocks.f_50440_.m_49966_(), Blocks.f_50493_.m_49966_())
                    : new SurfaceMaterial(Blocks.f_50493_.m_49966_(), Blocks.f_50493_.m_49966_()));
        }
        if (state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_152549_)) {
            // These blocks keep their own default state for both top and filler.
            return Optional.of(new SurfaceMaterial(state.m_60734_().m_49966_(), state.m_60734_().m_49966_()));
        }
        if (state.m_60713_(Blocks.f_220864_)) {
            return Optional.of(new SurfaceMaterial(Blocks.f_220864_.m_49966_(), Blocks.f_220864_.m_49966_()));
        }
        if (state.m_60713_(Blocks.f_49992_)) {
            return Optional.of(new SurfaceMaterial(Blocks.f_49992_.m_49966_(), Blocks.f_49992_.m_49966_()));
        }
        if (state.m_60713_(Blocks.f_49993_)) {
            return Optional.of(new SurfaceMaterial(Blocks.f_49993_.m_49966_(), Blocks.f_49993_.m_49966_()));
        }
        if (state.m_60713_(Blocks.f_49994_)) {
            return Optional.of(new SurfaceMaterial(Blocks.f_49994_.m_49966_(), Blocks.f_49994_.m_49966_()));
        }
        if (state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_152499_)) {
            return Optional.of(new SurfaceMaterial(Blocks.f_50127_.m_49966_(), Blocks.f_50127_.m_49966_()));
        }
        if (isTerracotta(state)) {
            return Optional.of(new SurfaceMaterial(state.m_60734_().m_49966_(), state.m_60734_().m_49966_()));
        }

        return Optional.empty();
    }

    private static boolean canPenetrateNaturally(BlockState state, String destExpression, double density) {
        return canPenetrateNaturalDestination(canReplaceNaturally(state), destExpression, density);
    }

    /**
     * A density of 1.0 or more, which only anchors have, always penetrates. Below that, the
     * replaceable/foliage flag decides.
     */
    static boolean canPenetrateNaturalDestination(boolean replaceableOrFoliage, String destExpression, double density) {
        if (density >= 1.0D) {
            return true;
        }

        String normalized = normalize(destExpression);
        if (normalized.isBlank() || DEFAULT_DEST_EXPRESSION.equals(normalized)
                || "is:foliage | is:replaceable".equals(normalized)) {
            return replaceableOrFoliage;
        }

        // Unknown expressions fall back to the replaceable/foliage behaviour.
        return replaceableOrFoliage;
    }

    /**
     * The cheap dimension and height gate runs first with the grass flag fixed to true. The 5x5x3
     * box around the sample is scanned only when the gate passes.
     */
    private static boolean nearbyGrassSurface(LegacyPlacementTarget target, BlockPos samplePos) {
        if (!shouldPromotePlainDirtToGrassTop(target.dimension() == Level.f_46428_, samplePos.m_123342_(),
                target.getSeaLevel(), true)) {
            return false;
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (target.getBlockState(samplePos.m_7918_(dx, dy, dz)).m_60713_(Blocks.f_50440_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean shouldPromotePlainDirtToGrassTop(boolean overworld, int y, int seaLevel, boolean nearbyGrassSurface) {
        // With sea level 63, promotion needs y of at least 60, the same cut that naturalBlock uses
        // for its deep block.
        return overworld && y >= seaLevel - 3 && nearbyGrassSurface;
    }

    /**
     * Lists the top blocks that may receive a cap; filler placements never reach this check.
     */
    private static boolean isSnowCappableTop(BlockState state) {
        return state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50546_)
                || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_50195_);
    }

    private static boolean canReplaceSnowCap(BlockState state) {
        return state.m_60795_() || state.m_247087_();
    }

    /**
     * With a level present, its chained check at pos alone can allow the cap. Otherwise, or when
     * it fails, any of three listed blocks in the 5x5x3 box around pos allows it.
     */
    private static boolean shouldCapWithSnow(LegacyPlacementTarget target, BlockPos pos) {
        ServerLevel level = target.level();
        if (level != null && level.m_204166_(pos).m_203334_().m_198904_(pos)) {
            return true;
        }

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockState state = target.getBlockState(pos.m_7918_(dx, dy, dz));
                    if (state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_152499_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches seventeen listed blocks; a match keeps the block's own default state as both top and
     * filler.
     */
    private static boolean isTerracotta(BlockState state) {
        return state.m_60713_(Blocks.f_50352_)
                || state.m_60713_(Blocks.f_50287_)
                || state.m_60713_(Blocks.f_50288_)
                || state.m_60713_(Blocks.f_50289_)
                || state.m_60713_(Blocks.f_50290_)
                || state.m_60713_(Blocks.f_50291_)
                || state.m_60713_(Blocks.f_50292_)
                || state.m_60713_(Blocks.f_50293_)
                || state.m_60713_(Blocks.f_50294_)
                || state.m_60713_(Blocks.f_50295_)
                || state.m_60713_(Blocks.f_50296_)
                || state.m_60713_(Blocks.f_50297_)
                || state.m_60713_(Blocks.f_50298_)
                || state.m_60713_(Blocks.f_50299_)
                || state.m_60713_(Blocks.f_50300_)
                || state.m_60713_(Blocks.f_50301_)
                || state.m_60713_(Blocks.f_50302_);
    }

    /**
     * UP is never offered, so the cloud spreads only downward and sideways from the anchors.
     */
    private static List<Direction> expansionDirections() {
        List<Direction> directions = new ArrayList<>();
        directions.add(Direction.DOWN);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            directions.add(direction);
        }
        return directions;
    }

    /**
     * Directions whose axis passes the m_122479_ check cost twice as much: with distance 4 they
     * cost 0.5 per step, the others 0.25.
     */
    private static double falloff(Direction direction, double expansionDistance) {
        if (expansionDistance <= 0.0D || direction == Direction.UP) {
            return 0.0D;
        }

        double sideExpansionDistance = direction.m_122434_().m_122479_() ? 0.5D : 1.0D;
        return (1.0D / sideExpansionDistance) / expansionDistance;
    }

    /**
     * Combines the level value, the normalized structure id and the packed origin, so the same
     * three inputs reproduce the same density field. A null level just leaves that term out.
     */
    private static long randomizationSeed(String structureId, LegacyPlacementTarget target, BlockPos origin) {
        long seed = 7858543569085999765L;
        ServerLevel level = target.level();
        if (level != null) {
            seed ^= level.m_7328_();
        }
        seed ^= normalize(structureId).hashCode() * 0x9E3779B97F4A7C15L;
        seed ^= origin.m_121878_() * 0xBF58476D1CE4E5B9L;
        return mix64(seed);
    }

    /**
     * Scrambles the combined seed with xor-shifts and multiplies so that close inputs, such as
     * adjacent origins, give unrelated seeds.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private record SurfaceMaterial(BlockState top, BlockState filler) {
    }

    /**
     * considered counts candidate positions, and settings are returned even when nothing was done
     * so callers can see why.
     */
    public record Result(int filled, int skipped, int considered, Settings settings) {
        private static Result empty(Settings settings) {
            return new Result(0, 0, 0, settings);
        }
    }

    /**
     * An inclusive box stored as minimum corner plus size; an x range of -2..3 gives width 6.
     */
    record CloudBounds(int minX, int minY, int minZ, int width, int height, int length) {
        private static CloudBounds from(List<LegacyPlacementPlan.Operation> operations) {
            // An empty list yields a 1x1x1 box at zero so volume and nextInt never see zero.
            if (operations.isEmpty()) {
                return new CloudBounds(0, 0, 0, 1, 1, 1);
            }

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (LegacyPlacementPlan.Operation operation : operations) {
                BlockPos pos = operation.localPos();
                minX = Math.min(minX, pos.m_123341_());
                minY = Math.min(minY, pos.m_123342_());
                minZ = Math.min(minZ, pos.m_123343_());
                maxX = Math.max(maxX, pos.m_123341_());
                maxY = Math.max(maxY, pos.m_123342_());
                maxZ = Math.max(maxZ, pos.m_123343_());
            }
            return new CloudBounds(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        }

        private static CloudBounds from(Set<BlockPos> positions) {
            if (positions.isEmpty()) {
                return new CloudBounds(0, 0, 0, 1, 1, 1);
            }

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : positions) {
                minX = Math.min(minX, pos.m_123341_());
                minY = Math.min(minY, pos.m_123342_());
                minZ = Math.min(minZ, pos.m_123343_());
                maxX = Math.max(maxX, pos.m_123341_());
                maxY = Math.max(maxY, pos.m_123342_());
                maxZ = Math.max(maxZ, pos.m_123343_());
            }
            return new CloudBounds(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        }

        /**
         * Each size is clamped to at least 1 so volume stays positive.
         */
        private int volume() {
            return Math.max(1, width) * Math.max(1, height) * Math.max(1, length);
        }
    }

    /**
     * Scattered points, each holding a multiplier, interpolated by inverse distance to scale step
     * cost across the cloud.
     */
    private record DensityField(List<DensityValue> values) {
        private static DensityField unit() {
            return new DensityField(List.of(new DensityValue(1.0D, 0, 0, 0)));
        }

        /**
         * Randomization at or below 1.0E-6 gives a constant field of 1.0. Otherwise about 4% of
         * the bounds volume is sampled, rounded: a 10x5x10 box gives floor(20.5) = 20 points.
         * Repeated positions are dropped, so fewer points may result. Each value is 1 plus a
         * difference of two uniforms times randomization/100, so 50 gives values strictly between
         * 0.5 and 1.5.
         */
        private static DensityField create(CloudBounds bounds, double randomization, long seed) {
            if (randomization <= 1.0E-6D) {
                return unit();
            }

            Random random = new Random(seed);
            int count = Math.max(1, (int)Math.floor(bounds.volume() * 0.04D + 0.5D));
            List<DensityValue> values = new ArrayList<>(count);
            Set<BlockPos> usedPositions = new HashSet<>();
            for (int i = 0; i < count; i++) {
                int x = bounds.minX() + random.nextInt(Math.max(1, bounds.width()));
                int y = bounds.minY() + random.nextInt(Math.max(1, bounds.height()));
                int z = bounds.minZ() + random.nextInt(Math.max(1, bounds.length()));
                BlockPos valuePos = new BlockPos(x, y, z);
                if (usedPositions.add(valuePos)) {
                    double value = 1.0D + ((random.nextDouble() - random.nextDouble()) * randomization / 100.0D);
                    values.add(new DensityValue(value, x, y, z));
                }
            }
            // List.copyOf makes the stored list unmodifiable.
            return values.isEmpty() ? unit() : new DensityField(List.copyOf(values));
        }

        /**
         * A single point means a constant field. Otherwise the weight is one over squared distance
         * raised to the fourth power, i.e. distance to the eighth. An offset of 1 weighs 1 and an
         * offset of 2 weighs 1/256, so the nearest point dominates. With integer positions, only
         * an exact hit falls under the 0.0001 cut, and it returns that point's value directly.
         */
        private double value(BlockPos pos) {
            if (values.size() == 1) {
                return values.get(0).value();
            }

            double totalWeight = 0.0D;
            double weightedValue = 0.0D;
            for (DensityValue value : values) {
                double dx = pos.m_123341_() - value.x();
                double dy = pos.m_123342_() - value.y();
                double dz = pos.m_123343_() - value.z();
                double distanceSquared = (dx * dx) + (dy * dy) + (dz * dz);
                double distance;
                distance = distanceSquared * distanceSquared;
                distance *= distance;
                if (distance <= 0.0001D) {
                    return value.value();
                }

                double weight = 1.0D / distance;
                weightedValue += value.value() * weight;
                totalWeight += weight;
            }
            return totalWeight > 0.0D ? weightedValue / totalWeight : 1.0D;
        }
    }

    private record DensityValue(double value, int x, int y, int z) {
    }

    public record Settings(boolean enabled, double expansionDistance, double randomization,
                           String sourceExpression, String destExpression) {
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report) {
            return parse(structure, report, "");
        }

        /**
         * Any RuntimeException in parsing, such as a non-object root or a non-numeric
         * naturalExpansionDistance string, is reported and disables expansion. A source expression
         * without naturalfloor or generic_solid disables it silently. An unrecognized dest
         * expression only adds a report marker and stays enabled.
         */
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report,
                                     String generationType) {
            try {
                JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
                Optional<JsonObject> naturalTransformer = findNaturalTransformer(
                        getObject(root, "transformer"), generationType);
                if (naturalTransformer.isEmpty()) {
                    return disabled();
                }

                JsonObject transformer = naturalTransformer.get();
                String sourceExpression = getString(transformer, "sourceExpression", "");
                String destExpression = getString(transformer, "destExpression", DEFAULT_DEST_EXPRESSION);
                double expansionDistance = getDouble(transformer, "naturalExpansionDistance", DEFAULT_EXPANSION_DISTANCE);
                double randomization = getDouble(transformer, "naturalExpansionRandomization", 0.0D);

                if (!supportsNaturalFloorSource(sourceExpression)) {
                    return disabled();
                }
                if (!supportsDestExpression(destExpression)) {
                    report.recordInternalMarker("natural", 0,
                            "unsupported natural transformer destExpression '" + destExpression
                                    + "'; using replaceable/foliage compatibility fallback");
                }

                return new Settings(true, expansionDistance, randomization, sourceExpression, destExpression);
            } catch (RuntimeException e) {
                report.recordInternalMarker("natural", 0,
                        "could not parse natural transformer; expansion disabled: " + e.getMessage());
                return disabled();
            }
        }

        private static Settings disabled() {
            return new Settings(false, 0.0D, 0.0D, "", "");
        }
    }

    /**
     * Depth-first search through nested transformer wrappers. A wrapper of type natural returns
     * its inner transformer object, or itself when none exists. Otherwise the data object's
     * environmentMatcher, checked only when a non-blank generation type is given, can prune the
     * whole subtree. The first natural match among data.transformers wins.
     */
    private static Optional<JsonObject> findNaturalTransformer(JsonObject wrapper, String generationType) {
        if (wrapper == null) {
            return Optional.empty();
        }

        String type = normalize(getString(wrapper, "type", ""));
        JsonObject transformer = getObject(wrapper, "transformer");
        if ("natural".equals(type)) {
            return Optional.ofNullable(transformer != null ? transformer : wrapper);
        }

        JsonObject searchRoot = transformer != null ? transformer : wrapper;
        JsonObject data = getObject(searchRoot, "data");
        if (data != null && generationType != null && !generationType.isBlank()) {
            String matcher = getString(data, "environmentMatcher", "");
            if (!LegacyGenerationEnvironment.matches(matcher, generationType)) {
                return Optional.empty();
            }
        }

        JsonArray transformers = data == null ? null : getArray(data, "transformers");
        if (transformers == null) {
            return Optional.empty();
        }

        for (JsonElement element : transformers) {
            if (!element.isJsonObject()) {
                continue;
            }
            Optional<JsonObject> found = findNaturalTransformer(element.getAsJsonObject(), generationType);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    private static boolean supportsNaturalFloorSource(String sourceExpression) {
        String normalized = normalize(sourceExpression);
        return normalized.contains("naturalfloor") || normalized.contains("generic_solid");
    }

    /**
     * Matches exactly after normalize, so a spacing variant such as is:replaceable|is:foliage is
     * not recognized and triggers the fallback marker.
     */
    private static boolean supportsDestExpression(String destExpression) {
        String normalized = normalize(destExpression);
        return normalized.isBlank()
                || DEFAULT_DEST_EXPRESSION.equals(normalized)
                || "is:foliage | is:replaceable".equals(normalized);
    }

    private static JsonObject getObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Any primitive is accepted, so a number is returned as its text. Non-primitive values fall
     * back.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * A string primitive that is not numeric throws from getAsDouble, which Settings.parse
     * catches.
     */
    private static double getDouble(JsonObject object, String key, double fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    /**
     * Null becomes an empty string, so callers can use isBlank and equals without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
