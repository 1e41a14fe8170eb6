/*
 * Turns browser requests into response messages for three tabs: structures, schematics and the
 * player's authoring state. For the two list tabs, the library's ids are narrowed by the request
 * filter, cut into a page, and then one id on that page is chosen and loaded in full to build the
 * detail panel. The authoring tab reads the selection, clipboard and script-marker data stored for
 * the requesting player. Library and config access goes through RecurrentComplexCommands on every
 * call, so nothing is cached here between requests. Most failures come back as a normal response
 * whose success flag is false and whose status carries the error text.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.network.BrowserRequestMessage;
import elvinor.reccomplex.network.BrowserResponseMessage;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Holds static helpers only; the private constructor stops anyone from creating an instance.
 */
public final class LegacyBrowserData
{
    private LegacyBrowserData()
    {
    }

    /**
     * Has no player to pass on, so an AUTHORING request made through this overload always ends in
     * the failure response from authoringResponse.
     */
    public static BrowserResponseMessage response(BrowserRequestMessage request)
    {
        return response(request, null);
    }

    /**
     * This is a switch expression over the tab enum with no default branch, so adding a new tab
     * constant will not compile until a case for it is added here.
     */
    public static BrowserResponseMessage response(BrowserRequestMessage request, @Nullable ServerPlayer player)
    {
        return switch (request.tab())
        {
            case STRUCTURES -> structureResponse(request);
            case SCHEMATICS -> schematicResponse(request);
            case AUTHORING -> authoringResponse(request, player);
        };
    }

    /**
     * Needs the player because selection, clipboard and script state are all looked up per player.
     */
    private static BrowserResponseMessage authoringResponse(BrowserRequestMessage request, @Nullable ServerPlayer player)
    {
        // A null player yields a failure response instead of an exception, keeping the request's
        // filter and page.
        if (player == null)
            return failure(request, "Authoring state needs a player.");

        BrowserResponseMessage.Authoring authoring = authoringState(player);
        // The status text is chosen by whether both selection points are set, as reported by the
        // authoring state.
        String status = authoring.complete()
            ? "Selection ready: " + authoring.selectionDescription() + "."
            : "Select pos1 and pos2 with selector items or /rc select.";
        // The authoring tab has no list, so the paging fields are filled with a single empty page
        // and no rows or detail. Only the authoring part of the response is filled.
        return new BrowserResponseMessage(
            request.tab(),
            request.filter(),
            1,
            1,
            0,
            List.of(),
            Optional.empty(),
            Optional.of(authoring),
            true,
            status
        );
    }

    /**
     * Filtering happens before paging, so the page count and total reflect the matching ids and
     * not the whole library.
     */
    private static BrowserResponseMessage structureResponse(BrowserRequestMessage request)
    {
        try
        {
            List<String> matches = RecurrentComplexBrowser.filter(RecurrentComplexCommands.legacyStructureLibrary().availableIds(), request.filter());
            RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(matches, request.page());
            List<BrowserResponseMessage.Row> rows = page.ids().stream()
                .map(id -> new BrowserResponseMessage.Row(id, "RC structure"))
                .toList();
            // Only one structure is fully loaded per request: the requested id if it is on this
            // page, or else the first row.
            Optional<BrowserResponseMessage.Detail> detail = selected(page.ids(), request.selectedId())
                .map(LegacyBrowserData::structureDetail);
            // An empty page gets a status that echoes the filter text, so the user can see what
            // matched nothing.
            String status = page.empty()
                ? "No structures match '" + request.filter() + "'."
                : "Loaded " + page.rangeText() + " matching structure(s).";
            return new BrowserResponseMessage(request.tab(), request.filter(), page.page(), page.pageCount(), page.total(), rows, detail, true, status);
        }
        catch (RuntimeException e)
        {
            // A runtime error anywhere in listing or loading replaces the whole response with a
            // failure. Errors raised inside structureDetail are caught there first and never reach
            // this handler.
            return failure(request, "Failed to load structure browser: " + e.getMessage());
        }
    }

    /**
     * Follows the same filter, page and select steps as structureResponse, but over the schematic
     * library's file names.
     */
    private static BrowserResponseMessage schematicResponse(BrowserRequestMessage request)
    {
        try
        {
            List<String> matches = RecurrentComplexBrowser.filter(RecurrentComplexCommands.schematicLibrary().availableNames(), request.filter());
            RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(matches, request.page());
            // Each row's subtitle resolves its own file path, so a page of N rows costs N extra
            // resolve calls.
            List<BrowserResponseMessage.Row> rows = page.ids().stream()
                .map(id -> new BrowserResponseMessage.Row(id, schematicSubtitle(id)))
                .toList();
            Optional<BrowserResponseMessage.Detail> detail = selected(page.ids(), request.selectedId())
                .map(LegacyBrowserData::schematicDetail);
            String status = page.empty()
                ? "No schematics match '" + request.filter() + "'."
                : "Loaded " + page.rangeText() + " matching schematic(s).";
            return new BrowserResponseMessage(request.tab(), request.filter(), page.page(), page.pageCount(), page.total(), rows, detail, true, status);
        }
        catch (RuntimeException e)
        {
            return failure(request, "Failed to load schematic browser: " + e.getMessage());
        }
    }

    /**
     * Searches the current page only, ignoring case. For example, a requested "house" with page
     * ["Tower", "House"] returns "House". A null, blank or off-page request falls back to the
     * first id. An empty page gives an empty Optional, which leaves the detail out of the
     * response.
     */
    private static Optional<String> selected(List<String> pageIds, @Nullable String requested)
    {
        if (requested != null && !requested.isBlank())
        {
            for (String id : pageIds)
            {
                if (id.equalsIgnoreCase(requested))
                    return Optional.of(id);
            }
        }
        return pageIds.stream().findFirst();
    }

    private static BrowserResponseMessage.Detail structureDetail(String id)
    {
        // One report is shared by loading and analysis, so the warning count below covers problems
        // from both steps.
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> loaded = RecurrentComplexCommands.legacyStructureLibrary().load(id, report);
            // A missing structure is shown as a detail with both flags false, not as a failed
            // response, so the list still shows.
            if (loaded.isEmpty())
                return new BrowserResponseMessage.Detail(id, "Unknown structure", List.of("No loadable structure matched this id."), false, false);

            LegacyStructure structure = loaded.get();
            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(
                structure,
                RecurrentComplexCommands.legacyBlockStateResolver(),
                report
            );
            LegacyStructureMetadataEditor.Summary metadata = LegacyStructureMetadataEditor.summary(structure);
            LegacyStructureMetadataEditor.TransformerSummary transformerSummary =
                LegacyStructureMetadataEditor.transformerSummary(structure);
            LegacyNaturalGenerationInfo naturalInfo = LegacyNaturalGenerationInfo.parse(structure);
            LegacySaplingGenerationInfo saplingInfo = LegacySaplingGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decorationInfo = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanillaInfo = LegacyVanillaGenerationInfo.parse(structure);
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            // Counts only report entries marked as warnings; other entries are left out of the
            // count.
            long warnings = report.entries().stream().filter(LegacyConversionReport::shouldWarn).count();
            String sourceKind = sourceKind(structure.source());
            // The structure counts as editable if either the row id or the id stored in the loaded
            // structure matches an editable config structure.
            boolean editable = RecurrentComplexCommands.isEditableConfigStructure(id)
                || RecurrentComplexCommands.isEditableConfigStructure(structure.id());
            List<String> lines = new ArrayList<>();
            lines.add("Source: " + sourceKind + (editable ? " (editable)" : " (read-only)"));
            lines.add("Size: " + analysis.width() + "x" + analysis.height() + "x" + analysis.length() + " (" + analysis.volume() + " positions)");
            lines.add("Blocks: " + analysis.solidBlocks() + " solid, " + analysis.airBlocks() + " air, " + analysis.fallbackBlocks() + " fallback");
            lines.add("Data: " + analysis.blockEntities() + " block entities, " + analysis.entities() + " entities");
            lines.add("Generation: " + (analysis.generationTypes().isEmpty() ? "none" : String.join(", ", analysis.generationTypes())));
            lines.add("Metadata: authors=" + blank(metadata.authors(), "unknown")
                + ", rotatable=" + metadata.rotatable()
                + ", mirrorable=" + metadata.mirrorable());
            // The comment and script lines are added only when there is something to show, so the
            // number of lines can change from one structure to the next.
            if (!metadata.comment().isBlank())
                lines.add("Comment: " + metadata.comment());
            if (analysis.worldScripts() > 0 || analysis.scriptBlockEntities() > 0)
                lines.add("Scripts: " + analysis.legacyScriptSummary());
            lines.add("Transformers: " + transformerSummary.describe());
            lines.add("Dependency: " + dependency.summary());
            lines.add("Compatibility warnings: " + warnings);
            BrowserResponseMessage.Generation generation = generationDetail(
                sourceKind,
                editable,
                metadata,
                analysis,
                naturalInfo,
                saplingInfo,
                decorationInfo,
                vanillaInfo,
                transformerSummary,
                dependency,
                warnings
            );
            // Only structure details carry the generation block. Schematic details use the shorter
            // constructor. The detail keeps the row id: the client selects and edits by it, and a
            // nested id such as "towns/House" differs from the loaded id "House".
            return new BrowserResponseMessage.Detail(id, "Structure: " + structure.id(), lines, true, false, Optional.of(generation));
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            // Some exceptions have a null message, so the exception's toString is shown instead
            // and the line is never "null".
            return new BrowserResponseMessage.Detail(id, "Structure load failed", List.of(e.getMessage() == null ? e.toString() : e.getMessage()), false, false);
        }
    }

    /**
     * Schematics get the size, block and warning lines but no generation block or metadata,
     * because none of that is parsed here.
     */
    private static BrowserResponseMessage.Detail schematicDetail(String name)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            // The path is resolved apart from loading, only to name the file format. If no path is
            // found, the format reads "unknown" even when loading succeeds.
            Optional<Path> path = RecurrentComplexCommands.schematicLibrary().resolve(name);
            Optional<LegacyStructure> loaded = RecurrentComplexCommands.schematicLibrary().load(name, report);
            if (loaded.isEmpty())
                return new BrowserResponseMessage.Detail(name, "Unknown schematic", List.of("No schematic file matched this name."), false, false);

            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(
                loaded.get(),
                RecurrentComplexCommands.legacyBlockStateResolver(),
                report
            );
            long warnings = report.entries().stream().filter(LegacyConversionReport::shouldWarn).count();
            List<String> lines = new ArrayList<>();
            lines.add("Format: " + path.map(LegacyBrowserData::schematicFormat).orElse("unknown"));
            lines.add("Size: " + analysis.width() + "x" + analysis.height() + "x" + analysis.length() + " (" + analysis.volume() + " positions)");
            lines.add("Blocks: " + analysis.solidBlocks() + " solid, " + analysis.airBlocks() + " air, " + analysis.fallbackBlocks() + " fallback");
            lines.add("Data: " + analysis.blockEntities() + " block entities, " + analysis.entities() + " entities");
            lines.add("Compatibility warnings: " + warnings);
            // Schematic details set both trailing flags to true, while successful structure
            // details pass true and then false.
            return new BrowserResponseMessage.Detail(name, "Schematic: " + name, lines, true, true);
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            return new BrowserResponseMessage.Detail(name, "Schematic load failed", List.of(e.getMessage() == null ? e.toString() : e.getMessage()), false, false);
        }
    }

    /**
     * Falls back to the plain word "schematic" when the name does not resolve to a path.
     */
    private static String schematicSubtitle(String name)
    {
        return RecurrentComplexCommands.schematicLibrary().resolve(name)
            .map(LegacyBrowserData::schematicFormat)
            .orElse("schematic");
    }

    /**
     * Checks the suffix after lowercasing, so "House.SCHEM" maps to "Sponge .schem" and
     * "old.Schematic" maps to "legacy .schematic". Any other extension gives "schematic".
     */
    private static String schematicFormat(Path path)
    {
        String fileName = path.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".schem"))
            return "Sponge .schem";
        if (fileName.endsWith(".schematic"))
            return "legacy .schematic";
        return "schematic";
    }

    /**
     * Selection points, the finished selection and the clipboard are each looked up by the value
     * of player.m_20148_(). The script target and its summary are worked out before branching, so
     * both result shapes report them.
     */
    private static BrowserResponseMessage.Authoring authoringState(ServerPlayer player)
    {
        LegacySelectionManager.Points points = LegacyAuthoringTools.selectionManager().points(player.m_20148_());
        Optional<LegacySelection> selection = LegacyAuthoringTools.selectionManager().selection(player.m_20148_());
        Optional<LegacyClipboardManager.Clipboard> clipboard = RecurrentComplexCommands.clipboardManager().get(player.m_20148_());
        BlockPos scriptTarget = LegacyScriptBlockAuthoring.targetOrDefault(player);
        ScriptSummary scriptSummary = ScriptSummary.of(player, scriptTarget);
        // The same cap is passed to withinVolumeLimit and sent to the client, so both sides judge
        // the selection size against one number.
        int maxVolume = 262_144;

        // A present selection supplies real dimensions and the volume-limit check. Without one,
        // the dimensions are zeros and the limit flag is false.
        if (selection.isPresent())
        {
            LegacySelection value = selection.get();
            // The clipboard summary describes the selection the clipboard was copied from, not the
            // current selection.
            ClipboardSummary clipboardSummary = clipboard.map(clip -> ClipboardSummary.of(clip.sourceSelection())).orElse(ClipboardSummary.empty());
            return new BrowserResponseMessage.Authoring(
                points.first(),
                points.second(),
                true,
                value.describe(),
                value.width(),
                value.height(),
                value.length(),
                value.volume(),
                value.withinVolumeLimit(maxVolume),
                clipboard.isPresent(),
                clipboardSummary.description(),
                clipboardSummary.width(),
                clipboardSummary.height(),
                clipboardSummary.length(),
                clipboardSummary.volume(),
                maxVolume,
                Optional.of(scriptTarget),
                scriptSummary.description(),
                scriptSummary.present(),
                scriptSummary.spawnTriggerable(),
                scriptSummary.redstoneTriggerable()
            );
        }
        // Raw points are still sent when the selection is incomplete, so a single set point can
        // still be shown.
        ClipboardSummary clipboardSummary = clipboard.map(clip -> ClipboardSummary.of(clip.sourceSelection())).orElse(ClipboardSummary.empty());
        return new BrowserResponseMessage.Authoring(
            points.first(),
            points.second(),
            false,
            "Incomplete selection",
            0,
            0,
            0,
            0L,
            false,
            clipboard.isPresent(),
            clipboardSummary.description(),
            clipboardSummary.width(),
            clipboardSummary.height(),
            clipboardSummary.length(),
            clipboardSummary.volume(),
            maxVolume,
            Optional.of(scriptTarget),
            scriptSummary.description(),
            scriptSummary.present(),
            scriptSummary.spawnTriggerable(),
            scriptSummary.redstoneTriggerable()
        );
    }

    /**
     * Flattens a selection into the text and size fields the authoring message needs.
     */
    private record ClipboardSummary(String description, int width, int height, int length, long volume)
    {
        private static ClipboardSummary of(LegacySelection selection)
        {
            return new ClipboardSummary(
                selection.describe(),
                selection.width(),
                selection.height(),
                selection.length(),
                selection.volume()
            );
        }

        /**
         * Gives zero sizes and a fixed description when the player has no clipboard.
         */
        private static ClipboardSummary empty()
        {
            return new ClipboardSummary("Clipboard empty", 0, 0, 0, 0L);
        }
    }

    /**
     * Describes the script marker at the target position, if there is one.
     */
    private record ScriptSummary(String description, boolean present, boolean spawnTriggerable, boolean redstoneTriggerable)
    {
        private static ScriptSummary of(ServerPlayer player, BlockPos target)
        {
            // Looks up the block entity at the target in the level returned by player.m_284548_().
            // Only a LegacyScriptBlockEntity counts as a marker.
            BlockEntity blockEntity = player.m_284548_().m_7702_(target);
            if (blockEntity instanceof LegacyScriptBlockEntity script)
            {
                // A found marker takes its message from LegacyScriptBlockAuthoring.show and its
                // trigger flags from the block entity itself.
                LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.show(player.m_284548_(), target);
                return new ScriptSummary(result.message(), true, script.spawnTriggerable(), script.redstoneTriggerable());
            }
            // With no marker, the summary reports absent, spawn-triggerable true and
            // redstone-triggerable false, and the message names the target position.
            return new ScriptSummary("No RC script marker at " + target.m_123344_() + ".", false, true, false);
        }
    }

    /**
     * Treats null, empty and whitespace-only text alike, returning the fallback for all three.
     */
    private static String blank(String value, String fallback)
    {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * The checks run in order, so a source path holding both a config folder and "assets/" is
     * classed as config/user. For example, "C:\game\config\a.json" gives config/user,
     * "assets/rc/a.json" gives bundled, "schematic:House" gives schematic, and null or blank gives
     * unknown.
     */
    private static String sourceKind(@Nullable String source)
    {
        String value = source == null ? "" : source;
        if (value.contains("/config/") || value.contains("\\config\\"))
            return "config/user";
        if (value.contains("assets/"))
            return "bundled";
        if (value.startsWith("schematic:") || value.startsWith("schematic-convert:"))
            return "schematic";
        return value.isBlank() ? "unknown" : "structure file";
    }

    /**
     * Works out one readiness flag per generation kind, gathers a capped list of warnings, and
     * packs these together with the metadata into the generation block of a structure detail.
     */
    private static BrowserResponseMessage.Generation generationDetail(
        String sourceKind,
        boolean editable,
        LegacyStructureMetadataEditor.Summary metadata,
        LegacyStructureAnalyzer.Analysis analysis,
        LegacyNaturalGenerationInfo naturalInfo,
        LegacySaplingGenerationInfo saplingInfo,
        LegacyDecorationGenerationInfo decorationInfo,
        LegacyVanillaGenerationInfo vanillaInfo,
        LegacyStructureMetadataEditor.TransformerSummary transformerSummary,
        LegacyDependencyExpression.Evaluation dependency,
        long compatibilityWarnings
    )
    {
        // Every readiness flag below requires the dependency expression to match, so a failed
        // dependency marks all four kinds as not ready.
        boolean dependencySatisfied = dependency.matches();
        // Natural generation needs a positive weight plus a positive weight in at least one of
        // overworld, nether or end. Weights given only for other dimensions leave it not ready.
        boolean naturalReady = naturalInfo.naturalGenerationPresent()
            && naturalInfo.placementSupported()
            && naturalInfo.generationWeight() > 0.0D
            && (naturalInfo.dimensionWeight("minecraft:overworld") > 0.0D
            || naturalInfo.dimensionWeight("minecraft:the_nether") > 0.0D
            || naturalInfo.dimensionWeight("minecraft:the_end") > 0.0D)
            && dependencySatisfied;
        boolean saplingReady = saplingInfo.saplingGenerationPresent()
            && saplingInfo.supported()
            && saplingInfo.generationWeight() > 0.0D
            && dependencySatisfied;
        boolean decorationReady = decorationInfo.decorationGenerationPresent()
            && decorationInfo.supported()
            && decorationInfo.placementInfo().placementSupported()
            && dependencySatisfied;
        // Village readiness also depends on the legacy vanilla config switch, so the same
        // structure can read as ready or not ready depending on config.
        boolean villageReady = RCConfig.legacyVanillaEnabled()
            && vanillaInfo.vanillaGenerationPresent()
            && vanillaInfo.supported()
            && dependencySatisfied;

        // Warnings are capped at three for natural and two each for sapling, decoration and
        // village, so at most nine appear. Only the natural warnings have no prefix.
        List<String> generationWarnings = new ArrayList<>();
        if (naturalInfo.naturalGenerationPresent())
            generationWarnings.addAll(naturalInfo.warnings().stream().limit(3).toList());
        if (saplingInfo.saplingGenerationPresent())
            generationWarnings.addAll(saplingInfo.warnings().stream().limit(2).map(warning -> "sapling: " + warning).toList());
        if (decorationInfo.decorationGenerationPresent())
            generationWarnings.addAll(decorationInfo.warnings().stream().limit(2).map(warning -> "decoration: " + warning).toList());
        if (vanillaInfo.vanillaGenerationPresent())
            generationWarnings.addAll(vanillaInfo.warnings().stream().limit(2).map(warning -> "village: " + warning).toList());

        return new BrowserResponseMessage.Generation(
            editable,
            sourceKind,
            metadata.authors(),
            metadata.comment(),
            metadata.weblink(),
            metadata.generationInfoCount(),
            analysis.generationTypes().isEmpty() ? "none" : String.join(", ", analysis.generationTypes()),
            naturalSummary(naturalInfo),
            saplingSummary(saplingInfo),
            decorationSummary(decorationInfo),
            villageSummary(vanillaInfo),
            transformerSummary.describe(),
            metadata.rotatable(),
            metadata.mirrorable(),
            metadata.blocking(),
            "ready: natural=" + naturalReady
                + ", sapling=" + saplingReady
                + ", decoration=" + decorationReady
                + ", village=" + villageReady
                + ", dependency=" + dependencySatisfied
                + ", compatibilityWarnings=" + compatibilityWarnings,
            generationEditState(naturalInfo, saplingInfo, decorationInfo, vanillaInfo, transformerSummary, dependency),
            generationWarnings
        );
    }

    /**
     * Turns the parsed generation info into text values for the edit form. A kind that is absent
     * gets a weight of "1", and an absent natural baseline becomes "0". The village cap field
     * rounds maxBaseLimit, falls back to 1 when village generation is absent, and clamps negative
     * values to 0.
     */
    private static BrowserResponseMessage.GenerationEditState generationEditState(
        LegacyNaturalGenerationInfo naturalInfo,
        LegacySaplingGenerationInfo saplingInfo,
        LegacyDecorationGenerationInfo decorationInfo,
        LegacyVanillaGenerationInfo vanillaInfo,
        LegacyStructureMetadataEditor.TransformerSummary transformerSummary,
        LegacyDependencyExpression.Evaluation dependency
    )
    {
        // Spawn shifts are read without checking whether each kind is present, so the parsed info
        // must always supply a position here.
        BlockPos saplingShift = saplingInfo.spawnShift();
        BlockPos decorationShift = decorationInfo.spawnShift();
        BlockPos villageShift = vanillaInfo.spawnShift();

        return new BrowserResponseMessage.GenerationEditState(
            blank(naturalInfo.generationCategory(), "decoration"),
            formatDouble(naturalInfo.naturalGenerationPresent() ? naturalInfo.generationWeight() : 1.0D),
            Integer.toString(naturalInfo.naturalGenerationPresent() ? naturalInfo.baseline() : 0),
            naturalDimensionPreset(naturalInfo),
            formatDouble(saplingInfo.saplingGenerationPresent() ? saplingInfo.generationWeight() : 1.0D),
            saplingType(saplingInfo),
            saplingPattern(saplingInfo),
            Integer.toString(saplingShift.m_123341_()),
            Integer.toString(saplingShift.m_123342_()),
            Integer.toString(saplingShift.m_123343_()),
            formatDouble(decorationInfo.decorationGenerationPresent() ? decorationInfo.generationWeight() : 1.0D),
            decorationType(decorationInfo),
            Integer.toString(decorationShift.m_123341_()),
            Integer.toString(decorationShift.m_123342_()),
            Integer.toString(decorationShift.m_123343_()),
            villageBiomePreset(vanillaInfo.biomeExpression()),
            vanillaInfo.front().m_122433_().toLowerCase(Locale.ROOT),
            formatDouble(vanillaInfo.vanillaGenerationPresent() ? vanillaInfo.generationWeight() : 1.0D),
            Integer.toString((int) Math.max(0L, Math.round(vanillaInfo.vanillaGenerationPresent() ? vanillaInfo.maxBaseLimit() : 1.0D))),
            Integer.toString(villageShift.m_123341_()),
            Integer.toString(villageShift.m_123342_()),
            Integer.toString(villageShift.m_123343_()),
            transformerSummary.blend(),
            transformerSummary.naturalAir(),
            transformerSummary.preserveAir(),
            transformerSummary.ruins(),
            transformerSummary.ruinsSummary(),
            dependency.expression(),
            dependency.summary(),
            biomeRulesSummary(naturalInfo.biomeWeights()),
            "preset=" + blank(naturalInfo.dimensionWeightsPreset(), "overworld")
                + ", " + dimensionRulesSummary(naturalInfo.dimensionWeights()),
            biomeRulesSummary(decorationInfo.biomeWeights()),
            "preset=" + blank(decorationInfo.dimensionWeightsPreset(), "overworld")
                + ", " + dimensionRulesSummary(decorationInfo.dimensionWeights()),
            vanillaInfo.biomeExpression()
        );
    }

    /**
     * Uses the placer preset when one is set, or else the placement kind's enum name in lowercase.
     */
    private static String naturalSummary(LegacyNaturalGenerationInfo info)
    {
        if (!info.naturalGenerationPresent())
            return "none";
        String placer = info.placerPreset().isBlank() ? info.placementKind().name().toLowerCase() : info.placerPreset();
        return "category=" + info.generationCategory()
            + ", weight=" + formatDouble(info.generationWeight())
            + ", placer=" + placer
            + ", baseline=" + info.baseline()
            + ", dims ow/nether/end="
            + formatDouble(info.dimensionWeight("minecraft:overworld"))
            + "/"
            + formatDouble(info.dimensionWeight("minecraft:the_nether"))
            + "/"
            + formatDouble(info.dimensionWeight("minecraft:the_end"));
    }

    /**
     * Returns "none" when the structure has no sapling generation, or else weight, complexity and
     * spawn shift on one line.
     */
    private static String saplingSummary(LegacySaplingGenerationInfo info)
    {
        if (!info.saplingGenerationPresent())
            return "none";
        return "weight=" + formatDouble(info.generationWeight())
            + ", complexity=" + info.complexity()
            + ", shift=" + pos(info.spawnShift());
    }

    /**
     * A null decoration type is shown as "unsupported" instead of throwing.
     */
    private static String decorationSummary(LegacyDecorationGenerationInfo info)
    {
        if (!info.decorationGenerationPresent())
            return "none";
        return "type=" + (info.type() == null ? "unsupported" : info.type().name().toLowerCase())
            + ", weight=" + formatDouble(info.generationWeight())
            + ", shift=" + pos(info.spawnShift())
            + ", overworld=" + info.overworldAllowed();
    }

    /**
     * An empty biome expression is shown as "any". The cap is printed as a min..max range, such as
     * "0..2".
     */
    private static String villageSummary(LegacyVanillaGenerationInfo info)
    {
        if (!info.vanillaGenerationPresent())
            return "none";
        return "weight=" + formatDouble(info.generationWeight())
            + ", front=" + info.front().m_122433_()
            + ", shift=" + pos(info.spawnShift())
            + ", biome=" + blank(info.biomeExpression(), "any")
            + ", cap=" + formatDouble(info.minBaseLimit()) + ".." + formatDouble(info.maxBaseLimit());
    }

    /**
     * Shows at most three rules and adds ", ..." when there are more. For example, four rules
     * print the first three followed by ", ...". An empty list reads "default/all".
     */
    private static String biomeRulesSummary(List<LegacyNaturalGenerationInfo.BiomeWeight> weights)
    {
        if (weights.isEmpty())
            return "default/all";
        String joined = weights.stream()
            .limit(3)
            .map(weight -> "'" + blank(weight.expression(), "<any>") + "'=" + formatDouble(weight.weight()))
            .collect(Collectors.joining(", "));
        return weights.size() > 3 ? joined + ", ..." : joined;
    }

    /**
     * Uses the same three-rule limit as biomeRulesSummary, but an empty list reads just "default".
     */
    private static String dimensionRulesSummary(List<LegacyNaturalGenerationInfo.DimensionWeight> weights)
    {
        if (weights.isEmpty())
            return "default";
        String joined = weights.stream()
            .limit(3)
            .map(weight -> "'" + blank(weight.expression(), "<any>") + "'=" + formatDouble(weight.weight()))
            .collect(Collectors.joining(", "));
        return weights.size() > 3 ? joined + ", ..." : joined;
    }

    /**
     * A known preset name is used as it is. Otherwise the preset is worked out from the three
     * dimension weights. For example, overworld 0, nether 2, end 0 gives "nether", while overworld
     * 1, nether 1, end 0 matches no rule and falls through to "overworld".
     */
    private static String naturalDimensionPreset(LegacyNaturalGenerationInfo info)
    {
        String preset = info.dimensionWeightsPreset();
        if (List.of("overworld", "nether", "end", "all").contains(preset))
            return preset;
        double overworld = info.dimensionWeight("minecraft:overworld");
        double nether = info.dimensionWeight("minecraft:the_nether");
        double end = info.dimensionWeight("minecraft:the_end");
        if (overworld > 0.0D && nether > 0.0D && end > 0.0D)
            return "all";
        if (nether > 0.0D && overworld <= 0.0D && end <= 0.0D)
            return "nether";
        if (end > 0.0D && overworld <= 0.0D && nether <= 0.0D)
            return "end";
        return "overworld";
    }

    /**
     * Only the first pattern slot decides the type. An empty pattern gives "oak".
     */
    private static String saplingType(LegacySaplingGenerationInfo info)
    {
        return info.pattern().slots().stream().findFirst()
            .map(slot -> slot.saplingType().name().toLowerCase(Locale.ROOT))
            .orElse("oak");
    }

    /**
     * Four or more slots count as a 2x2 pattern; fewer, including none, count as single.
     */
    private static String saplingPattern(LegacySaplingGenerationInfo info)
    {
        if (info.pattern().slots().size() >= 4)
            return "2x2";
        return "single";
    }

    /**
     * Types that are null or unsupported are shown as "tree", so the form always has a valid
     * choice.
     */
    private static String decorationType(LegacyDecorationGenerationInfo info)
    {
        if (info.type() != null && info.type().supported())
            return info.type().name().toLowerCase(Locale.ROOT);
        return "tree";
    }

    /**
     * The trimmed expression must match one of these tokens exactly, so "type=Desert" or any added
     * text falls to "any", as does null.
     */
    private static String villageBiomePreset(@Nullable String expression)
    {
        String normalized = expression == null ? "" : expression.trim();
        return switch (normalized)
        {
            case "$PLAINS" -> "plains";
            case "type=desert" -> "desert";
            case "$SAVANNA" -> "savanna";
            case "type=taiga" -> "taiga";
            case "$SNOWY" -> "snowy";
            default -> "any";
        };
    }

    /**
     * Prints coordinates separated by spaces, such as "0 -1 2".
     */
    private static String pos(BlockPos pos)
    {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    /**
     * Values within one millionth of a whole number print as integers, so 2.0 and 1.0000004 both
     * give "2" while 0.5 gives "0.500". Locale.ROOT keeps the decimal point a period in every
     * locale.
     */
    private static String formatDouble(double value)
    {
        if (Math.abs(value - Math.rint(value)) < 0.000001D)
            return Long.toString(Math.round(value));
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Keeps the requested page number but reports one page, zero total and no rows, with the
     * success flag false.
     */
    private static BrowserResponseMessage failure(BrowserRequestMessage request, String status)
    {
        return new BrowserResponseMessage(request.tab(), request.filter(), request.page(), 1, 0, List.of(), Optional.empty(), false, status);
    }
}
