package elvinor.reccomplex.commands;

import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RecurrentComplexCommands {
    /**
     * Used only to list the accepted presets in the error message. The check itself is
     * normalizeSupportedDimensionPreset, so keep the two in step.
     */
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    /**
     * Both the validation list and the text of the error message, so adding a strength here
     * changes both.
     */
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    /**
     * Both the membership check and the text of the error message for /rc transform clear.
     */
    private static final List<String> TRANSFORMER_CLEAR_TARGETS = List.of("blend", "natural_air", "preserve_air", "ruins", "all_supported");
    /**
     * One entry per player UUID, overwritten on each successful browse. Nothing here removes
     * entries. The concurrent map allows reads and writes from more than one thread.
     */
    private static final Map<UUID, String> LAST_BROWSED_STRUCTURE = new ConcurrentHashMap<>();

    /**
     * label is the command-facing name shown in confirmations. RUINS replaces it with "ruins
     * <strength>".
     */
    enum TransformerPreset {
        BLEND("blend"),
        NATURAL_AIR("natural_air"),
        PRESERVE_AIR("preserve_air"),
        RUINS("ruins");

        private final String label;

        TransformerPreset(String label) {
            this.label = label;
        }
    }

    /**
     * Read-only: loads the structure, then prints the dependency expression and the natural,
     * decoration and village rules without writing anything. Returns 1 on success, 0 when the id
     * is unknown or loading fails.
     */
    static int generationExpressionShow(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            LegacyNaturalGenerationInfo naturalInfo = LegacyNaturalGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decorationInfo = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanillaInfo = LegacyVanillaGenerationInfo.parse(structure);
            // Recorded only after a successful load, so an unknown id leaves the player's last
            // browsed structure unchanged.
            rememberBrowsed(source, structure.id());
            source.m_288197_(() -> Component.m_237113_("RC generation expressions for '" + structure.id() + "': " + dependency.summary() + "."), false);
            // At most four dependency warnings are shown, to keep chat output short.
            dependency.warnings().stream().limit(4).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- dependency: " + warning), false));
            source.m_288197_(() -> Component.m_237113_("Natural biome rules: " + biomeRulesSummary(naturalInfo.biomeWeights()) + "."), false);
            // A blank preset is displayed as "overworld". Only the text changes, and the stored
            // metadata is left as it is.
            source.m_288197_(() -> Component.m_237113_("Natural dimension rules: preset=" + blankFallback(naturalInfo.dimensionWeightsPreset(), "overworld") + ", " + dimensionRulesSummary(naturalInfo.dimensionWeights()) + "."), false);
            source.m_288197_(() -> Component.m_237113_("Decoration biome rules: " + biomeRulesSummary(decorationInfo.biomeWeights()) + "."), false);
            source.m_288197_(() -> Component.m_237113_("Decoration dimension rules: preset=" + blankFallback(decorationInfo.dimensionWeightsPreset(), "overworld") + ", " + dimensionRulesSummary(decorationInfo.dimensionWeights()) + "."), false);
            source.m_288197_(() -> Component.m_237113_("Village biome expression: '" + blankFallback(vanillaInfo.biomeExpression(), "any") + "'."), false);
            source.m_288197_(() -> Component.m_237113_("Supported dependency syntax: blank, mod:id, $id, bare mod ids, !, &, |, and parentheses."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to show generation expressions for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to show RC generation expressions '{}'", id, e);
            return 0;
        }
    }

    /**
     * Each setter below delegates to metadataEdit with a past-tense description for the
     * confirmation message. The editor call receives the structure's root data.
     */
    static int generationDependencyExpression(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "set dependency expression to '" + expression + "'", root -> LegacyStructureMetadataEditor.setDependencyExpression(root, expression));
    }

    static int generationNaturalBiomeClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared natural biome rules", LegacyStructureMetadataEditor::clearNaturalGenerationBiomes);
    }

    static int generationNaturalBiomeAllow(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added natural biome allow rule '" + expression + "'", root -> LegacyStructureMetadataEditor.allowNaturalGenerationBiome(root, expression));
    }

    static int generationNaturalBiomeDeny(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added natural biome deny rule '" + expression + "'", root -> LegacyStructureMetadataEditor.denyNaturalGenerationBiome(root, expression));
    }

    static int generationNaturalBiomeWeight(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added natural biome weight rule '" + expression + "'=" + formatDouble(weight), root -> LegacyStructureMetadataEditor.setNaturalGenerationBiomeWeight(root, expression, weight));
    }

    static int generationNaturalDimensionClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared natural dimension rules", LegacyStructureMetadataEditor::clearNaturalGenerationDimensions);
    }

    static int generationNaturalDimensionAdd(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added natural dimension rule '" + expression + "'=" + formatDouble(weight), root -> LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, expression, weight));
    }

    static int generationDecorationBiomeClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared decoration biome rules", LegacyStructureMetadataEditor::clearDecorationGenerationBiomes);
    }

    static int generationDecorationBiomeAllow(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added decoration biome allow rule '" + expression + "'", root -> LegacyStructureMetadataEditor.allowDecorationGenerationBiome(root, expression));
    }

    static int generationDecorationBiomeDeny(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added decoration biome deny rule '" + expression + "'", root -> LegacyStructureMetadataEditor.denyDecorationGenerationBiome(root, expression));
    }

    static int generationDecorationBiomeWeight(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added decoration biome weight rule '" + expression + "'=" + formatDouble(weight), root -> LegacyStructureMetadataEditor.setDecorationGenerationBiomeWeight(root, expression, weight));
    }

    static int generationDecorationDimensionPreset(CommandSourceStack source, String id, String dimensionPreset) {
        // The preset is validated first, so an unknown preset never reaches metadataEdit and
        // nothing is written.
        Optional<String> normalized = normalizeSupportedDimensionPreset(dimensionPreset);
        if (normalized.isEmpty()) {
            source.m_81352_(Component.m_237113_("Unknown dimension preset '" + dimensionPreset + "'. Supported presets: " + String.join(", ", DIMENSION_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set decoration dimension preset to " + normalized.get(), root -> LegacyStructureMetadataEditor.setDecorationGenerationDimensionPreset(root, normalized.get()));
    }

    static int generationDecorationDimensionClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared decoration dimension rules", LegacyStructureMetadataEditor::clearDecorationGenerationDimensions);
    }

    static int generationDecorationDimensionAdd(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added decoration dimension rule '" + expression + "'=" + formatDouble(weight), root -> LegacyStructureMetadataEditor.addDecorationGenerationDimension(root, expression, weight));
    }

    static int generationVillageBiomeExpression(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "set village biome expression to '" + expression + "'", root -> LegacyStructureMetadataEditor.setVillageBiomeExpression(root, expression));
    }

    /**
     * Read-only summary of transformer metadata. Whether the structure is editable only changes
     * the hint text.
     */
    static int transformerShow(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            LegacyStructureMetadataEditor.TransformerSummary summary = LegacyStructureMetadataEditor.transformerSummary(structure);
            rememberBrowsed(source, structure.id());
            // The loaded structure's id can differ from the typed id, so either form being an
            // editable config structure allows editing.
            boolean editable = isEditableConfigStructure(id) || isEditableConfigStructure(structure.id());
            source.m_288197_(() -> Component.m_237113_("RC transformer metadata for '" + structure.id() + "': " + summary.describe() + "."), false);
            source.m_288197_(() -> Component.m_237113_("Source: " + structure.source() + (editable ? " (editable config structure)." : " (read-only here; export or convert a config copy before editing).")), false);
            source.m_288197_(() -> Component.m_237113_("Marker companion: Nat floor works with blend, Nat air with natural_air, and plain exported air can be preserved with preserve_air."), false);
            source.m_288197_(() -> Component.m_237113_(editable ? "Next: /rc transform preset blend|natural_air|preserve_air|ruins " + structure.id() : "Next: export a config copy, then use /rc transform preset commands."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to show transformer metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to show RC transformer metadata '{}'", id, e);
            return 0;
        }
    }

    static int transformerPreset(CommandSourceStack source, String id, TransformerPreset preset, String option) {
        // The strength is checked only for RUINS. Other presets never read option. A missing
        // option is checked as "medium".
        if (preset == TransformerPreset.RUINS && !RUINS_STRENGTHS.contains(normalizeOption(option, "medium"))) {
            source.m_81352_(Component.m_237113_("Unknown ruins strength '" + option + "'. Supported strengths: " + String.join(", ", RUINS_STRENGTHS) + "."));
            return 0;
        }
        String label = preset == TransformerPreset.RUINS ? "ruins " + normalizeOption(option, "medium") : preset.label;
        // This switch expression must cover every TransformerPreset constant. A new constant added
        // without a case here does not compile.
        return metadataEdit(source, id, "set " + label + " transformer preset", root -> switch (preset) {
            case BLEND -> LegacyStructureMetadataEditor.setBlendTransformer(root);
            case NATURAL_AIR -> LegacyStructureMetadataEditor.setNaturalAirTransformer(root);
            case PRESERVE_AIR -> LegacyStructureMetadataEditor.setPreserveAirTransformer(root);
            case RUINS -> LegacyStructureMetadataEditor.setRuinsTransformer(root, option);
        });
    }

    static int transformerClear(CommandSourceStack source, String id, String target) {
        // The target must equal one of TRANSFORMER_CLEAR_TARGETS after normalizing. Otherwise
        // nothing is edited.
        String normalized = normalizeOption(target, "");
        if (!TRANSFORMER_CLEAR_TARGETS.contains(normalized)) {
            source.m_81352_(Component.m_237113_("Unknown transformer clear target '" + target + "'. Supported targets: " + String.join(", ", TRANSFORMER_CLEAR_TARGETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "cleared " + normalized + " transformer metadata", root -> LegacyStructureMetadataEditor.clearSupportedTransformers(root, normalized));
    }

    /**
     * Clears the catalog caches before counting, so the reported number reflects the fresh
     * catalog.
     */
    private static int reloadLegacy(CommandSourceStack source) {
        invalidateLegacyCatalogs();
        int available = legacyStructureLibrary().availableIds().size();
        source.m_288197_(() -> Component.m_237113_("Reloaded legacy RC structure catalog caches. " + available + " structure id(s) are currently discoverable."), true);
        RecurrentComplex.LOGGER.info("Reloaded legacy RC structure catalog caches for {}", source.m_81368_());
        // The result is never below 1, so a reload with no discoverable ids still counts as
        // success. For example, 0 ids returns 1 and 37 ids returns 37.
        return Math.max(1, available);
    }

    /**
     * Returns the number of ids on the shown page, or 0 when the filter matches nothing or the
     * page is empty.
     */
    private static int listLegacy(CommandSourceStack source, String filter, int requestedPage) {
        List<String> matches = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), filter);
        RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(matches, requestedPage);
        if (page.empty()) {
            source.m_81352_(Component.m_237113_("No RC structures found for " + RecurrentComplexBrowser.normalizeFilterLabel(filter) + "."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("RC structures (" + RecurrentComplexBrowser.normalizeFilterLabel(filter) + "): page " + page.page() + "/" + page.pageCount() + " (" + page.rangeText() + "): " + String.join(", ", page.ids())), false);
        // The next page is clamped to pageCount, so on page 3 of 3 this still says page 3. The
        // line below uses it only while more pages remain, and otherwise suggests /rc random with
        // the same filter.
        String nextCommand = filter == null || filter.isBlank() ? "/rc list page " + Math.min(page.page() + 1, page.pageCount()) : "/rc list filter " + filter.trim() + " page " + Math.min(page.page() + 1, page.pageCount());
        source.m_288197_(() -> Component.m_237113_("Try /rc info <id>, /rc place <id>, or " + (page.page() < page.pageCount() ? nextCommand : "/rc random" + (filter == null || filter.isBlank() ? "" : " " + filter.trim())) + "."), false);
        return page.ids().size();
    }

    /**
     * Builds a size and contents summary from the analysis, plus metadata and dependency state.
     * Browsing is recorded only after the analysis succeeds.
     */
    private static int info(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructure structure = loaded.get();
            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(structure, legacyBlockStateResolver(), report);
            LegacyStructureMetadataEditor.Summary metadata = LegacyStructureMetadataEditor.summary(structure);
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            // Counted after analyze, because analyze adds its own entries to the same report. Only
            // entries flagged shouldWarn count.
            long warningCount = report.entries().stream().filter(LegacyConversionReport::shouldWarn).count();
            rememberBrowsed(source, structure.id());
            source.m_288197_(() -> Component.m_237113_("RC structure info '" + structure.id() + "': " + analysis.width() + "x" + analysis.height() + "x" + analysis.length() + " (" + analysis.volume() + " positions, " + analysis.solidBlocks() + " solid, " + analysis.airBlocks() + " air), blockEntities=" + analysis.blockEntities() + ", entities=" + analysis.entities() + ", compatibilityWarnings=" + warningCount + "."), false);
            source.m_288197_(() -> Component.m_237113_("Metadata: authors=" + blankFallback(metadata.authors(), "unknown") + ", comment=" + blankFallback(metadata.comment(), "none") + ", rotatable=" + metadata.rotatable() + ", mirrorable=" + metadata.mirrorable() + ", blocking=" + metadata.blocking() + ", generationInfos=" + metadata.generationInfoCount() + (analysis.generationTypes().isEmpty() ? "" : " " + analysis.generationTypes()) + "."), false);
            source.m_288197_(() -> Component.m_237113_("Dependency: " + (dependency.expression().isBlank() ? "none (matches)" : "'" + dependency.expression() + "', supported=" + dependency.supported() + ", matches=" + dependency.matches()) + "."), false);
            // Only two dependency warnings are shown here, because the other info lines already
            // fill the chat.
            dependency.warnings().stream().limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- dependency: " + warning), false));
            // The script line appears only when the structure has world scripts or script block
            // entities.
            if (analysis.worldScripts() > 0 || analysis.scriptBlockEntities() > 0) {
                source.m_288197_(() -> Component.m_237113_("Scripts: " + analysis.legacyScriptSummary() + (analysis.requiresLegacyGenerator() ? "; supported bounded generator expansion is active." : ".")), false);
            }
            // Shown only when there are placeholder operations or skipped markers to report.
            if (analysis.placeholderOperations() > 0 || analysis.internalMarkersSkipped() > 0) {
                source.m_288197_(() -> Component.m_237113_("Placement markers: " + analysis.placeholderOperations() + " placeholder operation(s), " + analysis.internalMarkersSkipped() + " skipped action/internal marker(s)."), false);
            }
            source.m_288197_(() -> Component.m_237113_("Next: /rc check " + structure.id() + ", /rc audit one " + structure.id() + ", /rc place " + structure.id() + ", or /rc worldgen inspect " + structure.id() + "."), false);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to summarize RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to summarize legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Picks uniformly among the filtered ids and remembers the pick for /rc last.
     */
    static int randomStructure(CommandSourceStack source, String filter) {
        List<String> matches = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), filter);
        if (matches.isEmpty()) {
            source.m_81352_(Component.m_237113_("No RC structures found for " + RecurrentComplexBrowser.normalizeFilterLabel(filter) + "."));
            return 0;
        }
        // nextInt is exclusive of its bound, and the empty check above guarantees the bound is at
        // least 1.
        String id = matches.get(ThreadLocalRandom.current().nextInt(matches.size()));
        rememberBrowsed(source, id);
        source.m_288197_(() -> Component.m_237113_("Random RC structure from " + RecurrentComplexBrowser.normalizeFilterLabel(filter) + ": " + id + " (" + matches.size() + " candidate(s))."), false);
        source.m_288197_(() -> Component.m_237113_("Try /rc info " + id + ", /rc check " + id + ", or /rc place " + id + "."), false);
        return 1;
    }

    /**
     * Only player sources have a last browsed structure. Console and other non-player sources
     * always get the error.
     */
    private static int lastBrowsed(CommandSourceStack source) {
        Optional<String> last = lastBrowsedId(source);
        if (last.isEmpty()) {
            source.m_81352_(Component.m_237113_("No last browsed RC structure for this player yet. Try /rc info <id> or /rc random."));
            return 0;
        }
        String id = last.get();
        source.m_288197_(() -> Component.m_237113_("Last browsed RC structure: " + id + "."), false);
        source.m_288197_(() -> Component.m_237113_("Try /rc info " + id + ", /rc check " + id + ", or /rc place " + id + "."), false);
        return 1;
    }

    private static void rememberBrowsed(CommandSourceStack source, String id) {
        // Non-player sources are not remembered, because the key is the player's UUID.
        if (source.m_81373_() instanceof ServerPlayer player) {
            LAST_BROWSED_STRUCTURE.put(player.m_20148_(), id);
        }
    }

    private static Optional<String> lastBrowsedId(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            // Returns empty when this player has not browsed anything yet.
            return Optional.ofNullable(LAST_BROWSED_STRUCTURE.get(player.m_20148_()));
        }
        return Optional.empty();
    }

    /**
     * Both null and whitespace-only values yield the fallback. For example, "  " becomes "unknown"
     * for authors.
     */
    private static String blankFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

}
