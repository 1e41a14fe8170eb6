/*
 * Builds a read-only statistics record for one loaded legacy structure by running the same readers
 * and parsers used for placement. The block collection comes from the structure's world NBT and
 * feeds a LegacyPlacementPlan, whose summary supplies the block and placeholder counts. Script,
 * ruins, ensure-blocks, replace and property-replace data are parsed separately from the
 * structure. Entity counts and generation types are read directly from the NBT and the JSON. The
 * shared LegacyConversionReport is passed to the plan and to several parsers, so one report
 * collects their output for the whole analysis.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.ListTag;

/// Reads a loaded legacy structure without modifying or exporting it.
public final class LegacyStructureAnalyzer
{
    private LegacyStructureAnalyzer()
    {
    }

    public static Analysis analyze(
            LegacyStructure structure,
            LegacyBlockStateResolver resolver,
            LegacyConversionReport report
    ) throws LegacyStructureLoadException
    {
        // Uses LegacyPlacementSettings.compatibility() as the default settings for callers that
        // have none of their own.
        return analyze(structure, resolver, LegacyPlacementSettings.compatibility(), report);
    }

    public static Analysis analyze(
            LegacyStructure structure,
            LegacyBlockStateResolver resolver,
            LegacyPlacementSettings settings,
            LegacyConversionReport report
    ) throws LegacyStructureLoadException
    {
        // The plan needs the decoded blocks, so reading must come first; any
        // LegacyStructureLoadException from these steps ends the analysis before a record is
        // built.
        LegacyBlockCollection blocks = LegacyBlockCollectionReader.read(structure.worldData());
        LegacyPlacementPlan plan = LegacyPlacementPlan.create(
                structure,
                blocks,
                resolver,
                settings,
                report
        );
        LegacyPlacementPlan.Summary placement = plan.summary();
        LegacyWorldScriptAnalyzer.Summary scripts = LegacyWorldScriptAnalyzer.analyze(structure);
        LegacyRuinsTransformer.Settings ruins = LegacyRuinsTransformer.Settings.parse(structure, report);
        LegacyEnsureBlocksTransformer.Rules ensureBlocks = LegacyEnsureBlocksTransformer.parse(structure);
        LegacyReplaceTransformer.Rules replace = LegacyReplaceTransformer.parse(structure, report);
        LegacyPropertyReplaceTransformer.Rules propertyReplace =
                LegacyPropertyReplaceTransformer.parse(structure, report);
        // The count of unsupported ensure-blocks rules is derived as total minus supported; for
        // example, 5 rules with 3 supported gives 2.
        long unsupportedEnsureBlocks = ensureBlocks.rules().size()
                                       - ensureBlocks.rules().stream()
                                                     .filter(LegacyEnsureBlocksTransformer.Rule::supported)
                                                     .count();

        // The airBlocks argument adds set air, raw internal air and air-clearing placeholders, for
        // example 10 + 2 + 3 = 15. The air-clearing count is also passed on its own, so it appears
        // both in airBlocks and in placeholderOperations().
        return new Analysis(
                blocks.width(),
                blocks.height(),
                blocks.length(),
                placement.setBlocks(),
                placement.setAirBlocks()
                + placement.rawInternalAirBlocks()
                + placement.airClearingPlaceholders(),
                placement.fallbackBlocks(),
                placement.uniqueLegacyStates(),
                countList(structure, "tileEntities"),
                countList(structure, "entities"),
                placement.preservedPlaceholders(),
                placement.airClearingPlaceholders(),
                placement.naturalFillPlaceholders(),
                placement.rawInternalAirBlocks(),
                placement.skippedInternalMarkers(),
                scripts.scriptBlockEntities(),
                scripts.worldScripts(),
                scripts.mazeGeneratorCount(),
                scripts.structureGeneratorCount(),
                scripts.requiresLegacyGenerator(),
                scripts.summaryText(),
                ruins.enabled(),
                ruins.transformerCount(),
                ruins.gravity(),
                ruinsSummary(ruins),
                ensureBlocks.rules().size(),
                unsupportedEnsureBlocks,
                replace.rules().size(),
                replace.unsupportedRuleCount(),
                propertyReplace.rules().size(),
                propertyReplace.unsupportedRuleCount(),
                generationTypes(structure)
        );
    }

    /**
     * Counts the entries under a top-level list key of the world NBT and returns 0 when the key is
     * absent or holds a different tag type.
     */
    public static int countList(LegacyStructure structure, String key)
    {
        // 9 = list tag, 10 = compound tag
        if (!structure.worldData().m_128425_(key, 9))
        {
            return 0;
        }

        ListTag list = structure.worldData().m_128437_(key, 10);
        return list.size();
    }

    public record Analysis(
            int width,
            int height,
            int length,
            int solidBlocks,
            int airBlocks,
            int fallbackBlocks,
            int uniqueLegacyStates,
            int blockEntities,
            int entities,
            int placeholdersPreserved,
            int airClearingPlaceholders,
            int naturalFillPlaceholders,
            int rawInternalAirBlocks,
            int internalMarkersSkipped,
            int scriptBlockEntities,
            int worldScripts,
            int legacyMazeGenerators,
            int legacyStructureGenerators,
            boolean requiresLegacyGenerator,
            String legacyScriptSummary,
            boolean ruinsTransformer,
            int ruinsTransformerCount,
            boolean ruinsGravity,
            String ruinsSummary,
            int ensureBlocksRules,
            long unsupportedEnsureBlocksRules,
            int replaceRules,
            int unsupportedReplaceRules,
            int propertyReplaceRules,
            int unsupportedPropertyReplaceRules,
            Set<String> generationTypes
    )
    {
        /**
         * Set.copyOf gives an unmodifiable set, rejects a null set or null elements, and does not
         * promise to keep the caller's iteration order.
         */
        public Analysis
        {
            generationTypes = Set.copyOf(generationTypes);
        }

        public int volume()
        {
            // The product of the three dimensions, computed in int; a 16 × 8 × 16 structure gives
            // 2048.
            return width * height * length;
        }

        public int placeholderOperations()
        {
            // Counts every placeholder-related operation. Air-clearing placeholders and raw
            // internal air are also part of airBlocks, so the two totals overlap.
            return placeholdersPreserved
                   + airClearingPlaceholders
                   + naturalFillPlaceholders
                   + rawInternalAirBlocks;
        }
    }

    /**
     * Produces a single-line description of the ruins settings, such as "direction=...,
     * decay=0.1..0.6, erosion=..., vines=..., cobwebs=...", and adds ", gravity active" only when
     * gravity is on.
     */
    private static String ruinsSummary(LegacyRuinsTransformer.Settings settings)
    {
        if (!settings.enabled())
        {
            // An empty string marks disabled ruins, so callers can test for emptiness instead of
            // checking the flag again.
            return "";
        }

        return "direction=" + settings.decayDirection().m_7912_()
               + ", decay=" + settings.minDecay()
               + ".." + settings.maxDecay()
               + ", erosion=" + settings.blockErosion()
               + ", vines=" + settings.vineGrowth()
               + ", cobwebs=" + settings.cobwebGrowth()
               + (settings.gravity() ? ", gravity active" : "");
    }


    /**
     * Collects the distinct lowercase "type" values from the generationInfos array of the
     * structure JSON, in first-seen order.
     */
    static Set<String> generationTypes(LegacyStructure structure)
    {
        Set<String> types = new LinkedHashSet<>();

        try
        {
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            // If generationInfos is missing or is not an array, the loop runs over an empty array
            // and the set stays empty.
            JsonArray generationInfos = root.has("generationInfos") && root.get("generationInfos").isJsonArray()
                    ? root.getAsJsonArray("generationInfos")
                    : new JsonArray();

            for (JsonElement element : generationInfos)
            {
                // Non-object entries, and entries whose type is absent or not a primitive, are
                // skipped without affecting the rest of the array.
                if (!element.isJsonObject())
                {
                    continue;
                }

                JsonObject entry = element.getAsJsonObject();
                if (entry.has("type") && entry.get("type").isJsonPrimitive())
                {
                    // Values are trimmed and lowercased with Locale.ROOT, so " Natural " and
                    // "natural" collapse into one entry.
                    types.add(entry.get("type").getAsString().trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        catch (RuntimeException ignored)
        {
            // Malformed JSON or a non-object root lands here, and "unparsed" is added alongside
            // any types collected before the failure.
            types.add("unparsed");
        }

        return types;
    }
}
