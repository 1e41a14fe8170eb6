package elvinor.reccomplex.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;

/**
 * Builds the Brigadier command trees for the mod. Each method returns one subtree, and nodes that
 * take a rootName can be mounted under more than one root literal. Any requires(...) check placed
 * on a node also applies to everything below it, because a source that fails the check cannot
 * reach the children.
 */
public final class RecurrentComplexCommands {

    // Transformer presets selectable through the "transform preset" subcommands.
    enum TransformerPreset {
        BLEND("blend"),
        NATURAL_AIR("natural_air"),
        PRESERVE_AIR("preserve_air"),
        RUINS("ruins");

        /**
         * Each label matches the literal subcommand name in transformCommand, but those literals
         * are written out separately there. If a label is renamed, the matching literal has to be
         * renamed as well.
         */
        private final String label;

        TransformerPreset(String label) {
            this.label = label;
        }
    }

    /**
     * The whole decoration subtree sits behind the m_6761_(4) check. Weights are parsed with
     * doubleArg(0D), so a negative weight is rejected while parsing, before the handler runs. Zero
     * is still accepted.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> decorationGenerationCommand() {
        return Commands.m_82127_("decoration").requires(source -> source.m_6761_(4))
                .then(Commands.m_82127_("weight").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0D))
                                .executes(context -> RecurrentComplexCommands.generationDecorationWeight(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        DoubleArgumentType.getDouble(context, "weight")
                                )))));
    }

    /**
     * Only "show" has no requirement; every other branch carries its own m_6761_(4) check. "show"
     * takes a greedy id because the id is the last token, so it can contain spaces or characters
     * that word() would reject. The other branches use word() for the id because an expression
     * follows it. A greedy argument consumes the rest of the input and must always come last.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionGenerationCommand() {
        return Commands.m_82127_("expr")
                .then(Commands.m_82127_("show").then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> RecurrentComplexCommands.generationExpressionShow(context.getSource(),
                                StringArgumentType.getString(context, "id")
                        ))))
                .then(Commands.m_82127_("dependency").requires(source -> source.m_6761_(4))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("expression", StringArgumentType.greedyString())
                                        .executes(context -> RecurrentComplexCommands.generationDependencyExpression(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "expression")
                                        )))))
                .then(expressionNaturalCommand())
                .then(expressionDecorationCommand())
                .then(Commands.m_82127_("village").requires(source -> source.m_6761_(4))
                        .then(Commands.m_82127_("biome").then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("expression", StringArgumentType.greedyString())
                                        .executes(context -> RecurrentComplexCommands.generationVillageBiomeExpression(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "expression")
                                        ))))));
    }

    /**
     * This reuses the same biome and dimension builders as the decoration branch. The true flag
     * sends every leaf to the natural-generation handlers.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionNaturalCommand() {
        return Commands.m_82127_("natural").requires(source -> source.m_6761_(4))
                .then(expressionBiomeCommand("biome", true))
                .then(expressionDimensionCommand("dimension", true));
    }

    /**
     * The false flag sends every leaf to the decoration handlers. This "decoration" literal is
     * separate from the one in decorationGenerationCommand, since it hangs under "expr".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionDecorationCommand() {
        return Commands.m_82127_("decoration").requires(source -> source.m_6761_(4))
                .then(expressionBiomeCommand("biome", false))
                .then(expressionDimensionCommand("dimension", false));
    }

    /**
     * One builder serves both the natural and the decoration trees, and the captured flag selects
     * the handler when the command runs. So both trees always have the same syntax, and a change
     * here affects both. Ids are word() arguments, so they are limited to letters, digits and _ -
     * . +. An id with other characters cannot be typed here.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionBiomeCommand(String name, boolean natural) {
        return Commands.m_82127_(name)
                .then(Commands.m_82127_("clear").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> natural
                                ? RecurrentComplexCommands.generationNaturalBiomeClear(context.getSource(),
                                StringArgumentType.getString(context, "id"))
                                : RecurrentComplexCommands.generationDecorationBiomeClear(context.getSource(),
                                StringArgumentType.getString(context, "id"))
                        )))
                .then(Commands.m_82127_("allow").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("expression", StringArgumentType.greedyString())
                                .executes(context -> natural
                                        ? RecurrentComplexCommands.generationNaturalBiomeAllow(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "expression")
                                )
                                        : RecurrentComplexCommands.generationDecorationBiomeAllow(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "expression")
                                )))))
                .then(Commands.m_82127_("deny").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("expression", StringArgumentType.greedyString())
                                .executes(context -> natural
                                        ? RecurrentComplexCommands.generationNaturalBiomeDeny(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "expression")
                                )
                                        : RecurrentComplexCommands.generationDecorationBiomeDeny(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "expression")
                                )))))
                .then(Commands.m_82127_("weight").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0D))
                                .then(Commands.m_82129_("expression", StringArgumentType.greedyString())
                                        .executes(context -> natural
                                                ? RecurrentComplexCommands.generationNaturalBiomeWeight(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "expression"),
                                                DoubleArgumentType.getDouble(context, "weight")
                                        )
                                                : RecurrentComplexCommands.generationDecorationBiomeWeight(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "expression"),
                                                DoubleArgumentType.getDouble(context, "weight")
                                        ))))));
    }

    /**
     * On the command line the weight comes before the expression because the expression is greedy
     * and must be last. The handlers still take the expression first and the weight second. Keep
     * the getString and getDouble calls paired with their argument names when reordering. "preset"
     * offers suggestions from suggestDimensionPresets, but any single word is passed to the
     * handler.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> expressionDimensionCommand(String name, boolean natural) {
        return Commands.m_82127_(name)
                .then(Commands.m_82127_("preset").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("preset", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestDimensionPresets)
                                .executes(context -> natural
                                        ? RecurrentComplexCommands.generationNaturalDimension(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "preset")
                                )
                                        : RecurrentComplexCommands.generationDecorationDimensionPreset(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "preset")
                                )))))
                .then(Commands.m_82127_("clear").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> natural
                                ? RecurrentComplexCommands.generationNaturalDimensionClear(context.getSource(),
                                StringArgumentType.getString(context, "id"))
                                : RecurrentComplexCommands.generationDecorationDimensionClear(context.getSource(),
                                StringArgumentType.getString(context, "id"))
                        )))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0D))
                                .then(Commands.m_82129_("expression", StringArgumentType.greedyString())
                                        .executes(context -> natural
                                                ? RecurrentComplexCommands.generationNaturalDimensionAdd(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "expression"),
                                                DoubleArgumentType.getDouble(context, "weight")
                                        )
                                                : RecurrentComplexCommands.generationDecorationDimensionAdd(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "expression"),
                                                DoubleArgumentType.getDouble(context, "weight")
                                        ))))));
    }

    /**
     * "show" needs no permission and takes a greedy id. "preset" and "clear" both sit behind
     * m_6761_(4). Every preset passes an empty strength string except ruins. Ruins passes "medium"
     * when no strength is given, or else the typed word. The strength suggestions are only hints,
     * so the handler receives whatever word was typed. The clear target works the same way: it is
     * a free word, and suggestTransformerClearTargets only proposes values.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> transformCommand() {
        return Commands.m_82127_("transform")
                .then(Commands.m_82127_("show").then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> RecurrentComplexCommands.transformerShow(context.getSource(),
                                StringArgumentType.getString(context, "id")
                        ))))
                .then(Commands.m_82127_("preset").requires(source -> source.m_6761_(4))
                        .then(Commands.m_82127_("blend").then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> RecurrentComplexCommands.transformerPreset(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        TransformerPreset.BLEND,
                                        ""
                                ))))
                        .then(Commands.m_82127_("natural_air").then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> RecurrentComplexCommands.transformerPreset(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        TransformerPreset.NATURAL_AIR,
                                        ""
                                ))))
                        .then(Commands.m_82127_("preserve_air").then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> RecurrentComplexCommands.transformerPreset(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        TransformerPreset.PRESERVE_AIR,
                                        ""
                                ))))
                        .then(Commands.m_82127_("ruins").then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> RecurrentComplexCommands.transformerPreset(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                TransformerPreset.RUINS,
                                                "medium"
                                        ))
                                        .then(Commands.m_82129_("strength", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestRuinsStrengths)
                                                .executes(context -> RecurrentComplexCommands.transformerPreset(context.getSource(),
                                                        StringArgumentType.getString(context, "id"),
                                                        TransformerPreset.RUINS,
                                                        StringArgumentType.getString(context, "strength")
                                                ))))))
                .then(Commands.m_82127_("clear").requires(source -> source.m_6761_(4))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("target", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestTransformerClearTargets)
                                        .executes(context -> RecurrentComplexCommands.transformerClear(context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "target")
                                        )))));
    }

    /**
     * Running the bare root audits with an empty filter, and the second string is the description
     * shown for that run. The filter form builds its description from the raw filter text. For
     * example, "filter abc" gives the description filter 'abc'. Both filter and id are greedy, so
     * they take the rest of the line, spaces included.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> auditCommand(String rootName) {
        return Commands.m_82127_(rootName)
                .executes(context -> RecurrentComplexCommands.auditLegacy(context.getSource(), "", "all loadable structures"))
                .then(Commands.m_82127_("one").then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> RecurrentComplexCommands.auditLegacyOne(context.getSource(),
                                StringArgumentType.getString(context, "id")
                        ))))
                .then(Commands.m_82127_("filter").then(Commands.m_82129_("filter", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> RecurrentComplexCommands.auditLegacy(context.getSource(),
                                StringArgumentType.getString(context, "filter"),
                                "filter '" + StringArgumentType.getString(context, "filter") + "'"
                        ))));
    }

    /**
     * The help tree is built from the topic list once, when this method runs. Topics added
     * afterwards get no subcommand until the tree is built again. The bare "help" command passes
     * an empty topic id.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> helpCommand() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("help")
                .executes(context -> RecurrentComplexCommands.help(context.getSource(), ""));
        // Each topic becomes its own literal child. If two topics share an id, Brigadier merges
        // them into one node, and the later topic's action wins.
        for (RecurrentComplexHelp.HelpTopic topic : RecurrentComplexHelp.topics()) {
            // The enhanced-for variable is a fresh binding on every iteration. Each lambda
            // therefore keeps its own topic id instead of ending up with the last one.
            root.then(Commands.m_82127_(topic.id()).executes(context -> RecurrentComplexCommands.help(
                    context.getSource(),
                    topic.id()
            )));
        }
        return root;
    }

    /**
     * The only gate on reload is the m_6761_(2) check on the root literal. With no arguments the
     * command runs straight away.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> reloadCommand(String rootName) {
        return Commands.m_82127_(rootName).requires(source -> source.m_6761_(2))
                .executes(context -> RecurrentComplexCommands.reloadLegacy(context.getSource()));
    }

    /**
     * The id is greedy and has no suggestion provider, so any remaining text, including spaces,
     * reaches exportLegacy as the id.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> exportCommand(String rootName) {
        return Commands.m_82127_(rootName).requires(source -> source.m_6761_(4))
                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .executes(context -> RecurrentComplexCommands.exportLegacy(context.getSource(),
                                StringArgumentType.getString(context, "id")
                        )));
    }

    /**
     * Without a position, the player's block position is read when the command runs, not when the
     * tree is built. The forms with a position use the parsed BlockPosArgument instead. Both
     * halves offer the same four variants: default, raw, mirror and rotate, each with an optional
     * mirror. Raw appears only untransformed. Every mirror or rotate variant uses COMPATIBILITY
     * mode. A bare "mirror" passes 0 quarter turns. "rotate" accepts only 0 to 3, so turning by 0
     * still goes through transformedSettings. When a literal such as "raw" matches, Brigadier
     * takes it before trying to parse a position.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> pasteCommand() {
        return Commands.m_82127_("paste").requires(source -> source.m_6761_(2))
                .executes(context -> RecurrentComplexCommands.pasteClipboard(
                                context.getSource(),
                                RecurrentComplexCommands.currentPlayerBlockPos(context.getSource()),
                                LegacyPlacementSettings.compatibility()
                        )
                ).then(Commands.m_82127_("raw").executes(context -> RecurrentComplexCommands.pasteClipboard(
                        context.getSource(),
                        RecurrentComplexCommands.currentPlayerBlockPos(context.getSource()),
                        LegacyPlacementSettings.raw()
                ))).then(Commands.m_82127_("mirror").executes(context -> RecurrentComplexCommands.pasteClipboard(
                        context.getSource(),
                        RecurrentComplexCommands.currentPlayerBlockPos(context.getSource()),
                        RecurrentComplexCommands.transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true)
                ))).then(Commands.m_82127_("rotate").then(Commands.m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                        .executes(context -> RecurrentComplexCommands.pasteClipboard(
                                context.getSource(),
                                RecurrentComplexCommands.currentPlayerBlockPos(context.getSource()),
                                RecurrentComplexCommands.transformedSettings(
                                        LegacyPlacementSettings.Mode.COMPATIBILITY,
                                        IntegerArgumentType.getInteger(context, "quarter_turns"),
                                        false
                                )
                        ))
                        .then(Commands.m_82127_("mirror").executes(context -> RecurrentComplexCommands.pasteClipboard(
                                context.getSource(),
                                RecurrentComplexCommands.currentPlayerBlockPos(context.getSource()),
                                RecurrentComplexCommands.transformedSettings(
                                        LegacyPlacementSettings.Mode.COMPATIBILITY,
                                        IntegerArgumentType.getInteger(context, "quarter_turns"),
                                        true
                                )
                        )))
                )).then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(context -> RecurrentComplexCommands.pasteClipboard(
                                context.getSource(),
                                BlockPosArgument.m_264582_(context, "pos"),
                                LegacyPlacementSettings.compatibility()
                        )).then(Commands.m_82127_("raw").executes(context -> RecurrentComplexCommands.pasteClipboard(
                                context.getSource(),
                                BlockPosArgument.m_264582_(context, "pos"),
                                LegacyPlacementSettings.raw()
                        ))).then(Commands.m_82127_("mirror").executes(context -> RecurrentComplexCommands.pasteClipboard(
                                context.getSource(),
                                BlockPosArgument.m_264582_(context, "pos"),
                                RecurrentComplexCommands.transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true)
                        ))).then(Commands.m_82127_("rotate").then(Commands.m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                                .executes(context -> RecurrentComplexCommands.pasteClipboard(
                                        context.getSource(),
                                        BlockPosArgument.m_264582_(context, "pos"),
                                        RecurrentComplexCommands.transformedSettings(
                                                LegacyPlacementSettings.Mode.COMPATIBILITY,
                                                IntegerArgumentType.getInteger(context, "quarter_turns"),
                                                false
                                        )
                                ))
                                .then(Commands.m_82127_("mirror").executes(context -> RecurrentComplexCommands.pasteClipboard(
                                        context.getSource(),
                                        BlockPosArgument.m_264582_(context, "pos"),
                                        RecurrentComplexCommands.transformedSettings(
                                                LegacyPlacementSettings.Mode.COMPATIBILITY,
                                                IntegerArgumentType.getInteger(context, "quarter_turns"),
                                                true
                                        )
                                )))
                        )));
    }

    /**
     * "list" needs no permission, and without a filter it passes an empty string. "preview" needs
     * m_6761_(2), while "convert" and "export" need m_6761_(4). Preview also receives its own
     * command path as text, built from rootName. This keeps the label correct under whichever root
     * the tree is mounted. The schematic arguments are all greedy and end their branch, so names
     * with spaces are passed whole.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> schematicCommand(String rootName) {
        return Commands.m_82127_(rootName)
                .then(Commands.m_82127_("list").executes(context -> RecurrentComplexCommands.listSchematics(
                                context.getSource(),
                                ""
                        ))
                        .then(Commands.m_82129_("filter", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestSchematics)
                                .executes(context -> RecurrentComplexCommands.listSchematics(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "filter")
                                ))))
                .then(Commands.m_82127_("preview").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("tail", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestSchematics)
                                .executes(context -> RecurrentComplexCommands.previewSchematicTail(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "tail"),
                                        rootName + " preview"
                                ))))
                .then(Commands.m_82127_("convert").requires(source -> source.m_6761_(4))
                        .then(Commands.m_82129_("tail", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestSchematics)
                                .executes(context -> RecurrentComplexCommands.convertSchematicTail(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "tail")
                                ))))
                .then(Commands.m_82127_("export").requires(source -> source.m_6761_(4))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(context -> RecurrentComplexCommands.exportSchematic(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "name")
                                ))));
    }

}
