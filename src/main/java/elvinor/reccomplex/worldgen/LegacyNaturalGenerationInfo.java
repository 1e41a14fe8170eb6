package elvinor.reccomplex.worldgen;

import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getArray;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getDouble;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getInt;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getObject;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getString;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.normalize;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.legacy.LegacyStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Natural generation metadata from a legacy structure.json. parse never throws. On any problem it
 * returns an instance with naturalGenerationPresent false and the reason in warnings.
 * The placement (kind, offsets, rays, match factors) follows from the placer preset name alone,
 * which is all the metadata editor writes; inline placers are not read.
 */
public record LegacyNaturalGenerationInfo(boolean naturalGenerationPresent, String generationCategory, double generationWeight,
                                          int baseline, List<BiomeWeight> biomeWeights, String dimensionWeightsPreset,
                                          List<DimensionWeight> dimensionWeights, String placerPreset, String sourceExpression,
                                          List<String> warnings) {

    private static final String SURFACE_DEST = "blocks:movement & !is:foliage";

    public LegacyNaturalGenerationInfo {
        generationCategory = generationCategory == null ? "" : generationCategory;
        biomeWeights = List.copyOf(biomeWeights);
        dimensionWeightsPreset = dimensionWeightsPreset == null ? "" : dimensionWeightsPreset;
        dimensionWeights = List.copyOf(dimensionWeights);
        placerPreset = placerPreset == null ? "" : placerPreset;
        sourceExpression = sourceExpression == null ? "" : sourceExpression;
        warnings = List.copyOf(warnings);
    }

    public boolean placementSupported() {
        return supportedPreset(placerPreset);
    }

    /**
     * nether_surface takes a fixed band above the sea level (the lava sea) and lets its match
     * factors pick the line; the other presets follow the terrain surface.
     */
    public PlacementKind placementKind() {
        return nether() ? PlacementKind.SEA_LEVEL : PlacementKind.SURFACE;
    }

    public int minYOffset() {
        return 0;
    }

    public int maxYOffset() {
        return nether() ? 64 : 0;
    }

    public SurfaceRayKind surfaceRayKind() {
        return nether() ? SurfaceRayKind.NONE : SurfaceRayKind.AVERAGE;
    }

    public String surfaceDestExpression() {
        return nether() ? "" : SURFACE_DEST;
    }

    /**
     * The surface presets follow the terrain with one explicit factor, so the footprint's height
     * spread is checked. half_buried then sinks the structure from the surface line by anything
     * up to its full height, half on average. nether_surface uses the implicit factor built from
     * the fields above.
     */
    public List<PlacementFactor> placementFactors() {
        return switch (normalize(placerPreset)) {
            case "surface" -> List.of(surfaceFactor(List.of()));
            case "half_buried" -> List.of(surfaceFactor(List.of(new LimitRay(RayKind.AVERAGE, null, false, 0, null),
                    new LimitRay(RayKind.DYNAMIC_MOVE, PlacementKind.STRUCTURE_HEIGHT, false, 0, 1.0D))));
            default -> List.of();
        };
    }

    /**
     * nether_surface wants the natural floor markers in netherrack and the rest of the structure
     * in air.
     */
    public List<MatchFactor> matchFactors() {
        if (!nether()) {
            return List.of();
        }
        return List.of(new MatchFactor(1.0D, "reccomplex:naturalFloor & #0", "netherrack", requiredConformity()),
                new MatchFactor(1.0D, "!(reccomplex:naturalFloor | reccomplex:negativeSpace)", "air", requiredConformity()));
    }

    public double requiredConformity() {
        return 0.8D;
    }

    public boolean waterBiomesExcluded() {
        return biomeWeights.stream().anyMatch(weight -> "$water".equals(normalize(weight.expression())) && weight.weight() <= 0.0D);
    }

    public double dimensionWeight(ResourceKey<Level> dimension) {
        return dimensionWeight(dimension.m_135782_().toString());
    }

    /**
     * Without explicit rules the preset decides: "all" allows every dimension, "nether" and "end"
     * only theirs, anything else only the overworld. With rules, the first matching expression
     * wins, else 0.
     */
    public double dimensionWeight(String dimensionId) {
        if (dimensionWeights.isEmpty()) {
            String allowed = switch (normalize(dimensionWeightsPreset)) {
                case "all" -> dimensionId;
                case "nether" -> "minecraft:the_nether";
                case "end" -> "minecraft:the_end";
                default -> "minecraft:overworld";
            };
            return allowed.equals(dimensionId) ? 1.0D : 0.0D;
        }
        for (DimensionWeight weight : dimensionWeights) {
            if (matchesDimensionExpression(weight.expression(), dimensionId)) {
                return weight.weight();
            }
        }
        return 0.0D;
    }

    public static boolean matchesOverworldDimensionExpression(String expression) {
        return matchesDimensionExpression(expression, "minecraft:overworld");
    }

    /**
     * A blank expression matches every dimension. Tokens are $TYPE (the legacy dimension types
     * the editor writes), a dimension id, or a legacy numeric id (0, -1, 1), combined with !, &,
     * | and parentheses.
     */
    private static boolean matchesDimensionExpression(String expression, String dimensionId) {
        String normalized = normalize(expression);
        if (normalized.isEmpty()) {
            return true;
        }
        DimensionExpression parser = new DimensionExpression(normalized, dimensionId);
        boolean result = parser.or();
        parser.skipWhitespace();
        return parser.index >= normalized.length() && result;
    }

    public static LegacyNaturalGenerationInfo defaultDecorationPlacement() {
        return new LegacyNaturalGenerationInfo(false, "decoration", 1.0D, 0, List.of(), "", List.of(), "surface", "", List.of());
    }

    /**
     * Reads a decoration entry's generationInfo (placerPreset, baseline, sourceExpression) as a
     * placement; an unsupported preset adds a warning.
     */
    public static LegacyNaturalGenerationInfo decorationPlacement(JsonObject generationInfo, List<String> warnings) {
        LegacyNaturalGenerationInfo placement = read(generationInfo, new ArrayList<>());
        warnings.addAll(placement.warnings());
        return placement;
    }

    /**
     * Only the first object entry whose "type" equals "natural" (case-insensitive) is read.
     */
    public static LegacyNaturalGenerationInfo parse(LegacyStructure structure) {
        List<String> warnings = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            JsonArray generationInfos = getArray(root, "generationInfos");
            if (generationInfos == null) {
                return missing(warnings, "structure.json has no generationInfos array");
            }
            for (JsonElement element : generationInfos) {
                if (!element.isJsonObject() || !"natural".equalsIgnoreCase(getString(element.getAsJsonObject(), "type", ""))) {
                    continue;
                }
                JsonObject generationInfo = getObject(element.getAsJsonObject(), "generationInfo");
                if (generationInfo == null) {
                    return missing(warnings, "natural generation entry has no generationInfo object");
                }
                return read(generationInfo, warnings);
            }
            return missing(warnings, "structure.json has no natural generation entry");
        } catch (RuntimeException e) {
            return missing(warnings, "could not parse legacy natural generation metadata: " + e.getMessage());
        }
    }

    private static LegacyNaturalGenerationInfo read(JsonObject generationInfo, List<String> warnings) {
        String placerPreset = getString(generationInfo, "placerPreset", "");
        if (!supportedPreset(placerPreset)) {
            warnings.add(placerPreset.isBlank()
                    ? "legacy natural entry has no placerPreset; inline placers are not supported"
                    : "unsupported legacy placer preset '" + placerPreset + "'");
        }
        return new LegacyNaturalGenerationInfo(true,
                getString(generationInfo, "generationCategory", "decoration"),
                getDouble(generationInfo, "generationWeight", 1.0D),
                getInt(generationInfo, "baseline", 0),
                biomeWeights(generationInfo),
                getString(generationInfo, "dimensionWeightsPreset", ""),
                dimensionWeights(generationInfo),
                placerPreset,
                getString(generationInfo, "sourceExpression", ""),
                warnings);
    }

    private static LegacyNaturalGenerationInfo missing(List<String> warnings, String warning) {
        warnings.add(warning);
        return new LegacyNaturalGenerationInfo(false, "", 0.0D, 0, List.of(), "", List.of(), "", "", warnings);
    }

    private static boolean supportedPreset(String placerPreset) {
        return switch (normalize(placerPreset)) {
            case "surface", "half_buried", "nether_surface" -> true;
            default -> false;
        };
    }

    private PlacementFactor surfaceFactor(List<LimitRay> rays) {
        return new PlacementFactor(1.0D, PlacementKind.SURFACE, baseline, 0, 0, SurfaceRayKind.AVERAGE, SURFACE_DEST, rays);
    }

    private boolean nether() {
        return "nether_surface".equals(normalize(placerPreset));
    }

    private static List<BiomeWeight> biomeWeights(JsonObject generationInfo) {
        List<BiomeWeight> weights = new ArrayList<>();
        JsonArray generationBiomes = getArray(generationInfo, "generationBiomes");
        for (JsonElement element : generationBiomes == null ? new JsonArray() : generationBiomes) {
            if (element.isJsonObject()) {
                weights.add(new BiomeWeight(getString(element.getAsJsonObject(), "biomes", ""), getDouble(element.getAsJsonObject(), "weight", 1.0D)));
            }
        }
        return weights;
    }

    private static List<DimensionWeight> dimensionWeights(JsonObject generationInfo) {
        List<DimensionWeight> weights = new ArrayList<>();
        JsonArray generationDimensions = getArray(generationInfo, "generationDimensions");
        for (JsonElement element : generationDimensions == null ? new JsonArray() : generationDimensions) {
            if (element.isJsonObject()) {
                JsonObject matcher = element.getAsJsonObject();
                weights.add(new DimensionWeight(getString(matcher, "dimensions", getString(matcher, "dimensionID", "")), getDouble(matcher, "weight", 1.0D)));
            }
        }
        return weights;
    }

    /**
     * Legacy dimension types of the three vanilla dimensions, as the editor's presets use them;
     * any other dimension is uncategorized.
     */
    private static boolean matchesDimensionToken(String dimensionId, String token) {
        if (token.startsWith("$")) {
            Set<String> types = switch (dimensionId) {
                case "minecraft:overworld" -> Set.of("earth", "no_top_limit", "bottom_limit", "infinite");
                case "minecraft:the_nether" -> Set.of("hell", "top_limit", "bottom_limit");
                case "minecraft:the_end" -> Set.of("ender", "no_top_limit", "no_bottom_limit");
                default -> Set.of("uncategorized");
            };
            return types.contains(token.substring(1));
        }
        String id = switch (token) {
            case "0" -> "minecraft:overworld";
            case "-1" -> "minecraft:the_nether";
            case "1" -> "minecraft:the_end";
            default -> token.contains(":") ? token : "minecraft:" + token;
        };
        return id.equals(dimensionId);
    }

    public record BiomeWeight(String expression, double weight) {
    }

    public record DimensionWeight(String expression, double weight) {
    }

    /**
     * A ray moves the candidate line: DYNAMIC jumps to dynamicPosition, DYNAMIC_MOVE moves by it
     * (up or down), MOVE by distance, AVERAGE and MATCHER to the surface line. A non-null weight
     * makes the span it travelled a candidate range.
     */
    public record LimitRay(RayKind rayKind, PlacementKind dynamicPosition, boolean up, int distance, Double weight) {
    }

    public record MatchFactor(double priority, String sourceExpression, String destExpression, double requiredConformity) {
    }

    public record PlacementFactor(double priority, PlacementKind kind, int baseline, int minYOffset, int maxYOffset,
                                  SurfaceRayKind surfaceRayKind, String surfaceDestExpression, List<LimitRay> rays) {
    }

    public enum PlacementKind {
        BEDROCK, SEA_LEVEL, WORLD_HEIGHT, STRUCTURE_HEIGHT, SURFACE, UNDERWATER_FLOOR, LIQUID_SURFACE;

        public boolean surfaceBased() {
            return this == SURFACE || this == UNDERWATER_FLOOR || this == LIQUID_SURFACE;
        }
    }

    public enum RayKind {
        DYNAMIC, DYNAMIC_MOVE, MOVE, AVERAGE, MATCHER
    }

    public enum SurfaceRayKind {
        NONE, AVERAGE
    }

    // Recursive-descent evaluator for dimension expressions: tokens, '!', '&', '|' and parentheses
    private static final class DimensionExpression {
        private final String expression;
        private final String dimensionId;
        private int index;

        private DimensionExpression(String expression, String dimensionId) {
            this.expression = expression;
            this.dimensionId = dimensionId;
        }

        private boolean or() {
            boolean result = and();
            while (consume('|')) {
                boolean right = and();
                result = result || right;
            }
            return result;
        }

        private boolean and() {
            boolean result = unary();
            while (consume('&')) {
                boolean right = unary();
                result = result && right;
            }
            return result;
        }

        private boolean unary() {
            if (consume('!')) {
                return !unary();
            }
            if (consume('(')) {
                boolean result = or();
                consume(')');
                return result;
            }
            skipWhitespace();
            int start = index;
            while (index < expression.length() && !Character.isWhitespace(expression.charAt(index)) && "|&()!".indexOf(expression.charAt(index)) < 0) {
                index++;
            }
            return index > start && matchesDimensionToken(dimensionId, expression.substring(start, index));
        }

        private boolean consume(char c) {
            skipWhitespace();
            if (index < expression.length() && expression.charAt(index) == c) {
                index++;
                return true;
            }
            return false;
        }

        private void skipWhitespace() {
            while (index < expression.length() && Character.isWhitespace(expression.charAt(index))) {
                index++;
            }
        }
    }
}
