/*
 * Reads a structure's JSON and walks the whole tree, collecting each object whose "type" is
 * propertyReplace, ignoring case and surrounding spaces. Each such object's "transformer" becomes
 * a Rule holding a source matcher and a property name and value. Rules.apply runs the supported
 * rules in collection order against a legacy block id and metadata, so a later rule on the same
 * property overwrites an earlier one. A parse failure is recorded in the report and yields an
 * empty rule set instead of an exception.
 */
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

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Parses Recurrent Complex {@code propertyReplace} transformers from a structure's JSON tree.
 */
public final class LegacyPropertyReplaceTransformer
{
    private LegacyPropertyReplaceTransformer()
    {
    }

    public static Rules parse(LegacyStructure structure, LegacyConversionReport report)
    {
        try
        {
            // getAsJsonObject throws if the root is not an object; that failure, like malformed
            // JSON, is handled by the catch below.
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            collectRules(root, rules, report);
            return new Rules(rules);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure is logged against the structure id, and placement goes on with
            // no property rules rather than aborting.
            report.recordUnresolvedNbt(structure.id(), "could not parse propertyReplace transformers: " + e.getMessage());
            return new Rules(List.of());
        }
    }

    /**
     * Depth-first over arrays and over every value of every object. Primitives and nulls end the
     * branch.
     */
    private static void collectRules(JsonElement element, List<Rule> rules, LegacyConversionReport report)
    {
        if (element == null || element.isJsonNull())
            return;
        if (element.isJsonArray())
        {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array)
                collectRules(child, rules, report);
            return;
        }
        if (!element.isJsonObject())
            return;

        JsonObject object = element.getAsJsonObject();
        // A missing or non-primitive type falls back to "", which never matches, so only explicit
        // propertyReplace entries produce rules.
        if ("propertyreplace".equals(normalize(getString(object, "type", ""))))
        {
            JsonObject transformer = getObject(object, "transformer");
            if (transformer != null)
                rules.add(parseRule(transformer));
        }

        // Recursion continues even after a match, so transformers nested anywhere, including
        // inside a matched one, are still collected.
        for (Map.Entry<String, JsonElement> entry : object.entrySet())
            collectRules(entry.getValue(), rules, report);
    }

    private static Rule parseRule(JsonObject transformer)
    {
        String sourceExpression = getString(transformer, "sourceExpression", "");
        // A blank expression matches every block instead of being compiled.
        LegacySimpleBlockExpression.SourceMatcher sourceMatcher = sourceExpression.isBlank()
                ? new AnySourceMatcher(sourceExpression)
                : LegacySimpleBlockExpression.compileSource(sourceExpression);
        String propertyName = getString(transformer, "propertyName", "");
        String propertyValue = getString(transformer, "propertyValue", "");
        // An empty reason is what makes Rule.supported() true, so the matcher's own verdict is
        // carried over through this string.
        String unsupportedReason = sourceMatcher.supported() ? "" : sourceMatcher.unsupportedReason();
        return new Rule(sourceExpression, sourceMatcher, propertyName, propertyValue, unsupportedReason);
    }

    public static Optional<BlockState> withProperty(BlockState state, String propertyName, String propertyValue)
    {
        // For blocks that have LeavesBlock.f_54419_, "decayable" is stored as the negated boolean.
        // "true" in any case sets it false; any other text, including "", sets it true.
        if ("decayable".equals(normalize(propertyName)) && state.m_61138_(LeavesBlock.f_54419_))
            return Optional.of(state.m_61124_(LeavesBlock.f_54419_, !Boolean.parseBoolean(propertyValue)));

        // Otherwise the name must match a property of the state exactly, case included. The first
        // match decides, and an unknown name gives an empty result.
        for (Property<?> property : state.m_61147_())
        {
            if (!property.m_61708_().equals(propertyName))
                continue;
            return withNamedProperty(state, property, propertyValue);
        }
        return Optional.empty();
    }

    private static Optional<BlockState> withNamedProperty(BlockState state, Property<?> property, String propertyValue)
    {
        // Passing the wildcard property into a generic method captures its value type as T, so the
        // typed setter call can compile.
        return withTypedProperty(state, property, propertyValue);
    }

    private static <T extends Comparable<T>> Optional<BlockState> withTypedProperty(BlockState state, Property<T> property, String propertyValue)
    {
        // Values are compared by their string form, exactly. No matching value gives an empty
        // result, and apply then keeps the previous state.
        return property.m_6908_().stream()
                .filter(value -> property.m_6940_(value).equals(propertyValue))
                .findFirst()
                .map(value -> state.m_61124_(property, value));
    }

    private static JsonObject getObject(JsonObject object, String key)
    {
        return object != null && object.has(key) && object.get(key).isJsonObject()
                ? object.getAsJsonObject(key)
                : null;
    }

    private static String getString(JsonObject object, String key, String fallback)
    {
        // Objects, arrays and JSON null give the fallback, while numbers and booleans come back as
        // their string form.
        return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString()
                : fallback;
    }

    private static String normalize(String value)
    {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public record Rules(List<Rule> rules)
    {
        public Rules
        {
            // Copies into an unmodifiable list, which also rejects null elements.
            rules = List.copyOf(rules);
        }

        public BlockState apply(String legacyBlockId, int metadata, BlockState state)
        {
            BlockState transformed = state;
            for (Rule rule : rules)
            {
                // Unsupported rules and non-matching blocks are skipped. A property that is
                // missing or can't be set leaves the state as it was, so the chain never fails.
                if (rule.supported() && rule.sourceMatcher().matches(legacyBlockId, metadata))
                    transformed = withProperty(transformed, rule.propertyName(), rule.propertyValue()).orElse(transformed);
            }
            return transformed;
        }

        public int supportedRuleCount()
        {
            return (int) rules.stream().filter(Rule::supported).count();
        }

        public int unsupportedRuleCount()
        {
            return rules.size() - supportedRuleCount();
        }
    }

    public record Rule(
            String sourceExpression,
            LegacySimpleBlockExpression.SourceMatcher sourceMatcher,
            String propertyName,
            String propertyValue,
            String unsupportedReason)
    {
        public boolean supported()
        {
            // A null or blank reason both count as supported.
            return unsupportedReason == null || unsupportedReason.isBlank();
        }
    }

    /**
     * Stands in for a blank source expression: it accepts every block id and metadata, and is
     * never unsupported.
     */
    record AnySourceMatcher(String expression) implements LegacySimpleBlockExpression.SourceMatcher
    {
        @Override
        public boolean matches(String legacyBlockId, int metadata)
        {
            return true;
        }

        @Override
        public boolean supported()
        {
            return true;
        }

        @Override
        public String unsupportedReason()
        {
            return "";
        }
    }
}
