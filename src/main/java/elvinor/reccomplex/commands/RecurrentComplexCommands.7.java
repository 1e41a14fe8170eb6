package elvinor.reccomplex.commands;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaStructureSelector;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Command handlers that report legacy structure metadata to the command source. Each handler sends
 * chat lines and returns an int as the command result; lookup and parse failures become chat
 * errors, not exceptions.
 */
public final class RecurrentComplexCommands
{
    private static int vanillaStatus(CommandSourceStack source)
    {
        // A new selector and catalog are built on every invocation from the current library, so
        // the output follows library changes without a reload.
        LegacyVanillaStructureSelector.Catalog catalog = new LegacyVanillaStructureSelector(legacyStructureLibrary()).catalog();
        // Passing false keeps these feedback lines from being broadcast to other operators.
        source.m_288197_(() -> Component.m_237113_(
                "Legacy RC vanilla hook catalog: " + catalog.entries().size()
                        + " supported village structure(s), unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()
                        + ", enabled=" + RCConfig.legacyVanillaEnabled()
                        + ", baseWeight=" + formatDouble(RCConfig.legacyVanillaBaseWeight())
                        + ", verboseLogging=" + RCConfig.legacyVanillaVerboseLogging()
                        + ". Bounded village-piece bridge queues through the performance-budgeted deferred placement path and now honors legacy per-village spawn limits; full jigsaw pool injection remains deferred."), false);
        // Never returns 0, so an empty catalog still counts as a successful run. Otherwise the
        // value is the number of supported entries.
        return Math.max(1, catalog.entries().size());
    }

    private static int vanillaCatalog(CommandSourceStack source)
    {
        LegacyVanillaStructureSelector.Catalog catalog = new LegacyVanillaStructureSelector(legacyStructureLibrary()).catalog();
        source.m_288197_(() -> Component.m_237113_(
                "Legacy RC vanilla hook catalog: " + catalog.entries().size()
                        + " supported village structure(s), unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()), false);
        // At most 12 entries are listed. The note below is sent only when more were left out, so
        // exactly 12 entries produce no note.
        catalog.entries().stream().limit(12).forEach(entry -> source.m_288197_(() -> Component.m_237113_(
                "- " + entry.structure().id()
                        + " weight=" + formatDouble(entry.generationInfo().generationWeight())
                        + " front=" + entry.generationInfo().front().m_122433_()
                        + " shift=" + shortPos(entry.generationInfo().spawnShift())
                        + " biome='" + entry.generationInfo().biomeExpression() + "'"
                        + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                        + (entry.traits().mirrorable() ? "+mirrorable" : "")), false));
        if (catalog.entries().size() > 12)
        {
            source.m_288197_(() -> Component.m_237113_("Showing first 12 vanilla hook entries."), false);
        }
        // Same floor as the status command: at least 1, otherwise the entry count.
        return Math.max(1, catalog.entries().size());
    }

    private static int vanillaProbe(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerLevel level = source.m_81372_();
        // The probe uses the configured base weight. That same value is printed below and passed
        // to replacementChance and legacyWeight, so all numbers in this report share one base.
        LegacyVanillaStructureSelector.Probe probe = new LegacyVanillaStructureSelector(legacyStructureLibrary())
                .probe(level, pos, RCConfig.legacyVanillaBaseWeight());
        source.m_288197_(() -> Component.m_237113_(
                "Legacy RC vanilla hook probe at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                        + ": biome=" + probe.biome()
                        + ", eligibleVillagePieces=" + probe.eligibleEntries().size()
                        + ", totalWeight=" + formatDouble(probe.totalWeight())
                        + ", baseWeight=" + formatDouble(RCConfig.legacyVanillaBaseWeight())
                        + ", biomeOnlyChance=" + formatDouble(LegacyVanillaStructureSelector.replacementChance(probe.totalWeight(), RCConfig.legacyVanillaBaseWeight())) + " before nearby-village and per-village-limit checks."), false);
        if (probe.village().isPresent())
        {
            LegacyVanillaStructureSelector.VillageProbe village = probe.village().get();
            source.m_288197_(() -> Component.m_237113_(
                    "Nearby village detected: modernPieces=" + village.modernPieceCount()
                            + ", legacySize=" + village.legacyVillageSize()
                            + ", remainingCandidates=" + village.availableEntries()
                            + ", totalRemainingLegacyWeight=" + village.totalLegacyWeight()
                            + ", currentChunkSelectionChance=" + formatDouble(village.selectionChance())
                            + ", budget=" + formatDouble(village.usedBudget()) + "/" + formatDouble(village.budgetLimit())
                            + ", confirmedPieces=" + village.confirmedPieces() + "."), false);
            // Only the first 8 per-village limits are listed. The note follows only when there are
            // more than 8.
            village.limits().stream().limit(8).forEach(limit -> source.m_288197_(() -> Component.m_237113_(
                    "- " + limit.structureId()
                            + " legacyWeight=" + limit.legacyWeight()
                            + " used=" + limit.used() + "/" + limit.cap()
                            + " remaining=" + limit.remaining()), false));
            if (village.limits().size() > 8)
            {
                source.m_288197_(() -> Component.m_237113_("Showing first 8 village limit entries."), false);
            }
        }
        else
        {
            source.m_288197_(() -> Component.m_237113_(
                    "Nearby village detected: no. The catalog values above are biome eligibility only; RC village pieces only queue when Minecraft reports an actual village piece nearby."), false);
        }
        // Eligible entries are listed after the village section and capped at 8. legacyWeight is
        // derived from each entry's weight and the configured base weight.
        probe.eligibleEntries().stream().limit(8).forEach(entry -> source.m_288197_(() -> Component.m_237113_(
                "- " + entry.structure().id()
                        + " weight=" + formatDouble(entry.generationInfo().generationWeight())
                        + " legacyWeight=" + LegacyVanillaStructureSelector.legacyWeight(entry.generationInfo().generationWeight(), RCConfig.legacyVanillaBaseWeight())
                        + " front=" + entry.generationInfo().front().m_122433_()
                        + " biome='" + entry.generationInfo().biomeExpression() + "'"), false));
        if (probe.eligibleEntries().size() > 8)
        {
            source.m_288197_(() -> Component.m_237113_("Showing first 8 eligible vanilla hook entries."), false);
        }
        // Returns at least 1 even when no piece is eligible in this biome.
        return Math.max(1, probe.eligibleEntries().size());
    }

    private static int vanillaInspect(CommandSourceStack source, String id)
    {
        // Collects conversion notes raised while loading. It is sent only after a successful
        // inspection and dropped when an exception is caught.
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> maybeStructure = legacyStructureLibrary().load(id, report);
            // An unknown id yields an empty Optional rather than an exception. It gets its own
            // message and result 0.
            if (maybeStructure.isEmpty())
            {
                source.m_81352_(Component.m_237113_("Unknown legacy structure '" + id + "'."));
                return 0;
            }

            LegacyStructure structure = maybeStructure.get();
            // Parsing succeeds for unsupported entries too. They are still printed, and only the
            // result code below reflects support.
            LegacyVanillaGenerationInfo info = LegacyVanillaGenerationInfo.parse(structure);

            source.m_288197_(() -> Component.m_237113_(
                    "Legacy RC vanilla hook inspect '" + structure.id() + "': present=" + info.vanillaGenerationPresent()
                            + ", supported=" + info.supported()
                            + ", generationId=" + info.id()
                            + ", weight=" + formatDouble(info.generationWeight())
                            + ", front=" + info.front().m_122433_()
                            + ", shift=" + shortPos(info.spawnShift())
                            + ", biome='" + info.biomeExpression() + "'."), false);
            source.m_288197_(() -> Component.m_237113_("Village limits: base=" + formatDouble(info.minBaseLimit())
                    + ".." + formatDouble(info.maxBaseLimit())
                    + ", scaled=" + formatDouble(info.minScaledLimit()) + ".." + formatDouble(info.maxScaledLimit()) + "."), false);
            if (!info.warnings().isEmpty())
            {
                info.warnings().stream().limit(4).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- " + warning), false));
            }
            sendReport(source, report);
            // The result is 1 only for supported village metadata, even though the full report is
            // sent either way.
            return info.supported() ? 1 : 0;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.m_81352_(Component.m_237113_("Failed to inspect vanilla hook metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC vanilla hook '{}'", id, e);
            return 0;
        }
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the server locale is. Values are
     * rounded to three places, e.g. 0.5 gives "0.500" and 1.23456 gives "1.235".
     */
    private static String formatDouble(double value)
    {
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    /**
     * An empty list means no biome rule restricts the entry. Up to 4 rules are shown, and ", ..."
     * is appended when there are more. A blank expression is shown as <any>.
     */
    private static String biomeRulesSummary(List<LegacyNaturalGenerationInfo.BiomeWeight> weights)
    {
        if (weights.isEmpty())
        {
            return "default/all";
        }
        String joined = weights.stream()
                .limit(4)
                .map(weight -> "'" + blankFallback(weight.expression(), "<any>") + "'=" + formatDouble(weight.weight()))
                .collect(Collectors.joining(", "));
        return weights.size() > 4 ? joined + ", ..." : joined;
    }

    /**
     * Same layout as the biome summary: "default" when empty, 4 rules at most, then ", ...".
     */
    private static String dimensionRulesSummary(List<LegacyNaturalGenerationInfo.DimensionWeight> weights)
    {
        if (weights.isEmpty())
        {
            return "default";
        }
        String joined = weights.stream()
                .limit(4)
                .map(weight -> "'" + blankFallback(weight.expression(), "<any>") + "'=" + formatDouble(weight.weight()))
                .collect(Collectors.joining(", "));
        return weights.size() > 4 ? joined + ", ..." : joined;
    }

    private static String shortPos(BlockPos pos)
    {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Lists each sapling type once, lowercased and sorted, e.g. slots OAK, BIRCH, OAK give
     * "birch+oak". A pattern with no slots gives "none".
     */
    private static String saplingTypes(LegacySaplingGenerationInfo info)
    {
        if (info.pattern().slots().isEmpty())
        {
            return "none";
        }
        return info.pattern().slots().stream()
                .map(slot -> slot.saplingType().name().toLowerCase(java.util.Locale.ROOT))
                .distinct()
                .sorted()
                .collect(Collectors.joining("+"));
    }

    private static int worldgenInspect(CommandSourceStack source, String id)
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
            LegacyNaturalGenerationInfo info = LegacyNaturalGenerationInfo.parse(structure);
            // Both the id as typed and the id of the loaded structure are passed, since the two
            // may differ.
            boolean configured = configuredWorldgenAllows(id, structure.id());
            // The current dimension is looked up by the level's dimension key. The three fixed
            // weights below use plain identifier strings and are for display only.
            double currentDimensionWeight = info.dimensionWeight(source.m_81372_().m_46472_());
            double overworldWeight = info.dimensionWeight("minecraft:overworld");
            double netherWeight = info.dimensionWeight("minecraft:the_nether");
            double endWeight = info.dimensionWeight("minecraft:the_end");
            // All five conditions must hold. Weight and current-dimension weight must be strictly
            // positive, so a zero weight alone makes the entry ineligible.
            boolean eligible = configured && info.naturalGenerationPresent() && info.placementSupported() && info.generationWeight() > 0.0D && currentDimensionWeight > 0.0D;

            source.m_288197_(() -> Component.m_237113_(
                    "Legacy RC worldgen inspect '" + structure.id() + "': " + (eligible ? "eligible in current dimension " + source.m_81372_().m_46472_().m_135782_() : "not currently eligible in current dimension " + source.m_81372_().m_46472_().m_135782_()) + "."), false);
            source.m_288197_(() -> Component.m_237113_(
                    "Natural metadata: present=" + info.naturalGenerationPresent()
                            + ", placer=" + (info.placerPreset().isBlank() ? info.placementKind().name().toLowerCase() : info.placerPreset())
                            + ", supported=" + info.placementSupported()
                            + ", category=" + info.generationCategory()
                            + ", weight=" + info.generationWeight()
                            + ", baseline=" + info.baseline()
                            + ", biomeRules=" + info.biomeWeights().size()
                            + ", dimensionWeights={overworld=" + formatDouble(overworldWeight) + ", nether=" + formatDouble(netherWeight) + ", end=" + formatDouble(endWeight) + ", current=" + formatDouble(currentDimensionWeight) + "}"
                            + ", configured=" + configured + "."), false);
            if (!info.warnings().isEmpty())
            {
                info.warnings().stream().limit(4).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- " + warning), false));
            }
            // Each failing condition gets its own hint below, so an ineligible result is explained
            // by the lines that follow.
            if (!configured)
            {
                source.m_288197_(() -> Component.m_237113_("Current legacyWorldgen.canaryStructures does not include this id; empty config means all supported natural structures."), false);
            }
            // Covers zero and negative weights, matching the strictly positive check in eligible.
            if (currentDimensionWeight <= 0.0D)
            {
                source.m_288197_(() -> Component.m_237113_("This natural entry is not allowed in the current dimension by its legacy dimension matcher."), false);
            }
            sendReport(source, report);
            // Unlike generationShow, the result here tracks eligibility: 1 only when the structure
            // can generate in the dimension the command ran in.
            return eligible ? 1 : 0;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.m_81352_(Component.m_237113_("Failed to inspect worldgen for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC worldgen '{}'", id, e);
            return 0;
        }
    }

    static int generationShow(CommandSourceStack source, String id)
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
            LegacyStructureMetadataEditor.Summary metadata = LegacyStructureMetadataEditor.summary(structure);
            LegacyNaturalGenerationInfo natural = LegacyNaturalGenerationInfo.parse(structure);
            LegacySaplingGenerationInfo sapling = LegacySaplingGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decoration = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanilla = LegacyVanillaGenerationInfo.parse(structure);
            LegacyDependencyExpression.Evaluation dependencies = LegacyDependencyExpression.evaluate(structure);
            // Runs only after every parser above has succeeded. A structure whose metadata throws
            // is therefore never remembered as browsed.
            rememberBrowsed(source, structure.id());

            source.m_288197_(() -> Component.m_237113_(
                    "RC generation metadata for '" + structure.id() + "': generationInfos=" + metadata.generationInfoCount()
                            + ", naturalPresent=" + natural.naturalGenerationPresent()
                            + ", category=" + natural.generationCategory()
                            + ", weight=" + formatDouble(natural.generationWeight())
                            + ", baseline=" + natural.baseline() + "."), false);
            // A blank preset means the placement is defined inline, so the placement kind is shown
            // in angle brackets instead.
            source.m_288197_(() -> Component.m_237113_(
                    "Placement: preset=" + (natural.placerPreset().isBlank() ? "<inline/" + natural.placementKind().name().toLowerCase(java.util.Locale.ROOT) + ">" : natural.placerPreset())
                            + ", supported=" + natural.placementSupported()
                            + ", source='" + blankFallback(natural.sourceExpression(), "<default>") + "'"
                            + ", biomeRules=" + natural.biomeWeights().size()
                            + ", dimensionPreset=" + blankFallback(natural.dimensionWeightsPreset(), "overworld")
                            + ", dimensionRules=" + natural.dimensionWeights().size()
                            + ", dimensions={overworld=" + formatDouble(natural.dimensionWeight("minecraft:overworld"))
                            + ", nether=" + formatDouble(natural.dimensionWeight("minecraft:the_nether"))
                            + ", end=" + formatDouble(natural.dimensionWeight("minecraft:the_end")) + "}."), false);
            source.m_288197_(() -> Component.m_237113_(
                    "Sapling: present=" + sapling.saplingGenerationPresent()
                            + ", supported=" + sapling.supported()
                            + ", weight=" + formatDouble(sapling.generationWeight())
                            + ", complexity=" + sapling.complexity()
                            + ", types=" + saplingTypes(sapling)
                            + ", shift=" + shortPos(sapling.spawnShift()) + "."), false);
            source.m_288197_(() -> Component.m_237113_(
                    "Decoration: present=" + decoration.decorationGenerationPresent()
                            + ", supported=" + decoration.supported()
                            + ", type=" + decorationTypeName(decoration.type())
                            + ", weight=" + formatDouble(decoration.generationWeight())
                            + ", overworldAllowed=" + decoration.overworldAllowed()
                            + ", placerSupported=" + decoration.placementInfo().placementSupported()
                            + ", shift=" + shortPos(decoration.spawnShift()) + "."), false);
            source.m_288197_(() -> Component.m_237113_(
                    "Village: present=" + vanilla.vanillaGenerationPresent()
                            + ", supported=" + vanilla.supported()
                            + ", weight=" + formatDouble(vanilla.generationWeight())
                            + ", front=" + vanilla.front().m_122433_()
                            + ", shift=" + shortPos(vanilla.spawnShift())
                            + ", biome='" + blankFallback(vanilla.biomeExpression(), "any") + "'"
                            + ", cap=" + formatDouble(vanilla.minBaseLimit()) + ".." + formatDouble(vanilla.maxBaseLimit()) + " base"
                            + ", scaled=" + formatDouble(vanilla.minScaledLimit()) + ".." + formatDouble(vanilla.maxScaledLimit()) + "."), false);
            source.m_288197_(() -> Component.m_237113_(
                    "Dependency: " + dependencies.summary() + "; generation catalogs skip this structure when matches=false."), false);
            source.m_288197_(() -> Component.m_237113_(
                    "Flags: rotatable=" + metadata.rotatable()
                            + ", mirrorable=" + metadata.mirrorable()
                            + ", blocking=" + metadata.blocking()
                            + "; source=" + structure.source()
                            + (isEditableConfigStructure(id) || isEditableConfigStructure(structure.id()) ? " (editable config structure)." : " (read-only bundled/user-library source here).")), false);
            // Natural warnings are shown whenever present, up to 4.
            if (!natural.warnings().isEmpty())
            {
                natural.warnings().stream().limit(4).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- " + warning), false));
            }
            // These filters test the presence flag, not the warning itself. Sapling, decoration
            // and village warnings appear only when that generation type exists, capped at 2 each.
            sapling.warnings().stream().filter(warning -> sapling.saplingGenerationPresent()).limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- sapling: " + warning), false));
            decoration.warnings().stream().filter(warning -> decoration.decorationGenerationPresent()).limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- decoration: " + warning), false));
            vanilla.warnings().stream().filter(warning -> vanilla.vanillaGenerationPresent()).limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- village: " + warning), false));
            dependencies.warnings().stream().limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- dependency: " + warning), false));
            source.m_288197_(() -> Component.m_237113_(
                    "Next: /rc gen validate " + structure.id() + ", /rc worldgen inspect " + structure.id() + ", or for exports /rc gen preset surface|sapling|decoration|village " + structure.id() + "."), false);
            sendReport(source, report);
            // Always 1 once the structure loads and parses, whatever its support or eligibility
            // flags say.
            return 1;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.m_81352_(Component.m_237113_("Failed to show generation metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to show RC generation metadata '{}'", id, e);
            return 0;
        }
    }
}
