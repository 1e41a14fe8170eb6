package elvinor.reccomplex.commands;

import com.google.gson.JsonObject;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class RecurrentComplexCommands
{
    /**
     * Category, dimension, village biome and village front lists are used only to list choices in
     * error messages. Acceptance is decided by the normalize helpers.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    /**
     * Sapling types, sapling patterns and decoration types gate input directly through contains on
     * lowercased input. Their entries must stay lowercase, or they can never match.
     */
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOME_PRESETS = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");

    /**
     * The label is used only in the edit description text.
     */
    enum GenerationPreset
    {
        SURFACE("surface"),
        UNDERGROUND("underground"),
        NETHER_SURFACE("nether_surface");

        private final String label;

        GenerationPreset(String label)
        {
            this.label = label;
        }
    }

    /**
     * Reports whether a structure would currently be picked up by at least one generation bridge
     * (natural, sapling, decoration or village). Returns 1 only when at least one bridge is ready.
     * An unknown id, no ready bridge, or any load or parse failure all return 0.
     */
    static int generationValidate(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty())
            {
                source.m_81352_(Component.m_237113_("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }

            LegacyStructure structure = loaded.get();
            LegacyNaturalGenerationInfo generationInfo = LegacyNaturalGenerationInfo.parse(structure);
            LegacySaplingGenerationInfo saplingInfo = LegacySaplingGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decorationInfo = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanillaInfo = LegacyVanillaGenerationInfo.parse(structure);
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            // The analyzer appends to the same report the loader filled. The warning count below
            // therefore covers both load and analysis entries, counting only those that
            // shouldWarn.
            LegacyStructureAnalyzer.analyze(structure, legacyBlockStateResolver(), report);

            // This count is shown in the summary only and does not affect readiness.
            long warningCount = report.entries().stream()
                .filter(LegacyConversionReport::shouldWarn)
                .count();
            // The structure counts as editable if either the id as typed or the id reported by the
            // loaded structure qualifies.
            boolean editable = RecurrentComplexCommands.isEditableConfigStructure(id) || RecurrentComplexCommands.isEditableConfigStructure(structure.id());
            // Both the typed id and the loaded id are passed, so either one can match the
            // configured list.
            boolean configured = configuredWorldgenAllows(id, structure.id());
            boolean dependencySatisfied = dependency.matches();
            // Zero counts as not ready, even though the weight setters below accept zero and
            // reject only negatives.
            boolean positiveWeight = generationInfo.generationWeight() > 0.0;
            // Only the three vanilla dimension keys are checked. A positive weight in any one of
            // them is enough.
            boolean dimensionEligible = generationInfo.dimensionWeight("minecraft:overworld") > 0.0
                || generationInfo.dimensionWeight("minecraft:the_nether") > 0.0
                || generationInfo.dimensionWeight("minecraft:the_end") > 0.0;
            // Only the natural bridge consults the worldgen allow list, and it has no enable
            // switch. The other three bridges are gated by their RCConfig switches instead.
            boolean naturalReady = generationInfo.naturalGenerationPresent()
                && generationInfo.placementSupported()
                && positiveWeight
                && dimensionEligible
                && configured
                && dependencySatisfied;
            boolean saplingReady = RCConfig.legacySaplingsEnabled()
                && saplingInfo.saplingGenerationPresent()
                && saplingInfo.supported()
                && saplingInfo.generationWeight() > 0.0
                && dependencySatisfied;
            boolean decorationReady = RCConfig.legacyDecorationsEnabled()
                && decorationInfo.supported()
                && decorationInfo.placementInfo().placementSupported()
                && dependencySatisfied;
            boolean villageReady = RCConfig.legacyVanillaEnabled()
                && vanillaInfo.vanillaGenerationPresent()
                && vanillaInfo.supported()
                && dependencySatisfied;
            // Every bridge also requires the dependency expression to match, so a failing
            // dependency blocks all four.
            boolean ready = naturalReady || saplingReady || decorationReady || villageReady;
            source.m_288197_(() -> Component.m_237113_("RC generation validation for '" + structure.id() + "': "
                + (ready ? "ready for at least one current alpha generation bridge" : "not ready yet") + "."), false);
            source.m_288197_(() -> Component.m_237113_("Checks: loadable=true, editable=" + editable
                + ", naturalMetadata=" + generationInfo.naturalGenerationPresent()
                + ", supportedPlacement=" + generationInfo.placementSupported()
                + ", positiveWeight=" + positiveWeight
                + ", dimensionEligible=" + dimensionEligible
                + ", dependencySatisfied=" + dependencySatisfied
                + ", configAllows=" + configured
                + ", compatibilityWarnings=" + warningCount + "."), false);
            source.m_288197_(() -> Component.m_237113_("Bridge readiness: natural=" + naturalReady
                + ", sapling=" + saplingReady
                + " (enabled=" + RCConfig.legacySaplingsEnabled()
                + ", present=" + saplingInfo.saplingGenerationPresent()
                + ", supported=" + saplingInfo.supported()
                + ", complexity=" + saplingInfo.complexity() + ")"
                + ", decoration=" + decorationReady
                + " (enabled=" + RCConfig.legacyDecorationsEnabled()
                + ", present=" + decorationInfo.decorationGenerationPresent()
                + ", supported=" + decorationInfo.supported()
                + ", type=" + decorationTypeName(decorationInfo.type()) + ")"
                + ", village=" + villageReady
                + " (enabled=" + RCConfig.legacyVanillaEnabled()
                + ", present=" + vanillaInfo.vanillaGenerationPresent()
                + ", supported=" + vanillaInfo.supported()
                + ", front=" + vanillaInfo.front().m_122433_()
                + ", cap=" + formatDouble(vanillaInfo.minBaseLimit()) + ".." + formatDouble(vanillaInfo.maxBaseLimit()) + ")."), false);
            source.m_288197_(() -> Component.m_237113_("Dimensions: overworld=" + formatDouble(generationInfo.dimensionWeight("minecraft:overworld"))
                + ", nether=" + formatDouble(generationInfo.dimensionWeight("minecraft:the_nether"))
                + ", end=" + formatDouble(generationInfo.dimensionWeight("minecraft:the_end"))
                + "; placer=" + (generationInfo.placerPreset().isBlank() ? generationInfo.placementKind().name().toLowerCase(Locale.ROOT) : generationInfo.placerPreset())
                + ", category=" + generationInfo.generationCategory()
                + ", weight=" + formatDouble(generationInfo.generationWeight()) + "."), false);

            // This is a separate if, not part of the chain below. A structure without natural
            // metadata can get this preset hint plus a dependency or reload hint.
            if (!generationInfo.naturalGenerationPresent())
            {
                source.m_288197_(() -> Component.m_237113_(editable
                    ? "Next: /rc gen preset surface " + structure.id() + ", /rc gen preset sapling " + structure.id() + " oak, or /rc gen preset decoration tree " + structure.id() + ". For village pieces use /rc gen preset village " + structure.id() + " plains."
                    : "Next: export a config copy before applying /rc gen preset commands; bundled structures are read-only."), false);
            }

            // Only the first failing natural check gets a hint, in the order placement, weight,
            // dimension, config. The natural checks apply only when natural metadata exists. The
            // dependency hint can fire for any structure.
            if (generationInfo.naturalGenerationPresent() && !generationInfo.placementSupported())
            {
                source.m_288197_(() -> Component.m_237113_("Next: use a supported preset such as /rc gen preset surface " + structure.id() + " on an exported config copy."), false);
            }
            else if (generationInfo.naturalGenerationPresent() && !positiveWeight)
            {
                source.m_288197_(() -> Component.m_237113_("Next: set a positive natural generation weight with /rc gen natural weight " + structure.id() + " 1."), false);
            }
            else if (generationInfo.naturalGenerationPresent() && !dimensionEligible)
            {
                source.m_288197_(() -> Component.m_237113_("Next: choose an Overworld or Nether preset, for example /rc gen preset surface " + structure.id() + " or /rc gen preset nether_surface " + structure.id() + "."), false);
            }
            else if (generationInfo.naturalGenerationPresent() && !configured)
            {
                // The message claims an empty canary list allows every supported natural
                // structure. That rule lives in configuredWorldgenAllows.
                source.m_288197_(() -> Component.m_237113_("Current legacyWorldgen.canaryStructures does not include this id; empty config means all supported natural structures."), false);
            }
            else if (!dependencySatisfied)
            {
                source.m_288197_(() -> Component.m_237113_("Next: dependency expression is not satisfied for generation. Inspect or edit it with /rc gen expr show " + structure.id() + " and /rc gen expr dependency " + structure.id() + " <expression>."), false);
            }
            else
            {
                source.m_288197_(() -> Component.m_237113_("Next: /rc reload, then inspect the matching bridge: /rc worldgen inspect " + structure.id() + ", /rc sapling catalog, or /rc decoration catalog."), false);
            }

            // Natural warnings are capped at 4 lines.
            if (!generationInfo.warnings().isEmpty())
            {
                generationInfo.warnings().stream()
                    .limit(4)
                    .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- " + warning), false));
            }
            // The filter ignores the warning itself and only gates the whole stream on whether
            // sapling metadata is present. Without it, no sapling warnings print. The cap is 2
            // lines.
            saplingInfo.warnings().stream()
                .filter(warning -> saplingInfo.saplingGenerationPresent())
                .limit(2)
                .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- sapling: " + warning), false));
            decorationInfo.warnings().stream()
                .filter(warning -> decorationInfo.decorationGenerationPresent())
                .limit(2)
                .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- decoration: " + warning), false));
            vanillaInfo.warnings().stream()
                .filter(warning -> vanillaInfo.vanillaGenerationPresent())
                .limit(2)
                .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- village: " + warning), false));
            // Dependency warnings are printed regardless of which bridges are present.
            dependency.warnings().stream()
                .limit(2)
                .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- dependency: " + warning), false));
            // Sent last, so the full report follows the summary and hints.
            sendReport(source, report);
            return ready ? 1 : 0;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.m_81352_(Component.m_237113_("Failed to validate generation metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to validate RC generation metadata '{}'", id, e);
            return 0;
        }
    }

    /**
     * The category is validated and normalized before any structure is loaded or written. An
     * unknown category returns 0 with no edit.
     */
    static int generationPreset(CommandSourceStack source, String id, String category, GenerationPreset preset)
    {
        Optional<String> normalized = normalizeSupportedGenerationCategory(category);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown generation category '" + category + "'. Supported alpha categories: " + String.join(", ", GENERATION_CATEGORIES) + "."));
            return 0;
        }

        String normalizedCategory = normalized.get();
        // The switch must cover every constant. Adding a preset requires a matching case here.
        return metadataEdit(source, id, "set " + preset.label + " generation preset category to " + normalizedCategory, root -> switch (preset)
        {
            case SURFACE -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, normalizedCategory);
            case UNDERGROUND -> LegacyStructureMetadataEditor.setNaturalUndergroundGeneration(root, normalizedCategory);
            case NETHER_SURFACE -> LegacyStructureMetadataEditor.setNaturalNetherSurfaceGeneration(root, normalizedCategory);
        });
    }

    static int generationClear(CommandSourceStack source, String id)
    {
        return metadataEdit(source, id, "cleared generation metadata", LegacyStructureMetadataEditor::clearGenerationInfos);
    }

    static int generationSaplingPreset(CommandSourceStack source, String id, String saplingType, String pattern)
    {
        // A null type becomes the empty string, which is never in the list and so is rejected. The
        // error echoes the raw input. Matching ignores case and surrounding whitespace.
        String normalizedType = saplingType == null ? "" : saplingType.trim().toLowerCase(Locale.ROOT);
        // A missing or blank pattern defaults to single.
        String normalizedPattern = pattern == null || pattern.isBlank() ? "single" : pattern.trim().toLowerCase(Locale.ROOT);
        // The type is checked before the pattern, so only the first bad argument is reported.
        if (!SAPLING_TYPES.contains(normalizedType))
        {
            source.m_81352_(Component.m_237113_("Unknown sapling type '" + saplingType + "'. Supported alpha saplings: " + String.join(", ", SAPLING_TYPES) + "."));
            return 0;
        }
        if (!SAPLING_PATTERNS.contains(normalizedPattern))
        {
            source.m_81352_(Component.m_237113_("Unknown sapling pattern '" + pattern + "'. Supported patterns: " + String.join(", ", SAPLING_PATTERNS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set sapling generation preset to " + normalizedType + "/" + normalizedPattern,
            root -> LegacyStructureMetadataEditor.setSaplingGeneration(root, normalizedType, normalizedPattern));
    }

    static int generationDecorationPreset(CommandSourceStack source, String id, String decorationType)
    {
        // Null and case handling match the sapling type above.
        String normalizedType = decorationType == null ? "" : decorationType.trim().toLowerCase(Locale.ROOT);
        if (!DECORATION_TYPES.contains(normalizedType))
        {
            source.m_81352_(Component.m_237113_("Unknown decoration type '" + decorationType + "'. Supported alpha decorations: " + String.join(", ", DECORATION_TYPES) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set decoration generation preset to " + normalizedType,
            root -> LegacyStructureMetadataEditor.setDecorationGeneration(root, normalizedType));
    }

    static int generationNaturalCategory(CommandSourceStack source, String id, String category)
    {
        Optional<String> normalized = normalizeSupportedGenerationCategory(category);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown generation category '" + category + "'. Supported alpha categories: " + String.join(", ", GENERATION_CATEGORIES) + "."));
            return 0;
        }
        // normalized is known to be present here, so get() inside the lambda cannot fail.
        return metadataEdit(source, id, "set natural generation category to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setNaturalGenerationCategory(root, normalized.get()));
    }

    static int generationNaturalWeight(CommandSourceStack source, String id, double weight)
    {
        // Zero is accepted, but generationValidate treats a zero natural weight as not ready.
        if (weight < 0.0)
        {
            source.m_81352_(Component.m_237113_("Natural generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set natural generation weight to " + formatDouble(weight),
            root -> LegacyStructureMetadataEditor.setNaturalGenerationWeight(root, weight));
    }

    /**
     * The baseline is passed through unchecked, so any int, including negatives, is accepted.
     */
    static int generationNaturalBaseline(CommandSourceStack source, String id, int baseline)
    {
        return metadataEdit(source, id, "set natural generation baseline to " + baseline,
            root -> LegacyStructureMetadataEditor.setNaturalGenerationBaseline(root, baseline));
    }

    static int generationNaturalDimension(CommandSourceStack source, String id, String dimensionPreset)
    {
        Optional<String> normalized = normalizeSupportedDimensionPreset(dimensionPreset);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown dimension preset '" + dimensionPreset + "'. Supported presets: " + String.join(", ", DIMENSION_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set natural dimension preset to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setNaturalGenerationDimensionPreset(root, normalized.get()));
    }

    /**
     * Zero is accepted, but sapling readiness requires a weight above zero.
     */
    static int generationSaplingWeight(CommandSourceStack source, String id, double weight)
    {
        if (weight < 0.0)
        {
            source.m_81352_(Component.m_237113_("Sapling generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set sapling generation weight to " + formatDouble(weight),
            root -> LegacyStructureMetadataEditor.setSaplingGenerationWeight(root, weight));
    }

    /**
     * Only negatives are rejected. Decoration readiness in generationValidate does not look at
     * this weight.
     */
    static int generationDecorationWeight(CommandSourceStack source, String id, double weight)
    {
        if (weight < 0.0)
        {
            source.m_81352_(Component.m_237113_("Decoration generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set decoration generation weight to " + formatDouble(weight),
            root -> LegacyStructureMetadataEditor.setDecorationGenerationWeight(root, weight));
    }

    static int generationVillagePreset(CommandSourceStack source, String id, String biomePreset)
    {
        Optional<String> normalized = normalizeSupportedVillageBiome(biomePreset);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown village biome preset '" + biomePreset + "'. Supported alpha presets: " + String.join(", ", VILLAGE_BIOME_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set village generation preset to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setVillageGeneration(root, normalized.get()));
    }

    static int generationVillageFront(CommandSourceStack source, String id, String front)
    {
        Optional<String> normalized = normalizeSupportedVillageFront(front);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown village front '" + front + "'. Supported fronts: " + String.join(", ", VILLAGE_FRONTS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set village front to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setVillageFront(root, normalized.get()));
    }

    /**
     * Shift components are not range-checked.
     */
    static int generationVillageShift(CommandSourceStack source, String id, int x, int y, int z)
    {
        return metadataEdit(source, id, "set village spawn shift to " + x + " " + y + " " + z,
            root -> LegacyStructureMetadataEditor.setVillageSpawnShift(root, x, y, z));
    }

    /**
     * Only negatives are rejected. Village readiness in generationValidate does not look at this
     * weight.
     */
    static int generationVillageWeight(CommandSourceStack source, String id, double weight)
    {
        if (weight < 0.0)
        {
            source.m_81352_(Component.m_237113_("Village generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set village generation weight to " + formatDouble(weight),
            root -> LegacyStructureMetadataEditor.setVillageGenerationWeight(root, weight));
    }

    /**
     * A cap of zero is accepted. Only negative caps are rejected.
     */
    static int generationVillageCap(CommandSourceStack source, String id, int maxPerVillage)
    {
        if (maxPerVillage < 0)
        {
            source.m_81352_(Component.m_237113_("Village cap must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set village cap to " + maxPerVillage,
            root -> LegacyStructureMetadataEditor.setVillageCap(root, maxPerVillage));
    }

    /**
     * The same biome validation as generationVillagePreset, but this path calls
     * setVillageBiomePreset instead of setVillageGeneration.
     */
    static int generationVillageBiome(CommandSourceStack source, String id, String biomePreset)
    {
        Optional<String> normalized = normalizeSupportedVillageBiome(biomePreset);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown village biome preset '" + biomePreset + "'. Supported alpha presets: " + String.join(", ", VILLAGE_BIOME_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set village biome preset to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setVillageBiomePreset(root, normalized.get()));
    }

    /**
     * Unlike generationVillageShift, this targets the sapling or decoration metadata, through
     * setFirstSaplingOrDecorationSpawnShift. Components are not range-checked.
     */
    static int generationShift(CommandSourceStack source, String id, int x, int y, int z)
    {
        return metadataEdit(source, id, "set sapling/decoration spawn shift to " + x + " " + y + " " + z,
            root -> LegacyStructureMetadataEditor.setFirstSaplingOrDecorationSpawnShift(root, x, y, z));
    }

}
