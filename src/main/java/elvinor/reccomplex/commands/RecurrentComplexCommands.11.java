package elvinor.reccomplex.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacySchematicReader;
import elvinor.reccomplex.legacy.LegacySchematicWriter;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySmartMarkerPainter;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureWriter;
import elvinor.reccomplex.legacy.LegacyUndoManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * These are static Brigadier handlers. Each reports problems to the command source instead of
 * throwing, returns 0 on failure, and returns a positive count on success.
 */
public final class RecurrentComplexCommands {

    /**
     * The target is meaningful only when explicitTarget is true. Otherwise callers pick their own
     * origin.
     */
    private record ParsedPlaceLegacyTail(String id, BlockPos target, boolean explicitTarget,
            LegacyPlacementSettings settings) {
    }

    static int convertSchematic(CommandSourceStack source, String name, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = schematicLibrary().load(name, report);
            if (loaded.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Unknown RC schematic '" + name + "'. Try /rc schem list."));
                return 0;
            }

            // The normalized id is used for the display id, the default JSON, the file path and
            // every message, so all of them agree.
            String exportId = LegacyStructureExporter.normalizeExportId(id);
            LegacyStructure converted = new LegacyStructure(
                    "schematic-convert:" + name,
                    displayId(exportId),
                    LegacySchematicReader.defaultStructureJson(exportId, name),
                    loaded.get().worldData().m_6426_());

            Path path = LegacyStructureExporter.exportPath(structureRoot(), exportId);
            new LegacyStructureWriter().write(converted, path);

            // Catalogs are invalidated only after the write succeeds, so /rc list and /rc check
            // can find the new structure.
            invalidateLegacyCatalogs();
            // The main result line is sent with the flag set to true, and follow-up hints are sent
            // with it set to false.
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Converted schematic '" + name
                    + "' to RC structure '" + exportId + "' at " + path.toAbsolutePath().normalize() + "."), true);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Try /rc list " + exportId
                    + ", /rc check " + exportId + ", or /rc preview place " + exportId + "."), false);
            // Conversion notes are sent only on success. On failure the report is discarded along
            // with the error.
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Converted RC schematic '{}' to structure '{}' for {} at {}",
                    name, exportId, source.m_81368_(), path.toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to convert RC schematic: " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to convert RC schematic '" + name
                    + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to convert RC schematic '{}'", name, e);
            return 0;
        }
    }

    static int exportSchematic(CommandSourceStack source, String name) {
        try {
            // The player lookup is inside the try, so any failure from it is reported as an export
            // failure.
            ServerPlayer player = source.m_81375_();
            Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
            if (selection.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }

            // The volume is checked here first so the player sees the actual volume, 262144 = 64 ×
            // 64 × 64 blocks. The same limit is also passed to the writer.
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Selection volume " + selection.get().volume()
                        + " exceeds the schematic export limit of 262144 blocks."));
                return 0;
            }

            LegacySchematicWriter.Result result = schematicWriter().export(source.m_81372_(), selection.get(), name,
                    schematicRoot(), 262144);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Exported Sponge schematic '"
                    + result.exportName() + "' to " + result.path().toAbsolutePath().normalize()
                    + " (" + selection.get().describe() + ", " + result.blockEntities() + " block entities, "
                    + result.entities() + " entities)."), true);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("It is now available to /rc schem list and /rc schem preview as '"
                    + result.exportName() + "'."), false);
            RecurrentComplex.LOGGER.info("Exported RC schematic '{}' for {} to {}",
                    result.exportName(), source.m_81368_(), result.path().toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to export RC schematic: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to export RC schematic '" + name
                    + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to export RC schematic '{}'", name, e);
            return 0;
        }
    }

    private static int previewPlaceTail(CommandSourceStack source, String tail) throws CommandSyntaxException {
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, "preview place");
        // A null result ends the command with 0 and no further message here.
        if (parsed == null) {
            return 0;
        }

        // This lookup is outside any try, and the method declares CommandSyntaxException, so
        // failures here go back to Brigadier.
        ServerPlayer player = source.m_81375_();
        // Without an explicit target, the origin is two blocks ahead of the player's block
        // position in the direction the player faces.
        BlockPos origin = parsed.explicitTarget() ? parsed.target() : player.m_20183_().m_5484_(player.m_6350_(), 2);
        return previewPlaceAt(source, parsed.id(), origin, parsed.settings());
    }

    static int previewPlaceAt(CommandSourceStack source, String id, BlockPos origin, LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Unknown legacy RC structure '" + id
                        + "'. Try /rc list."));
                return 0;
            }

            // The dimension is stored as its id string, so confirmPreview can compare it with the
            // dimension the player is in at confirm time.
            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(
                    LegacyOperationPreviewManager.Type.PLACE,
                    loaded.get(),
                    source.m_81372_().m_46472_().m_135782_().toString(),
                    origin,
                    settings);
            // Each player has one pending preview. A new preview or paste preview goes through the
            // same put.
            operationPreviewManager().put(player, operation);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Previewing RC placement: " + operation.describe() + "."), false);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Use /rc confirm to place it, or /rc cancel to clear the preview."), false);
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to preview legacy RC structure '" + id
                    + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview legacy RC structure '{}'", id, e);
            return 0;
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to preview legacy RC structure '" + id
                    + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    static int previewClipboard(CommandSourceStack source, BlockPos origin, LegacyPlacementSettings settings) {
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacyClipboardManager.Clipboard> clipboard = clipboardManager().get(player.m_20148_());
            if (clipboard.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No RC clipboard. Use /rc copy first."));
                return 0;
            }

            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(
                    LegacyOperationPreviewManager.Type.PASTE,
                    clipboard.get().structure(),
                    source.m_81372_().m_46472_().m_135782_().toString(),
                    origin,
                    settings);
            operationPreviewManager().put(player, operation);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Previewing RC clipboard paste: " + operation.describe() + "."), false);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Use /rc confirm to paste it, or /rc cancel to clear the preview."), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to preview RC clipboard: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview RC clipboard for {}", source.m_81368_(), e);
            return 0;
        }
    }

    static int confirmPreview(CommandSourceStack source) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.m_81375_();
            // Pending previews are keyed by player UUID, so they belong to the player and not to
            // the command source.
            Optional<LegacyOperationPreviewManager.PendingOperation> pending = operationPreviewManager().get(player.m_20148_());
            if (pending.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No RC preview is pending. Use /rc preview place <id> or /rc preview paste first."));
                return 0;
            }

            LegacyOperationPreviewManager.PendingOperation operation = pending.get();
            String currentDimension = source.m_81372_().m_46472_().m_135782_().toString();
            // The dimension check must come before placement, or a preview made in one dimension
            // would be built at the same coordinates in another.
            if (!operation.dimension().equals(currentDimension)) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("RC preview belongs to " + operation.dimension()
                        + "; return to that dimension or use /rc cancel."));
                // The pending preview is kept on a mismatch and synced again, not cleared, so
                // returning to the original dimension lets the confirm go through.
                operationPreviewManager().sync(player);
                return 0;
            }

            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.m_81372_());
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(
                    operation.structure(),
                    target,
                    operation.origin(),
                    operation.settings(),
                    report);
            // The capture target is created before placing and handed to the placer, and the undo
            // entry is built from it only after placement finishes, so the entry covers what this
            // placement touched.
            pushUndo(source, player, target.entry("confirm " + operation.type().name().toLowerCase(java.util.Locale.ROOT)
                    + " '" + operation.structure().id() + "' at " + operation.origin().m_123344_()));
            // The preview is cleared only after placement and the undo push succeed; if either
            // throws, the pending operation stays so the player can retry /rc confirm or use /rc
            // cancel.
            operationPreviewManager().clearAndSync(player);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Confirmed RC preview: "
                    + operation.describe() + " (" + result.blocksPlaced() + " blocks, " + result.airBlocksPlaced()
                    + " air, " + result.missingBlocksReplaced() + " fallback blocks)."), true);
            sendPlacementDetails(source, result);
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Confirmed RC preview '{}' for {} with {} report entries",
                    operation.structure().id(), source.m_81368_(), report.entries().size());
            // Success always returns at least 1, even when nothing was placed, so a confirm with
            // zero blocks still counts as a successful command.
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to confirm RC preview: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to confirm RC preview for {}", source.m_81368_(), e);
            return 0;
        }
    }

    static int cancelPreview(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            // Sync runs whether or not anything was cleared, so the client matches the server even
            // when the reply is "nothing pending".
            Optional<LegacyOperationPreviewManager.PendingOperation> cleared = operationPreviewManager().clear(player.m_20148_());
            operationPreviewManager().sync(player);
            if (cleared.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No RC preview is pending."));
                return 0;
            }

            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Cancelled RC preview: "
                    + cleared.get().describe() + "."), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to cancel RC preview: " + e.getMessage()));
            return 0;
        }
    }

    static int undoLatest(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            LegacyUndoManager.RestoreResult result = undoManager().restoreLatest(source.m_81372_(), player.m_20148_());
            // This switch expression has to cover every restore status. A new status needs its own
            // case here, or the code will not compile.
            return switch (result.status()) {
                case EMPTY -> {
                    source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No RC undo history. Preview creation, selection edits, export, metadata, and worldgen are not undoable."));
                    yield 0;
                }
                case DIMENSION_MISMATCH -> {
                    source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Latest RC undo is '" + result.entry().label()
                            + "' in " + result.entry().dimension() + ", but you are in " + result.currentDimension()
                            + ". Return to that dimension or use /rc undo clear."));
                    yield 0;
                }
                case CHUNK_UNLOADED -> {
                    // When no unloaded position is reported, the message falls back to a fixed
                    // position instead of failing.
                    BlockPos pos = result.firstUnloaded().orElse(BlockPos.f_121853_);
                    source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Cannot undo '" + result.entry().label()
                            + "' yet because chunk around " + pos.m_123344_()
                            + " is not loaded. Move near the edited area and try again."));
                    yield 0;
                }
                case RESTORED -> {
                    // The size is read after the restore, so the count excludes the entry that was
                    // just undone.
                    int remaining = undoManager().size(player.m_20148_());
                    source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Undid RC operation '"
                            + result.entry().label() + "': restored " + result.blocksRestored()
                            + " block(s), removed " + result.entitiesRemoved() + " spawned entity/entities"
                            + (result.entitiesMissing() > 0 ? " (" + result.entitiesMissing() + " already gone)" : "")
                            + ". Undo history: " + remaining + " entr" + (remaining == 1 ? "y" : "ies") + "."), true);
                    yield 1;
                }
            };
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to undo RC operation: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to undo RC operation for {}", source.m_81368_(), e);
            return 0;
        }
    }

    private static int showUndo(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacyUndoManager.Entry> latest = undoManager().peek(player.m_20148_());
            int count = undoManager().size(player.m_20148_());
            if (latest.isEmpty()) {
                source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("No RC undo history."), false);
                return 0;
            }

            LegacyUndoManager.Entry entry = latest.get();
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Latest RC undo: '" + entry.label()
                    + "' in " + entry.dimension() + " (" + entry.blocks().size() + " captured block(s), "
                    + entry.spawnedEntities().size() + " spawned entity/entities). Stack: " + count + "/10."), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to show RC undo history: " + e.getMessage()));
            return 0;
        }
    }

    private static int clearUndo(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            // The count is read before clearing, for the message. The return value is at least 1,
            // so clearing an empty history still succeeds.
            int count = undoManager().size(player.m_20148_());
            undoManager().clear(player.m_20148_());
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Cleared " + count
                    + " RC undo entr" + (count == 1 ? "y" : "ies") + "."), false);
            return Math.max(1, count);
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to clear RC undo history: " + e.getMessage()));
            return 0;
        }
    }

    private static int pasteClipboard(CommandSourceStack source, BlockPos origin, LegacyPlacementSettings settings) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacyClipboardManager.Clipboard> clipboard = clipboardManager().get(player.m_20148_());
            if (clipboard.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No RC clipboard. Use /rc copy first."));
                return 0;
            }

            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.m_81372_());
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(
                    clipboard.get().structure(),
                    target,
                    origin,
                    settings,
                    report);
            // The undo entry is pushed after a successful placement. If place throws, nothing is
            // added to the history.
            pushUndo(source, player, target.entry("paste clipboard at " + origin.m_123344_()));
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Pasted RC clipboard at "
                    + origin.m_123344_() + " (" + result.blocksPlaced() + " blocks, " + result.airBlocksPlaced()
                    + " air, " + result.blockEntitiesApplied() + " block entities, " + result.entitiesPlaced()
                    + " entities, mode=" + settings.describe() + ")."), true);
            sendReport(source, report);
            // This uses the same return rule as confirm: at least 1 on success, otherwise placed
            // plus air blocks.
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to paste RC clipboard: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to paste RC clipboard for {}", source.m_81368_(), e);
            return 0;
        }
    }

    private static int markSelection(CommandSourceStack source, String markerName, BlockState markerState) {
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
            if (selection.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }

            // This uses the same 262144-block cap as schematic export, checked before the snapshot
            // so oversized selections are never captured.
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Selection volume " + selection.get().volume()
                        + " exceeds the marker fill limit of 262144 blocks."));
                return 0;
            }

            net.minecraft.server.level.ServerLevel level = source.m_81372_();
            // The snapshot is taken before any block is written, so undo restores the states from
            // before the fill.
            LegacyUndoManager.Entry undoEntry = undoManager().snapshotSelection(level, selection.get(),
                    "mark " + markerName + " selection");
            int placed = 0;
            for (BlockPos pos : BlockPos.m_121940_(selection.get().lower(), selection.get().upper())) {
                // The previous state is read before the write, because the update call below needs
                // both the old and the new state.
                BlockState previous = level.m_8055_(pos);
                // Flag 3: update neighbours and notify clients.
                if (level.m_7731_(pos, markerState, 3)) {
                    // A block counts only when setting it reported a change. Blocks that already
                    // hold the marker add nothing, and if none change, no undo entry is pushed.
                    level.m_7260_(pos, previous, markerState, 3);
                    placed++;
                }
            }

            // This copy is effectively final, so the message lambda can capture it.
            int total = placed;
            // The snapshot is pushed only when at least one block changed. Otherwise it is
            // dropped, so a no-op fill leaves the undo history as it was.
            if (placed > 0) {
                pushUndo(source, player, undoEntry);
            }
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Filled RC selection with "
                    + markerName + " marker blocks: " + total + " block(s)."), true);
            return Math.max(1, placed);
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to fill RC marker blocks: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to fill RC marker blocks for {}", source.m_81368_(), e);
            return 0;
        }
    }

    private static int markSmartFloor(CommandSourceStack source, int floorExpansion) {
        return markSmartSelection(source, "smart_floor", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalFloor(area, selection, palette, floorExpansion));
    }

    private static int markSmartSpace(CommandSourceStack source, int distanceToFloor, int maxClosedSides) {
        return markSmartSelection(source, "smart_space", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalSpace(area, selection, palette, distanceToFloor, maxClosedSides));
    }

    private static int markSmart(CommandSourceStack source, int floorExpansion, int distanceToFloor, int maxClosedSides) {
        // The smart preset runs the floor painter and then the space painter, and merges their
        // results with plus.
        return markSmartSelection(source, "smart", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalFloor(area, selection, palette, floorExpansion)
                        .plus(LegacySmartMarkerPainter.paintNaturalSpace(area, selection, palette, distanceToFloor, maxClosedSides)));
    }

    static int markNegativeSpace(CommandSourceStack source) {
        return markSelection(source, "negative_space", genericSpaceState(0));
    }

    static int markNaturalAir(CommandSourceStack source) {
        return markSelection(source, "natural_air", genericSpaceState(1));
    }

    static int markNaturalFloor(CommandSourceStack source) {
        return markSelection(source, "natural_floor", genericSolidState(0));
    }

    static int markSmartDefault(CommandSourceStack source) {
        // These are the default smart-marker settings: floor expansion 1, distance to floor 3, at
        // most 3 closed sides.
        return markSmart(source, 1, 3, 3);
    }

}
