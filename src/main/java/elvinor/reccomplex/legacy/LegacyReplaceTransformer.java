package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Parses Recurrent Complex {@code replace} transformers from a structure's JSON tree. Each rule
 * swaps the blocks its source expression matches for one of its weighted destinations.
 */
public final class LegacyReplaceTransformer
{
    private LegacyReplaceTransformer()
    {
    }

    /**
     * Any runtime failure during parsing, such as malformed JSON or a root that is not an object,
     * is recorded for the structure. It yields an empty rule set, so placement continues without
     * replacements.
     */
    public static Rules parse(LegacyStructure structure, LegacyConversionReport report)
    {
        try
        {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            collectRules(root, rules);
            return new Rules(rules);
        }
        catch (RuntimeException e)
        {
            report.recordUnresolvedNbt(structure.id(), "could not parse replace transformers: " + e.getMessage());
            return new Rules(List.of());
        }
    }

    /**
     * Same walk as LegacyPropertyReplaceTransformer: depth-first, in document order, descending
     * into matching objects too. Type matching ignores case and surrounding spaces.
     */
    private static void collectRules(JsonElement element, List<Rule> rules)
    {
        if (element == null || element.isJsonNull())
            return;
        if (element.isJsonArray())
        {
            for (JsonElement child : element.getAsJsonArray())
                collectRules(child, rules);
            return;
        }
        if (!element.isJsonObject())
            return;

        JsonObject object = element.getAsJsonObject();
        if ("replace".equals(normalize(getString(object, "type", ""))))
        {
            JsonObject transformer = getObject(object, "transformer");
            // A replace entry without a transformer object adds no rule.
            if (transformer != null)
                rules.add(parseRule(transformer));
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet())
            collectRules(entry.getValue(), rules);
    }

    /**
     * "destination" is an array of {block, metadata, weight} objects; metadata defaults to 0 and
     * weight to 1. Entries without a block are skipped, and a rule left with none is unsupported.
     */
    private static Rule parseRule(JsonObject transformer)
    {
        String sourceExpression = getString(transformer, "sourceExpression", "");
        // A blank or missing sourceExpression matches every block.
        LegacySimpleBlockExpression.SourceMatcher sourceMatcher = sourceExpression.isBlank()
                ? new LegacyPropertyReplaceTransformer.AnySourceMatcher(sourceExpression)
                : LegacySimpleBlockExpression.compileSource(sourceExpression);

        List<WeightedDestination> destinations = new ArrayList<>();
        JsonElement destinationElement = transformer.get("destination");
        JsonArray destinationArray = destinationElement != null && destinationElement.isJsonArray() ? destinationElement.getAsJsonArray() : new JsonArray();
        for (JsonElement element : destinationArray)
        {
            if (!element.isJsonObject())
                continue;
            JsonObject destination = element.getAsJsonObject();
            String blockId = getString(destination, "block", "").trim();
            if (!blockId.isBlank())
            {
                destinations.add(new WeightedDestination(
                        new Destination(blockId, destination.has("metadata") ? destination.get("metadata").getAsInt() : 0),
                        destination.has("weight") ? destination.get("weight").getAsDouble() : 1.0D));
            }
        }

        String unsupportedReason = "";
        if (!sourceMatcher.supported())
            unsupportedReason = "unsupported replace source expression '" + sourceExpression + "': " + sourceMatcher.unsupportedReason();
        else if (destinations.isEmpty())
            unsupportedReason = "replace transformer has no destination blocks";
        return new Rule(sourceExpression, sourceMatcher, destinations, unsupportedReason);
    }

    private static JsonObject getObject(JsonObject object, String key)
    {
        return object != null && object.has(key) && object.get(key).isJsonObject()
                ? object.getAsJsonObject(key)
                : null;
    }

    private static String getString(JsonObject object, String key, String fallback)
    {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString()
                : fallback;
    }

    private static String normalize(String value)
    {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A fraction in [0, 1) that depends only on the seed and the position (a SplitMix64 mix).
     */
    private static double positionFraction(long placementSeed, BlockPos localPos)
    {
        long z = placementSeed + localPos.m_121878_() * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return (z >>> 11) * 0x1.0p-53;
    }

    public record Rules(List<Rule> rules)
    {
        public Rules
        {
            rules = List.copyOf(rules);
        }

        /**
         * The first supported rule whose source matches decides. Its destination is picked by
         * weight (negative weights count as zero, all zero picks evenly) from the seed and the
         * position alone, so a preview and a resumed placement choose the same blocks.
         */
        public Optional<Destination> replacementFor(String legacyBlockId, int metadata, BlockPos localPos, long placementSeed)
        {
            for (Rule rule : rules)
            {
                if (rule.supported() && rule.sourceMatcher().matches(legacyBlockId, metadata))
                    return Optional.of(rule.pick(positionFraction(placementSeed, localPos)));
            }
            return Optional.empty();
        }

        public int unsupportedRuleCount()
        {
            return (int) rules.stream().filter(rule -> !rule.supported()).count();
        }
    }

    public record Rule(
            String sourceExpression,
            LegacySimpleBlockExpression.SourceMatcher sourceMatcher,
            List<WeightedDestination> destinations,
            String unsupportedReason)
    {
        public Rule
        {
            destinations = List.copyOf(destinations);
        }

        /**
         * A null or blank reason counts as supported.
         */
        public boolean supported()
        {
            return unsupportedReason == null || unsupportedReason.isBlank();
        }

        private Destination pick(double fraction)
        {
            double total = destinations.stream().mapToDouble(destination -> Math.max(0, destination.weight())).sum();
            if (total <= 0)
                return destinations.get((int) (fraction * destinations.size())).destination();
            double cursor = fraction * total;
            for (WeightedDestination destination : destinations)
            {
                cursor -= Math.max(0, destination.weight());
                if (cursor < 0)
                    return destination.destination();
            }
            return destinations.get(destinations.size() - 1).destination();
        }
    }

    private record WeightedDestination(Destination destination, double weight)
    {
    }

    public record Destination(String blockId, int metadata)
    {
    }
}
