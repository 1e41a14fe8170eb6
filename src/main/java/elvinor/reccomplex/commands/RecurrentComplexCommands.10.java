package elvinor.reccomplex.commands;

import com.google.gson.JsonObject;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureCompatibilityAuditor;
import elvinor.reccomplex.legacy.LegacyStructureCopyService;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RecurrentComplexCommands {

    private record ParsedPlaceLegacyTail(String id, BlockPos target, boolean explicitTarget,
            LegacyPlacementSettings settings) {}

    /**
     * Runs the audit over the whole legacy library, optionally narrowed by a name filter, and
     * reports the totals both to the command source and to the log.
     */
    private static int auditLegacy(CommandSourceStack source, String filter, String label) {
        LegacyStructureCompatibilityAuditor.Result result = legacyStructureAuditor()
                .audit(legacyStructureLibrary(), filter);
        // A run counts as empty only when nothing loaded and nothing failed. If every structure
        // failed to load, the summary still goes out so the failures are shown.
        if (result.structures() <= 0 && result.failedStructures() <= 0) {
            source.m_81352_(Component.m_237113_("No legacy RC structures found for audit"
                    + (filter != null && !filter.isBlank() ? " matching '" + filter + "'." : ".")));
            return 0;
        }
        sendAuditSummary(source, label, result);
        logAuditSummary(label, result);
        // The command result is at least 1 whenever something was audited. For example, zero
        // loaded structures with two failures still returns 1, not 0.
        return Math.max(1, result.structures());
    }

    /**
     * Audits a single structure by id. The result is 1 on success and 0 when the id could not be
     * audited.
     */
    static int auditLegacyOne(CommandSourceStack source, String id) {
        LegacyStructureCompatibilityAuditor.Result result = legacyStructureAuditor()
                .auditOne(legacyStructureLibrary(), id);
        // Falls back to a generic reason when the auditor reports no loaded structure and no
        // failure entry. Otherwise it shows only the first failure.
        if (result.structures() <= 0) {
            String reason = result.failures().isEmpty() ? "structure id was not found"
                    : result.failures().get(0).reason();
            source.m_81352_(Component.m_237113_("Failed to audit legacy RC structure '" + id + "': " + reason));
            return 0;
        }
        String label = "one '" + id + "'";
        sendAuditSummary(source, label, result);
        logAuditSummary(label, result);
        return 1;
    }

    /**
     * Chat output is kept short: top 5 warning ids and at most 3 failures. The log output in
     * logAuditSummary uses 12 of each.
     */
    private static void sendAuditSummary(CommandSourceStack source, String label,
            LegacyStructureCompatibilityAuditor.Result result) {
        source.m_288197_(() -> Component.m_237113_("Legacy RC compatibility audit (" + label + "): "
                + result.structures() + " structure(s), failed=" + result.failedStructures()
                + ", actionable warning notes=" + result.warningReportCount() + ", quiet reserved placeholders="
                + result.quietReservedReportCount() + ", supported RC action markers=" + result.rcActionMarkers() + "."),
                false);
        source.m_288197_(() -> Component.m_237113_("Legacy data inventory: " + result.blockPositions()
                + " block positions, " + result.blockEntities() + " block entities, " + result.entities()
                + " entities, " + result.itemStacks() + " item stack(s), " + result.inventoryGenerationMarkers()
                + " inventory generator marker(s), " + result.specialItemMarkers() + " book/artifact marker(s)."),
                false);
        source.m_288197_(() -> Component.m_237113_("Actionable warnings by kind: "
                + formatKindCounts(result.warningReportCounts())), false);
        List<LegacyStructureCompatibilityAuditor.Count> topWarnings = result.topWarningReportIds(5);
        if (!topWarnings.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Top actionable warning ids: " + formatCounts(topWarnings)),
                    false);
        }
        // Only the first three failures are named here. The full count is already in the first
        // line.
        if (result.failedStructures() > 0) {
            source.m_288197_(() -> Component.m_237113_("Failed loads: " + result.failures().stream().limit(3L)
                    .map(failure -> failure.source() + " (" + failure.reason() + ")").collect(Collectors.joining(", "))),
                    false);
        }
    }

    /**
     * Writes the same totals as the chat summary, plus the top affected structures, with longer
     * lists.
     */
    private static void logAuditSummary(String label, LegacyStructureCompatibilityAuditor.Result result) {
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}]: {} structure(s), {} failed, {} actionable warning notes, {} quiet reserved placeholders, {} supported RC action markers, {} block positions, {} block entities, {} entities, {} item stacks, {} inventory markers, {} special markers",
                label, result.structures(), result.failedStructures(),
                result.warningReportCount(), result.quietReservedReportCount(),
                result.rcActionMarkers(), result.blockPositions(),
                result.blockEntities(), result.entities(),
                result.itemStacks(), result.inventoryGenerationMarkers(),
                result.specialItemMarkers());
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] actionable warning counts by kind: {}", label,
                formatKindCounts(result.warningReportCounts()));
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] top actionable warning ids: {}", label,
                formatCounts(result.topWarningReportIds(12)));
        RecurrentComplex.LOGGER.info("Legacy RC compatibility audit [{}] top affected structures: {}", label,
                formatCounts(result.topAffectedStructures(12)));
        if (result.failedStructures() > 0) {
            RecurrentComplex.LOGGER.warn("Legacy RC compatibility audit [{}] failed structures: {}", label,
                    result.failures().stream().limit(12L)
                    .map(failure -> failure.source() + " (" + failure.reason() + ")").collect(Collectors.joining(", ")));
        }
    }

    /**
     * Walks the enum rather than the map, so kinds always appear in declaration order whatever the
     * map's iteration order. Kinds with a zero or absent count are left out. When none remain, the
     * result is "{}".
     */
    private static String formatKindCounts(Map<LegacyConversionReport.Kind, Integer> counts) {
        List<String> parts = new ArrayList<>();
        for (LegacyConversionReport.Kind kind : LegacyConversionReport.Kind.values()) {
            int count = counts.getOrDefault(kind, 0);
            if (count > 0) {
                parts.add(kind.name() + "=" + count);
            }
        }
        return parts.isEmpty() ? "{}" : "{" + String.join(", ", parts) + "}";
    }

    /**
     * An empty list becomes "none" rather than an empty string, so log and chat lines never end
     * blank.
     */
    private static String formatCounts(List<LegacyStructureCompatibilityAuditor.Count> counts) {
        if (counts.isEmpty()) {
            return "none";
        }
        return counts.stream().map(LegacyStructureCompatibilityAuditor.Count::toString)
                .collect(Collectors.joining(", "));
    }

    /**
     * Shows metadata for any loadable structure. The editable flag is worked out from the id as
     * typed, not from the loaded structure's id.
     */
    private static int metadataShow(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructureMetadataEditor.Summary summary = LegacyStructureMetadataEditor.summary(loaded.get());
            source.m_288197_(() -> Component.m_237113_("Legacy RC metadata for '" + loaded.get().id() + "': "
                    + summary.describe() + "."), false);
            source.m_288197_(() -> Component.m_237113_("Source: " + loaded.get().source()
                    + (isEditableConfigStructure(id) ? " (editable config structure)"
                    : " (read-only here unless exported to config)")), false);
            return 1;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to inspect metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC metadata '{}'", id, e);
            return 0;
        }
    }

    /**
     * The catch for IllegalArgumentException must stay ahead of the multi-catch, because the
     * multi-catch includes RuntimeException. Argument errors are reported to the user without a
     * log entry. All other failures are also logged with their stack trace.
     */
    static int metadataEdit(CommandSourceStack source, String id, String action, UnaryOperator<JsonObject> edit) {
        try {
            LegacyStructureMetadataEditor.EditableStructure editable = metadataEditor().editable(structureRoot(), id);
            LegacyStructureMetadataEditor.EditResult result = metadataEditor().edit(editable, edit);
            // Cached catalogs are invalidated straight after the write, before any reply is sent.
            // This way later lookups see the edited metadata.
            invalidateLegacyCatalogs();
            source.m_288197_(() -> Component.m_237113_("Updated legacy RC metadata for '" + result.exportId() + "': "
                    + action + "."), true);
            source.m_288197_(() -> Component.m_237113_("Now: " + result.summary().describe() + "."), false);
            source.m_288197_(() -> Component.m_237113_("Wrote " + result.path().toAbsolutePath().normalize() + "."),
                    false);
            RecurrentComplex.LOGGER.info("Updated legacy RC metadata for '{}' at {}: {}",
                    result.exportId(), result.path().toAbsolutePath().normalize(), action);
            return 1;
        } catch (IllegalArgumentException e) {
            // Bad ids or edits are treated as user input errors, so nothing is logged.
            source.m_81352_(Component.m_237113_("Failed to update metadata for '" + id + "': " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to update metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to update legacy RC metadata '{}'", id, e);
            return 0;
        }
    }

    static int copyStructureToConfig(CommandSourceStack source, String sourceId, String newId) {
        try {
            LegacyStructureCopyService.Result result = structureCopyService()
                    .copyToConfig(structureRoot(), sourceId, newId);
            // Invalidated after the copy is written, so the new config id can be found at once by
            // /rc info.
            invalidateLegacyCatalogs();
            source.m_288197_(() -> Component.m_237113_("Copied RC structure '" + sourceId
                    + "' to editable config structure '" + result.targetId() + "'."), true);
            source.m_288197_(() -> Component.m_237113_("Wrote " + result.path().toAbsolutePath().normalize()
                    + ". Try /rc info " + result.targetId() + " or /rc gui."), false);
            RecurrentComplex.LOGGER.info("Copied RC structure '{}' to editable config structure '{}' at {}",
                    sourceId, result.targetId(), result.path().toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_("Failed to copy RC structure: " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to copy RC structure '" + sourceId + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to copy legacy RC structure '{}' to '{}'", sourceId, newId, e);
            return 0;
        }
    }

    /**
     * Takes both ids as one string. Null or blank input falls through to the usage message.
     */
    static int copyStructureToConfig(CommandSourceStack source, String sourceAndNewId) {
        String args = sourceAndNewId == null ? "" : sourceAndNewId.trim();
        // The new id is the last space-separated token; everything before it is the source id.
        int split = args.lastIndexOf(' ');
        // A split at index 0, or at the last character, would leave one id empty. After the trim,
        // a space at either end cannot occur. For example, "a b c" copies "a b" to "c", and "a  b"
        // copies "a" to "b" once each part is trimmed.
        if (split > 0 && split < args.length() - 1) {
            return copyStructureToConfig(source, args.substring(0, split).trim(), args.substring(split + 1).trim());
        }
        source.m_81352_(Component.m_237113_("Usage: /rc copy <sourceId> <newId>"));
        return 0;
    }

    /**
     * Any RuntimeException from resolving the export path, such as for an id that cannot form a
     * path, is read as "not editable" rather than passed on.
     */
    static boolean isEditableConfigStructure(String id) {
        try {
            return Files.isRegularFile(LegacyStructureExporter.exportPath(structureRoot(), id));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static BlockPos currentPlayerBlockPos(CommandSourceStack source) throws CommandSyntaxException {
        return source.m_81375_().m_20183_();
    }

    static int setSelectionPoint(CommandSourceStack source, int point, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyAuthoringTools.SelectionUpdate update = LegacyAuthoringTools.setSelectionPoint(player, point, pos);
        source.m_288197_(update::setMessage, false);
        source.m_288197_(update::status, false);
        return 1;
    }

    static int setSelectionLookPoint(CommandSourceStack source, int point, double range) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // A non-finite range (NaN or infinity) falls back to 2.0 before clamping.
        if (!Double.isFinite(range)) {
            range = 2.0;
        }
        // Clamped to 0..40. For example, 100 becomes 40 and -3 becomes 0.
        range = Math.max(0.0, Math.min(40.0, range));
        BlockPos pos = LegacyAuthoringTools.floatingSelectionPosition(player.m_20299_(1.0F), player.m_20154_(), range);
        return setSelectionPoint(source, point, pos);
    }

    /**
     * Syncs the selection before reading it. The status is sent either way, and only the return
     * value tells whether a complete selection exists.
     */
    private static int showSelection(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyAuthoringTools.syncSelection(player);
        Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
        if (selection.isPresent()) {
            source.m_288197_(() -> LegacyAuthoringTools.selectionStatus(player), false);
            return 1;
        }
        source.m_288197_(() -> LegacyAuthoringTools.selectionStatus(player), false);
        return 0;
    }

    static int clearSelection(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyAuthoringTools.clearSelection(player);
        source.m_288197_(() -> Component.m_237113_("Current RC selection cleared."), false);
        return 1;
    }

    /**
     * Needs a complete selection. If the edit throws IllegalArgumentException, setSelection is
     * never reached, so the stored selection stays unchanged.
     */
    static int editSelection(CommandSourceStack source, String action, UnaryOperator<LegacySelection> edit)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
        if (selection.isEmpty()) {
            source.m_81352_(Component.m_237113_("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
            return 0;
        }
        try {
            LegacySelection edited = edit.apply(selection.get());
            LegacyAuthoringTools.setSelection(player, edited);
            // An edit that goes over the limit is still kept and only flagged. The limit matches
            // the one in copySelection, so change both together.
            source.m_288197_(() -> Component.m_237113_("Selection " + action + ": " + edited.describe()
                    + (edited.withinVolumeLimit(262144L) ? "." : " (above export/copy limit).")), false);
            return 1;
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_("Selection could not be " + action + ": " + e.getMessage()));
            return 0;
        }
    }

    static int resizeSelection(CommandSourceStack source, String face, int amount) throws CommandSyntaxException {
        Direction direction = parseSelectionFace(face);
        if (direction == null) {
            source.m_81352_(Component.m_237113_("Unknown selection face '" + face
                    + "'. Use west, east, down, up, north, or south."));
            return 0;
        }
        return editSelection(source, "resized " + direction.m_122433_() + " by " + amount,
                selection -> selection.resized(direction, amount));
    }

    /**
     * Matching is case-insensitive using Locale.ROOT, so the lower-casing does not depend on the
     * server's default locale. Null or unknown names return null.
     */
    private static Direction parseSelectionFace(String face) {
        Direction direction;
        switch (face == null ? "" : face.toLowerCase(Locale.ROOT)) {
            case "west":
                direction = Direction.WEST;
                break;
            case "east":
                direction = Direction.EAST;
                break;
            case "down":
                direction = Direction.DOWN;
                break;
            case "up":
                direction = Direction.UP;
                break;
            case "north":
                direction = Direction.NORTH;
                break;
            case "south":
                direction = Direction.SOUTH;
                break;
            default:
                direction = null;
                break;
        }
        return direction;
    }

    /**
     * The volume is checked before capture so that oversized regions are never read from the
     * world. Any exception is reported and logged, and the clipboard is left as it was.
     */
    static int copySelection(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
            if (selection.isEmpty()) {
                source.m_81352_(Component.m_237113_("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.m_81352_(Component.m_237113_("Selection volume " + selection.get().volume()
                        + " exceeds the copy limit of 262144 blocks."));
                return 0;
            }
            LegacyStructure clipboard = LegacyStructureExporter.capture(source.m_81372_(), selection.get(), "Clipboard");
            clipboardManager().put(player.m_20148_(), new LegacyClipboardManager.Clipboard(clipboard, selection.get()));
            source.m_288197_(() -> Component.m_237113_("Copied RC selection to clipboard: " + selection.get().describe()
                    + "."), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to copy RC selection: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to copy RC selection for {}", source.m_81368_(), e);
            return 0;
        }
    }

    /**
     * Only the first page of matches is listed. The return value is the total number of matches,
     * not the number shown.
     */
    private static int listSchematics(CommandSourceStack source, String filter) {
        try {
            List<String> matches = schematicLibrary().filterNames(filter);
            if (matches.isEmpty()) {
                source.m_81352_(Component.m_237113_("No RC schematics found"
                        + (filter != null && !filter.isBlank() ? " matching '" + filter + "'" : "") + " under "
                        + schematicRoot().toAbsolutePath().normalize() + "."));
                return 0;
            }
            RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(matches, 1);
            source.m_288197_(() -> Component.m_237113_("RC schematics"
                    + (filter != null && !filter.isBlank() ? " matching '" + filter + "'" : "") + ": " + matches.size()
                    + " file(s); showing " + page.rangeText() + ": " + String.join(", ", page.ids())), false);
            source.m_288197_(() -> Component.m_237113_("Try /rc schem preview <name>, /rc schem convert <name> <id>, or /rc schem export <name>."),
                    false);
            return matches.size();
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to list RC schematics: " + e.getMessage()));
            return 0;
        }
    }

    private static int previewSchematicTail(CommandSourceStack source, String tail, String commandName)
            throws CommandSyntaxException {
        // A null result means the tail could not be parsed, and nothing is previewed.
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, commandName);
        if (parsed == null) {
            return 0;
        }
        ServerPlayer player = source.m_81375_();
        // Without an explicit target, preview two blocks in front of the player.
        BlockPos origin = parsed.explicitTarget() ? parsed.target() : player.m_20183_().m_5484_(player.m_6350_(), 2);
        return previewSchematicAt(source, parsed.id(), origin, parsed.settings());
    }

    /**
     * Nothing is placed here. The operation is stored for the player until /rc confirm or /rc
     * cancel. The dimension is recorded as its id string.
     */
    static int previewSchematicAt(CommandSourceStack source, String name, BlockPos origin,
            LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacyStructure> loaded = schematicLibrary().load(name, report);
            if (loaded.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown RC schematic '" + name + "'. Try /rc schem list."));
                return 0;
            }
            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(LegacyOperationPreviewManager.Type.PLACE,
                    loaded.get(), source.m_81372_().m_46472_().m_135782_().toString(), origin, settings);
            operationPreviewManager().put(player, operation);
            source.m_288197_(() -> Component.m_237113_("Previewing RC schematic import: " + operation.describe() + "."),
                    false);
            source.m_288197_(() -> Component.m_237113_("Use /rc confirm to import it, or /rc cancel to clear the preview."),
                    false);
            // The conversion report is sent only after the preview has been stored and announced.
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | CommandSyntaxException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to preview RC schematic '" + name + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview RC schematic '{}'", name, e);
            return 0;
        }
    }

    /**
     * Accepts exactly two whitespace-separated tokens. For example, "a b c" leaves "c" unread, so
     * the usage message is shown instead of converting.
     */
    static int convertSchematicTail(CommandSourceStack source, String tail) {
        StringReader reader = new StringReader(tail);
        skipWhitespace(reader);
        String name = readWhitespaceToken(reader);
        skipWhitespace(reader);
        String id = readWhitespaceToken(reader);
        skipWhitespace(reader);
        if (!name.isBlank() && !id.isBlank() && !reader.canRead()) {
            return convertSchematic(source, name, id);
        }
        source.m_81352_(Component.m_237113_("Usage: /rc schem convert <name> <id>"));
        return 0;
    }
}
