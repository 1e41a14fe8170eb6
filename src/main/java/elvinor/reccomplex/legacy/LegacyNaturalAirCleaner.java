/*
 * Clears loose blocks around the generic-space clear-to-air cells of a placement plan when the
 * structure JSON holds a naturalAir transformer, then removes foliage left with no support.
 * Settings.parse locates the transformer, which may be nested and filtered by generation type.
 * apply takes the anchors and floods a density cloud out from them with buildCloud. It then clears
 * every cloud cell the target allows whose block is replaceable or foliage-like. The world
 * positions actually cleared feed clearDyingFoliage, which removes nearby unsupported foliage
 * clusters. An optional seeded density field perturbs the spread, and the seed is built from
 * level, structure id and origin, so equal inputs give an equal cloud.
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
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Clears replaceable and foliage blocks around generic-space placeholders when the legacy
 * structure declares a naturalAir transformer, then removes foliage left without support.
 */
public final class LegacyNaturalAirCleaner {
    /**
     * Used when naturalExpansionDistance is absent. With a falloff of 1/4, density goes 1.0, 0.75,
     * 0.5, 0.25, and the next step reaches 0.0, which is dropped, so the cloud reaches three steps
     * from an anchor.
     */
    private static final double DEFAULT_EXPANSION_DISTANCE = 4.0D;
    private static final String DEFAULT_DEST_EXPRESSION = "";
    /**
     * Once a cluster holds this many positions, further foliage is not added or expanded. Cells
     * already queued are still checked, so support found later can still reject the whole cluster.
     */
    private static final int MAX_FOLIAGE_CLUSTER = 300;

    private LegacyNaturalAirCleaner() {
    }

    public static Result apply(LegacyStructure structure, LegacyPlacementPlan plan, LegacyPlacementTarget target,
                               BlockPos origin, LegacyConversionReport report) {
        // An empty generation type disables the environmentMatcher filter during transformer
        // lookup.
        return apply(structure, plan, target, origin, report, "");
    }

    public static Result apply(LegacyStructure structure, LegacyPlacementPlan plan, LegacyPlacementTarget target,
                               BlockPos origin, LegacyConversionReport report, String generationType) {
        Settings settings = Settings.parse(structure, report, generationType);
        // Callers still receive the parsed settings when nothing is done.
        if (!settings.enabled() || settings.expansionDistance() <= 0.0D) {
            return Result.empty(settings);
        }

        Set<BlockPos> anchors = naturalAirAnchors(plan);
        if (anchors.isEmpty()) {
            return Result.empty(settings);
        }

        // The random field spans the bounding box of every plan operation, not just the anchors.
        Map<BlockPos, Double> cloud = buildCloud(anchors,
                settings.expansionDistance(),
                settings.randomization(),
                List.of(Direction.values()),
                CloudBounds.from(plan.operations()),
                randomizationSeed(structure.id(), target, origin));
        // Cells are processed by y, then x, then z (the same accessors CloudBounds uses for each
        // axis), which gives a fixed order independent of HashMap iteration.
        List<BlockPos> clearPositions = cloud.keySet().stream()
                .sorted(Comparator.comparingInt(Vec3i::m_123342_)
                        .thenComparingInt(Vec3i::m_123341_)
                        .thenComparingInt(Vec3i::m_123343_))
                .toList();
        int cleared = 0;
        int skipped = 0;
        Set<BlockPos> clearedWorldPositions = new HashSet<>();
        for (BlockPos localPos : clearPositions) {
            // Anchors stay for the plan's own clear-to-air operations.
            if (anchors.contains(localPos)) {
                continue;
            }
            BlockPos targetPos = origin.m_121955_(localPos);
            if (!target.allowsWrite(targetPos)) {
                continue;
            }
            BlockState state = target.getBlockState(targetPos);
            // Cells already in the m_60795_ case (treated as air by the foliage test) count as
            // neither cleared nor skipped.
            if (state.m_60795_()) {
                continue;
            }
            // skipped counts filter rejections and refused writes, while cells outside allowsWrite
            // are not counted at all.
            if (!canClearNaturalAir(state, settings.destExpression())) {
                skipped++;
                continue;
            }
            // Only successful writes are remembered, so foliage cleanup looks only around blocks
            // that really changed.
            if (target.setBlock(targetPos, Blocks.f_50016_.m_49966_())) {
                cleared++;
                clearedWorldPositions.add(targetPos.m_7949_());
            } else {
                skipped++;
            }
        }

        // The Result's cleared adds foliage removals to cloud clears, while considered is the
        // whole cloud size, anchors included.
        int foliageCleared = clearDyingFoliage(target, clearedWorldPositions);
        return new Result(cleared + foliageCleared, skipped, clearPositions.size(), settings);
    }

    /**
     * The field is bounded by the anchors and seeded with 0, so a fixed input always gives the
     * same cloud.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, Settings settings) {
        return buildCloud(anchors, settings.expansionDistance(), settings.randomization(), List.of(Direction.values()),
                CloudBounds.from(anchors), 0L);
    }

    /**
     * Randomization 0 selects the constant unit field, so spread depends only on distance and the
     * directions given.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, double expansionDistance, List<Direction> directions) {
        return buildCloud(anchors, expansionDistance, 0.0D, directions, CloudBounds.from(anchors), 0L);
    }

    /**
     * Breadth-first flood from the anchors. Each step subtracts falloff times the field value at
     * the neighbour. A neighbour is stored and requeued only when this beats its current density
     * by more than 1e-5, so a cell can be revisited by a stronger path and ends holding its best
     * density. For example, with distance 2 and a unit field the anchor holds 1.0, its neighbour
     * 0.5, and the next step reaches 0.0 and stops.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, double expansionDistance, double randomization,
                                            List<Direction> directions, CloudBounds bounds, long seed) {
        Map<BlockPos, Double> cloud = new HashMap<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        DensityField densityField = DensityField.create(bounds, randomization, seed);
        for (BlockPos anchor : anchors) {
            BlockPos immutable = anchor.m_7949_();
            cloud.put(immutable, 1.0D);
            queue.add(immutable);
        }

        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            double density = cloud.getOrDefault(current, 0.0D);
            for (Direction direction : directions) {
                // A non-positive distance gives falloff 0, and no neighbour is added, leaving only
                // the anchors.
                double falloff = falloff(expansionDistance);
                if (falloff <= 0.0D) {
                    continue;
                }
                BlockPos next = current.m_121945_(direction).m_7949_();
                // A field value above 1 steepens the drop at that cell and below 1 lets the cloud
                // reach further.
                double nextDensity = density - falloff * densityField.value(next);
                if (nextDensity <= 0.0D || cloud.getOrDefault(next, 0.0D) >= nextDensity - 1.0E-5D) {
                    continue;
                }
                cloud.put(next, nextDensity);
                queue.add(next);
            }
        }
        return cloud;
    }

    /**
     * Each call rebuilds the field from the seed, with every extent raised to at least 1, and
     * samples it at pos.
     */
    static double randomizedFalloffMultiplier(BlockPos pos, int width, int height, int length, double randomization, long seed) {
        return DensityField.create(new CloudBounds(0, 0, 0, Math.max(1, width), Math.max(1, height), Math.max(1, length)),
                randomization, seed).value(pos);
    }

    /**
     * Scans the m_121940_ range spanning the -2 and +2 offsets of each cleared block. The shared
     * checked set means a position starts or joins at most one flood across all cleared blocks.
     */
    private static int clearDyingFoliage(LegacyPlacementTarget target, Set<BlockPos> clearedWorldPositions) {
        int cleared = 0;
        Set<BlockPos> checked = new HashSet<>();
        for (BlockPos clearedPos : clearedWorldPositions) {
            for (BlockPos candidate : BlockPos.m_121940_(clearedPos.m_7918_(-2, -2, -2), clearedPos.m_7918_(2, 2, 2))) {
                BlockPos start = candidate.m_7949_();
                if (!checked.add(start) || !isFoliageLike(target.getBlockState(start))) {
                    continue;
                }
                // An empty set means the cluster touched support and stays in place.
                Set<BlockPos> cluster = collectUnsupportedFoliageCluster(target, start, checked);
                for (BlockPos pos : cluster) {
                    // Unsupported foliage the target will not let us write is left standing.
                    if (!target.allowsWrite(pos)) {
                        continue;
                    }
                    if (target.setBlock(pos, Blocks.f_50016_.m_49966_())) {
                        cleared++;
                    }
                }
            }
        }
        return cleared;
    }

    /**
     * Floods foliage from start in all six directions. Reaching a block with solid support, or any
     * block that is neither foliage, replaceable nor air, returns an empty set, so that cluster is
     * kept whole. Neighbours are marked in checked when queued, so cells seen by a rejected flood
     * are not retried from another start.
     */
    private static Set<BlockPos> collectUnsupportedFoliageCluster(LegacyPlacementTarget target, BlockPos start,
                                                                 Set<BlockPos> checked) {
        Set<BlockPos> cluster = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos pos = queue.remove();
            BlockState state = target.getBlockState(pos);
            if (isSolidSupport(state)) {
                return Set.of();
            }
            if (!isFoliageLike(state) && !state.m_247087_() && !state.m_60795_()) {
                return Set.of();
            }
            // Replaceable or air cells end that branch without joining the cluster.
            if (!isFoliageLike(state)) {
                continue;
            }
            if (cluster.size() >= MAX_FOLIAGE_CLUSTER || !cluster.add(pos.m_7949_())) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.m_121945_(direction).m_7949_();
                if (checked.add(next)) {
                    queue.add(next);
                }
            }
        }
        return cluster;
    }

    /**
     * Anchors are plan-local positions, and apply offsets them by origin.
     */
    private static Set<BlockPos> naturalAirAnchors(LegacyPlacementPlan plan) {
        Set<BlockPos> anchors = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            if (operation.kind() != LegacyPlacementPlan.OperationKind.CLEAR_TO_AIR) {
                continue;
            }
            Optional<String> normalized = LegacyRcInternalBlockPolicy.normalizedInternalId(operation.legacyBlockId());
            if (normalized.isPresent() && "reccomplex:generic_space".equals(normalized.get())) {
                anchors.add(operation.localPos());
            }
        }
        return anchors;
    }

    /**
     * Whatever the expression, a block qualifies if it is replaceable (m_247087_) or foliage-like.
     * Expressions outside the two recognised forms were already reported by Settings.parse.
     */
    private static boolean canClearNaturalAir(BlockState state, String destExpression) {
        String normalized = normalize(destExpression);
        if (normalized.isBlank()) {
            return state.m_247087_() || isFoliageLike(state);
        }
        if ("is:replaceable | is:foliage".equals(normalized) || "is:foliage | is:replaceable".equals(normalized)) {
            return state.m_247087_() || isFoliageLike(state);
        }
        return state.m_247087_() || isFoliageLike(state);
    }

    private static boolean isFoliageLike(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_)
                || state.m_204336_(BlockTags.f_13073_)
                // Air is in the replaceable tag too; counted, the cluster fill would spread through air.
                || !state.m_60795_() && state.m_204336_(BlockTags.f_278411_);
    }

    /**
     * A replaceable-tagged non-air block counts as foliage, so it never serves as support.
     */
    private static boolean isSolidSupport(BlockState state) {
        return state.m_204336_(BlockTags.f_13106_)
                || (!state.m_60795_() && !state.m_247087_() && !isFoliageLike(state));
    }

    private static double falloff(double expansionDistance) {
        return expansionDistance <= 0.0D ? 0.0D : 1.0D / expansionDistance;
    }

    /**
     * XORs a fixed constant with the level value (when a level exists), the hash of the normalized
     * structure id and the origin's m_121878_ value, each of the last two multiplied by a
     * constant. The result is then mixed by mix64. Normalizing means case and surrounding spaces
     * in the id do not change the seed.
     */
    private static long randomizationSeed(String structureId, LegacyPlacementTarget target, BlockPos origin) {
        long seed = 9171075137324445469L;
        ServerLevel level = target.level();
        if (level != null) {
            seed ^= level.m_7328_();
        }
        seed ^= normalize(structureId).hashCode() * 0x9E3779B97F4A7C15L;
        seed ^= origin.m_121878_() * 0xBF58476D1CE4E5B9L;
        return mix64(seed);
    }

    /**
     * Three shift-xor-multiply rounds, so that small input differences spread across all output
     * bits.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Holds the minimum corner plus inclusive extents; for example, positions at x 2 and x 5 give
     * minX 2 and width 4.
     */
    record CloudBounds(int minX, int minY, int minZ, int width, int height, int length) {
        private static CloudBounds from(List<LegacyPlacementPlan.Operation> operations) {
            // The empty case yields a 1x1x1 box, so volume and the random bounds stay at least 1.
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
            return new CloudBounds(minX, minY, minZ,
                    maxX - minX + 1,
                    maxY - minY + 1,
                    maxZ - minZ + 1);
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
            return new CloudBounds(minX, minY, minZ,
                    maxX - minX + 1,
                    maxY - minY + 1,
                    maxZ - minZ + 1);
        }

        private int volume() {
            return Math.max(1, width) * Math.max(1, height) * Math.max(1, length);
        }
    }

    /**
     * Sparse random control points blended by inverse-distance weighting. A field with one point
     * is constant.
     */
    private record DensityField(List<DensityValue> values) {
        private static DensityField unit() {
            return new DensityField(List.of(new DensityValue(1.0D, 0, 0, 0)));
        }

        private static DensityField create(CloudBounds bounds, double randomization, long seed) {
            // Near-zero randomization gives the constant 1.0 field, making falloff exactly
            // 1/distance everywhere.
            if (randomization <= 1.0E-6D) {
                return unit();
            }

            Random random = new Random(seed);
            // One point per 25 cells, rounded to nearest with a minimum of 1. A 10x10x10 box gives
            // floor(1000*0.04+0.5) = 40 draws, and duplicate positions are dropped, so fewer
            // points can result.
            int count = Math.max(1, (int) Math.floor(bounds.volume() * 0.04D + 0.5D));
            List<DensityValue> values = new ArrayList<>(count);
            Set<BlockPos> usedPositions = new HashSet<>();
            for (int i = 0; i < count; i++) {
                int x = bounds.minX() + random.nextInt(Math.max(1, bounds.width()));
                int y = bounds.minY() + random.nextInt(Math.max(1, bounds.height()));
                int z = bounds.minZ() + random.nextInt(Math.max(1, bounds.length()));
                BlockPos valuePos = new BlockPos(x, y, z);
                if (!usedPositions.add(valuePos)) {
                    continue;
                }
                // The difference of two uniforms lies in (-1, 1) and clusters near 0, so
                // randomization 50 gives values between 0.5 and 1.5.
                double value = 1.0D + (random.nextDouble() - random.nextDouble()) * randomization / 100.0D;
                values.add(new DensityValue(value, x, y, z));
            }
            return values.isEmpty() ? unit() : new DensityField(List.copyOf(values));
        }

        /**
         * The weight is 1/d^8, since the squared distance is squared twice. At integer coordinates
         * only an exact hit falls under 1e-4 and returns that point's value. With points of value
         * 1.2 at distance 1 and 0.8 at distance 2, the weights are 1 and 1/256, and the blend is
         * about 1.198.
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
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                double distance = distanceSquared * distanceSquared;
                distance *= distance;
                if (distance <= 1.0E-4D) {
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

    /**
     * cleared includes foliage removals, and considered is the full cloud size.
     */
    public record Result(int cleared, int skipped, int considered, Settings settings) {
        private static Result empty(Settings settings) {
            return new Result(0, 0, 0, settings);
        }
    }

    public record Settings(boolean enabled, double expansionDistance, double randomization,
                           String sourceExpression, String destExpression) {
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report) {
            return parse(structure, report, "");
        }

        /**
         * Any runtime failure, such as bad JSON, a non-object root or a non-numeric distance,
         * disables cleanup with a report instead of propagating.
         */
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report, String generationType) {
            try {
                JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
                JsonObject naturalAirTransformer = findNaturalAirTransformer(getObject(root, "transformer"), generationType)
                        .orElse(null);
                if (naturalAirTransformer == null) {
                    return disabled();
                }

                String sourceExpression = getString(naturalAirTransformer, "sourceExpression", "");
                String destExpression = getString(naturalAirTransformer, "destExpression", DEFAULT_DEST_EXPRESSION);
                double expansionDistance = getDouble(naturalAirTransformer, "naturalExpansionDistance", DEFAULT_EXPANSION_DISTANCE);
                double randomization = getDouble(naturalAirTransformer, "naturalExpansionRandomization", 0.0D);
                // A source that does not name generic space with metadata 1 disables cleanup
                // without any report.
                if (!supportsNaturalAirSource(sourceExpression)) {
                    return disabled();
                }
                // An unrecognised dest expression keeps cleanup enabled and only adds a report
                // entry.
                if (!supportsDestExpression(destExpression)) {
                    report.recordInternalMarker("naturalAir", 0,
                            "unsupported naturalAir transformer destExpression '" + destExpression + "'; clearing replaceable/foliage compatibility subset only");
                }
                return new Settings(true, expansionDistance, randomization, sourceExpression, destExpression);
            } catch (RuntimeException e) {
                report.recordInternalMarker("naturalAir", 0,
                        "could not parse naturalAir transformer; cleanup disabled: " + e.getMessage());
                return disabled();
            }
        }

        private static Settings disabled() {
            return new Settings(false, 0.0D, 0.0D, "", "");
        }
    }

    /**
     * A wrapper of type naturalair yields its inner transformer object, or itself if it has none.
     * Otherwise the search goes depth-first into data.transformers and returns the first match.
     * With a generation type given, a data block whose environmentMatcher fails cuts off that
     * whole subtree.
     */
    private static Optional<JsonObject> findNaturalAirTransformer(JsonObject wrapper, String generationType) {
        if (wrapper == null) {
            return Optional.empty();
        }
        String type = normalize(getString(wrapper, "type", ""));
        JsonObject transformer = getObject(wrapper, "transformer");
        if ("naturalair".equals(type)) {
            return Optional.ofNullable(transformer == null ? wrapper : transformer);
        }
        JsonObject searchRoot = transformer == null ? wrapper : transformer;
        JsonObject data = getObject(searchRoot, "data");
        if (data != null && generationType != null && !generationType.isBlank()
                && !LegacyGenerationEnvironment.matches(getString(data, "environmentMatcher", ""), generationType)) {
            return Optional.empty();
        }
        JsonArray transformers = data == null ? null : getArray(data, "transformers");
        if (transformers == null) {
            return Optional.empty();
        }
        for (JsonElement element : transformers) {
            if (!element.isJsonObject()) {
                continue;
            }
            Optional<JsonObject> found = findNaturalAirTransformer(element.getAsJsonObject(), generationType);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /**
     * Matching is by substring after lowercasing, so both a generic-space name and a metadata
     * marker of 1 must appear somewhere in the text.
     */
    private static boolean supportsNaturalAirSource(String sourceExpression) {
        String normalized = normalize(sourceExpression);
        return (normalized.contains("generic_space") || normalized.contains("negativespace"))
                && (normalized.contains("metadata=1")
                || normalized.contains("#1"));
    }

    /**
     * After trimming and lowercasing the whole string must match exactly, including the single
     * spaces around the bar.
     */
    private static boolean supportsDestExpression(String destExpression) {
        String normalized = normalize(destExpression);
        return normalized.isBlank()
                || "is:replaceable | is:foliage".equals(normalized)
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
     * Any primitive is accepted, so a numeric value comes back as its text; missing or
     * non-primitive members give the fallback.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * A non-numeric string primitive throws here, and Settings.parse catches it.
     */
    private static double getDouble(JsonObject object, String key, double fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
