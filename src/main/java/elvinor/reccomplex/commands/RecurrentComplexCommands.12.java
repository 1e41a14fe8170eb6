package elvinor.reccomplex.commands;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.block.LegacyGenericSolidBlock;
import elvinor.reccomplex.block.LegacyGenericSpaceBlock;
import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.block.RCBlocks;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySmartMarkerPainter;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
import elvinor.reccomplex.legacy.LegacyStructureExporter;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyUndoManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class RecurrentComplexCommands {

    /**
     * Shared body of the smart-marker commands. It checks the caller's selection, snapshots it for
     * undo, runs the given operation against the live level, then reports counts per marker type.
     * It returns 0 on any failure and at least 1 on success, even when no block changed.
     */
    private static int markSmartSelection(CommandSourceStack source, String markerName, SmartMarkerOperation operation) {
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
            if (selection.isEmpty()) {
                source.m_81352_(Component.m_237113_("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            // The cap of 262144 blocks (for example 64x64x64) is checked before the undo snapshot.
            // An oversized selection is therefore rejected before anything is copied or scanned.
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.m_81352_(Component.m_237113_(
                        "Selection volume " + selection.get().volume()
                                + " exceeds the smart marker limit of 262144 blocks."
                ));
                return 0;
            }
            ServerLevel level = source.m_81372_();
            // The snapshot must come before the operation runs, because the painter writes
            // straight into the level. Once the pass has run, the old states are gone.
            LegacyUndoManager.Entry undoEntry = undoManager().snapshotSelection(level, selection.get(), "smart mark " + markerName + " selection");
            LegacySmartMarkerPainter.Counts counts = operation.apply(
                    levelAccess(level),
                    selection.get(),
                    smartMarkerPalette()
            );
            // Undo is pushed only when at least one block changed, so a pass that did nothing does
            // not use up an undo step.
            if (counts.total() > 0) {
                pushUndo(source, player, undoEntry);
            }
            source.m_288197_(() -> Component.m_237113_(
                    "Smart-marked RC selection with " + markerName + ": "
                            + counts.naturalFloor() + " natural_floor, "
                            + counts.negativeSpace() + " negative_space, "
                            + counts.naturalAir() + " natural_air marker block(s)."
            ), true);
            // A successful pass that changed zero blocks still returns 1, so the result is never 0
            // on success.
            return Math.max(1, counts.total());
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to smart-mark RC selection: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to smart-mark RC selection for {}", source.m_81368_(), e);
            return 0;
        }
    }

    /**
     * An AreaAccess backed by the live level. setBlock returns true only when the new state
     * differs from the current one and the level accepted the write. A true result therefore
     * always means a real change.
     */
    private static LegacySmartMarkerPainter.AreaAccess levelAccess(ServerLevel level) {
        return new LegacySmartMarkerPainter.AreaAccess() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                return level.m_8055_(pos);
            }

            @Override
            public boolean setBlock(BlockPos pos, BlockState state) {
                BlockState previous = level.m_8055_(pos);
                // An equal state is skipped without a write, so an unchanged block is never
                // counted as marked.
                if (previous.equals(state)) {
                    return false;
                }
                if (!level.m_7731_(pos, state, 3)) {
                    return false;
                }
                // This passes the state read before the write, because at this point the level
                // already holds the new state.
                level.m_7260_(pos, previous, state, 3);
                return true;
            }
        };
    }

    /**
     * Argument order must match the palette constructor by position. Swapping two arguments would
     * silently paint the wrong marker. The third marker uses the solid block, not the space block.
     */
    private static LegacySmartMarkerPainter.MarkerPalette smartMarkerPalette() {
        // natural floor, negative space and natural air marker types
        return new LegacySmartMarkerPainter.MarkerPalette(
                genericSpaceState(0),
                genericSpaceState(1),
                genericSolidState(0)
        );
    }

    /**
     * VISIBLE is always forced to true for space markers built here.
     */
    private static BlockState genericSpaceState(int type) {
        return ((Block) RCBlocks.GENERIC_SPACE.get()).m_49966_()
                .m_61124_(LegacyGenericSpaceBlock.TYPE, type)
                .m_61124_(LegacyGenericSpaceBlock.VISIBLE, true);
    }

    private static BlockState genericSolidState(int type) {
        return ((Block) RCBlocks.GENERIC_SOLID.get()).m_49966_()
                .m_61124_(LegacyGenericSolidBlock.TYPE, type);
    }

    /**
     * Both the command check and the export call use the same limit of 262144. An
     * IllegalArgumentException is shown to the caller without logging. Any other failure is logged
     * together with the id and the stack trace.
     */
    static int exportLegacy(CommandSourceStack source, String id) {
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
            if (selection.isEmpty()) {
                source.m_81352_(Component.m_237113_("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }
            if (!selection.get().withinVolumeLimit(262144L)) {
                source.m_81352_(Component.m_237113_(
                        "Selection volume " + selection.get().volume()
                                + " exceeds the export limit of 262144 blocks."
                ));
                return 0;
            }
            LegacyStructureExporter.Result result = legacyStructureExporter().export(
                    source.m_81372_(),
                    selection.get(),
                    id,
                    structureRoot(),
                    262144
            );
            // The catalogs are invalidated only after a successful export. The message that
            // follows says the new id is available to /rc list and /rc place.
            invalidateLegacyCatalogs();
            source.m_288197_(() -> Component.m_237113_(
                    "Exported legacy RC structure '" + result.structure().id() + "' to "
                            + result.path().toAbsolutePath().normalize()
                            + " (" + selection.get().describe() + ", "
                            + result.blockEntities() + " block entities, "
                            + result.entities() + " entities)."
            ), true);
            source.m_288197_(() -> Component.m_237113_(
                    "It is now available to /rc list and /rc place as '" + result.exportId() + "'."
            ), false);
            RecurrentComplex.LOGGER.info("Exported legacy RC structure '{}' for {} to {}",
                    result.structure().id(), source.m_81368_(), result.path().toAbsolutePath().normalize());
            return 1;
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_("Failed to export legacy RC structure: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to export legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to export legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * This is a dry run: it only loads and analyses the structure, and places nothing. Only
     * IOException and LegacyStructureLoadException are caught here; any other exception propagates
     * out of this method.
     */
    static int checkLegacy(CommandSourceStack source, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyStructureAnalyzer.Analysis analysis = LegacyStructureAnalyzer.analyze(
                    loaded.get(), legacyBlockStateResolver(), report
            );
            source.m_288197_(() -> Component.m_237113_(
                    "Legacy RC structure '" + loaded.get().id() + "': "
                            + analysis.width() + "x" + analysis.height() + "x" + analysis.length()
                            + " (" + analysis.volume() + " positions, "
                            + analysis.solidBlocks() + " solid, "
                            + analysis.airBlocks() + " air, "
                            + analysis.fallbackBlocks() + " fallback blocks, "
                            + analysis.uniqueLegacyStates() + " unique legacy states)."
            ), false);
            source.m_288197_(() -> Component.m_237113_(
                    "Legacy data: " + analysis.blockEntities() + " block entities and " + analysis.entities()
                            + " entities. This is a dry run; nothing was placed."
            ), false);
            // Each optional summary line is sent only when one of its counts is non-zero, which
            // keeps chat short for plain structures.
            if (analysis.placeholderOperations() > 0 || analysis.internalMarkersSkipped() > 0) {
                source.m_288197_(() -> Component.m_237113_(
                        "Placement semantics: " + analysis.placeholderOperations()
                                + " RC placeholder/void operations ("
                                + analysis.placeholdersPreserved() + " preserve, "
                                + analysis.airClearingPlaceholders() + " clear-to-air, "
                                + analysis.naturalFillPlaceholders() + " natural-fill, "
                                + analysis.rawInternalAirBlocks() + " raw-air) and "
                                + analysis.internalMarkersSkipped() + " skipped internal action markers."
                ), false);
            }
            if (!analysis.generationTypes().isEmpty()) {
                source.m_288197_(() -> Component.m_237113_(
                        "Generation metadata: " + String.join(", ", analysis.generationTypes()) + "."
                ), false);
                // The match is on the exact string "mazecomponent" in the generation types.
                if (analysis.generationTypes().contains("mazecomponent")) {
                    source.m_288197_(() -> Component.m_237113_(
                            "This is a legacy maze component; direct /rc place shows the raw child piece. "
                                    + "Full maze shape comes from a parent mazeGen structure."
                    ), false);
                }
            }
            if (analysis.worldScripts() > 0 || analysis.scriptBlockEntities() > 0) {
                source.m_288197_(() -> Component.m_237113_(
                        "Legacy scripts: " + analysis.legacyScriptSummary()
                                + (analysis.requiresLegacyGenerator()
                                ? ". Bounded legacy generator expansion is active for mazeGen and strucGen."
                                : ".")
                ), false);
            }
            if (analysis.ruinsTransformer()) {
                source.m_288197_(() -> Component.m_237113_(
                        "Ruins transformer: " + analysis.ruinsSummary()
                                + ". Decay and erosion subset is active"
                                + (analysis.ruinsGravity() ? "; gravity collapse is active." : ".")
                ), false);
            }
            if (analysis.ensureBlocksRules() > 0
                    || analysis.replaceRules() > 0
                    || analysis.propertyReplaceRules() > 0) {
                source.m_288197_(() -> Component.m_237113_(
                        "Legacy transformers: "
                                + analysis.ensureBlocksRules() + " ensureBlocks rule(s) ("
                                + analysis.unsupportedEnsureBlocksRules() + " unsupported), "
                                + analysis.replaceRules() + " replace rule(s) ("
                                + analysis.unsupportedReplaceRules() + " unsupported), "
                                + analysis.propertyReplaceRules() + " propertyReplace rule(s) ("
                                + analysis.unsupportedPropertyReplaceRules() + " unsupported). "
                                + "Supported replace/propertyReplace rules are active in compatibility placement; "
                                + "ensureBlocks gates worldgen."
                ), false);
            }
            // The report is sent after all summary lines. When the id is unknown, the method
            // returns before reaching this point, so the report is never shown, even if loading
            // added entries to it.
            sendReport(source, report);
            RecurrentComplex.LOGGER.info(
                    "Checked legacy RC structure '{}' for {} with {} report entries",
                    loaded.get().id(),
                    source.m_81368_(),
                    report.entries().size()
            );
            return 1;
        } catch (IOException | LegacyStructureLoadException e) {
            source.m_81352_(Component.m_237113_("Failed to inspect legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Works out the origin from the caller's player and delegates to placeLegacyAt. This catch
     * only covers failures that happen before the delegate runs, because placeLegacyAt handles its
     * own exceptions.
     */
    private static int placeLegacy(CommandSourceStack source, String id, LegacyPlacementSettings settings) {
        try {
            ServerPlayer player = source.m_81375_();
            return placeLegacyAt(source, id, player.m_20183_().m_5484_(player.m_6350_(), 2), settings);
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to place legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to place legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    private static int placeLegacyAt(CommandSourceStack source, String id, BlockPos origin, LegacyPlacementSettings settings) {

        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            // The undo entry is taken from the capture target only after placement. It therefore
            // reflects whatever the placer wrote through that target.
            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.m_81372_());
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(
                    loaded.get(), target, origin, settings, report
            );
            // Undo is pushed after every successful placement, even one that placed zero blocks.
            // This differs from smart marking.
            pushUndo(source, player, target.entry("place '" + loaded.get().id() + "' at " + origin.m_123344_()));
            source.m_288197_(() -> Component.m_237113_(
                    "Placed legacy RC structure '" + loaded.get().id() + "' at "
                            + origin.m_123341_() + " " + origin.m_123342_() + " " + origin.m_123343_()
                            + " (" + result.blocksPlaced() + " blocks, "
                            + result.airBlocksPlaced() + " air, "
                            + result.missingBlocksReplaced() + " fallback blocks"
                            + ", mode=" + settings.describe() + ")."
            ), true);
            if (result.placeholdersPreserved() > 0
                    || result.airCleared() > 0
                    || result.naturalBlocksFilled() > 0
                    || result.internalMarkersSkipped() > 0) {
                source.m_288197_(() -> Component.m_237113_(
                        "Placement semantics: preserved " + result.placeholdersPreserved()
                                + " placeholder/void spaces, cleared " + result.airCleared()
                                + " placeholder spaces, filled " + result.naturalBlocksFilled()
                                + " natural blocks, skipped " + result.internalMarkersSkipped()
                                + " internal action markers."
                ), false);
            }
            // ruinsFallenBlocks and ruinsFallSkipped are not part of this condition. They appear
            // only when one of the other ruins counts is non-zero.
            if (result.ruinedBlocksSkipped() > 0
                    || result.ruinsFallingBlocks() > 0
                    || result.ruinsErodedBlocks() > 0
                    || result.ruinsDecorationsPlaced() > 0
                    || result.ruinsAttachmentsRemoved() > 0) {
                source.m_288197_(() -> Component.m_237113_(
                        "Ruins transformer: skipped " + result.ruinedBlocksSkipped()
                                + " decayed blocks, marked " + result.ruinsFallingBlocks()
                                + " falling blocks, landed " + result.ruinsFallenBlocks()
                                + ", failed to land " + result.ruinsFallSkipped()
                                + ", eroded " + result.ruinsErodedBlocks()
                                + " blocks, placed " + result.ruinsDecorationsPlaced()
                                + " vine/cobweb decorations, removed "
                                + result.ruinsAttachmentsRemoved() + " unsupported attachments."
                ), false);
            }
            if (result.blockEntitiesApplied() > 0
                    || result.blockEntitiesSkipped() > 0
                    || result.entitiesPlaced() > 0
                    || result.entitiesSkipped() > 0
                    || result.corruptedEntitiesSkipped() > 0) {
                source.m_288197_(() -> Component.m_237113_(
                        "Applied " + result.blockEntitiesApplied() + " legacy block entities; skipped "
                                + result.blockEntitiesSkipped() + " block entities; placed "
                                + result.entitiesPlaced() + " entities, skipped "
                                + result.entitiesSkipped() + " missing entities and "
                                + result.corruptedEntitiesSkipped() + " corrupted entities."
                ), false);
            }
            sendReport(source, report);
            RecurrentComplex.LOGGER.info(
                    "Placed legacy RC structure '{}' for {} with {} report entries",
                    loaded.get().id(),
                    source.m_81368_(),
                    report.entries().size()
            );
            // Placed blocks and placed air both count toward the result, with a minimum of 1 on
            // success.
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (IOException | LegacyStructureLoadException e) {
            source.m_81352_(Component.m_237113_("Failed to load legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to load legacy RC structure '{}'", id, e);
            return 0;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to place legacy RC structure '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to place legacy RC structure '{}'", id, e);
            return 0;
        }
    }

    /**
     * Scans an inclusive cube with side 2*radius+1 around the source position. For example, radius
     * 8 checks 17^3 = 4913 positions. Cost grows with the cube of the radius, and there is no
     * clamp here. Only the first 10 matches are listed in chat.
     */
    private static int nearbyScriptBlocks(CommandSourceStack source, int radius) {
        ServerLevel level = source.m_81372_();
        BlockPos center = BlockPos.m_274446_(source.m_81371_());
        int found = 0;
        List<String> examples = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, -radius, -radius),
                center.m_7918_(radius, radius, radius)
        )) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof LegacyScriptBlockEntity script) {
                found++;
                if (examples.size() < 10) {
                    examples.add(pos.m_123344_()
                            + " id=" + script.legacyBlockEntityId()
                            + ", scripts=" + script.supportedScriptCount()
                            + ", spawn=" + script.spawnTriggerable()
                            + ", redstone=" + script.redstoneTriggerable()
                            + ", triggered=" + script.redstoneTriggered());
                }
            }
        }
        // found changes inside the loop, so its final value is copied into a local before the
        // lambda captures it.
        int total = found;
        source.m_288197_(() -> Component.m_237113_(
                "Modern RC script blocks within " + radius + " blocks of "
                        + center.m_123344_() + ": " + total + "."
        ), false);
        examples.forEach(line -> source.m_288197_(() -> Component.m_237113_("- " + line), false));
        // The note appears only when some matches were counted but not listed, that is, beyond the
        // first 10.
        if (found > examples.size()) {
            source.m_288197_(() -> Component.m_237113_(
                    "Additional script blocks omitted from chat; showing first " + examples.size() + "."
            ), false);
        }
        // Returns the match count, or 1 when none were found, so an empty scan still counts as
        // success.
        return Math.max(1, found);
    }

    /**
     * Unlike the edit commands below, show passes no player UUID to the authoring code.
     */
    public static int scriptShow(CommandSourceStack source, BlockPos pos) {
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.show(source.m_81372_(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Each script command forwards the player's UUID, sends the authoring result to chat, and
     * returns 1 or 0 based only on result.success().
     */
    public static int scriptCommandSet(CommandSourceStack source, BlockPos pos, String command)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setCommand(
                source.m_81372_(), player.m_20148_(), pos, command
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandAdd(CommandSourceStack source, BlockPos pos, double weight, String command)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.addCommand(
                source.m_81372_(), player.m_20148_(), pos, weight, command
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptCommandClear(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.clearCommand(
                source.m_81372_(), player.m_20148_(), pos
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureSet(CommandSourceStack source, BlockPos pos, String childId)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The existence lookup is passed in as a function, so the authoring code can check a child
        // id against the legacy library.
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setStructure(
                source.m_81372_(), player.m_20148_(), pos, childId,
                RecurrentComplexCommands::legacyStructureExists
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureShift(CommandSourceStack source, BlockPos pos, int x, int y, int z)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.shiftStructure(
                source.m_81372_(), player.m_20148_(), pos, x, y, z
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureFront(CommandSourceStack source, BlockPos pos, String front)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.frontStructure(
                source.m_81372_(), player.m_20148_(), pos, front
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    public static int scriptStructureTransform(CommandSourceStack source, BlockPos pos, int rotation, boolean mirror)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.transformStructure(
                source.m_81372_(), player.m_20148_(), pos, rotation, mirror
        );
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Lets each smart-marker variant reuse markSmartSelection. An implementation writes through
     * the given area and returns the counts of blocks it changed.
     */
    @FunctionalInterface
    private interface SmartMarkerOperation {
        LegacySmartMarkerPainter.Counts apply(
                LegacySmartMarkerPainter.AreaAccess area,
                LegacySelection selection,
                LegacySmartMarkerPainter.MarkerPalette palette
        );
    }
}
