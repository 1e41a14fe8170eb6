/*
 * Names the known generation types and normalizes type strings: null becomes empty, and anything
 * else is trimmed and lowercased in the root locale, so comparisons ignore case and surrounding
 * spaces.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;

public final class LegacyGenerationTypes
{
    public static final String NATURAL = "natural";
    public static final String VANILLA = "vanilla";
    public static final String DECORATION = "decoration";
    public static final String SAPLING = "sapling";

    private LegacyGenerationTypes()
    {
    }

    public static String normalize(String generationType)
    {
        return generationType == null ? "" : generationType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A blank type displays as natural.
     */
    public static String displayName(String generationType)
    {
        String normalized = normalize(generationType);
        return normalized.isBlank() ? NATURAL : normalized;
    }

    /**
     * Example: " Decoration " counts as decoration.
     */
    public static boolean isDecoration(String generationType)
    {
        return DECORATION.equals(normalize(generationType));
    }
}
