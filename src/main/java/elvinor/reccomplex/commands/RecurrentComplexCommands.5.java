package elvinor.reccomplex.commands;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers and implements the /rc command handlers. Each executes returns a Brigadier result
 * count, where 0 means the command did nothing useful.
 */
public final class RecurrentComplexCommands {

    // Builds the metadata tree: show, set (flags and text fields) and generation (including biome and dimension rules).
    private static LiteralArgumentBuilder<CommandSourceStack> metadataCommand(String rootLiteral) {
        // Only show is open to every source; the set and generation branches carry a requires
        // predicate with level 4, so suggestions and execution for them are hidden from sources
        // that fail it.
        return Commands.m_82127_(rootLiteral)
                .then(Commands.m_82127_("show")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> metadataShow(context.getSource(), StringArgumentType.getString(context, "id")))
                        )
                )
                .then(Commands.m_82127_("set").requires(source -> source.m_6761_(4))
                        .then(metadataStringSetter("authors", "authors"))
                        .then(metadataStringSetter("comment", "comment"))
                        .then(metadataStringSetter("weblink", "weblink"))
                        .then(metadataFlagSetter("rotatable", "rotatable"))
                        .then(metadataFlagSetter("mirrorable", "mirrorable"))
                        .then(metadataFlagSetter("blocking", "blocking"))
                )
                .then(Commands.m_82127_("generation").requires(source -> source.m_6761_(4))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "cleared generation metadata", LegacyStructureMetadataEditor::clearGenerationInfos))))
                        .then(Commands.m_82127_("natural_surface")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set natural surface generation category to decoration", root -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, "decoration")))
                                        .then(Commands.m_82129_("category", StringArgumentType.word()).executes(context -> {
                                            // Without this extra argument the natural_surface
                                            // branch above uses the fixed category "decoration";
                                            // giving a category replaces that default.
                                            String category = StringArgumentType.getString(context, "category");
                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set natural surface generation category to " + category, root -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, category));
                                        }))))
                        .then(Commands.m_82127_("weight")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0, 1_000_000)).executes(context -> {
                                            double value = DoubleArgumentType.getDouble(context, "value");
                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set natural generation weight to " + value, root -> LegacyStructureMetadataEditor.setNaturalGenerationWeight(root, value));
                                        }))))
                        .then(Commands.m_82127_("category")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.m_82129_("category", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestGenerationCategories).executes(context -> {
                                            String category = StringArgumentType.getString(context, "category");
                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set natural generation category to " + category, root -> LegacyStructureMetadataEditor.setNaturalGenerationCategory(root, category));
                                        }))))
                        .then(Commands.m_82127_("baseline")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(-256, 256)).executes(context -> {
                                            // Brigadier already restricts y to -256 through 256
                                            // here.
                                            int baseline = IntegerArgumentType.getInteger(context, "y");
                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set natural generation baseline to " + baseline, root -> LegacyStructureMetadataEditor.setNaturalGenerationBaseline(root, baseline));
                                        }))))
                        .then(Commands.m_82127_("biome")
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .executes(context -> metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "cleared natural generation biome rules", LegacyStructureMetadataEditor::clearNaturalGenerationBiomes))))
                                .then(Commands.m_82127_("allow")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.m_82129_("expression", StringArgumentType.greedyString()).executes(context -> {
                                                    // The greedy expression takes everything after the
                                                    // id, spaces included, and is stored exactly as
                                                    // typed.
                                                    String expression = StringArgumentType.getString(context, "expression");
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "allowed biome expression '" + expression + "'", root -> LegacyStructureMetadataEditor.allowNaturalGenerationBiome(root, expression));
                                                }))))
                                .then(Commands.m_82127_("deny")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.m_82129_("expression", StringArgumentType.greedyString()).executes(context -> {
                                                    String expression = StringArgumentType.getString(context, "expression");
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "denied biome expression '" + expression + "'", root -> LegacyStructureMetadataEditor.denyNaturalGenerationBiome(root, expression));
                                                }))))
                                .then(Commands.m_82127_("weight")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0, 1_000_000))
                                                        .then(Commands.m_82129_("expression", StringArgumentType.greedyString()).executes(context -> {
                                                            // The expression is a greedy string and must be the
                                                            // last argument, which is why the numeric weight
                                                            // comes before it in the syntax; the same ordering
                                                            // applies to dimension add.
                                                            String expression = StringArgumentType.getString(context, "expression");
                                                            double value = DoubleArgumentType.getDouble(context, "value");
                                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set biome expression '" + expression + "' weight to " + value, root -> LegacyStructureMetadataEditor.setNaturalGenerationBiomeWeight(root, expression, value));
                                                        }))))))
                        .then(Commands.m_82127_("dimension")
                                .then(Commands.m_82127_("preset")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.m_82129_("preset", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestDimensionPresets).executes(context -> {
                                                    String preset = StringArgumentType.getString(context, "preset");
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set dimension preset to " + preset, root -> LegacyStructureMetadataEditor.setNaturalGenerationDimensionPreset(root, preset));
                                                }))))
                                .then(Commands.m_82127_("clear")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .executes(context -> metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "cleared natural generation dimension rules", LegacyStructureMetadataEditor::clearNaturalGenerationDimensions))))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0, 1_000_000))
                                                        .then(Commands.m_82129_("expression", StringArgumentType.greedyString()).executes(context -> {
                                                            // Brigadier rejects weights outside 0 to 1,000,000
                                                            // before this lambda runs, so the editor only ever
                                                            // receives values in that range.
                                                            String expression = StringArgumentType.getString(context, "expression");
                                                            double weight = DoubleArgumentType.getDouble(context, "weight");
                                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "added dimension expression '" + expression + "' with weight " + weight, root -> LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, expression, weight));
                                                        }))))))
                );
    }

    /**
     * Builds "<rootLiteral> <id> <value>", where id is a single word and value is greedy, so text
     * fields such as comment may contain spaces. The field name is used both in the feedback
     * message and as the key passed to the metadata editor.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> metadataStringSetter(String rootLiteral, String field) {
        return Commands.m_82127_(rootLiteral)
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("value", StringArgumentType.greedyString()).executes(context -> {
                            String value = StringArgumentType.getString(context, "value");
                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set " + field + " to '" + value + "'", root -> LegacyStructureMetadataEditor.setMetadataField(root, field, value));
                        })));
    }

    /**
     * Builds "<rootLiteral> <id> <true|false>"; Brigadier's bool argument accepts only those two
     * literals.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> metadataFlagSetter(String rootLiteral, String field) {
        return Commands.m_82127_(rootLiteral)
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("value", BoolArgumentType.bool()).executes(context -> {
                            boolean value = BoolArgumentType.getBool(context, "value");
                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set " + field + " to " + value, root -> LegacyStructureMetadataEditor.setFlag(root, field, value));
                        })));
    }

    private static int root(CommandSourceStack source) {
        // The feedback is not broadcast to other operators (second argument false); the same holds
        // for every message in this class.
        source.m_288197_(() -> Component.m_237113_("Recurrent Complex Volts command bridge is loaded. Try /rc help or /rc status."), false);
        return 1;
    }

    /**
     * quarterTurns and mirrored are handed to LegacyPlacementTransform.from unchanged; this method
     * does no range checking of its own.
     */
    private static LegacyPlacementSettings transformedSettings(LegacyPlacementSettings.Mode mode, int quarterTurns, boolean mirrored) {
        return new LegacyPlacementSettings(mode, LegacyPlacementTransform.from(quarterTurns, mirrored));
    }

    private static int test(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Recurrent Complex Volts 0.1.0.0 is running."), false);
        // The executing source is logged at info level, so every use of /rc test leaves a trace in
        // the server log.
        RecurrentComplex.LOGGER.info("/rc test executed by {}", source.m_81368_());
        return 1;
    }

    private static int help(CommandSourceStack source, String topicId) {
        // Both null and blank topic ids fall back to the topic overview rather than a lookup.
        if (topicId == null || topicId.isBlank()) {
            source.m_288197_(() -> Component.m_237113_("Recurrent Complex Volts alpha help. Topics:"), false);
            for (RecurrentComplexHelp.HelpTopic topic : RecurrentComplexHelp.topics()) {
                source.m_288197_(() -> Component.m_237113_("- /rc help " + topic.id() + " - " + topic.title()), false);
            }
            source.m_288197_(() -> Component.m_237113_("Useful first commands: /rc status, /rc list, /rc check SmallFortRuins, /rc place SmallFortRuins."), false);
            // The overview returns the number of topics, which is 0 if the topic list is empty,
            // even though the overview lines were still sent.
            return RecurrentComplexHelp.topics().size();
        }

        Optional<RecurrentComplexHelp.HelpTopic> maybeTopic = RecurrentComplexHelp.topic(topicId);
        if (maybeTopic.isEmpty()) {
            // Unknown topics are reported through the failure channel and yield 0, which callers
            // of the command result can tell apart from a successful lookup.
            source.m_81352_(Component.m_237113_("Unknown RC help topic '" + topicId + "'. Try /rc help."));
            return 0;
        }

        RecurrentComplexHelp.HelpTopic topic = maybeTopic.get();
        source.m_288197_(() -> Component.m_237113_("RC Help: " + topic.title()), false);
        for (String line : topic.lines()) {
            source.m_288197_(() -> Component.m_237113_("- " + line), false);
        }
        // A topic with no lines still returns 1, so looking up a known topic always counts as
        // success; only an unknown topic returns 0.
        return Math.max(1, topic.lines().size());
    }

    private static int status(CommandSourceStack source) {
        int structureCount;
        try {
            structureCount = legacyStructureLibrary().availableIds().size();
        } catch (RuntimeException e) {
            structureCount = -1;
            RecurrentComplex.LOGGER.debug("Could not count legacy RC structures for /rc status", e);
        }
        int schematicCount;
        try {
            schematicCount = schematicLibrary().availableNames().size();
        } catch (RuntimeException e) {
            schematicCount = -1;
            RecurrentComplex.LOGGER.debug("Could not count RC schematics for /rc status", e);
        }
        // structureCount is assigned inside try/catch, so it is not effectively final and cannot
        // be captured by the message lambda below; these copies exist only so the supplier can
        // read the values.
        int count = structureCount;
        int schems = schematicCount;
        source.m_288197_(() -> Component.m_237113_("Recurrent Complex Volts 0.1.0.0 alpha status: "
                + (count >= 0 ? count + " discoverable structure id(s)" : "structure catalog unavailable")
                + ", schematics=" + (schems >= 0 ? schems : "unavailable")
                + ", user structures=" + safeStructureRootText()), false);
        source.m_288197_(() -> Component.m_237113_("Compatibility pipeline: .rcst structures, including new exports, use /rc list, /rc check, /rc audit, /rc place, /rc export, and /rc reload."), false);
        source.m_288197_(() -> Component.m_237113_("Schematic interchange: use /rc schem list, /rc schem preview, /rc schem convert, and /rc schem export. Root=" + safeSchematicRootText()), false);
        source.m_288197_(() -> Component.m_237113_("Generation bridges: naturalWorldgen=" + RCConfig.legacyWorldgenEnabled()
                + ", saplings=" + RCConfig.legacySaplingsEnabled()
                + ", decorations=" + RCConfig.legacyDecorationsEnabled()
                + ", villages=" + RCConfig.legacyVanillaEnabled()), false);
        source.m_288197_(() -> Component.m_237113_("Next diagnostics: /rc help, /rc worldgen status, /rc worldgen queue, /rc audit one SmallFortRuins."), false);
        // The result is at least 1 even when the catalog could not be read (-1) or is empty, so
        // /rc status never reports a zero result; the real count is only visible in the chat text.
        return Math.max(1, structureCount);
    }

    private static int openBrowserGui(CommandSourceStack source) throws CommandSyntaxException {
        // This lookup can throw CommandSyntaxException, for example for a non-player source. In
        // that case no browser packet is sent and no confirmation appears, because both steps come
        // after it.
        ServerPlayer player = source.m_81375_();
        RCNetwork.sendOpenBrowser(player);
        source.m_288197_(() -> Component.m_237113_("Opening Recurrent Complex browser."), false);
        return 1;
    }

    private static int worldgenStatus(CommandSourceStack source) {
        // An empty canary list is reported as "all supported bundled natural structures", not as
        // "none".
        List<String> configuredStructures = RCConfig.legacyWorldgenCanaryStructures();
        String freezeDiagnostics = RCConfig.legacyWorldgenFreezeDiagnosticsEnabled()
                ? "enabled@" + RCConfig.legacyWorldgenFreezeDiagnosticsThresholdMs() + "ms"
                : "disabled (optional dev diagnostics)";
        // The rarity value of exactly 24 gets an extra hint to reset the common config, since the
        // new default is 1.
        source.m_288197_(() -> Component.m_237113_("Legacy RC natural worldgen: "
                + (RCConfig.legacyWorldgenEnabled() ? "enabled" : "disabled")
                + ", dimensions=overworld+nether natural"
                + ", structures=" + (configuredStructures.isEmpty() ? "all supported bundled natural structures" : configuredStructures)
                + ", rarity=" + RCConfig.legacyWorldgenRarity()
                + " (1=no extra dev throttle)"
                + (RCConfig.legacyWorldgenRarity() == 24 ? " (old local config value; reset common config for new default 1)" : "")
                + ", minSpawnDistance=" + RCConfig.legacyWorldgenMinSpawnDistance()
                + ", maxSurfaceDelta=" + RCConfig.legacyWorldgenMaxSurfaceDelta()
                + ", maxPendingPlacements=" + RCConfig.legacyWorldgenMaxPendingPlacements()
                + " (effective=" + LegacyDeferredWorldgenPlacements.planningQueueCapacity() + ")"
                + ", maxStoredPlacements=" + RCConfig.legacyWorldgenMaxStoredPlacements()
                + ", maxStoredActivePlacements=" + RCConfig.legacyWorldgenMaxStoredActivePlacements()
                + ", chunkComplements=" + RCConfig.legacyWorldgenChunkComplementsEnabled()
                + ", maxLedgerAdmissions=" + RCConfig.legacyWorldgenMaxLedgerAdmissionsPerTick()
                + ", maxComplementScanChunks=" + RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick()
                + ", maxConcurrentPlanning=" + RCConfig.legacyWorldgenMaxConcurrentPlanning()
                + ", freezeDiagnostics=" + freezeDiagnostics), false);
        // This is purely a report and always returns 1, whether or not worldgen is enabled.
        return 1;
    }

}
