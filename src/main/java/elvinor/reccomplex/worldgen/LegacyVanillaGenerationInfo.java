/*
 * Reads the vanilla generation entry from a legacy structure's JSON metadata into an immutable
 * record of weight, limits, spawn shift, front direction and biome expression. parse takes the
 * first generationInfos entry whose type is vanilla; a missing piece or a parse failure yields a
 * not-present record carrying a warning instead of throwing. supported() rejects absent,
 * zero-weight or vertical-front records. Biome checks delegate to the natural-generation
 * selector's matcher, and the spawn shift can be adjusted for a placement transform.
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
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public record LegacyVanillaGenerationInfo(
        boolean vanillaGenerationPresent,
        String id,
        double generationWeight,
        double minBaseLimit,
        double maxBaseLimit,
        double minScaledLimit,
        double maxScaledLimit,
        BlockPos spawnShift,
        Direction front,
        String biomeExpression,
        List<String> warnings) {
    /**
     * Null id, shift, front and biome expression are replaced by defaults, so later code never
     * sees them as null; the warning list must be non-null and is copied as unmodifiable.
     */
    public LegacyVanillaGenerationInfo {
        id = id == null ? "" : id;
        spawnShift = spawnShift == null ? BlockPos.f_121853_ : spawnShift;
        front = front == null ? Direction.NORTH : front;
        biomeExpression = biomeExpression == null ? "" : biomeExpression;
        warnings = List.copyOf(warnings);
    }

    public boolean supported() {
        // The front check matters only for records built directly, since parse yields only
        // horizontal fronts.
        return vanillaGenerationPresent
                && generationWeight > 0.0D
                && front.m_122434_() != Direction.Axis.Y;
    }

    public boolean biomeAllowed(Holder<Biome> biome) {
        return LegacyNaturalGenerationSelector.matchesBiomeExpression(biome, biomeExpression);
    }

    public BlockPos transformedSpawnShift(LegacyPlacementTransform transform) {
        // Only X and Z go through the transform, using a 1x1 footprint; the vertical shift is kept
        // as given.
        BlockPos shift = transform.local(spawnShift, 1, 1);
        return new BlockPos(shift.m_123341_(), spawnShift.m_123342_(), shift.m_123343_());
    }

    public static LegacyVanillaGenerationInfo parse(LegacyStructure structure) {
        List<String> warnings = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            JsonArray generationInfos = getArray(root, "generationInfos");
            if (generationInfos == null) {
                return missing(warnings, "structure.json has no generationInfos array");
            }
            // Non-object elements and entries of other types are skipped; the type match ignores
            // case.
            for (JsonElement element : generationInfos) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject generationInfoEntry = element.getAsJsonObject();
                if (!"vanilla".equalsIgnoreCase(getString(generationInfoEntry, "type", ""))) {
                    continue;
                }
                JsonObject generationInfo = getObject(generationInfoEntry, "generationInfo");
                if (generationInfo == null) {
                    // The first vanilla entry decides: if it lacks a generationInfo object, later
                    // vanilla entries are not examined.
                    return missing(warnings, "vanilla generation entry has no generationInfo object");
                }
                Direction front = front(getString(generationInfo, "front", "NORTH"), warnings);
                // Absent or unreadable fields fall back to weight 1, zero limits and zero shift,
                // so a bare vanilla entry still counts as supported.
                return new LegacyVanillaGenerationInfo(
                        true,
                        getString(generationInfo, "id", ""),
                        getDouble(generationInfo, "generationWeight", 1.0D),
                        getDouble(generationInfo, "minBaseLimit", 0.0D),
                        getDouble(generationInfo, "maxBaseLimit", 0.0D),
                        getDouble(generationInfo, "minScaledLimit", 0.0D),
                        getDouble(generationInfo, "maxScaledLimit", 0.0D),
                        new BlockPos(
                                getInt(generationInfo, "spawnShiftX", 0),
                                getInt(generationInfo, "spawnShiftY", 0),
                                getInt(generationInfo, "spawnShiftZ", 0)),
                        front,
                        getString(generationInfo, "biomeExpression", ""),
                        warnings);
            }
            return missing(warnings, "structure.json has no vanilla generation entry");
        } catch (RuntimeException e) {
            return missing(warnings, "could not parse legacy vanilla generation metadata: " + e.getMessage());
        }
    }

    private static LegacyVanillaGenerationInfo missing(List<String> warnings, String warning) {
        warnings.add(warning);
        // Zero weight makes supported() false for every missing record.
        return new LegacyVanillaGenerationInfo(false, "", 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, BlockPos.f_121853_, Direction.NORTH, "", warnings);
    }

    private static Direction front(String value, List<String> warnings) {
        // The match is trimmed and ignores case, so ' East ' gives EAST; anything else, including
        // up or down, adds a warning and falls back to north.
        return switch (normalize(value)) {
            case "north" -> Direction.NORTH;
            case "east" -> Direction.EAST;
            case "south" -> Direction.SOUTH;
            case "west" -> Direction.WEST;
            default -> {
                warnings.add("unsupported legacy vanilla front '" + value + "'; using north");
                yield Direction.NORTH;
            }
        };
    }

    /**
     * These getters return null instead of throwing when the object is null, the key is absent or
     * the value has another JSON type.
     */
    private static JsonObject getObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        // Any primitive is accepted, so a number or boolean comes back as its text.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static double getDouble(JsonObject object, String key, double fallback) {
        JsonElement element = object == null ? null : object.get(key);
        try {
            // A non-numeric string such as 'abc' throws on conversion and is caught, returning the
            // fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
