/*
 * Reads the decoration entry from a legacy structure's JSON into an immutable record that world
 * generation can query for placement decisions. `parse` scans the `generationInfos` array and
 * takes the first entry whose type is "decoration". It reads that entry's nested `generationInfo`
 * into a type, a weight, biome and dimension matchers, a spawn shift and placement info, and
 * collects warnings into one shared list. Absent data or a runtime failure produces a "missing"
 * record instead of an exception. Callers then use `supported`, `biomeWeight`,
 * `overworldDimensionWeight` and `transformedSpawnShift`, while the static accessors at the end
 * return fallbacks rather than throwing on absent or wrongly typed keys.
 */
package elvinor.reccomplex.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public record LegacyDecorationGenerationInfo(boolean decorationGenerationPresent, DecorationType type, double generationWeight,
                                             List<LegacyNaturalGenerationInfo.BiomeWeight> biomeWeights,
                                             String dimensionWeightsPreset,
                                             List<LegacyNaturalGenerationInfo.DimensionWeight> dimensionWeights,
                                             BlockPos spawnShift, LegacyNaturalGenerationInfo placementInfo,
                                             List<String> warnings) {

    /**
     * Replaces null scalars with defaults so their accessors never return null. `List.copyOf`
     * throws `NullPointerException` on a null list or a null element, so callers must pass
     * non-null lists.
     */
    public LegacyDecorationGenerationInfo {
        type = type == null ? DecorationType.UNSUPPORTED : type;
        dimensionWeightsPreset = dimensionWeightsPreset == null ? "" : dimensionWeightsPreset;
        biomeWeights = List.copyOf(biomeWeights);
        dimensionWeights = List.copyOf(dimensionWeights);
        spawnShift = spawnShift == null ? BlockPos.f_121853_ : spawnShift;
        placementInfo = placementInfo == null ? LegacyNaturalGenerationInfo.defaultDecorationPlacement() : placementInfo;
        warnings = List.copyOf(warnings);
    }

    /**
     * All four conditions must hold. A record built by `missing` has weight 0.0, so it is never
     * supported; an unsupported type or a zero overworld weight also rejects it.
     */
    public boolean supported() {
        return decorationGenerationPresent && type.supported() && generationWeight > 0.0D && overworldAllowed();
    }

    /**
     * An empty matcher list admits every biome at weight 1.0. Otherwise the first matching
     * expression in list order decides, so later entries never override earlier ones, and a biome
     * that no entry matches gets 0.0.
     */
    public double biomeWeight(Holder<Biome> biome) {
        if (biomeWeights.isEmpty()) {
            return 1.0D;
        }
        for (LegacyNaturalGenerationInfo.BiomeWeight weight : biomeWeights) {
            if (LegacyNaturalGenerationSelector.matchesBiomeExpression(biome, weight.expression())) {
                return weight.weight();
            }
        }
        return 0.0D;
    }

    /**
     * The preset is consulted only when there are no explicit dimension matchers. For example, "
     * Nether " normalizes to "nether" and yields 0.0, while an empty or unknown preset yields 1.0.
     * When matchers exist, the preset is ignored, the first overworld match wins, and no match
     * yields 0.0.
     */
    public double overworldDimensionWeight() {
        String normalizedPreset = normalize(dimensionWeightsPreset);
        if (dimensionWeights.isEmpty()) {
            return switch (normalizedPreset) {
                case "nether", "end" -> 0.0D;
                default -> 1.0D;
            };
        }
        for (LegacyNaturalGenerationInfo.DimensionWeight weight : dimensionWeights) {
            if (LegacyNaturalGenerationInfo.matchesOverworldDimensionExpression(weight.expression())) {
                return weight.weight();
            }
        }
        return 0.0D;
    }

    public boolean overworldAllowed() {
        return overworldDimensionWeight() > 0.0D;
    }

    /**
     * Only rotation steps 0 to 3 produce a shifted position; any other value returns `f_121853_`.
     * The `m_123342_` component always passes through unchanged, and the mirror flips the sign of
     * the `m_123341_` component in every case. For example, with steps 1, no mirror and a shift
     * read as (a, b, c) through `m_123341_`, `m_123342_` and `m_123343_`, the result is (-c, b,
     * a).
     */
    public BlockPos transformedSpawnShift(LegacyPlacementTransform transform) {
        return switch (transform.rotationSteps()) {
            case 0 -> new BlockPos(transform.mirrorX() ? -spawnShift.m_123341_() : spawnShift.m_123341_(),
                    spawnShift.m_123342_(),
                    spawnShift.m_123343_());
            case 1 -> new BlockPos(-spawnShift.m_123343_(),
                    spawnShift.m_123342_(),
                    transform.mirrorX() ? -spawnShift.m_123341_() : spawnShift.m_123341_());
            case 2 -> new BlockPos(transform.mirrorX() ? spawnShift.m_123341_() : -spawnShift.m_123341_(),
                    spawnShift.m_123342_(),
                    -spawnShift.m_123343_());
            case 3 -> new BlockPos(spawnShift.m_123343_(),
                    spawnShift.m_123342_(),
                    transform.mirrorX() ? spawnShift.m_123341_() : -spawnShift.m_123341_());
            default -> BlockPos.f_121853_;
        };
    }

    /**
     * Only the first decoration entry counts. If that entry lacks a `generationInfo` object, the
     * method returns `missing` without trying later entries. The catch covers malformed JSON and a
     * root that is not an object, where `getAsJsonObject` throws.
     */
    public static LegacyDecorationGenerationInfo parse(LegacyStructure structure) {
        List<String> warnings = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            JsonArray generationInfos = getArray(root, "generationInfos");
            if (generationInfos == null) {
                return missing(warnings, "structure.json has no generationInfos array");
            }
            for (JsonElement element : generationInfos) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject generationInfoEntry = element.getAsJsonObject();
                // The type comparison ignores case, and entries without a string type fall back to
                // "", so they are skipped.
                if (!"decoration".equalsIgnoreCase(getString(generationInfoEntry, "type", ""))) {
                    continue;
                }
                JsonObject generationInfo = getObject(generationInfoEntry, "generationInfo");
                if (generationInfo == null) {
                    return missing(warnings, "decoration generation entry has no generationInfo object");
                }
                DecorationType type = DecorationType.from(getString(generationInfo, "type", ""));
                // An unknown type still yields a present record carrying a warning; `supported()`
                // reports it as false later.
                if (!type.supported()) {
                    warnings.add("unsupported legacy decoration type '" + getString(generationInfo, "type", "") + "'");
                }
                BlockPos spawnShift = new BlockPos(getInt(generationInfo, "spawnShiftX", 0),
                        getInt(generationInfo, "spawnShiftY", 0),
                        getInt(generationInfo, "spawnShiftZ", 0));
                // Receives the same warnings list, so anything it adds ends up in the returned
                // record.
                LegacyNaturalGenerationInfo placementInfo = LegacyNaturalGenerationInfo.decorationPlacement(generationInfo, warnings);
                return new LegacyDecorationGenerationInfo(true,
                        type,
                        getDouble(generationInfo, "generationWeight", 1.0D),
                        biomeWeights(generationInfo),
                        getString(generationInfo, "dimensionWeightsPreset", ""),
                        dimensionWeights(generationInfo),
                        spawnShift,
                        placementInfo,
                        warnings);
            }
            return missing(warnings, "structure.json has no decoration generation entry");
        } catch (RuntimeException e) {
            return missing(warnings, "could not parse legacy decoration metadata: " + e.getMessage());
        }
    }

    /**
     * Appends its message to the caller's list, so warnings gathered before the failure are kept
     * alongside it.
     */
    private static LegacyDecorationGenerationInfo missing(List<String> warnings, String warning) {
        warnings.add(warning);
        return new LegacyDecorationGenerationInfo(false, DecorationType.UNSUPPORTED, 0.0D, List.of(),
                "", List.of(), BlockPos.f_121853_, LegacyNaturalGenerationInfo.defaultDecorationPlacement(), warnings);
    }

    /**
     * Array entries that are not objects are skipped. An absent biome string becomes "", and an
     * absent weight defaults to 1.0.
     */
    private static List<LegacyNaturalGenerationInfo.BiomeWeight> biomeWeights(JsonObject generationInfo) {
        JsonArray generationBiomes = getArray(generationInfo, "generationBiomes");
        if (generationBiomes == null) {
            return List.of();
        }
        List<LegacyNaturalGenerationInfo.BiomeWeight> weights = new ArrayList<>();
        for (JsonElement element : generationBiomes) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject matcher = element.getAsJsonObject();
            weights.add(new LegacyNaturalGenerationInfo.BiomeWeight(getString(matcher, "biomes", ""),
                    getDouble(matcher, "weight", 1.0D)));
        }
        return weights;
    }

    private static List<LegacyNaturalGenerationInfo.DimensionWeight> dimensionWeights(JsonObject generationInfo) {
        JsonArray generationDimensions = getArray(generationInfo, "generationDimensions");
        if (generationDimensions == null) {
            return List.of();
        }
        List<LegacyNaturalGenerationInfo.DimensionWeight> weights = new ArrayList<>();
        for (JsonElement element : generationDimensions) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject matcher = element.getAsJsonObject();
            // "dimensions" takes priority, "dimensionID" is the fallback, and "" is used when both
            // are absent.
            weights.add(new LegacyNaturalGenerationInfo.DimensionWeight(
                    getString(matcher, "dimensions", getString(matcher, "dimensionID", "")),
                    getDouble(matcher, "weight", 1.0D)));
        }
        return weights;
    }

    static JsonObject getObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    static JsonArray getArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * A numeric or boolean primitive is returned in its string form; arrays, objects and JSON null
     * all give the fallback.
     */
    static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * The catch covers strings that do not parse as numbers, so a weight of "abc" yields the
     * fallback.
     */
    static double getDouble(JsonObject object, String key, double fallback) {
        JsonElement element = object == null ? null : object.get(key);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Like `getDouble`, a string value that cannot be parsed as an integer yields the fallback
     * instead of aborting `parse`.
     */
    static int getInt(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * `Locale.ROOT` keeps lowercasing independent of the default locale, so the switch labels in
     * this file match reliably.
     */
    static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public enum DecorationType {
        TREE,
        BIG_MUSHROOM,
        CACTUS,
        DESERT_WELL,
        FOSSIL,
        UNSUPPORTED;

        public boolean supported() {
            return this != UNSUPPORTED;
        }

        /**
         * Matching happens after trimming and lowercasing, so "Big_Shroom" maps to `BIG_MUSHROOM`.
         * A null or unknown string becomes `UNSUPPORTED`.
         */
        public static DecorationType from(String type) {
            return switch (normalize(type)) {
                case "tree" -> TREE;
                case "big_mushroom", "big_shroom" -> BIG_MUSHROOM;
                case "cactus" -> CACTUS;
                case "desert_well" -> DESERT_WELL;
                case "fossil" -> FOSSIL;
                default -> UNSUPPORTED;
            };
        }
    }
}
