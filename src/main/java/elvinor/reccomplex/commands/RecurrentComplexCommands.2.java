package elvinor.reccomplex.commands;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;

/**
 * Builds the Brigadier command trees for the legacy structure tools. Every factory returns an
 * unregistered builder, so nothing here runs until a caller attaches the trees to a dispatcher.
 */
public final class RecurrentComplexCommands
{
    /**
     * There is one constant per preset literal under "gen preset". The literals passed to
     * generationPresetCommand are typed out separately, so a new constant needs its own
     * registration line in genCommand before it can be reached.
     */
    enum GenerationPreset
    {
        SURFACE("surface"),
        UNDERGROUND("underground"),
        NETHER_SURFACE("nether_surface");

        /**
         * No code in this class reads this field. The preset literals are not built from it.
         */
        private final String label;

        GenerationPreset(String label)
        {
            this.label = label;
        }
    }

    /**
     * The literal is a parameter, so one tree with the same id argument and handler can be
     * registered under more than one name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> checkCommand(String literal)
    {
        // The id uses greedyString, which takes the rest of the input, spaces included. No
        // argument can follow it, and ids with spaces are accepted here.
        return Commands.m_82127_(literal)
                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures).executes(context ->
                        checkLegacy(context.getSource(), StringArgumentType.getString(context, "id"))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> infoCommand()
    {
        // The greedy id takes the rest of the line, so this node has to stay the last argument of
        // the chain.
        return Commands.m_82127_("info")
                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures).executes(context ->
                        info(context.getSource(), StringArgumentType.getString(context, "id"))));
    }

    /**
     * "random" works both bare and with a filter. Both forms call randomStructure, and the bare
     * form passes an empty string as the filter.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> randomCommand()
    {
        // The executes on the literal itself lets the command run with no arguments. Without it, a
        // bare "random" would fail as an incomplete command.
        return Commands.m_82127_("random").executes(context ->
                        randomStructure(context.getSource(), ""))
                .then(Commands.m_82129_("filter", StringArgumentType.greedyString())
                        .executes(context -> randomStructure(context.getSource(), StringArgumentType.getString(context, "filter"))));
    }

    /**
     * The "gen" literal and its sub-literals have no executes of their own, so typing a partial
     * path is rejected. Only the leaf arguments run anything.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> genCommand()
    {
        // "clear", "shift" and the whole "preset" branch take their id as a single word, while
        // "show" and "validate" take a greedy id. An id containing a space can be shown or
        // validated but not cleared, shifted or given a preset. The requires gate on a literal
        // hides that node and all of its children from sources that fail it. The gated nodes here
        // pass 4, while "show" and "validate" have no gate.
        return Commands.m_82127_("gen")
                .then(Commands.m_82127_("clear").requires(requirement -> requirement.m_6761_(4))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures).executes(context ->
                                        generationClear(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("show")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures).executes(context ->
                                        generationShow(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("validate")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures).executes(context ->
                                        generationValidate(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("preset").requires(requirement -> requirement.m_6761_(4))
                        .then(generationPresetCommand("surface", GenerationPreset.SURFACE))
                        .then(generationPresetCommand("underground", GenerationPreset.UNDERGROUND))
                        .then(generationPresetCommand("nether_surface", GenerationPreset.NETHER_SURFACE))
                        .then(saplingPresetCommand())
                        .then(decorationPresetCommand())
                        .then(villagePresetCommand()))
                .then(naturalGenerationCommand())
                .then(saplingGenerationCommand())
                .then(decorationGenerationCommand())
                .then(villageGenerationCommand())
                .then(expressionGenerationCommand())
                .then(Commands.m_82127_("shift").requires(requirement -> requirement.m_6761_(4))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer(-256, 256))
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(-256, 256))
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer(-256, 256))
                                                        .executes(context -> generationShift(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "id"),
                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                IntegerArgumentType.getInteger(context, "z"))))))));
    }

    /**
     * Builds the "script" tree, whose subcommands all target a block position.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> scriptCommand()
    {
        // This gate sits on the root literal, so every script subcommand shares it. It passes 2,
        // not the 4 used by the gated gen branches. Each shift component is limited to -256..256
        // inclusive, and out-of-range values are rejected while parsing, before any handler runs.
        // The add weight has a lower bound of 0 and no upper bound. The transform rotation accepts
        // only 0 to 3. In "command set" and "command add", the command text is greedy and must
        // stay last. Both trigger branches use the same handler and differ only in the Trigger
        // constant they pass.
        return Commands.m_82127_("script")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("show")
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(context -> scriptShow(context.getSource(), BlockPosArgument.m_264582_(context, "pos")))))
                .then(Commands.m_82127_("command")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("command", StringArgumentType.greedyString())
                                                .executes(context -> scriptCommandSet(
                                                        context.getSource(),
                                                        BlockPosArgument.m_264582_(context, "pos"),
                                                        StringArgumentType.getString(context, "command"))))))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0))
                                                .then(Commands.m_82129_("command", StringArgumentType.greedyString())
                                                        .executes(context -> scriptCommandAdd(
                                                                context.getSource(),
                                                                BlockPosArgument.m_264582_(context, "pos"),
                                                                DoubleArgumentType.getDouble(context, "weight"),
                                                                StringArgumentType.getString(context, "command")))))))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(context -> scriptCommandClear(context.getSource(), BlockPosArgument.m_264582_(context, "pos"))))))
                .then(Commands.m_82127_("struc")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("childId", StringArgumentType.greedyString())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .executes(context -> scriptStructureSet(
                                                        context.getSource(),
                                                        BlockPosArgument.m_264582_(context, "pos"),
                                                        StringArgumentType.getString(context, "childId"))))))
                        .then(Commands.m_82127_("shift")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("shiftX", IntegerArgumentType.integer(-256, 256))
                                                .then(Commands.m_82129_("shiftY", IntegerArgumentType.integer(-256, 256))
                                                        .then(Commands.m_82129_("shiftZ", IntegerArgumentType.integer(-256, 256))
                                                                .executes(context -> scriptStructureShift(
                                                                        context.getSource(),
                                                                        BlockPosArgument.m_264582_(context, "pos"),
                                                                        IntegerArgumentType.getInteger(context, "shiftX"),
                                                                        IntegerArgumentType.getInteger(context, "shiftY"),
                                                                        IntegerArgumentType.getInteger(context, "shiftZ"))))))))
                        .then(Commands.m_82127_("front")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("front", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestVillageFronts)
                                                .executes(context -> scriptStructureFront(
                                                        context.getSource(),
                                                        BlockPosArgument.m_264582_(context, "pos"),
                                                        StringArgumentType.getString(context, "front"))))))
                        .then(Commands.m_82127_("transform")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("rotate0-3", IntegerArgumentType.integer(0, 3))
                                                .then(Commands.m_82129_("mirror", BoolArgumentType.bool())
                                                        .executes(context -> scriptStructureTransform(
                                                                context.getSource(),
                                                                BlockPosArgument.m_264582_(context, "pos"),
                                                                IntegerArgumentType.getInteger(context, "rotate0-3"),
                                                                BoolArgumentType.getBool(context, "mirror"))))))))
                .then(Commands.m_82127_("trigger")
                        .then(Commands.m_82127_("spawn")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                                .executes(context -> scriptTrigger(
                                                        context.getSource(),
                                                        BlockPosArgument.m_264582_(context, "pos"),
                                                        LegacyScriptBlockAuthoring.Trigger.SPAWN,
                                                        BoolArgumentType.getBool(context, "enabled"))))))
                        .then(Commands.m_82127_("redstone")
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                                .executes(context -> scriptTrigger(
                                                        context.getSource(),
                                                        BlockPosArgument.m_264582_(context, "pos"),
                                                        LegacyScriptBlockAuthoring.Trigger.REDSTONE,
                                                        BoolArgumentType.getBool(context, "enabled")))))));
    }

    // Without an explicit category the preset is applied to the "decoration" category
    private static LiteralArgumentBuilder<CommandSourceStack> generationPresetCommand(String literal, GenerationPreset preset)
    {
        // Two executes are registered: one on id and one on the optional category after it. The
        // category is a single word, and its suggestions are only hints, so any word passes
        // parsing.
        return Commands.m_82127_(literal)
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> generationPreset(
                                context.getSource(),
                                StringArgumentType.getString(context, "id"),
                                "decoration",
                                preset))
                        .then(Commands.m_82129_("category", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestGenerationCategories)
                                .executes(context -> generationPreset(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "category"),
                                        preset))));
    }

    /**
     * Builds "gen preset sapling". The sapling type is required, and the pattern is optional.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> saplingPresetCommand()
    {
        // When the pattern is omitted, "single" is passed. The three-argument form forwards the
        // typed pattern unchanged, so the default lives only in this lambda.
        return Commands.m_82127_("sapling")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("sapling_type", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestSaplingTypes)
                                .executes(context -> generationSaplingPreset(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "sapling_type"),
                                        "single"))
                                .then(Commands.m_82129_("pattern", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestSaplingPatterns)
                                        .executes(context -> generationSaplingPreset(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "sapling_type"),
                                                StringArgumentType.getString(context, "pattern"))))));
    }

    /**
     * Builds "gen preset decoration". Unlike the other presets, the type comes before the id.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> decorationPresetCommand()
    {
        // The order is decoration_type first, then id. Swapping them would change the command
        // syntax for existing users. There is no default type, so both words are required.
        return Commands.m_82127_("decoration")
                .then(Commands.m_82129_("decoration_type", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestDecorationTypes)
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> generationDecorationPreset(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "decoration_type")))));
    }

    /**
     * Builds "gen preset village". The biome is optional.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> villagePresetCommand()
    {
        // When the biome is omitted, "any" is passed. The biome argument is a single word, and its
        // suggestions do not restrict what is accepted.
        return Commands.m_82127_("village")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> generationVillagePreset(
                                context.getSource(),
                                StringArgumentType.getString(context, "id"),
                                "any"))
                        .then(Commands.m_82129_("biome", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestVillageBiomes)
                                .executes(context -> generationVillagePreset(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        StringArgumentType.getString(context, "biome")))));
    }

    /**
     * Builds "gen village". It shares the literal "village" with the preset builder, but the two
     * sit under different parents ("gen" and "gen preset"), so they do not collide.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> villageGenerationCommand()
    {
        // Each subcommand takes the id first and then exactly one setting, except "shift", which
        // takes three offsets. The shift offsets are each limited to -256..256. The weight has a
        // minimum of 0 and no maximum. The cap is a whole number of at least 0, so a cap of 0 is
        // accepted.
        return Commands.m_82127_("village").requires(requirement -> requirement.m_6761_(4))
                .then(Commands.m_82127_("front")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("front", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestVillageFronts)
                                        .executes(context -> generationVillageFront(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "front"))))))
                .then(Commands.m_82127_("shift")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer(-256, 256))
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(-256, 256))
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer(-256, 256))
                                                        .executes(context -> generationVillageShift(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "id"),
                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                IntegerArgumentType.getInteger(context, "z"))))))))
                .then(Commands.m_82127_("weight")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0))
                                        .executes(context -> generationVillageWeight(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                DoubleArgumentType.getDouble(context, "weight"))))))
                .then(Commands.m_82127_("cap")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("max_per_village", IntegerArgumentType.integer(0))
                                        .executes(context -> generationVillageCap(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                IntegerArgumentType.getInteger(context, "max_per_village"))))))
                .then(Commands.m_82127_("biome")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("biome", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestVillageBiomes)
                                        .executes(context -> generationVillageBiome(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "biome"))))));
    }

    /**
     * Builds "gen natural", which sets per-structure natural generation values.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> naturalGenerationCommand()
    {
        // The whole branch is gated with 4. The baseline y uses the same -256..256 bound as the
        // shift offsets. The weight has a minimum of 0 and no maximum. Category and dimension are
        // single words whose suggestions are hints only.
        return Commands.m_82127_("natural").requires(requirement -> requirement.m_6761_(4))
                .then(Commands.m_82127_("category")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("category", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestGenerationCategories)
                                        .executes(context -> generationNaturalCategory(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "category"))))))
                .then(Commands.m_82127_("weight")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0))
                                        .executes(context -> generationNaturalWeight(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                DoubleArgumentType.getDouble(context, "weight"))))))
                .then(Commands.m_82127_("baseline")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("y", IntegerArgumentType.integer(-256, 256))
                                        .executes(context -> generationNaturalBaseline(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                IntegerArgumentType.getInteger(context, "y"))))))
                .then(Commands.m_82127_("dimension")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("dimension", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestDimensionPresets)
                                        .executes(context -> generationNaturalDimension(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                StringArgumentType.getString(context, "dimension"))))));
    }

    /**
     * Builds "gen sapling". It currently has only "weight", and it is separate from the "gen
     * preset sapling" tree under a different parent.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> saplingGenerationCommand()
    {
        // The weight must be at least 0 and has no upper bound. Brigadier rejects negative input
        // before the handler is called.
        return Commands.m_82127_("sapling").requires(requirement -> requirement.m_6761_(4))
                .then(Commands.m_82127_("weight")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0))
                                        .executes(context -> generationSaplingWeight(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "id"),
                                                DoubleArgumentType.getDouble(context, "weight"))))));
    }
}
