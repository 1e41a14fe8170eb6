/*
 * Reads a legacy structure's JSON for ensureBlocks transformers and checks the world at placement
 * targets against them. Parsing walks the whole JSON tree and turns each ensureBlocks object into
 * a Rule that pairs a compiled source matcher with one of a few destination matchers, or records
 * why either side is unsupported. Rules.evaluate then visits each block of the collection. For
 * each supported rule whose source matcher accepts the block id and metadata, it samples the state
 * at the origin shifted by that block's coordinates and tests it against the destination matcher.
 * The first failing target ends evaluation with a rejected Result, while unsupported rules are
 * only counted.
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

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * ensureBlocks transformers: use the existing source-expression subset and evaluate a
 * separate x/y/z -> destination-state predicate.
 */
public final class LegacyEnsureBlocksTransformer {
    private LegacyEnsureBlocksTransformer() {
    }

    /**
     * An empty generation type makes collectRules skip the environment filter, so every
     * ensureBlocks transformer is kept.
     */
    public static Rules parse(LegacyStructure structure) {
        return parse(structure, "");
    }

    public static Rules parse(LegacyStructure structure, String generationType) {
        // Any RuntimeException, such as malformed JSON or a root that is not an object, becomes a
        // single unsupported rule with blank expressions, so evaluate counts it instead of
        // throwing.
        try {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            List<Rule> rules = new ArrayList<>();
            collectRules(root, rules, LegacyGenerationTypes.normalize(generationType));
            return new Rules(rules);
        } catch (RuntimeException e) {
            return new Rules(List.of(Rule.unsupported("", "", "could not parse ensureBlocks transformers: " + e.getMessage())));
        }
    }

    public static boolean supportedSourceExpression(String expression) {
        return LegacySimpleBlockExpression.compileSource(expression).supported();
    }

    public static boolean supportedDestExpression(String expression) {
        return compileDestination(expression).supported();
    }

    /**
     * Arrays recurse into each child and primitives are ignored. An object rejected by the
     * environment filter returns before the recursion below, so transformers nested inside it are
     * dropped as well.
     */
    private static void collectRules(JsonElement element, List<Rule> rules, String generationType) {
        if (element == null || element.isJsonNull()) return;

        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) collectRules(child, rules, generationType);
            return;
        }
        if (!element.isJsonObject()) return;

        JsonObject object = element.getAsJsonObject();
        JsonObject payload = getObject(object, "transformer");
        // The environment matcher is read from "data" under "transformer" when that object exists,
        // and otherwise from "data" on the object itself.
        JsonObject searchRoot = payload == null ? object : payload;
        JsonObject data = getObject(searchRoot, "data");
        if (!generationType.isBlank() && data != null
                && !LegacyGenerationEnvironment.matches(getString(data, "environmentMatcher", ""), generationType))
            return;

        // The type is trimmed and lower-cased before comparing, so " EnsureBlocks " also matches.
        if ("ensureblocks".equals(normalize(getString(object, "type", "")))) {
            JsonObject transformer = getObject(object, "transformer");
            // A missing transformer object or key yields an empty expression, which still goes
            // through the matchers' own compile rules.
            String sourceExpression = getString(transformer, "sourceExpression", "");
            String destExpression = getString(transformer, "destExpression", "");
            LegacySimpleBlockExpression.SourceMatcher sourceMatcher = LegacySimpleBlockExpression.compileSource(sourceExpression);
            DestinationMatcher destinationMatcher = compileDestination(destExpression);
            String unsupportedReason = "";
            // The source side is checked first, so when both expressions fail only the source
            // reason is recorded.
            if (!sourceMatcher.supported()) unsupportedReason = "unsupported source expression '" + sourceExpression + "': " + sourceMatcher.unsupportedReason();
            else if (!destinationMatcher.supported()) unsupportedReason = "unsupported destination expression '" + destExpression + "': " + destinationMatcher.unsupportedReason();
            rules.add(new Rule(sourceExpression, destExpression, sourceMatcher, destinationMatcher, unsupportedReason));
        }

        // Recursion continues even after a match, so ensureBlocks transformers nested anywhere
        // below are collected too.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            collectRules(entry.getValue(), rules, generationType);
        }
    }

    /**
     * Matching is on the exact normalized text. For example, " IS:Air | is:leaves | is:replaceable
     * " normalizes to "is:air|is:leaves|is:replaceable" and hits the first case, while a reordered
     * "is:leaves|is:air|..." falls to the unsupported default. The raw expression is kept for
     * messages.
     */
    private static DestinationMatcher compileDestination(String expression) {
        String normalized = normalizeDestination(expression);
        return switch (normalized) {
            case "is:air|is:leaves|is:replaceable", "is:air|is:leaves|replaceable", "is.air|is.leaves|is.replaceable", "is.air|is.leaves|replaceable" ->
                    new AirLeavesReplaceableDestination(expression);
            case "sustains.trees", "sustains:trees" ->
                    new TreeSustainingDestination(expression);
            case "sustains.mushrooms", "sustains:mushrooms" ->
                    new MushroomSustainingDestination(expression);
            default -> DestinationMatcher.unsupported(expression, "destination subset is not implemented");
        };
    }

    private static String normalizeDestination(String expression) {
        // Removes every whitespace character, not only the ends. A null expression becomes "",
        // which reaches the unsupported default.
        return expression == null ? "" : expression.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null when the object is null, the key is absent or the value is not a JSON object.
     */
    private static JsonObject getObject(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null;
    }

    /**
     * Any primitive is returned as its string form, so a numeric value comes back as its digits.
     * Absent, null-object or non-primitive values give the fallback.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
    }

    @FunctionalInterface
    public interface BlockStateSampler {
        BlockState blockState(BlockPos pos);
    }

    public record Rules(List<Rule> rules) {
        /**
         * The list is copied, so later changes to the caller's list do not affect the rules.
         */
        public Rules { rules = List.copyOf(rules); }

        /**
         * checked counts source matches per rule. A block accepted by two rules counts twice, so 3
         * matches for one rule and 2 for another give 5 when both pass. With no rules, the result
         * passes with all counts at zero. ruleCount always includes unsupported rules.
         */
        public Result evaluate(LegacyBlockCollection blockCollection, BlockPos origin, BlockStateSampler sampler) {
            int checked = 0;
            int unsupported = 0;
            for (Rule rule : rules) {
                if (!rule.supported()) {
                    unsupported++;
                    continue;
                }
                for (int i = 0; i < blockCollection.size(); i++) {
                    LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
                    int metadata = blockCollection.metadataAt(i);
                    if (rule.sourceMatcher().matches(mapping.blockId(), metadata)) {
                        checked++;
                        BlockPos target = origin.m_7918_(
                                blockCollection.x(i),
                                blockCollection.y(i),
                                blockCollection.z(i)
                        );
                        BlockState targetState = sampler.blockState(target);
                        if (!rule.destinationMatcher().matches(targetState)) {
                            // Because this returns at the first failure, unsupported counts only
                            // rules visited before the failing one.
                            return Result.rejected(rules.size(), unsupported, checked, rule.sourceExpression(), rule.destExpression(), target, targetState);
                        }
                    }
                }
            }
            return Result.passed(rules.size(), unsupported, checked);
        }
    }

    public record Rule(
            String sourceExpression,
            String destExpression,
            LegacySimpleBlockExpression.SourceMatcher sourceMatcher,
            DestinationMatcher destinationMatcher,
            String unsupportedReason
    ) {
        /**
         * A null or blank reason both mean the rule is enforced.
         */
        public boolean supported() {
            return unsupportedReason == null || unsupportedReason.isBlank();
        }

        /**
         * Both matchers are built unsupported with the same reason, so the rule is skipped by
         * evaluate.
         */
        private static Rule unsupported(String sourceExpression, String destExpression, String reason) {
            return new Rule(sourceExpression, destExpression, LegacySimpleBlockExpression.SourceMatcher.unsupported(sourceExpression, reason),
                    DestinationMatcher.unsupported(destExpression, reason), reason);
        }
    }

    /**
     * failedPos and failedBlock describe the first rejected target. A passing result fills them
     * with BlockPos.f_121853_ and an empty string.
     */
    public record Result(boolean passes, int ruleCount, int unsupportedRules, int checkedPositions, String reason,
                         BlockPos failedPos, String failedBlock) {
        private static Result passed(int ruleCount, int unsupportedRules, int checkedPositions) {
            return new Result(true, ruleCount, unsupportedRules, checkedPositions, "", BlockPos.f_121853_, "");
        }

        private static Result rejected(int ruleCount, int unsupportedRules, int checkedPositions, String sourceExpression, String destExpression, BlockPos failedPos, BlockState failedState) {
            String reason = "ensureBlocks rejected target " + failedPos.m_123344_()
                    + " for source '" + sourceExpression + "' against dest '" + destExpression + "'";
            return new Result(false, ruleCount, unsupportedRules, checkedPositions, reason, failedPos,
                    String.valueOf(failedState.m_60734_()));
        }

        /**
         * Independent of passes: a result can pass while some rules were skipped as unsupported.
         */
        public boolean fullySupported() {
            return unsupportedRules == 0;
        }
    }

    /**
     * The records below supply expression() and unsupportedReason() through their components or
     * explicit overrides.
     */
    interface DestinationMatcher {
        boolean matches(BlockState state);

        boolean supported();

        String expression();

        String unsupportedReason();

        static DestinationMatcher unsupported(String expression, String reason) {
            return new UnsupportedDestination(expression, reason);
        }
    }

    private record AirLeavesReplaceableDestination(String expression) implements DestinationMatcher {
        @Override
        public boolean matches(BlockState state) {
            // Any one of the three state checks accepts the target.
            return state.m_60795_() || state.m_204336_(BlockTags.f_13035_) || state.m_247087_();
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    private record TreeSustainingDestination(String expression) implements DestinationMatcher {
        @Override
        public boolean matches(BlockState state) {
            // Shares its tag check with the mushroom matcher, but adds a single specific block
            // instead of two.
            return state.m_204336_(BlockTags.f_144274_) || state.m_60713_(Blocks.f_50093_);
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    private record MushroomSustainingDestination(String expression) implements DestinationMatcher {
        @Override
        public boolean matches(BlockState state) {
            // The same tag check as the tree matcher, plus two specific blocks.
            return state.m_204336_(BlockTags.f_144274_)
                    || state.m_60713_(Blocks.f_50195_)
                    || state.m_60713_(Blocks.f_50599_);
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    /**
     * Never matches, but evaluate skips unsupported rules before reaching this matcher, so a rule
     * using it is only counted.
     */
    private record UnsupportedDestination(String expression, String unsupportedReason) implements DestinationMatcher {
        @Override
        public boolean matches(BlockState state) {
            return false;
        }

        @Override
        public boolean supported() {
            return false;
        }
    }
}
