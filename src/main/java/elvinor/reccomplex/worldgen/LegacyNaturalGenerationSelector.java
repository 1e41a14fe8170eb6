/*
 * Decides whether a chunk gets a natural-generation attempt and evaluates the biome expressions
 * that gate it. shouldAttemptChunk takes the biome at the chunk centre and checks it against the
 * info's ordered biome weights. It then checks the generation weight and turns the category and
 * rarity into a chance. A seeded draw compares against that chance, so the same chunk and level
 * value always give the same answer. Biome expressions go through the nested
 * BiomeExpressionParser, whose tokens resolve against biome tags or substrings of the lower-cased
 * biome key path.
 */
package elvinor.reccomplex.worldgen;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

public final class LegacyNaturalGenerationSelector
{
    /**
     * Mixed into the chunk seed so that selection draws are independent of other RNGs built from
     * the same level value.
     */
    private static final long SELECTION_SEED = 0x52435f4e41545552L;
    /**
     * XORed with the caller's seed so position draws differ from any other RandomSource created
     * from that seed.
     */
    private static final long POSITION_SEED = 0x7a169a99b80aL;

    private LegacyNaturalGenerationSelector()
    {
    }

    /**
     * Checks are ordered cheapest-first: a biome weight of zero or less, a generation weight of
     * zero or less, or a zero chance each return false before any random draw. Only the unscaled
     * category chance is used here, not the total-weight multiplier.
     */
    public static boolean shouldAttemptChunk(WorldGenLevel level, int chunkX, int chunkZ, LegacyNaturalGenerationInfo generationInfo, int rarity)
    {
        Holder<Biome> biome = level.m_204166_(chunkCenter(chunkX, chunkZ));
        if (biomeWeight(biome, generationInfo) <= 0)
            return false;

        if (generationInfo.generationWeight() <= 0)
            return false;

        double spawnChance = canaryCategoryAttemptChance(generationInfo.generationCategory(), rarity);
        if (spawnChance <= 0)
            return false;

        // The seed depends only on the level's long value and the chunk coordinates, so
        // re-evaluating a chunk reproduces the same decision.
        RandomSource random = RandomSource.m_216335_(chunkSeed(level.m_7328_() ^ SELECTION_SEED, chunkX, chunkZ));
        // The cap at 1.0 keeps a chance above one from changing the comparison; the category
        // chances here are at most 0.04 anyway.
        return random.m_188500_() < Math.min(1.0D, spawnChance);
    }

    /**
     * A rarity of zero or less is treated as 1. Example: "rare" with rarity 3 gives 0.0006 / 3 =
     * 0.0002.
     */
    public static double canaryCategoryAttemptChance(String category, int rarity)
    {
        return categorySpawnChance(category) / Math.max(1, rarity);
    }

    /**
     * The chance is scaled down when the category's total weight is below its cap. Example:
     * "frequent", totalWeight 5, rarity 2 gives 0.04 * min(5/10, 1) / 2 = 0.01. "rare" with
     * totalWeight 30 gives 0.0006 * 1 / 1 = 0.0006.
     */
    public static double categoryAttemptChance(String category, double totalWeight, int rarity)
    {
        if (totalWeight <= 0)
            return 0;

        return categorySpawnChance(category) * amountMultiplier(category, totalWeight) / Math.max(1, rarity);
    }

    public static BlockPos randomSurfacePos(int chunkX, int chunkZ, long seed)
    {
        RandomSource random = RandomSource.m_216335_(seed ^ POSITION_SEED);
        // The y coordinate is always 0, so callers must resolve the surface height themselves. x
        // and z are the chunk origin plus a per-axis random offset plus 8.
        return new BlockPos(chunkX * 16 + random.m_188503_(16) + 8, 0, chunkZ * 16 + random.m_188503_(16) + 8);
    }

    public static long chunkSeed(long seed, int chunkX, int chunkZ)
    {
        // The int coordinates are widened to long before multiplying, and any overflow wraps.
        // Example: chunk (1, 0) with seed 0 gives 341873128712.
        return chunkX * 341873128712L + chunkZ * 132897987541L + seed;
    }

    /**
     * An empty list matches every biome with weight 1. Otherwise entries are tried in order and
     * the first matching expression's weight is returned, so order matters and later duplicates
     * are never reached. If nothing matches, the result is 0.
     */
    public static double biomeWeight(Holder<Biome> biome, LegacyNaturalGenerationInfo generationInfo)
    {
        if (generationInfo.biomeWeights().isEmpty())
            return 1;

        for (LegacyNaturalGenerationInfo.BiomeWeight weight : generationInfo.biomeWeights())
        {
            if (matchesBiomeExpression(biome, weight.expression()))
                return weight.weight();
        }

        return 0;
    }

    /**
     * A null or blank expression matches everything. biome must be non-null here because its key
     * path is read before parsing.
     */
    static boolean matchesBiomeExpression(Holder<Biome> biome, String expression)
    {
        String normalized = expression == null ? "" : expression.trim();
        return normalized.isEmpty() || new BiomeExpressionParser(normalized, biome, biomeKeyPath(biome)).parse();
    }

    /**
     * Evaluates against a bare path with no holder. Tag-based tokens are therefore false, because
     * hasTag and isWaterBiome return false for a null biome, and only path-substring tokens can
     * match.
     */
    static boolean matchesBiomePathExpression(String biomePath, String expression)
    {
        String normalized = expression == null ? "" : expression.trim();
        Optional<String> path = Optional.ofNullable(biomePath).map(value -> value.toLowerCase(Locale.ROOT));
        return normalized.isEmpty() || new BiomeExpressionParser(normalized, null, path).parse();
    }

    /**
     * Covers the same two tags as "$ocean" plus the "$river" tag.
     */
    public static boolean isWaterBiome(Holder<Biome> biome)
    {
        if (biome == null)
            return false;
        return biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207602_) || biome.m_203656_(BiomeTags.f_207605_);
    }

    private static BlockPos chunkCenter(int chunkX, int chunkZ)
    {
        // Example: chunk (2, -1) gives block (40, 0, -8).
        return new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8);
    }

    private static Optional<String> biomeKeyPath(Holder<Biome> biome)
    {
        // The result is empty when the holder carries no key. Path-based tokens then evaluate to
        // false, except "$overworld", which is true because neither the nether nor the end check
        // matches.
        return biome.m_203543_().map(ResourceKey::m_135782_).map(location -> location.m_135815_().toLowerCase(Locale.ROOT));
    }

    public static double categorySpawnChance(String category)
    {
        // Input is trimmed and lower-cased first, so "Rare " selects the rare chance. Null, blank
        // and unknown categories all get 0.01.
        return switch (normalize(category))
        {
            case "frequent" -> 4 * 1.0D / 100;
            case "adventure" -> 3 * 1.0D / 1000;
            case "rare" -> 6 * 1.0D / 10000;
            case "ultrarare" -> 15 * 1.0D / 100000;
            case "decoration", "" -> 1 * 1.0D / 100;
            default -> 1 * 1.0D / 100;
        };
    }

    public static double categoryStructureMinCap(String category)
    {
        // Only "frequent" reaches full strength at a total weight of 10; every other category
        // needs 20.
        return "frequent".equals(normalize(category)) ? 10 : 20;
    }

    private static double amountMultiplier(String category, double totalWeight)
    {
        return Math.min(totalWeight / categoryStructureMinCap(category), 1);
    }

    private static String normalize(String value)
    {
        // Null becomes the empty string, so callers can switch on the result without a null check.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean matchesBiomeToken(Holder<Biome> biome, Optional<String> biomePath, String token)
    {
        String normalized = normalize(token);
        // For "type=" tokens, an unrecognised type falls back to a substring test on the path. For
        // example, "type=desert" matches a path containing "desert", and it is false when the path
        // is empty.
        if (normalized.startsWith("type="))
        {
            String type = normalized.substring("type=".length());
            return switch (type)
            {
                case "ocean" -> hasTag(biome, BiomeTags.f_207603_) || hasTag(biome, BiomeTags.f_207602_);
                case "river" -> hasTag(biome, BiomeTags.f_207605_);
                case "forest" -> hasTag(biome, BiomeTags.f_207611_) || hasTag(biome, BiomeTags.f_207609_);
                case "mountain", "hills" -> hasTag(biome, BiomeTags.f_207606_) || hasTag(biome, BiomeTags.f_207608_);
                case "jungle" -> hasTag(biome, BiomeTags.f_207610_);
                case "savanna" -> hasTag(biome, BiomeTags.f_215816_);
                case "mesa", "badlands" -> hasTag(biome, BiomeTags.f_207607_);
                default -> biomePath.map(path -> path.contains(type)).orElse(false);
            };
        }

        // Any token not listed here is false rather than an error, so a misspelled token silently
        // excludes the biome.
        return switch (normalized)
        {
            case "" -> true;
            case "$overworld" -> !isNetherBiomePath(biomePath) && !isEndBiomePath(biomePath);
            case "$nether" -> isNetherBiomePath(biomePath);
            case "$end" -> isEndBiomePath(biomePath);
            case "$water" -> isWaterBiome(biome);
            case "$ocean" -> hasTag(biome, BiomeTags.f_207603_) || hasTag(biome, BiomeTags.f_207602_);
            case "$river" -> hasTag(biome, BiomeTags.f_207605_);
            case "$beach" -> hasTag(biome, BiomeTags.f_207604_);
            case "$plains" -> biomePath.map(path -> path.contains("plains") || path.contains("meadow")).orElse(false);
            case "$forest" -> hasTag(biome, BiomeTags.f_207611_) || hasTag(biome, BiomeTags.f_207609_);
            case "$swamp" -> biomePath.map(path -> path.contains("swamp") || path.contains("mangrove")).orElse(false);
            case "$mountain" -> hasTag(biome, BiomeTags.f_207606_);
            case "$hills" -> hasTag(biome, BiomeTags.f_207608_) || hasTag(biome, BiomeTags.f_207606_);
            case "$jungle" -> hasTag(biome, BiomeTags.f_207610_);
            case "$savanna" -> hasTag(biome, BiomeTags.f_215816_);
            case "$mesa" -> hasTag(biome, BiomeTags.f_207607_);
            case "$mushroom" -> biomePath.map(path -> path.contains("mushroom")).orElse(false);
            // Mixes path substrings with the badlands-type tag, so a biome qualifies by either its
            // name or its tag.
            case "$sandy" -> biomePath.map(path -> path.contains("desert") || path.contains("beach")).orElse(false)
                    || hasTag(biome, BiomeTags.f_207607_);
            case "$hot" -> hasTag(biome, BiomeTags.f_207607_) || hasTag(biome, BiomeTags.f_215816_)
                    || biomePath.map(path -> path.contains("desert") || path.contains("jungle")).orElse(false);
            case "$cold" -> biomePath.map(path -> path.contains("snow") || path.contains("frozen")
                    || path.contains("ice") || path.contains("cold") || path.contains("grove") || path.contains("taiga")).orElse(false);
            case "$wet" -> hasTag(biome, BiomeTags.f_207610_)
                    || biomePath.map(path -> path.contains("swamp") || path.contains("mangrove")).orElse(false);
            case "$dry" -> hasTag(biome, BiomeTags.f_207607_) || hasTag(biome, BiomeTags.f_215816_)
                    || biomePath.map(path -> path.contains("desert")).orElse(false);
            case "$lush" -> hasTag(biome, BiomeTags.f_207610_) || biomePath.map(path -> path.contains("lush") || path.contains("mangrove")).orElse(false);
            case "$sparse" -> hasTag(biome, BiomeTags.f_215816_) || biomePath.map(path -> path.contains("plains")).orElse(false);
            case "$dense" -> hasTag(biome, BiomeTags.f_207610_) || biomePath.map(path -> path.contains("dark_forest")).orElse(false);
            case "$snowy" -> biomePath.map(path -> path.contains("snow") || path.contains("frozen") || path.contains("ice") || path.contains("grove")).orElse(false);
            // Each tree token reads only the path, so a holder without a key never matches it.
            case "$themed_trees" -> legacyThemedTrees(biomePath);
            case "$birch_trees" -> legacyBirchTrees(biomePath);
            case "$super_birch_trees" -> legacySuperBirchTrees(biomePath);
            case "$roofed_trees" -> legacyRoofedTrees(biomePath);
            case "$mega_taiga_trees" -> legacyMegaTaigaTrees(biomePath);
            case "$mega_taiga_spruce_trees" -> legacyMegaTaigaSpruceTrees(biomePath);
            case "$spooky" -> biomePath.map(path -> path.contains("dark_forest") || path.contains("swamp")).orElse(false);
            case "$dead", "$wasteland" -> hasTag(biome, BiomeTags.f_207607_) || biomePath.map(path -> path.contains("desert")).orElse(false);
            default -> false;
        };
    }

    private static boolean hasTag(Holder<Biome> biome, TagKey<Biome> tag)
    {
        return biome != null && biome.m_203656_(tag);
    }

    private static boolean isNetherBiomePath(Optional<String> biomePath)
    {
        return biomePath.map(path -> path.contains("nether") || path.contains("crimson") || path.contains("warped")
                || path.contains("basalt") || path.contains("soul_sand_valley")).orElse(false);
    }

    private static boolean isEndBiomePath(Optional<String> biomePath)
    {
        return biomePath.map(path -> path.contains("end") || path.contains("the_void")).orElse(false);
    }

    static boolean legacyThemedTrees(Optional<String> biomePath)
    {
        // The union of the four specific tree checks. A super-birch path also satisfies the plain
        // birch check because it contains "birch".
        return legacyBirchTrees(biomePath) || legacySuperBirchTrees(biomePath) || legacyRoofedTrees(biomePath)
                || legacyMegaTaigaTrees(biomePath) || legacyMegaTaigaSpruceTrees(biomePath);
    }

    static boolean legacyBirchTrees(Optional<String> biomePath)
    {
        return biomePath.map(path -> path.contains("birch")).orElse(false);
    }

    static boolean legacySuperBirchTrees(Optional<String> biomePath)
    {
        return biomePath.map(path -> path.contains("old_growth_birch") || path.contains("mutated_birch")).orElse(false);
    }

    static boolean legacyRoofedTrees(Optional<String> biomePath)
    {
        return biomePath.map(path -> path.contains("dark_forest") || path.contains("roofed_forest")).orElse(false);
    }

    static boolean legacyMegaTaigaTrees(Optional<String> biomePath)
    {
        return biomePath.map(path -> path.contains("old_growth_pine_taiga") || path.contains("old_growth_spruce_taiga")
                || path.contains("mega_taiga") || path.contains("redwood_taiga")).orElse(false);
    }

    static boolean legacyMegaTaigaSpruceTrees(Optional<String> biomePath)
    {
        // "old_growth_spruce_taiga" also satisfies legacyMegaTaigaTrees, so one biome can match
        // both tree tokens.
        return biomePath.map(path -> path.contains("old_growth_spruce_taiga") || path.contains("mega_spruce")
                || path.contains("mutated_redwood_taiga")).orElse(false);
    }

    // Recursive-descent evaluator for biome expressions built from tokens, '!', '&', '|' and parentheses
    private static final class BiomeExpressionParser
    {
        private final String expression;
        private final Holder<Biome> biome;
        private final Optional<String> biomePath;
        /**
         * The cursor shared by every parse method. It only moves forward and is never reset, so
         * each parser instance evaluates one expression once.
         */
        private int index;

        private BiomeExpressionParser(String expression, Holder<Biome> biome, Optional<String> biomePath)
        {
            this.expression = expression;
            this.biome = biome;
            this.biomePath = biomePath;
        }

        private boolean parse()
        {
            boolean result = parseOr();
            skipWhitespace();
            // Input left over after the top-level OR makes the whole expression false. For
            // example, "$ocean )" stops at ')' and fails.
            return index >= expression.length() && result;
        }

        private boolean parseOr()
        {
            // '&' binds tighter than '|' because each OR operand is a full AND chain.
            boolean result = parseAnd();
            while (true)
            {
                skipWhitespace();
                if (!consume('|'))
                    return result;
                // The right operand is always parsed, even when the result is already known,
                // because parsing is what advances the cursor past it.
                boolean right = parseAnd();
                result = result || right;
            }
        }

        private boolean parseAnd()
        {
            boolean result = parseUnary();
            while (true)
            {
                skipWhitespace();
                if (!consume('&'))
                    return result;
                boolean right = parseUnary();
                result = result && right;
            }
        }

        private boolean parseUnary()
        {
            skipWhitespace();
            // Recursion allows stacked negation. For example, "!!$ocean" equals "$ocean".
            if (consume('!'))
                return !parseUnary();
            return parsePrimary();
        }

        private boolean parsePrimary()
        {
            skipWhitespace();
            if (consume('('))
            {
                boolean result = parseOr();
                skipWhitespace();
                // The return value of consume is ignored, so an unclosed group such as "($ocean"
                // evaluates as its contents.
                consume(')');
                return result;
            }

            String token = readToken();
            // An empty token is false. This happens when an operator or ')' appears where an
            // operand was expected, and the cursor does not move past it.
            return !token.isBlank() && matchesBiomeToken(biome, biomePath, token);
        }

        private String readToken()
        {
            skipWhitespace();
            int start = index;
            while (index < expression.length())
            {
                char c = expression.charAt(index);
                // '=' is not a delimiter, so "type=ocean" is read as one token.
                if (Character.isWhitespace(c) || c == '|' || c == '&' || c == ')' || c == '(' || c == '!')
                    break;
                index++;
            }
            return expression.substring(start, index);
        }

        private boolean consume(char c)
        {
            // Advances only on a match, so callers can probe for an optional character without
            // backtracking.
            if (index < expression.length() && expression.charAt(index) == c)
            {
                index++;
                return true;
            }
            return false;
        }

        private void skipWhitespace()
        {
            while (index < expression.length() && Character.isWhitespace(expression.charAt(index)))
                index++;
        }
    }
}
