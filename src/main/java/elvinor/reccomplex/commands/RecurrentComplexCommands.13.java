package elvinor.reccomplex.commands;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockStateResolver;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacySchematicLibrary;
import elvinor.reccomplex.legacy.LegacySchematicWriter;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySmartMarkerPainter;
import elvinor.reccomplex.legacy.LegacyStructureCompatibilityAuditor;
import elvinor.reccomplex.legacy.LegacyStructureCopyService;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureWriter;
import elvinor.reccomplex.legacy.LegacyUndoManager;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;
import elvinor.reccomplex.worldgen.LegacyDecorationStructureSelector;
import elvinor.reccomplex.worldgen.LegacyNaturalStructureSelector;
import elvinor.reccomplex.worldgen.LegacySaplingGenerator;
import elvinor.reccomplex.worldgen.LegacyVanillaStructureSelector;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Static entry points for the legacy structure commands, plus the lazily built shared services
 * they use.
 */
public final class RecurrentComplexCommands
{
    /**
     * These lists feed command suggestions, and several also act as the accepted sets for the
     * normalize methods below. Input is lowercased before the contains check, so entries must stay
     * lowercase.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    private static final List<String> VILLAGE_BIOME_PRESETS = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    private static final List<String> TRANSFORMER_CLEAR_TARGETS = List.of("blend", "natural_air", "preserve_air", "ruins", "all_supported");

    /**
     * Returns 1 when the authoring change succeeded and 0 otherwise. The player's UUID keys the
     * change, so a source that cannot produce a player does not reach setTrigger.
     */
    public static int scriptTrigger(CommandSourceStack source, BlockPos pos, LegacyScriptBlockAuthoring.Trigger trigger, boolean enabled)
            throws CommandSyntaxException
    {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setTrigger(source.m_81372_(), player.m_20148_(), pos, trigger, enabled);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptClearMarker(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.clearMarker(source.m_81372_(), player.m_20148_(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Success is reported as feedback and failure as an error message, both carrying the result's
     * own text.
     */
    private static void sendScriptResult(CommandSourceStack source, LegacyScriptBlockAuthoring.Result result)
    {
        if (result.success())
        {
            source.m_288197_(() -> Component.m_237113_(result.message()), false);
        }
        else
        {
            source.m_81352_(Component.m_237113_(result.message()));
        }
    }

    /**
     * Any load failure or runtime error counts as absent, so this never throws. It does a full
     * load, and the report it fills is discarded.
     */
    private static boolean legacyStructureExists(String id)
    {
        try
        {
            return legacyStructureLibrary().load(id, new LegacyConversionReport()).isPresent();
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Each of the three lines is sent only when at least one of the counters in its own condition
     * is positive. A clean placement therefore prints nothing extra.
     */
    private static void sendPlacementDetails(CommandSourceStack source, LegacyStructurePlacer.PlacementResult result)
    {
        if (result.placeholdersPreserved() > 0 || result.airCleared() > 0 || result.naturalBlocksFilled() > 0 || result.internalMarkersSkipped() > 0)
        {
            source.m_288197_(() -> Component.m_237113_(
                    "Placement semantics: preserved " + result.placeholdersPreserved() + " placeholder/void spaces, cleared " + result.airCleared()
                            + " placeholder spaces, filled " + result.naturalBlocksFilled() + " natural blocks, skipped "
                            + result.internalMarkersSkipped() + " internal action markers."), false);
        }
        if (result.ruinedBlocksSkipped() > 0 || result.ruinsFallingBlocks() > 0 || result.ruinsErodedBlocks() > 0
                || result.ruinsDecorationsPlaced() > 0 || result.ruinsAttachmentsRemoved() > 0)
        {
            source.m_288197_(() -> Component.m_237113_(
                    "Ruins transformer: skipped " + result.ruinedBlocksSkipped() + " decayed blocks, marked " + result.ruinsFallingBlocks()
                            + " falling blocks, landed " + result.ruinsFallenBlocks() + ", failed to land "
                            + result.ruinsFallSkipped() + ", eroded " + result.ruinsErodedBlocks()
                            + " blocks, placed " + result.ruinsDecorationsPlaced() + " vine/cobweb decorations, removed "
                            + result.ruinsAttachmentsRemoved() + " unsupported attachments."), false);
        }
        if (result.blockEntitiesApplied() > 0 || result.blockEntitiesSkipped() > 0 || result.entitiesPlaced() > 0
                || result.entitiesSkipped() > 0 || result.corruptedEntitiesSkipped() > 0)
        {
            source.m_288197_(() -> Component.m_237113_(
                    "Applied " + result.blockEntitiesApplied() + " legacy block entities; skipped "
                            + result.blockEntitiesSkipped() + " block entities; placed " + result.entitiesPlaced()
                            + " entities, skipped " + result.entitiesSkipped() + " missing entities and "
                            + result.corruptedEntitiesSkipped() + " corrupted entities."), false);
        }
    }

    /**
     * Sends nothing when the report is empty. Chat gets the summary counts and at most the first 8
     * entries. Every entry is logged, at warn or debug depending on shouldWarn.
     */
    private static void sendReport(CommandSourceStack source, LegacyConversionReport report)
    {
        if (!report.hasEntries())
        {
            return;
        }

        source.m_288197_(() -> Component.m_237113_(
                "Legacy conversion report: " + report.entries().size() + " unique notes. Missing blocks: "
                        + report.count(LegacyConversionReport.Kind.MISSING_BLOCK) + ", unresolved blockstates: "
                        + report.count(LegacyConversionReport.Kind.UNRESOLVED_BLOCK_STATE) + ", missing items: "
                        + report.count(LegacyConversionReport.Kind.MISSING_ITEM) + ", skipped entities: "
                        + report.count(LegacyConversionReport.Kind.MISSING_ENTITY) + ", internal markers: "
                        + report.count(LegacyConversionReport.Kind.INTERNAL_MARKER) + ", unresolved NBT: "
                        + report.count(LegacyConversionReport.Kind.UNRESOLVED_NBT) + "."), false);
        // The chat output is capped so a large conversion cannot flood the sender. The notice
        // below covers the rest, which only reach the log.
        report.entries().stream().limit(8).forEach(entry -> source.m_288197_(
                () -> Component.m_237113_("- " + entry.kind() + " " + entry.id() + ": " + entry.details()), false));
        if (report.entries().size() > 8)
        {
            source.m_288197_(() -> Component.m_237113_("Additional conversion notes were logged; showing first 8 in chat."), false);
        }

        report.entries().forEach(entry ->
        {
            if (LegacyConversionReport.shouldWarn(entry))
            {
                RecurrentComplex.LOGGER.warn("Legacy conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
            else
            {
                RecurrentComplex.LOGGER.debug("Legacy conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            }
        });
    }

    /**
     * Lists the library's available ids on every call, so new files show up after invalidation.
     * The builder filters them by what has been typed.
     */
    private static CompletableFuture<Suggestions> suggestLegacyStructures(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(legacyStructureLibrary().availableIds(), builder);
    }

    private static CompletableFuture<Suggestions> suggestSchematics(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(schematicLibrary().availableNames(), builder);
    }

    /**
     * Lets each marker painting mode be passed as a lambda sharing one area/selection/palette
     * shape and returning its counts.
     */
    @FunctionalInterface
    private interface SmartMarkerOperation
    {
        LegacySmartMarkerPainter.Counts apply(LegacySmartMarkerPainter.AreaAccess area,
                                              LegacySelection selection,
                                              LegacySmartMarkerPainter.MarkerPalette palette);
    }

    /**
     * Parsed remainder of a place command. explicitTarget keeps whether the target was given as an
     * argument apart from the BlockPos value itself.
     */
    private record ParsedPlaceLegacyTail(String id, BlockPos target, boolean explicitTarget,
                                         LegacyPlacementSettings settings)
    {
    }

    private static CompletableFuture<Suggestions> suggestGenerationCategories(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(GENERATION_CATEGORIES, builder);
    }

    private static CompletableFuture<Suggestions> suggestSaplingTypes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(SAPLING_TYPES, builder);
    }

    private static CompletableFuture<Suggestions> suggestSaplingPatterns(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(SAPLING_PATTERNS, builder);
    }

    private static CompletableFuture<Suggestions> suggestDecorationTypes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(DECORATION_TYPES, builder);
    }

    private static CompletableFuture<Suggestions> suggestVillageBiomes(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(VILLAGE_BIOME_PRESETS, builder);
    }

    private static CompletableFuture<Suggestions> suggestVillageFronts(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(VILLAGE_FRONTS, builder);
    }

    private static CompletableFuture<Suggestions> suggestRuinsStrengths(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(RUINS_STRENGTHS, builder);
    }

    private static CompletableFuture<Suggestions> suggestTransformerClearTargets(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(TRANSFORMER_CLEAR_TARGETS, builder);
    }

    private static CompletableFuture<Suggestions> suggestDimensionPresets(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(DIMENSION_PRESETS, builder);
    }

    /**
     * With no canary structures configured, every structure passes. Otherwise the requested id or
     * the id it loaded as must match a configured entry after both sides are normalized.
     */
    private static boolean configuredWorldgenAllows(String requestedId, String loadedId)
    {
        List<String> configured = RCConfig.legacyWorldgenCanaryStructures();
        if (configured.isEmpty())
        {
            return true;
        }
        String requested = normalizeStructureId(requestedId);
        String loaded = normalizeStructureId(loadedId);
        return configured.stream().map(RecurrentComplexCommands::normalizeStructureId)
                .anyMatch(id -> id.equals(requested) || id.equals(loaded));
    }

    /**
     * Reduces an id to a lowercase basename without the ".rcst" suffix, so path and file-name
     * forms compare equal. For example, " Ruins\Tower.RCST " becomes "ruins/tower", then "tower".
     * Null becomes "". If the basename is blank, as with "ruins/", the whole normalized string is
     * kept instead.
     */
    private static String normalizeStructureId(String id)
    {
        String normalized = id == null ? "" : id.trim().replace('\\', '/').toLowerCase();
        if (normalized.endsWith(".rcst"))
        {
            normalized = normalized.substring(0, normalized.length() - ".rcst".length());
        }
        int slash = normalized.lastIndexOf('/');
        String basename = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return basename.isBlank() ? normalized : basename;
    }

    /**
     * Keeps only the text after the last '/'; any extension stays. The id must not be null.
     */
    private static String displayId(String id)
    {
        int slash = id.lastIndexOf('/');
        return slash >= 0 ? id.substring(slash + 1) : id;
    }

    /**
     * Blank or null defaults to "decoration". Any value outside GENERATION_CATEGORIES yields
     * empty, not a fallback.
     */
    private static Optional<String> normalizeSupportedGenerationCategory(String category)
    {
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank())
        {
            normalized = "decoration";
        }
        return GENERATION_CATEGORIES.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * Blank or null means "any". Unknown presets yield empty.
     */
    private static Optional<String> normalizeSupportedVillageBiome(String biomePreset)
    {
        String normalized = biomePreset == null || biomePreset.isBlank() ? "any" : biomePreset.trim().toLowerCase(Locale.ROOT);
        return VILLAGE_BIOME_PRESETS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * Blank or null means "overworld". Unknown presets yield empty.
     */
    private static Optional<String> normalizeSupportedDimensionPreset(String dimensionPreset)
    {
        String normalized = dimensionPreset == null || dimensionPreset.isBlank() ? "overworld" : dimensionPreset.trim().toLowerCase(Locale.ROOT);
        return DIMENSION_PRESETS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * No default here: a blank or null front yields empty, because "" is not in VILLAGE_FRONTS.
     */
    private static Optional<String> normalizeSupportedVillageFront(String front)
    {
        String normalized = front == null ? "" : front.trim().toLowerCase(Locale.ROOT);
        return VILLAGE_FRONTS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * Returns the fallback unchanged, without trimming or lowercasing it, and never checks either
     * value against a list.
     */
    private static String normalizeOption(String option, String fallback)
    {
        String normalized = option == null ? "" : option.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? fallback : normalized;
    }

    /**
     * The labels are lowercase snake_case forms of the constant names.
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

    enum TransformerPreset
    {
        BLEND("blend"),
        NATURAL_AIR("natural_air"),
        PRESERVE_AIR("preserve_air"),
        RUINS("ruins");

        private final String label;

        TransformerPreset(String label)
        {
            this.label = label;
        }
    }

    /**
     * Drops every cached index and catalog together. Clearing only one would let the library and
     * the selectors disagree about which structures exist.
     */
    static void invalidateLegacyCatalogs()
    {
        LegacyStructureLibrary.invalidateAllIndexes();
        LegacyNaturalStructureSelector.invalidateAllCatalogs();
        LegacySaplingGenerator.invalidateCatalog();
        LegacyDecorationStructureSelector.invalidateAllCatalogs();
        LegacyVanillaStructureSelector.invalidateAllCatalogs();
    }

    static LegacyStructureLibrary legacyStructureLibrary()
    {
        return LegacyStructureLibraryHolder.INSTANCE;
    }

    static LegacyBlockStateResolver legacyBlockStateResolver()
    {
        return LegacyBlockStateResolverHolder.INSTANCE;
    }

    private static LegacyStructureCompatibilityAuditor legacyStructureAuditor()
    {
        return LegacyStructureCompatibilityAuditorHolder.INSTANCE;
    }

    private static LegacyStructurePlacer legacyStructurePlacer()
    {
        return LegacyStructurePlacerHolder.INSTANCE;
    }

    private static LegacySelectionManager selectionManager()
    {
        return LegacyAuthoringTools.selectionManager();
    }

    private static LegacyStructureExporter legacyStructureExporter()
    {
        return LegacyStructureExporterHolder.INSTANCE;
    }

    static LegacySchematicLibrary schematicLibrary()
    {
        return LegacySchematicLibraryHolder.INSTANCE;
    }

    private static LegacySchematicWriter schematicWriter()
    {
        return LegacySchematicWriterHolder.INSTANCE;
    }

    private static LegacyStructureMetadataEditor metadataEditor()
    {
        return LegacyStructureMetadataEditorHolder.INSTANCE;
    }

    private static LegacyStructureCopyService structureCopyService()
    {
        return LegacyStructureCopyServiceHolder.INSTANCE;
    }

    static LegacyClipboardManager clipboardManager()
    {
        return LegacyClipboardManagerHolder.INSTANCE;
    }

    private static LegacyOperationPreviewManager operationPreviewManager()
    {
        return LegacyOperationPreviewManager.INSTANCE;
    }

    private static LegacyUndoManager undoManager()
    {
        return LegacyUndoManager.INSTANCE;
    }

    /**
     * Null or empty entries are not pushed, so undo never restores a no-op. The count is read
     * after the push, so it includes this entry.
     */
    private static void pushUndo(CommandSourceStack source, ServerPlayer player, LegacyUndoManager.Entry entry)
    {
        if (entry == null || entry.isEmpty())
        {
            return;
        }

        undoManager().push(player.m_20148_(), entry);
        int count = undoManager().size(player.m_20148_());
        // The "/10" is fixed text in the message. The count is this player's current undo depth.
        source.m_288197_(() -> Component.m_237113_("Undo saved: /rc undo restores '" + entry.label() + "' (" + count + "/10)."), false);
    }

    static Path structureRoot()
    {
        return FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve("structures");
    }

    /**
     * Falls back to a path relative to the working directory when the config directory is null or
     * looking it up throws.
     */
    private static Path schematicRoot()
    {
        try
        {
            Path configDir = FMLPaths.CONFIGDIR.get();
            if (configDir != null)
            {
                return configDir.resolve("reccomplex").resolve("schematics");
            }
        }
        catch (RuntimeException ignored)
        {
        }
        return Path.of("config", "reccomplex", "schematics");
    }

    /**
     * Used for messages only. This gives readable text even where the config directory cannot be
     * resolved.
     */
    private static String safeStructureRootText()
    {
        try
        {
            return structureRoot().toString();
        }
        catch (RuntimeException e)
        {
            return "config/reccomplex/structures";
        }
    }

    /**
     * Used for messages only, with the same relative fallback as schematicRoot.
     */
    private static String safeSchematicRootText()
    {
        try
        {
            return schematicRoot().toString();
        }
        catch (RuntimeException e)
        {
            return "config/reccomplex/schematics";
        }
    }

    /**
     * Holder classes defer building each service until its accessor is first called. Class
     * initialization also makes that creation happen once, even if threads race.
     */
    private static final class LegacyStructureLibraryHolder
    {
        private static final LegacyStructureLibrary INSTANCE = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    }

    private static final class LegacyBlockStateResolverHolder
    {
        private static final LegacyBlockStateResolver INSTANCE = new VanillaLegacyBlockStateResolver();
    }

    private static final class LegacyStructureCompatibilityAuditorHolder
    {
        private static final LegacyStructureCompatibilityAuditor INSTANCE = new LegacyStructureCompatibilityAuditor();
    }

    private static final class LegacyStructurePlacerHolder
    {
        /**
         * Initializing this holder also initializes the resolver and library holders, so the
         * placer shares those same instances.
         */
        private static final LegacyStructurePlacer INSTANCE = new LegacyScriptedStructurePlacer(legacyBlockStateResolver(), legacyStructureLibrary());
    }

    private static final class LegacyStructureExporterHolder
    {
        private static final LegacyStructureExporter INSTANCE = new LegacyStructureExporter();
    }

    private static final class LegacySchematicLibraryHolder
    {
        /**
         * The schematic root is resolved once, when the holder is initialized. A later change to
         * the config directory does not move this library.
         */
        private static final LegacySchematicLibrary INSTANCE = new LegacySchematicLibrary(schematicRoot());
    }

    private static final class LegacySchematicWriterHolder
    {
        private static final LegacySchematicWriter INSTANCE = new LegacySchematicWriter();
    }

    private static final class LegacyStructureMetadataEditorHolder
    {
        private static final LegacyStructureMetadataEditor INSTANCE = new LegacyStructureMetadataEditor();
    }

    private static final class LegacyStructureCopyServiceHolder
    {
        /**
         * Shares the library instance, so copies see the same index that invalidateLegacyCatalogs
         * clears.
         */
        private static final LegacyStructureCopyService INSTANCE = new LegacyStructureCopyService(
                legacyStructureLibrary(), new LegacyStructureWriter());
    }

    private static final class LegacyClipboardManagerHolder
    {
        private static final LegacyClipboardManager INSTANCE = new LegacyClipboardManager();
    }

}
