/*
 * Detects whether a legacy structure's JSON contains a negative-space transformer whose source
 * expression targets plain air, and exposes the answer as a flag for placement. parse walks the
 * whole parsed tree once and stores the result in the record. preservesPlainAir then combines that
 * flag with the placement mode, so the JSON is never read again for each placement.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;

public record LegacyTransformerSemantics(boolean airIsNegativeSpace) {
    /**
     * Any runtime failure while parsing yields a record with the flag off rather than an error.
     * This covers malformed JSON and a root that is not an object.
     */
    public static LegacyTransformerSemantics parse(LegacyStructure structure) {
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            return new LegacyTransformerSemantics(containsAirNegativeSpaceTransformer(root));
        } catch (RuntimeException e) {
            return new LegacyTransformerSemantics(false);
        }
    }

    public boolean preservesPlainAir(LegacyPlacementSettings settings) {
        return settings.mode() == LegacyPlacementSettings.Mode.COMPATIBILITY && airIsNegativeSpace;
    }

    /**
     * Depth-first search over array elements and object values that stops at the first match.
     * Primitives and nulls never match, so a qualifying transformer may sit at any nesting depth.
     */
    private static boolean containsAirNegativeSpaceTransformer(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                if (containsAirNegativeSpaceTransformer(child)) {
                    return true;
                }
            }
            return false;
        }
        if (!element.isJsonObject()) {
            return false;
        }

        JsonObject object = element.getAsJsonObject();
        if (isNegativeSpaceTransformer(object) && targetsPlainAir(transformerPayload(object))) {
            return true;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (containsAirNegativeSpaceTransformer(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNegativeSpaceTransformer(JsonObject object) {
        return "negativespace".equals(normalize(getString(object, "type", "")));
    }

    /**
     * The expression is read from a nested "transformer" object when one exists; otherwise it is
     * read from the wrapper object itself.
     */
    private static JsonObject transformerPayload(JsonObject wrapper) {
        JsonElement element = wrapper.get("transformer");
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : wrapper;
    }

    /**
     * Matching is exact after trimming, lower-casing and removing all whitespace. For example, "
     * Block = Minecraft:Air " becomes "block=minecraft:air" and matches, while
     * "minecraft:cave_air" matches none of the seven forms.
     */
    private static boolean targetsPlainAir(JsonObject transformer) {
        String expression = normalizeExpression(getString(transformer, "sourceExpression", ""));
        return "air".equals(expression)
                || "minecraft:air".equals(expression)
                || "is:air".equals(expression)
                || "id=air".equals(expression)
                || "id=minecraft:air".equals(expression)
                || "block=air".equals(expression)
                || "block=minecraft:air".equals(expression);
    }

    /**
     * Returns the fallback for a null object, a missing key, or an array or object stored under
     * the key.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeExpression(String value) {
        return normalize(value).replaceAll("\\s+", "");
    }
}
