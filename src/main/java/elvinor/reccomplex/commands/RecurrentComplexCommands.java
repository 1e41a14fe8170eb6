/*
 * Builds and runs the /rc command tree for browsing, checking, editing, placing, previewing and
 * exporting legacy structures and schematics. register attaches one tree whose leaves call static
 * handlers in this class. Handlers load data through lazily created shared services, report back
 * to the command source and return a count where 0 means nothing useful happened. Commands that
 * change the world capture the touched blocks through the undo manager before anything else can
 * drop that capture. Preview commands park a pending operation that confirm or cancel resolves
 * later. Every metadata write, export, copy or conversion ends with invalidateLegacyCatalogs, so
 * later lookups rebuild their indexes from disk.
 */
package elvinor.reccomplex.commands;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.block.LegacyGenericSolidBlock;
import elvinor.reccomplex.block.LegacyGenericSpaceBlock;
import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.block.RCBlocks;
import elvinor.reccomplex.legacy.LegacyBlockStateResolver;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacySchematicLibrary;
import elvinor.reccomplex.legacy.LegacySchematicReader;
import elvinor.reccomplex.legacy.LegacySchematicWriter;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacySmartMarkerPainter;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureAnalyzer;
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
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyDecorationStructureSelector;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyNaturalStructureSelector;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerator;
import elvinor.reccomplex.worldgen.LegacySaplingStructureSelector;
import elvinor.reccomplex.worldgen.LegacyVanillaGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyVanillaStructureSelector;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Static holder for the /rc command tree. The class is final and has no instances, so any state
 * kept here is shared by every command source on the server.
 *
 * Builds the Brigadier command trees for the legacy structure tools. Every factory returns an
 * unregistered builder, so nothing here runs until a caller attaches the trees to a dispatcher.
 *
 * Each tree factory returns one subtree, and nodes that take a rootName can be mounted under more
 * than one root literal. Any requires(...) check placed on a node also applies to everything
 * below it, because a source that fails the check cannot reach the children.
 *
 * Builds the Brigadier subtrees for the structure commands. Placement options exist twice: as
 * fixed branches and as a hand parser over a greedy "tail" argument. Both must accept the same
 * option grammar and map each combination to the same settings.
 *
 * Registers and implements the /rc command handlers. Each executes returns a Brigadier result
 * count, where 0 means the command did nothing useful.
 *
 * Static entry points for the legacy structure commands, plus the lazily built shared services
 * they use.
 */
public final class RecurrentComplexCommands {
    /**
     * Caps how many conversion report entries sendReport prints to chat; every entry is still
     * logged at warn or debug level, so raising or lowering this only changes chat volume. The
     * overflow notice in sendReport spells out 8 as literal text, so changing this value also
     * means editing that message.
     */
    private static final int MAX_CHAT_REPORT_ENTRIES = 8;
    /**
     * These name lists are built with List.of, so they are immutable and reject null entries.
     * Changing the offered names means editing these constants.
     *
     * These lists feed command suggestions, and several also act as the accepted sets for the
     * normalize methods below. Input is lowercased before the contains check, so entries must stay
     * lowercase.
     *
     * Category, dimension, village biome and village front lists are also used to list choices in
     * error messages. Acceptance is decided by the normalize helpers.
     */
    private static final List<String> GENERATION_CATEGORIES = List.of("decoration", "frequent", "adventure", "rare", "ultrarare");
    /**
     * Checked against the trimmed, lowercased sapling type in generationSaplingPreset. Any other
     * name, including a blank one, is refused before the structure file is opened, so a type added
     * to the editor also needs an entry here to be reachable.
     */
    private static final List<String> SAPLING_TYPES = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak");
    /**
     * Patterns accepted by generationSaplingPreset. A null or blank pattern falls back to "single"
     * before this check, and saplingPresetCommand passes "single" when no pattern is typed, so
     * that entry must stay in the list for the short form to work.
     */
    private static final List<String> SAPLING_PATTERNS = List.of("single", "2x2");
    /**
     * Checked in generationDecorationPreset. The same five names are produced by
     * decorationTypeName and by the key switch in decorationCatalog; "unsupported", which those
     * two also produce, is deliberately not in this list and so can never be set as a preset.
     */
    private static final List<String> DECORATION_TYPES = List.of("tree", "big_mushroom", "cactus", "desert_well", "fossil");
    /**
     * normalizeSupportedDimensionPreset replaces blank input with "overworld" before the contains
     * check, so removing that entry would make blank input fail instead of defaulting.
     */
    private static final List<String> DIMENSION_PRESETS = List.of("overworld", "nether", "end", "all");
    /**
     * normalizeSupportedVillageBiome maps blank input to "any", and villagePresetCommand passes
     * "any" when no biome is typed, so this entry carries the default path for both.
     */
    private static final List<String> VILLAGE_BIOME_PRESETS = List.of("any", "plains", "desert", "savanna", "taiga", "snowy");
    /**
     * Used only by normalizeSupportedVillageFront and the front suggestions. There is no fallback
     * for fronts, so blank or unknown text is refused and listed back with these four names.
     */
    private static final List<String> VILLAGE_FRONTS = List.of("north", "east", "south", "west");
    /**
     * transformerPreset checks the normalized strength against this list after blank text has
     * become "medium"; the ruins branch without a strength also passes "medium" directly, so that
     * entry must remain.
     */
    private static final List<String> RUINS_STRENGTHS = List.of("light", "medium", "heavy");
    /**
     * transformerClear normalizes its target with an empty fallback, so blank input becomes "" and
     * never matches any of these names.
     */
    private static final List<String> TRANSFORMER_CLEAR_TARGETS = List.of("blend", "natural_air", "preserve_air", "ruins", "all_supported");
    /**
     * Feeds only the suggestions for select resize. parseSelectionFace has its own switch over the
     * same six names and is what accepts or refuses the face, so both places must change together.
     */
    private static final List<String> SELECTION_FACES = List.of("west", "east", "down", "up", "north", "south");
    /**
     * Keyed by player UUID and kept across command calls for as long as the class is loaded.
     * ConcurrentHashMap allows access from more than one thread but rejects null keys and values,
     * so "no structure browsed" can only be shown by a missing entry.
     *
     * One entry per player UUID, overwritten on each successful browse. Nothing here removes
     * entries. The concurrent map allows reads and writes from more than one thread.
     */
    private static final Map<UUID, String> LAST_BROWSED_STRUCTURE = new ConcurrentHashMap<>();

    private RecurrentComplexCommands() {
    }

    /** Registers the whole /rc command tree. */
    public static void register(RegisterCommandsEvent event) {
        // The dispatcher comes from the registration event, so the tree below exists only once
        // that event has been delivered; nothing is registered by loading this class.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Bare /rc prints a short greeting. status and doctor both run status; gui and gui browser
        // both open the browser. metadata/meta and schem/schematic are the same factory under two
        // names. select, copy, confirm, cancel and mark carry a requires check with argument 2,
        // and the greedy copy argument adds one with 4. Defaults: scriptblocks nearby uses radius
        // 16, select look uses range 2.0, mark smart_floor 1, smart_space 3 and 3, smart 1, 3, 3.
        // expand or shrink with only x passes x for all three axes, so "/rc select expand 3" acts
        // as "expand 3 3 3".
        dispatcher.register(Commands.m_82127_("rc")
                .executes(context -> root(context.getSource()))
                .then(helpCommand())
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("doctor").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("gui")
                        .executes(context -> openBrowserGui(context.getSource()))
                        .then(Commands.m_82127_("browser").executes(context -> openBrowserGui(context.getSource()))))
                .then(Commands.m_82127_("test").executes(context -> test(context.getSource())))
                .then(listCommand("list"))
                .then(infoCommand())
                .then(randomCommand())
                .then(Commands.m_82127_("last").executes(context -> lastBrowsed(context.getSource())))
                .then(genCommand())
                .then(transformCommand())
                .then(checkCommand("check"))
                .then(auditCommand("audit"))
                .then(Commands.m_82127_("worldgen")
                        .then(Commands.m_82127_("status").executes(context -> worldgenStatus(context.getSource())))
                        .then(Commands.m_82127_("recent").executes(context -> worldgenRecent(context.getSource())))
                        .then(Commands.m_82127_("queue").executes(context -> worldgenQueue(context.getSource())))
                        .then(Commands.m_82127_("catalog").executes(context -> worldgenCatalog(context.getSource())))
                        .then(Commands.m_82127_("inspect")
                                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> worldgenInspect(context.getSource(), StringArgumentType.getString(context, "id"))))))
                .then(Commands.m_82127_("sapling")
                        .then(Commands.m_82127_("status").executes(context -> saplingStatus(context.getSource())))
                        .then(Commands.m_82127_("catalog").executes(context -> saplingCatalog(context.getSource()))))
                .then(Commands.m_82127_("decoration")
                        .then(Commands.m_82127_("status").executes(context -> decorationStatus(context.getSource())))
                        .then(Commands.m_82127_("catalog").executes(context -> decorationCatalog(context.getSource())))
                        .then(Commands.m_82127_("probe")
                                .executes(context -> decorationProbe(context.getSource(), currentPlayerBlockPos(context.getSource())))
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(context -> decorationProbe(context.getSource(), BlockPosArgument.m_264582_(context, "pos"))))))
                .then(Commands.m_82127_("vanilla")
                        .then(Commands.m_82127_("status").executes(context -> vanillaStatus(context.getSource())))
                        .then(Commands.m_82127_("catalog").executes(context -> vanillaCatalog(context.getSource())))
                        .then(Commands.m_82127_("inspect")
                                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .executes(context -> vanillaInspect(context.getSource(), StringArgumentType.getString(context, "id")))))
                        .then(Commands.m_82127_("probe")
                                .executes(context -> vanillaProbe(context.getSource(), currentPlayerBlockPos(context.getSource())))
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(context -> vanillaProbe(context.getSource(), BlockPosArgument.m_264582_(context, "pos"))))))
                .then(reloadCommand("reload"))
                .then(Commands.m_82127_("scriptblocks")
                        .then(Commands.m_82127_("nearby")
                                .executes(context -> nearbyScriptBlocks(context.getSource(), 16))
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> nearbyScriptBlocks(context.getSource(), IntegerArgumentType.getInteger(context, "radius"))))))
                .then(scriptCommand())
                .then(metadataCommand("metadata"))
                .then(metadataCommand("meta"))
                .then(Commands.m_82127_("select").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("pos1")
                                .executes(context -> setSelectionPoint(context.getSource(), 1, currentPlayerBlockPos(context.getSource())))
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(context -> setSelectionPoint(context.getSource(), 1, BlockPosArgument.m_264582_(context, "pos")))))
                        .then(Commands.m_82127_("pos2")
                                .executes(context -> setSelectionPoint(context.getSource(), 2, currentPlayerBlockPos(context.getSource())))
                                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                        .executes(context -> setSelectionPoint(context.getSource(), 2, BlockPosArgument.m_264582_(context, "pos")))))
                        .then(Commands.m_82127_("show").executes(context -> showSelection(context.getSource())))
                        .then(Commands.m_82127_("clear").executes(context -> clearSelection(context.getSource())))
                        .then(Commands.m_82127_("look")
                                .then(Commands.m_82127_("pos1")
                                        .executes(context -> setSelectionLookPoint(context.getSource(), 1, 2.0D))
                                        .then(Commands.m_82129_("range", DoubleArgumentType.doubleArg(0.0D, 40.0D))
                                                .executes(context -> setSelectionLookPoint(context.getSource(), 1, DoubleArgumentType.getDouble(context, "range")))))
                                .then(Commands.m_82127_("pos2")
                                        .executes(context -> setSelectionLookPoint(context.getSource(), 2, 2.0D))
                                        .then(Commands.m_82129_("range", DoubleArgumentType.doubleArg(0.0D, 40.0D))
                                                .executes(context -> setSelectionLookPoint(context.getSource(), 2, DoubleArgumentType.getDouble(context, "range"))))))
                        .then(Commands.m_82127_("expand")
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer(0, 64))
                                        .executes(context -> editSelection(context.getSource(), "expanded", selection -> selection.expanded(
                                                IntegerArgumentType.getInteger(context, "x"),
                                                IntegerArgumentType.getInteger(context, "x"),
                                                IntegerArgumentType.getInteger(context, "x"))))
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(0, 64))
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer(0, 64))
                                                        .executes(context -> editSelection(context.getSource(), "expanded", selection -> selection.expanded(
                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                IntegerArgumentType.getInteger(context, "z"))))))))
                        .then(Commands.m_82127_("shrink")
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer(0, 64))
                                        .executes(context -> editSelection(context.getSource(), "shrunk", selection -> selection.shrunk(
                                                IntegerArgumentType.getInteger(context, "x"),
                                                IntegerArgumentType.getInteger(context, "x"),
                                                IntegerArgumentType.getInteger(context, "x"))))
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(0, 64))
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer(0, 64))
                                                        .executes(context -> editSelection(context.getSource(), "shrunk", selection -> selection.shrunk(
                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                IntegerArgumentType.getInteger(context, "z"))))))))
                        .then(Commands.m_82127_("move")
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer(-256, 256))
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(-256, 256))
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer(-256, 256))
                                                        .executes(context -> editSelection(context.getSource(), "moved", selection -> selection.moved(
                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                IntegerArgumentType.getInteger(context, "z"))))))))
                        .then(Commands.m_82127_("resize")
                                .then(Commands.m_82129_("face", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(SELECTION_FACES, builder))
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-256, 256))
                                                .executes(context -> resizeSelection(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "face"),
                                                        IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.m_82127_("copy").requires(source -> source.m_6761_(2))
                        .executes(context -> copySelection(context.getSource()))
                        .then(Commands.m_82129_("sourceAndNewId", StringArgumentType.greedyString()).requires(source -> source.m_6761_(4))
                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                .executes(context -> copyStructureToConfig(context.getSource(), StringArgumentType.getString(context, "sourceAndNewId")))))
                .then(pasteCommand())
                .then(schematicCommand("schem"))
                .then(schematicCommand("schematic"))
                .then(previewCommand())
                .then(Commands.m_82127_("confirm").requires(source -> source.m_6761_(2)).executes(context -> confirmPreview(context.getSource())))
                .then(Commands.m_82127_("cancel").requires(source -> source.m_6761_(2)).executes(context -> cancelPreview(context.getSource())))
                .then(undoCommand())
                .then(Commands.m_82127_("mark").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("negative_space")
                                .executes(context -> markSelection(context.getSource(), "negative_space", genericSpaceState(0))))
                        .then(Commands.m_82127_("natural_air")
                                .executes(context -> markSelection(context.getSource(), "natural_air", genericSpaceState(1))))
                        .then(Commands.m_82127_("natural_floor")
                                .executes(context -> markSelection(context.getSource(), "natural_floor", genericSolidState(0))))
                        .then(Commands.m_82127_("barrier")
                                .executes(context -> markSelection(context.getSource(), "barrier", genericSolidState(1))))
                        .then(Commands.m_82127_("smart_floor")
                                .executes(context -> markSmartFloor(context.getSource(), 1))
                                .then(Commands.m_82129_("expansion", IntegerArgumentType.integer(0, 2))
                                        .executes(context -> markSmartFloor(context.getSource(), IntegerArgumentType.getInteger(context, "expansion")))))
                        .then(Commands.m_82127_("smart_space")
                                .executes(context -> markSmartSpace(context.getSource(), 3, 3))
                                .then(Commands.m_82129_("distance_to_floor", IntegerArgumentType.integer(1, 4))
                                        .executes(context -> markSmartSpace(context.getSource(), IntegerArgumentType.getInteger(context, "distance_to_floor"), 3))
                                        .then(Commands.m_82129_("max_closed_sides", IntegerArgumentType.integer(3, 5))
                                                .executes(context -> markSmartSpace(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "distance_to_floor"),
                                                        IntegerArgumentType.getInteger(context, "max_closed_sides"))))))
                        .then(Commands.m_82127_("smart")
                                .executes(context -> markSmart(context.getSource(), 1, 3, 3))
                                .then(Commands.m_82129_("floor_expansion", IntegerArgumentType.integer(0, 2))
                                        .executes(context -> markSmart(context.getSource(), IntegerArgumentType.getInteger(context, "floor_expansion"), 3, 3))
                                        .then(Commands.m_82129_("space_distance_to_floor", IntegerArgumentType.integer(1, 4))
                                                .executes(context -> markSmart(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "floor_expansion"),
                                                        IntegerArgumentType.getInteger(context, "space_distance_to_floor"),
                                                        3))
                                                .then(Commands.m_82129_("space_max_closed_sides", IntegerArgumentType.integer(3, 5))
                                                        .executes(context -> markSmart(
                                                                context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "floor_expansion"),
                                                                IntegerArgumentType.getInteger(context, "space_distance_to_floor"),
                                                                IntegerArgumentType.getInteger(context, "space_max_closed_sides"))))))))
                .then(exportCommand("export"))
                .then(placeCommand("place")));
    }

    /**
     * Four shapes: bare list (page 1, no filter), page N, filter F with an optional page, and a
     * greedy query filtered on page 1. The filter branch uses a Brigadier string argument, so a
     * filter with spaces must be quoted there, while the query branch takes the rest of the line
     * unquoted. Page numbers are not bounded here; listLegacy hands them to
     * RecurrentComplexBrowser.page, which decides what an out-of-range page yields.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> listCommand(String literal) {
        return Commands.m_82127_(literal)
                .executes(context -> listLegacy(context.getSource(), "", 1))
                .then(Commands.m_82127_("page")
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer())
                                .executes(context -> listLegacy(context.getSource(), "", IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.m_82127_("filter")
                        .then(Commands.m_82129_("filter", StringArgumentType.string())
                                .executes(context -> listLegacy(context.getSource(), StringArgumentType.getString(context, "filter"), 1))
                                .then(Commands.m_82127_("page")
                                        .then(Commands.m_82129_("page", IntegerArgumentType.integer())
                                                .executes(context -> listLegacy(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "filter"),
                                                        IntegerArgumentType.getInteger(context, "page")))))))
                .then(Commands.m_82129_("query", StringArgumentType.greedyString())
                        .executes(context -> listLegacy(context.getSource(), StringArgumentType.getString(context, "query"), 1)));
    }

    /**
     * There is one constant per preset literal under "gen preset". The literals passed to
     * generationPresetCommand are typed out separately, so a new constant needs its own
     * registration line in genCommand before it can be reached.
     *
     * The label is used only in the edit description text.
     *
     * The labels are lowercase snake_case forms of the constant names.
     */
    enum GenerationPreset
    {
        /**
         * Routed to setNaturalSurfaceGeneration by the switch in generationPreset.
         */
        SURFACE("surface"),
        /**
         * Routed to setNaturalUndergroundGeneration by the switch in generationPreset.
         */
        UNDERGROUND("underground"),
        /**
         * Routed to setNaturalNetherSurfaceGeneration by the switch in generationPreset.
         */
        NETHER_SURFACE("nether_surface");

        /**
         * Read only when generationPreset builds its confirmation text, for example "set
         * nether_surface generation preset category to rare".
         */
        private final String label;

        GenerationPreset(String label)
        {
            this.label = label;
        }
    }

    /**
     * The id is a greedy string, so the whole remainder reaches checkLegacy even if it contains
     * spaces or slashes. There is no requires check on this node, so any source that reaches /rc
     * can run this dry run.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> checkCommand(String literal)
    {
        return Commands.m_82127_(literal)
                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures).executes(context ->
                        checkLegacy(context.getSource(), StringArgumentType.getString(context, "id"))));
    }

    /**
     * Read-only; info also stores the loaded id as the player's last browsed structure, which /rc
     * last reads back.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> infoCommand()
    {
        return Commands.m_82127_("info")
                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures).executes(context ->
                        info(context.getSource(), StringArgumentType.getString(context, "id"))));
    }

    /**
     * Without a filter randomStructure draws from every available id because the empty filter is
     * passed; with one, the greedy argument passes the rest of the line as the filter text.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> randomCommand()
    {
        return Commands.m_82127_("random").executes(context ->
                        randomStructure(context.getSource(), ""))
                .then(Commands.m_82129_("filter", StringArgumentType.greedyString())
                        .executes(context -> randomStructure(context.getSource(), StringArgumentType.getString(context, "filter"))));
    }

    /**
     * Read-only branches (show, validate and expr show) have no requires check, while clear,
     * preset, shift and the edit subtrees carry one with argument 4. Edit branches take the id as
     * a single word because more arguments follow it, whereas show and validate take a greedy id.
     * The shift leaf here edits the first sapling or decoration spawn shift through
     * generationShift; village spawn shifts go through gen village shift instead.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> genCommand()
    {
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
     * The whole script subtree sits behind a requires check with argument 2. Each leaf takes an
     * explicit block position; all but show also pass the player's UUID to
     * LegacyScriptBlockAuthoring, so those leaves only work for player sources. struc transform
     * takes a rotation of 0..3 and a mirror boolean, and trigger spawn and trigger redstone share
     * scriptTrigger, differing only in the Trigger constant.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> scriptCommand()
    {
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
        // One factory serves surface, underground and nether_surface; only the preset constant
        // changes. The category argument is a plain word with suggestions, and generationPreset
        // does the real validation, so a typed category outside the suggestions is refused there
        // with a message rather than by the parser.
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

    private static LiteralArgumentBuilder<CommandSourceStack> saplingPresetCommand()
    {
        // The sapling type is required; without a pattern the leaf passes "single". Both words are
        // checked in generationSaplingPreset, so the suggestion lists here are hints only and
        // unknown text produces a chat error.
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

    private static LiteralArgumentBuilder<CommandSourceStack> decorationPresetCommand()
    {
        // Argument order differs from the other presets: the decoration type comes before the id,
        // as in /rc gen preset decoration tree MyTree. generationDecorationPreset validates the
        // type against DECORATION_TYPES.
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

    private static LiteralArgumentBuilder<CommandSourceStack> villagePresetCommand()
    {
        // Omitting the biome passes "any", which normalizeSupportedVillageBiome accepts unchanged.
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

    private static LiteralArgumentBuilder<CommandSourceStack> villageGenerationCommand()
    {
        // Each leaf writes one village field through metadataEdit. Weight and cap have argument
        // floors of 0 that their handlers check again, and shift components are limited to
        // -256..256 by the argument type. Front and biome are plain words validated in the
        // handlers against VILLAGE_FRONTS and VILLAGE_BIOME_PRESETS.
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

    private static LiteralArgumentBuilder<CommandSourceStack> naturalGenerationCommand()
    {
        // category, weight, baseline and dimension each edit one natural-generation field through
        // the handlers. The baseline y is bounded to -256..256 by the argument type, and dimension
        // takes a preset name that generationNaturalDimension checks against DIMENSION_PRESETS.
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

    private static LiteralArgumentBuilder<CommandSourceStack> saplingGenerationCommand()
    {
        // Only the weight is editable under this node; sapling type and pattern are set through
        // gen preset sapling.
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

    /**
     * Transformer presets selectable through the "transform preset" subcommands.
     *
     * label is the command-facing name shown in confirmations. RUINS replaces it with "ruins
     * <strength>".
     */
    enum TransformerPreset {
        /**
         * Handled by setBlendTransformer; the option string is ignored.
         */
        BLEND("blend"),
        /**
         * Handled by setNaturalAirTransformer; the option string is ignored.
         */
        NATURAL_AIR("natural_air"),
        /**
         * Handled by setPreserveAirTransformer; the option string is ignored.
         */
        PRESERVE_AIR("preserve_air"),
        /**
         * The only preset that uses an option; transformerPreset validates it against
         * RUINS_STRENGTHS before any file is touched.
         */
        RUINS("ruins");

        /**
         * Used for every preset except RUINS when transformerPreset builds the confirmation text.
         */
        private final String label;

        TransformerPreset(String label) {
            this.label = label;
        }
    }

    private static LiteralArgumentBuilder<CommandSourceStack> decorationGenerationCommand() {
        // Only the weight is exposed here; the decoration type goes through gen preset decoration
        // and the spawn shift through gen shift.
        return Commands.m_82127_("decoration").requires(source -> source.m_6761_(4))
                .then(Commands.m_82127_("weight").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .then(Commands.m_82129_("weight", DoubleArgumentType.doubleArg(0D))
                                .executes(context -> RecurrentComplexCommands.generationDecorationWeight(context.getSource(),
                                        StringArgumentType.getString(context, "id"),
                                        DoubleArgumentType.getDouble(context, "weight")
                                )))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> expressionGenerationCommand() {
        // show is open to any source and takes a greedy id; dependency, natural, decoration and
        // village each carry a requires check with argument 4. Expressions are greedy strings, so
        // they may contain spaces and operators, for example /rc gen expr dependency MyHouse mod:a
        // & !mod:b.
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

    private static LiteralArgumentBuilder<CommandSourceStack> expressionNaturalCommand() {
        // Passing true routes the shared biome and dimension builders to the natural-generation
        // handlers.
        return Commands.m_82127_("natural").requires(source -> source.m_6761_(4))
                .then(expressionBiomeCommand("biome", true))
                .then(expressionDimensionCommand("dimension", true));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> expressionDecorationCommand() {
        // Passing false routes the same builders to the decoration handlers.
        return Commands.m_82127_("decoration").requires(source -> source.m_6761_(4))
                .then(expressionBiomeCommand("biome", false))
                .then(expressionDimensionCommand("dimension", false));
    }

    /**
     * Builds clear, allow, deny and weight for both natural and decoration rules. The natural flag
     * is captured by each lambda and picks the handler when the command runs, so one tree shape
     * serves both. In weight, the number comes before the greedy expression because a greedy
     * string has to be the last argument, while the handlers take the expression first and the
     * weight second.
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

    private static LiteralArgumentBuilder<CommandSourceStack> expressionDimensionCommand(String name, boolean natural) {
        // For natural rules, preset reuses generationNaturalDimension, the same handler as gen
        // natural dimension; for decoration it calls generationDecorationDimensionPreset. add
        // places the weight before the greedy expression for the same reason as the biome weight
        // branch.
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

    private static LiteralArgumentBuilder<CommandSourceStack> transformCommand() {
        // show is read-only and open; preset and clear carry a requires check with argument 4.
        // ruins without a strength passes "medium", and the other presets pass an empty option
        // that transformerPreset does not read.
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

    private static LiteralArgumentBuilder<CommandSourceStack> auditCommand(String rootName) {
        // The bare form audits every loadable structure with an empty filter; one audits a single
        // id; filter passes the typed text both as the filter and inside the label shown in chat
        // and in the log.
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
     * Adds one literal per topic returned by RecurrentComplexHelp.topics() while the tree is
     * built, so the set of topic literals is fixed at registration; the bare help form lists every
     * topic.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> helpCommand() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("help")
                .executes(context -> RecurrentComplexCommands.help(context.getSource(), ""));
        for (RecurrentComplexHelp.HelpTopic topic : RecurrentComplexHelp.topics()) {
            // The enhanced-for variable is a fresh binding per iteration, so each lambda captures
            // its own topic id.
            root.then(Commands.m_82127_(topic.id()).executes(context -> RecurrentComplexCommands.help(
                    context.getSource(),
                    topic.id()
            )));
        }
        return root;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> reloadCommand(String rootName) {
        // Reload only clears caches and recounts ids, so it uses a requires check with argument 2
        // rather than the 4 used on file-writing commands.
        return Commands.m_82127_(rootName).requires(source -> source.m_6761_(2))
                .executes(context -> RecurrentComplexCommands.reloadLegacy(context.getSource()));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> exportCommand(String rootName) {
        // The id is greedy, so everything after export is handed to exportLegacy; the exporter
        // reports the id it actually wrote as exportId, which the follow-up message shows.
        return Commands.m_82127_(rootName).requires(source -> source.m_6761_(4))
                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .executes(context -> RecurrentComplexCommands.exportLegacy(context.getSource(),
                                StringArgumentType.getString(context, "id")
                        )));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> pasteCommand() {
        // Paste builds its option variants as fixed branches only, with no tail parser. The origin
        // is either the player's current block position or an explicit pos typed right after
        // paste. Every variant uses compatibility mode except raw, and here the mirror and rotate
        // variants have no raw child.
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

    private static LiteralArgumentBuilder<CommandSourceStack> schematicCommand(String rootName) {
        // Registered as both schem and schematic. rootName is folded into the preview command
        // name, so parse errors from the tail parser show the spelling the player typed. list is
        // open, preview carries a requires check with argument 2, and convert and export carry one
        // with 4.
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

    private static LiteralArgumentBuilder<CommandSourceStack> previewCommand()
    {
        // The requires check on preview also covers place and paste beneath it.
        LiteralArgumentBuilder<CommandSourceStack> preview = Commands.<CommandSourceStack>m_82127_("preview").requires(source -> source.m_6761_(2));
        // preview place reuses the free-form tail parser, so every place option, including at,
        // works here as well.
        LiteralArgumentBuilder<CommandSourceStack> place = Commands.<CommandSourceStack>m_82127_("place").then(
                Commands.<String>m_82129_("tail", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> previewPlaceTail(context.getSource(), StringArgumentType.getString(context, "tail")))
        );
        return preview.then(place).then(previewPasteCommand());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> previewPasteCommand()
    {
        // Same option set as paste, but an explicit position needs the at literal here, while
        // paste takes the position directly after its own literal.
        LiteralArgumentBuilder<CommandSourceStack> paste = Commands.<CommandSourceStack>m_82127_("paste")
                .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), LegacyPlacementSettings.compatibility()))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), LegacyPlacementSettings.raw())))
                .then(Commands.<CommandSourceStack>m_82127_("mirror")
                        .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true))));
        // Rotation at the player's own position; mirror after the turn count adds mirroring to the
        // same number of quarter turns.
        paste.then(Commands.<CommandSourceStack>m_82127_("rotate").then(
                Commands.<Integer>m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                        .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)))
                        .then(Commands.<CommandSourceStack>m_82127_("mirror")
                                .executes(context -> previewClipboard(context.getSource(), currentPlayerBlockPos(context.getSource()), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true))))
        ));
        // The at branch repeats the same variants against an explicit position.
        paste.then(Commands.<CommandSourceStack>m_82127_("at").then(
                Commands.<Coordinates>m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), LegacyPlacementSettings.compatibility()))
                        .then(Commands.<CommandSourceStack>m_82127_("raw")
                                .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), LegacyPlacementSettings.raw())))
                        .then(Commands.<CommandSourceStack>m_82127_("mirror")
                                .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true))))
                        .then(Commands.<CommandSourceStack>m_82127_("rotate").then(
                                Commands.<Integer>m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                                        .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)))
                                        .then(Commands.<CommandSourceStack>m_82127_("mirror")
                                                .executes(context -> previewClipboard(context.getSource(), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true))))
                        ))
        ));
        return paste;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> undoCommand()
    {
        // Bare undo restores the newest entry; show and clear inspect or discard the per-player
        // stack.
        return Commands.<CommandSourceStack>m_82127_("undo")
                .requires(source -> source.m_6761_(2))
                .executes(context -> undoLatest(context.getSource()))
                .then(Commands.<CommandSourceStack>m_82127_("show").executes(context -> showUndo(context.getSource())))
                .then(Commands.<CommandSourceStack>m_82127_("clear").executes(context -> clearUndo(context.getSource())));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> placeCommand(String literal)
    {
        // Fixed-branch grammar: <id> [raw | mirror [raw] | rotate <0-3> [raw | mirror [raw]] | at
        // <pos> ...]. The id is a Brigadier word here, which accepts only unquoted-word
        // characters; ids with characters such as '/' need the tail branch, which splits only at
        // whitespace.
        RequiredArgumentBuilder<CommandSourceStack, String> id = Commands.<String>m_82129_("id", StringArgumentType.word())
                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), LegacyPlacementSettings.compatibility()));
        // raw alone means raw mode with no rotation or mirror.
        id.then(Commands.<CommandSourceStack>m_82127_("raw")
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), LegacyPlacementSettings.raw())));
        // mirror keeps zero turns; mirror raw switches the mode to RAW with the same transform.
        id.then(Commands.<CommandSourceStack>m_82127_("mirror")
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true)))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.RAW, 0, true)))));

        // Built once and attached under rotate. Each lambda reads quarter_turns by name, so the
        // argument name and those lookups must agree.
        RequiredArgumentBuilder<CommandSourceStack, Integer> rotation = Commands.<Integer>m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)));
        rotation.then(Commands.<CommandSourceStack>m_82127_("raw")
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.RAW, IntegerArgumentType.getInteger(context, "quarter_turns"), false))));
        rotation.then(Commands.<CommandSourceStack>m_82127_("mirror")
                .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> placeLegacy(context.getSource(), StringArgumentType.getString(context, "id"), transformedSettings(LegacyPlacementSettings.Mode.RAW, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))));
        id.then(Commands.<CommandSourceStack>m_82127_("rotate").then(rotation));
        // at leads into a separate subtree whose lambdas read id from the enclosing argument, so
        // it must sit below an argument named id.
        id.then(Commands.<CommandSourceStack>m_82127_("at").then(placeLegacyAtPositionCommand()));
        // Both the word id branch and the greedy tail branch hang under the same literal. The tail
        // handler receives the literal as commandName so its usage messages name the command that
        // was typed.
        return Commands.<CommandSourceStack>m_82127_(literal)
                .requires(source -> source.m_6761_(2))
                .then(id)
                .then(Commands.<String>m_82129_("tail", StringArgumentType.greedyString())
                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                        .executes(context -> placeLegacyTail(context.getSource(), StringArgumentType.getString(context, "tail"), literal))
                );
    }

    /**
     * Repeats the id-level options against an explicit pos. Every lambda reads id from the parent
     * node, so this builder is only valid below an argument named id.
     */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, ?> placeLegacyAtPositionCommand()
    {
        RequiredArgumentBuilder<CommandSourceStack, net.minecraft.commands.arguments.coordinates.Coordinates> pos = Commands.<Coordinates>m_82129_("pos", BlockPosArgument.m_118239_())
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), LegacyPlacementSettings.compatibility()));
        pos.then(Commands.<CommandSourceStack>m_82127_("raw")
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), LegacyPlacementSettings.raw())));
        pos.then(Commands.<CommandSourceStack>m_82127_("mirror")
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true)))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.RAW, 0, true)))));

        RequiredArgumentBuilder<CommandSourceStack, Integer> rotation = Commands.<Integer>m_82129_("quarter_turns", IntegerArgumentType.integer(0, 3))
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), false)));
        rotation.then(Commands.<CommandSourceStack>m_82127_("raw")
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.RAW, IntegerArgumentType.getInteger(context, "quarter_turns"), false))));
        rotation.then(Commands.<CommandSourceStack>m_82127_("mirror")
                .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))
                .then(Commands.<CommandSourceStack>m_82127_("raw")
                        .executes(context -> placeLegacyAt(context.getSource(), StringArgumentType.getString(context, "id"), BlockPosArgument.m_264582_(context, "pos"), transformedSettings(LegacyPlacementSettings.Mode.RAW, IntegerArgumentType.getInteger(context, "quarter_turns"), true)))));
        pos.then(Commands.<CommandSourceStack>m_82127_("rotate").then(rotation));
        return pos;
    }

    /**
     * Parse errors are already reported by the parser, so null just yields 0. With an explicit
     * target the structure goes to that position; otherwise placeLegacy computes its own origin
     * two blocks in front of the player.
     */
    private static int placeLegacyTail(
            CommandSourceStack source,
            String tail,
            String commandName
    ) throws CommandSyntaxException
    {
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, commandName);
        if (parsed == null)
        {
            return 0;
        }
        return parsed.explicitTarget()
                ? placeLegacyAt(source, parsed.id(), parsed.target(), parsed.settings())
                : placeLegacy(source, parsed.id(), parsed.settings());
    }

    // Parses the free-form "<id> [options...]" tail; returns null after reporting an error to the source.
    private static ParsedPlaceLegacyTail parsePlaceLegacyTail(
            CommandSourceStack source,
            String tail,
            String commandName
    ) throws CommandSyntaxException
    {
        // A fresh reader over the tail alone, so cursor positions in any syntax error refer to the
        // tail, not to the full command line.
        StringReader reader = new StringReader(tail);
        skipWhitespace(reader);
        // The id runs up to the first whitespace, so "Fort raw" gives id "Fort" with the option
        // "raw"; an empty tail gives an empty id, which is refused below.
        String id = readWhitespaceToken(reader);
        if (id.isBlank())
        {
            return invalidPlaceLegacyTail(source, "Missing structure id.", commandName);
        }
        // Starts with explicitTarget false, so the target passed here is not used by any caller
        // unless an at option replaces it.
        return parsePlaceLegacyTailOptions(source, id, reader, net.minecraft.core.BlockPos.f_121853_, false, commandName);
    }

    /**
     * Reads one option word, lowercased with Locale.ROOT, and dispatches on it; an empty remainder
     * yields compatibility settings with the current target. Worked case: "Fort at 10 64 -5 rotate
     * 1 mirror" parses the coordinates, recurses with explicitTarget true, then rotate reads 1 and
     * mirror yields compatibility mode, one quarter turn, mirrored.
     */
    private static ParsedPlaceLegacyTail parsePlaceLegacyTailOptions(
            CommandSourceStack source,
            String id,
            StringReader reader,
            net.minecraft.core.BlockPos target,
            boolean explicitTarget,
            String commandName
    ) throws CommandSyntaxException
    {
        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return new ParsedPlaceLegacyTail(id, target, explicitTarget, LegacyPlacementSettings.compatibility());
        }

        String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
        return switch (option)
        {
            // raw must be the last token; anything after it is reported as an unexpected argument.
            case "raw" -> ensureNoTrailingPlaceLegacyOption(source, reader, commandName)
                    ? new ParsedPlaceLegacyTail(id, target, explicitTarget, LegacyPlacementSettings.raw())
                    : null;
            case "rotate" -> parsePlaceLegacyRotateOptions(source, id, reader, target, explicitTarget, commandName);
            case "mirror" -> parsePlaceLegacyMirrorOptions(source, id, reader, target, explicitTarget, commandName);
            // After the coordinates this recurses, so any option, including another at, may
            // follow. Coordinate syntax errors propagate as CommandSyntaxException rather than the
            // usage message.
            case "at" ->
            {
                skipWhitespace(reader);
                // The coordinates are read from the same reader, leaving its cursor after the
                // third coordinate for the recursive call.
                net.minecraft.commands.arguments.coordinates.Coordinates coordinates = BlockPosArgument.m_118239_().parse(reader);
                yield parsePlaceLegacyTailOptions(source, id, reader, coordinates.m_119568_(source), true, commandName);
            }
            // Any other word, such as "flip", ends parsing with the short usage text.
            default -> invalidPlaceLegacyTail(source, "Unknown place option '" + option + "'.", commandName);
        };
    }

    /**
     * After mirror only raw may follow. Combining rotation and mirror requires the order rotate
     * then mirror, which the rotate parser handles.
     */
    private static ParsedPlaceLegacyTail parsePlaceLegacyMirrorOptions(
            CommandSourceStack source,
            String id,
            StringReader reader,
            net.minecraft.core.BlockPos target,
            boolean explicitTarget,
            String commandName
    )
    {
        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, 0, true));
        }

        String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
        if (!"raw".equals(option))
        {
            return invalidPlaceLegacyTail(source, "Unknown mirror option '" + option + "'.", commandName);
        }
        return ensureNoTrailingPlaceLegacyOption(source, reader, commandName)
                ? new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.RAW, 0, true))
                : null;
    }

    /**
     * The turn count is required. Text that is not a number makes the reader throw
     * CommandSyntaxException, which escapes to Brigadier; a number outside 0..3, such as 4, gets
     * the usage message instead.
     */
    private static ParsedPlaceLegacyTail parsePlaceLegacyRotateOptions(
            CommandSourceStack source,
            String id,
            StringReader reader,
            net.minecraft.core.BlockPos target,
            boolean explicitTarget,
            String commandName
    ) throws CommandSyntaxException
    {
        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return invalidPlaceLegacyTail(source, "Missing rotation quarter turns.", commandName);
        }

        int quarterTurns = reader.readInt();
        if (quarterTurns < 0 || quarterTurns > 3)
        {
            return invalidPlaceLegacyTail(source, "Rotation quarter turns must be between 0 and 3.", commandName);
        }

        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, quarterTurns, false));
        }

        String option = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
        if ("raw".equals(option))
        {
            return ensureNoTrailingPlaceLegacyOption(source, reader, commandName)
                    ? new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.RAW, quarterTurns, false))
                    : null;
        }
        // mirror after a rotation may itself be followed by raw, so "rotate 2 mirror raw" yields
        // RAW mode, two turns, mirrored.
        if ("mirror".equals(option))
        {
            skipWhitespace(reader);
            if (!reader.canRead())
            {
                return new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.COMPATIBILITY, quarterTurns, true));
            }

            String mirrorOption = readWhitespaceToken(reader).toLowerCase(Locale.ROOT);
            if (!"raw".equals(mirrorOption))
            {
                return invalidPlaceLegacyTail(source, "Unknown rotated mirror option '" + mirrorOption + "'.", commandName);
            }
            return ensureNoTrailingPlaceLegacyOption(source, reader, commandName)
                    ? new ParsedPlaceLegacyTail(id, target, explicitTarget, transformedSettings(LegacyPlacementSettings.Mode.RAW, quarterTurns, true))
                    : null;
        }
        return invalidPlaceLegacyTail(source, "Unknown rotate option '" + option + "'.", commandName);
    }

    /**
     * Returns true at end of input. Otherwise it reports the leftover text with the full grammar
     * and returns false, which callers turn into null; for example "Fort raw mirror" fails with
     * the remaining text "mirror".
     */
    private static boolean ensureNoTrailingPlaceLegacyOption(
            CommandSourceStack source,
            StringReader reader,
            String commandName
    )
    {
        skipWhitespace(reader);
        if (!reader.canRead())
        {
            return true;
        }

        source.m_81352_(Component.m_237113_("Unexpected place argument '" + reader.getRemaining() + "'. Usage: /rc " + commandName + " <id> [raw|mirror [raw]|rotate <0-3> [raw|mirror [raw]]|at <x y z> ...]"));
        return false;
    }

    /**
     * Always returns null so callers can return its result directly; the detail comes first,
     * followed by the short usage.
     */
    private static ParsedPlaceLegacyTail invalidPlaceLegacyTail(
            CommandSourceStack source,
            String detail,
            String commandName
    )
    {
        source.m_81352_(Component.m_237113_(detail + " Usage: /rc " + commandName + " <id> [raw|mirror|rotate|at]."));
        return null;
    }

    /**
     * Uses Character.isWhitespace, so tabs and other whitespace separate tokens just like spaces.
     */
    private static void skipWhitespace(StringReader reader)
    {
        while (reader.canRead() && Character.isWhitespace(reader.peek()))
        {
            reader.skip();
        }
    }

    /**
     * Returns the text from the cursor to the next whitespace or the end. It yields an empty
     * string at end of input or when the cursor sits on whitespace, which is why callers skip
     * whitespace first and treat an empty result as missing.
     */
    private static String readWhitespaceToken(StringReader reader)
    {
        int start = reader.getCursor();
        while (reader.canRead() && !Character.isWhitespace(reader.peek()))
        {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /**
     * Parsed remainder of a place command. explicitTarget keeps whether the target was given as an
     * argument apart from the BlockPos value itself.
     *
     * explicitTarget alone decides whether target is used. When it is false, target holds only the
     * placeholder from parsePlaceLegacyTail.
     *
     * The target is meaningful only when explicitTarget is true. Otherwise callers pick their own
     * origin.
     */
    private record ParsedPlaceLegacyTail(
            String id,
            net.minecraft.core.BlockPos target,
            boolean explicitTarget,
            LegacyPlacementSettings settings
    )
    {
    }

    // Builds the metadata tree: show, set (flags and text fields) and generation (including biome and dimension rules).
    private static LiteralArgumentBuilder<CommandSourceStack> metadataCommand(String rootLiteral) {
        // show is open and takes a greedy id; set and generation carry a requires check with
        // argument 4. Unlike gen natural category and gen natural dimension, the category and
        // dimension preset leaves here pass the typed text straight to the editor without the
        // normalize helpers. Weights here are bounded to 0..1,000,000 by the argument type.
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
                                            // The category is read once and used for both the
                                            // confirmation text and the edit, so the message
                                            // matches what was written.
                                            String category = StringArgumentType.getString(context, "category");
                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set natural surface generation category to " + category, root -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, category));
                                        }))))
                        .then(Commands.m_82127_("weight")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0, 1_000_000)).executes(context -> {
                                            // The argument type already bounds the value to
                                            // 0..1,000,000, so no further check runs before the
                                            // edit.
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
                                            // The baseline is limited to -256..256 by the argument
                                            // type.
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
                                                    // The expression is passed exactly as typed and
                                                    // quoted in the confirmation text.
                                                    String expression = StringArgumentType.getString(context, "expression");
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "allowed biome expression '" + expression + "'", root -> LegacyStructureMetadataEditor.allowNaturalGenerationBiome(root, expression));
                                                }))))
                                .then(Commands.m_82127_("deny")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.m_82129_("expression", StringArgumentType.greedyString()).executes(context -> {
                                                    // Same handling as allow, but the expression goes to
                                                    // denyNaturalGenerationBiome.
                                                    String expression = StringArgumentType.getString(context, "expression");
                                                    return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "denied biome expression '" + expression + "'", root -> LegacyStructureMetadataEditor.denyNaturalGenerationBiome(root, expression));
                                                }))))
                                .then(Commands.m_82127_("weight")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0, 1_000_000))
                                                        .then(Commands.m_82129_("expression", StringArgumentType.greedyString()).executes(context -> {
                                                            // The weight argument precedes the greedy
                                                            // expression, as in the gen expr branches.
                                                            String expression = StringArgumentType.getString(context, "expression");
                                                            double value = DoubleArgumentType.getDouble(context, "value");
                                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "set biome expression '" + expression + "' weight to " + value, root -> LegacyStructureMetadataEditor.setNaturalGenerationBiomeWeight(root, expression, value));
                                                        }))))))
                        .then(Commands.m_82127_("dimension")
                                .then(Commands.m_82127_("preset")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests(RecurrentComplexCommands::suggestLegacyStructures)
                                                .then(Commands.m_82129_("preset", StringArgumentType.word()).suggests(RecurrentComplexCommands::suggestDimensionPresets).executes(context -> {
                                                    // The preset text reaches the editor without
                                                    // normalizeSupportedDimensionPreset.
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
                                                            // The expression and weight are read first so the
                                                            // same values appear in the message and in the edit.
                                                            String expression = StringArgumentType.getString(context, "expression");
                                                            double weight = DoubleArgumentType.getDouble(context, "weight");
                                                            return metadataEdit(context.getSource(), StringArgumentType.getString(context, "id"), "added dimension expression '" + expression + "' with weight " + weight, root -> LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, expression, weight));
                                                        }))))))
                );
    }

    /**
     * The value is greedy, so comments and author lists may contain spaces; the field name goes
     * into both the message and setMetadataField.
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
     * Boolean flags use Brigadier's bool argument, so only true or false is accepted.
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
        // The feedback is not broadcast to other operators (second argument false).
        source.m_288197_(() -> Component.m_237113_("Recurrent Complex Volts command bridge is loaded. Try /rc help or /rc status."), false);
        return 1;
    }

    /**
     * Shared by every fixed branch and the tail parser; callers keep quarterTurns in 0..3 through
     * argument bounds or the rotate check.
     */
    private static LegacyPlacementSettings transformedSettings(LegacyPlacementSettings.Mode mode, int quarterTurns, boolean mirrored) {
        return new LegacyPlacementSettings(mode, LegacyPlacementTransform.from(quarterTurns, mirrored));
    }

    /**
     * Logs the source's name as well as replying, so a test run shows up in the server log.
     */
    private static int test(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Recurrent Complex Volts 0.1.0.0 is running."), false);
        RecurrentComplex.LOGGER.info("/rc test executed by {}", source.m_81368_());
        return 1;
    }

    /**
     * A null or blank topic lists every topic and returns the topic count. A known topic returns
     * its line count but at least 1, so a topic with no lines still counts as success; an unknown
     * topic returns 0.
     */
    private static int help(CommandSourceStack source, String topicId) {
        if (topicId == null || topicId.isBlank()) {
            source.m_288197_(() -> Component.m_237113_("Recurrent Complex Volts alpha help. Topics:"), false);
            for (RecurrentComplexHelp.HelpTopic topic : RecurrentComplexHelp.topics()) {
                source.m_288197_(() -> Component.m_237113_("- /rc help " + topic.id() + " - " + topic.title()), false);
            }
            source.m_288197_(() -> Component.m_237113_("Useful first commands: /rc status, /rc list, /rc check SmallFortRuins, /rc place SmallFortRuins."), false);
            return RecurrentComplexHelp.topics().size();
        }

        Optional<RecurrentComplexHelp.HelpTopic> maybeTopic = RecurrentComplexHelp.topic(topicId);
        if (maybeTopic.isEmpty()) {
            source.m_81352_(Component.m_237113_("Unknown RC help topic '" + topicId + "'. Try /rc help."));
            return 0;
        }

        RecurrentComplexHelp.HelpTopic topic = maybeTopic.get();
        source.m_288197_(() -> Component.m_237113_("RC Help: " + topic.title()), false);
        for (String line : topic.lines()) {
            source.m_288197_(() -> Component.m_237113_("- " + line), false);
        }
        return Math.max(1, topic.lines().size());
    }

    /**
     * Each count is wrapped on its own so a failing library does not hide the other; -1 marks
     * unavailable, and the final Math.max turns -1 into 1 so the command still succeeds.
     */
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
        // Effectively-final copies for the supplier lambdas, needed because the counts are
        // reassigned in the catch blocks.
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
        return Math.max(1, structureCount);
    }

    /**
     * The player lookup can throw CommandSyntaxException for a non-player source, which this
     * method leaves for Brigadier to report.
     */
    private static int openBrowserGui(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        RCNetwork.sendOpenBrowser(player);
        source.m_288197_(() -> Component.m_237113_("Opening Recurrent Complex browser."), false);
        return 1;
    }

    /**
     * Read-only report of config values plus the effective planning queue capacity. An empty
     * canary list is described as all supported bundled structures, and the extra config hint
     * appears only when the rarity is exactly 24.
     */
    private static int worldgenStatus(CommandSourceStack source) {
        List<String> configuredStructures = RCConfig.legacyWorldgenCanaryStructures();
        String freezeDiagnostics = RCConfig.legacyWorldgenFreezeDiagnosticsEnabled()
                ? "enabled@" + RCConfig.legacyWorldgenFreezeDiagnosticsThresholdMs() + "ms"
                : "disabled (optional dev diagnostics)";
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
        return 1;
    }

    /**
     * Takes one stats snapshot and prints fixed summary lines, then every sample list. The result
     * is pending + planned + active stored + ledger entries + pending admissions, at least 1; for
     * example 3 + 0 + 2 + 0 + 0 returns 5.
     */
    private static int worldgenQueue(CommandSourceStack source) {
        LegacyDeferredWorldgenPlacements.QueueStats stats =
                LegacyDeferredWorldgenPlacements.queueStats(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Legacy RC deferred queue: " + stats.pendingTotal() + "/" + stats.maxPendingTotal()
                + " pending, ready=" + stats.ready() + ", waiting=" + stats.waiting() + ", unknown=" + stats.unknown()
                + ", activePhased=" + stats.activePhased() + " (loaded=" + stats.activeLoaded() + ", waiting=" + stats.activeWaiting()
                + "), oldestAgeTicks=" + stats.oldestAgeTicks()
                + ", decorationCap=" + stats.pendingDecorations() + "/" + stats.maxPendingDecorations()),
                false);
        source.m_288197_(() -> Component.m_237113_("Planned store: " + stats.plannedTotal() + "/" + stats.maxPlannedTotal()
                + ", ready=" + stats.plannedReady()
                + ", waiting=" + stats.plannedWaiting()
                + ", unknown=" + stats.plannedUnknown()
                + ", oldestAgeTicks=" + stats.plannedOldestAgeTicks()
                + ", byType=" + stats.plannedByType()),
                false);
        source.m_288197_(() -> Component.m_237113_("Active store: " + stats.activeStoredTotal() + "/"
                + stats.maxActiveStoredTotal()
                + ", ready=" + stats.activeStoredReady()
                + ", waiting=" + stats.activeStoredWaiting()
                + ", unknown=" + stats.activeStoredUnknown()
                + ", oldestAgeTicks=" + stats.activeStoredOldestAgeTicks()
                + ", byType=" + stats.activeStoredByType()),
                false);
        source.m_288197_(() -> Component.m_237113_("Generation ledger: " + stats.ledgerEntries() + "/"
                + stats.maxLedgerEntries()
                + ", complementsEnabled=" + stats.chunkComplementsEnabled()
                + ", pendingAdmissions=" + stats.pendingLedgerAdmissions() + "/"
                + stats.maxPendingLedgerAdmissions()
                + ", admissionDrainLastTick=" + stats.lastLedgerAdmissionDrainCount()
                + ", readyChunks=" + stats.ledgerReadyChunks()
                + ", pendingChunks=" + stats.ledgerPendingChunks()
                + ", completedChunks=" + stats.ledgerCompletedChunks()
                + ", scanChunks=" + stats.lastLedgerComplementScanChunks() + "/"
                + stats.maxLedgerComplementScanChunksPerTick()
                + ", oldestAgeTicks=" + stats.ledgerOldestAgeTicks()
                + ", byType=" + stats.ledgerByType()),
                false);
        source.m_288197_(() -> Component.m_237113_("Pending by type: " + stats.pendingByType() + "; pressure skips: global="
                + stats.planningPressureSkipped() + ", decoration=" + stats.decorationPressureSkipped()
                + "; planned: parked=" + stats.plannedParked()
                + " (sweep=" + stats.plannedSweepParked() + ", shutdown=" + stats.plannedShutdownPersisted() + ")"
                + ", resumed=" + stats.plannedResumed()
                + ", capSkips=" + stats.plannedCapSkipped() + " " + stats.plannedCapSkippedByType()
                + ", pruned=" + stats.plannedPruned()
                + "; active persisted: planned=" + stats.activePlanned()
                + ", resumed=" + stats.activeResumed()
                + ", capSkips=" + stats.activeResumeCapSkipped()
                + ", failed=" + stats.activeResumeFailed()
                + "; ledger: planned=" + stats.ledgerPlanned()
                + ", queued=" + stats.ledgerComplementQueued()
                + ", placed=" + stats.ledgerComplementPlaced()
                + ", complete=" + stats.ledgerCompleted()
                + ", capSkips=" + stats.ledgerCapSkipped()
                + ", admissions=" + stats.ledgerAdmissionRequested()
                + ", admissionSkips=" + stats.ledgerAdmissionSkipped()
                + "; decoration stale skips=" + stats.decorationStaleSkipped()
                + "; activeWaitingEvents=" + stats.activeWaitingEvents()
                + "; unknownBounds: hydrated=" + stats.unknownBoundsHydrated()
                + ", parked=" + stats.unknownBoundsParked()
                + ", skipped=" + stats.unknownBoundsSkipped()),
                false);
        source.m_288197_(() -> Component.m_237113_("Worker planning: inFlight=" + stats.planningInFlight() + "/"
                + stats.maxPlanningInFlight()
                + ", tokenSkips=" + stats.planningInflightSkipped()
                + ", catalogWarmupSkips=" + stats.catalogWarmupSkipped()
                + "; chunkHints backlog=" + stats.touchedChunkHintBacklog()
                + ", recorded=" + stats.touchedChunkHintsRecorded()
                + ", drained=" + stats.touchedChunkHintsDrained()
                + ", overflow=" + stats.touchedChunkHintOverflow()
                + "; watchdog lastStallEpochMs=" + stats.watchdogLastStallEpochMillis()
                + ", dumps=" + stats.watchdogDumps()
                + ", lastSuppressedEpochMs=" + stats.watchdogLastSuppressedEpochMillis()
                + ", suppressed=" + stats.watchdogSuppressed()
                + ", lastPauseSuppressedEpochMs=" + stats.watchdogLastPauseSuppressedEpochMillis()
                + ", pauseSuppressed=" + stats.watchdogPauseSuppressed()
                + "; active cleanup: decorationStale=" + stats.activeDecorationStaleSkipped()
                + ", sweepInspected=" + stats.activeDecorationSweepInspections()
                + ", sweepSkipped=" + stats.activeDecorationSweepSkipped()
                + ", stopSkipped=" + stats.activeDecorationStopSkipped()
                + ", storedSkipped=" + stats.activeStoredDecorationStaleSkipped()
                + ", staleThresholdTicks=" + stats.activeDecorationStaleThresholdTicks()
                + ", longWaitWarnings=" + stats.activeLongWaitWarnings()),
                false);
        stats.samples().forEach(sample -> source.m_288197_(
                () -> Component.m_237113_("- " + formatQueueSample(sample)),
                false));
        stats.plannedSamples().forEach(sample -> source.m_288197_(
                () -> Component.m_237113_("- planned " + formatQueueSample(sample)),
                false));
        stats.activeStoredSamples().forEach(sample -> source.m_288197_(
                () -> Component.m_237113_("- active stored " + formatQueueSample(sample)),
                false));
        stats.ledgerSamples().forEach(sample -> source.m_288197_(
                () -> Component.m_237113_("- ledger " + formatQueueSample(sample)),
                false));
        return Math.max(1, stats.pendingTotal() + stats.plannedTotal()
                + stats.activeStoredTotal() + stats.ledgerEntries()
                + stats.pendingLedgerAdmissions());
    }

    /**
     * Prints the counts from a fresh snapshot, then only the first 8 recent events; the transform
     * is left out when it equals "none". Returns the full recent count, at least 1.
     */
    private static int worldgenRecent(CommandSourceStack source) {
        List<LegacyDeferredWorldgenPlacements.RecentPlacement> recent =
                LegacyDeferredWorldgenPlacements.recentPlacements();
        LegacyDeferredWorldgenPlacements.QueueStats stats =
                LegacyDeferredWorldgenPlacements.queueStats(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Legacy RC deferred worldgen: " + stats.pendingTotal()
                + " pending placement(s), " + stats.plannedTotal()
                + " planned/stored placement(s), " + stats.activeStoredTotal()
                + " active-stored placement(s), " + stats.ledgerEntries()
                + " ledger entry/entries, " + recent.size() + " recent event(s)."),
                false);
        recent.stream().limit(8).forEach(entry -> source.m_288197_(
                () -> Component.m_237113_("- " + entry.status() + " " + entry.structureId() + " in "
                        + dimensionName(entry.dimension()) + " at " + entry.origin().m_123341_() + " "
                        + entry.origin().m_123342_() + " " + entry.origin().m_123343_()
                        + (entry.transform().equals("none") ? "" : " transform=" + entry.transform())),
                false));
        return Math.max(1, recent.size());
    }

    /**
     * Produces "<state> <type> <id> in <dimension> at x y z" plus age and block estimate. The
     * active-step fields appear only when activeSteps is above 0, and a null chunk box prints
     * "chunks=unknown" instead of the x and z chunk ranges.
     */
    private static String formatQueueSample(LegacyDeferredWorldgenPlacements.QueueSample sample) {
        LegacyDeferredWorldgenPlacements.ChunkBounds bounds = sample.chunkBounds();
        String boundsText = bounds == null
                ? "chunks=unknown"
                : "chunks=" + bounds.minChunkX() + ".." + bounds.maxChunkX()
                + "," + bounds.minChunkZ() + ".." + bounds.maxChunkZ();
        return sample.state() + " " + sample.generationType() + " " + sample.structureId() + " in "
                + dimensionName(sample.dimension()) + " at " + sample.origin().m_123341_() + " "
                + sample.origin().m_123342_() + " " + sample.origin().m_123343_()
                + (sample.transform().equals("none") ? "" : " transform=" + sample.transform())
                + ", age=" + sample.ageTicks() + "t"
                + ", blocks~" + sample.estimatedBlocks()
                + (sample.activeSteps() > 0
                ? ", activeSteps=" + sample.activeSteps()
                + ", lastProgressAge=" + sample.activeLastProgressAgeTicks() + "t"
                + ", waitingAge=" + sample.activeWaitingAgeTicks() + "t"
                + ", staleAge=" + sample.activeStaleAgeTicks() + "t"
                : "")
                + ", " + boundsText;
    }

    /**
     * A null key prints "<unknown>" rather than throwing.
     */
    private static String dimensionName(ResourceKey<Level> dimension) {
        return dimension == null ? "<unknown>" : dimension.m_135782_().toString();
    }

    /**
     * Builds a fresh selector over the shared library and asks it for the catalog restricted by
     * the canary list. Categories go into a TreeMap so chat output lists them in sorted order; one
     * entry can count toward several dimensions.
     */
    private static int worldgenCatalog(CommandSourceStack source) {
        LegacyNaturalStructureSelector selector =
                new LegacyNaturalStructureSelector(legacyStructureLibrary());
        LegacyNaturalStructureSelector.Catalog catalog =
                selector.catalog(RCConfig.legacyWorldgenCanaryStructures());
        List<LegacyNaturalStructureSelector.Entry> entries = catalog.entries();
        Map<String, Integer> byCategory = new TreeMap<>();
        int overworld = 0;
        int nether = 0;
        int end = 0;
        for (LegacyNaturalStructureSelector.Entry entry : entries) {
            String category = entry.generationInfo().generationCategory();
            // A null or blank category is counted under "decoration".
            byCategory.merge(category == null || category.isBlank() ? "decoration" : category, 1, Integer::sum);
            // A dimension counts an entry only when its weight is strictly above 0.0.
            if (entry.generationInfo().dimensionWeight("minecraft:overworld") > 0.0) {
                overworld++;
            }
            if (entry.generationInfo().dimensionWeight("minecraft:the_nether") > 0.0) {
                nether++;
            }
            if (entry.generationInfo().dimensionWeight("minecraft:the_end") > 0.0) {
                end++;
            }
        }
        // Effectively-final copies for the supplier lambda below.
        int overworldCount = overworld;
        int netherCount = nether;
        int endCount = end;
        source.m_288197_(() -> Component.m_237113_("Legacy RC supported natural worldgen catalog: "
                        + entries.size() + " placement-compatible structure(s), categories=" + byCategory
                        + ", dimensions={overworld=" + overworldCount
                        + ", nether=" + netherCount
                        + ", end=" + endCount + "}"
                        + ", script-expanded parent(s)=" + catalog.scriptDriven()
                        + ", unsupported placer(s)=" + catalog.unsupportedPlacement()
                        + ", failed inspection(s)=" + catalog.failed()),
                false);
        return Math.max(1, entries.size());
    }

    /**
     * Reports config values and catalog sizes; returns the supported entry count, at least 1.
     */
    private static int saplingStatus(CommandSourceStack source) {
        LegacySaplingStructureSelector.Catalog catalog = LegacySaplingGenerator.catalog();
        source.m_288197_(() -> Component.m_237113_("Legacy RC sapling generation: "
                        + (RCConfig.legacySaplingsEnabled() ? "enabled" : "disabled")
                        + ", triggerChance=" + RCConfig.legacySaplingTriggerChance()
                        + ", baseWeight=" + RCConfig.legacySaplingBaseWeight()
                        + ", supported structures=" + catalog.entries().size()
                        + ", unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()),
                false);
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Groups entries by the set of sapling types their pattern uses. For slots oak, oak, birch the
     * key is "birch+oak"; a pattern with no slots yields "unknown".
     */
    private static int saplingCatalog(CommandSourceStack source) {
        LegacySaplingStructureSelector.Catalog catalog = LegacySaplingGenerator.catalog();
        Map<String, Integer> byType = new TreeMap<>();
        for (LegacySaplingStructureSelector.Entry entry : catalog.entries()) {
            String key = entry.generationInfo().pattern().slots().stream()
                    .map(LegacySaplingGenerationInfo.Slot::saplingType)
                    .map(type -> type.name().toLowerCase())
                    .distinct()
                    .sorted()
                    .reduce((left, right) -> left + "+" + right)
                    .orElse("unknown");
            byType.merge(key, 1, Integer::sum);
        }

        source.m_288197_(() -> Component.m_237113_("Legacy RC sapling catalog: "
                        + catalog.entries().size() + " supported structure(s), sapling types="
                        + byType + ", unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()),
                false);
        // Only the first 8 entries are printed; the notice below tells the player when more exist.
        catalog.entries().stream().limit(8).forEach(entry -> source.m_288197_(
                () -> Component.m_237113_("- " + entry.structure().id()
                        + " complexity=" + entry.generationInfo().complexity()
                        + " weight=" + entry.generationInfo().generationWeight()
                        + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                        + (entry.traits().mirrorable() ? "+mirrorable" : "")),
                false));
        if (catalog.entries().size() > 8) {
            source.m_288197_(() -> Component.m_237113_("Showing first 8 sapling entries."), false);
        }
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Combines static config, a fresh decoration catalog and live deferred-queue counters in one
     * line; returns the supported entry count, at least 1.
     */
    private static int decorationStatus(CommandSourceStack source) {
        LegacyDecorationStructureSelector selector =
                new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Catalog catalog = selector.catalog();
        LegacyDeferredWorldgenPlacements.DecorationStats stats =
                LegacyDeferredWorldgenPlacements.decorationStats();
        source.m_288197_(() -> Component.m_237113_("Legacy RC decoration generation: "
                        + (RCConfig.legacyDecorationsEnabled() ? "enabled" : "disabled")
                        + ", treeBaseWeight=" + RCConfig.legacyDecorationTreeBaseWeight()
                        + ", bigMushroomBaseWeight="
                        + RCConfig.legacyDecorationBigMushroomBaseWeight()
                        + ", cactusBaseWeight=" + RCConfig.legacyDecorationCactusBaseWeight()
                        + ", desertWellBaseWeight=" + RCConfig.legacyDecorationDesertWellBaseWeight()
                        + ", fossilBaseWeight=" + RCConfig.legacyDecorationFossilBaseWeight()
                        + ", maxPendingPlacements=" + RCConfig.legacyDecorationMaxPendingPlacements()
                        + ", effectivePendingCap=" + LegacyDeferredWorldgenPlacements.decorationQueueCapacity()
                        + ", verboseLogging=" + RCConfig.legacyDecorationVerboseLogging()
                        + ", supported structures=" + catalog.entries().size()
                        + ", unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()
                        + ", pendingDecorations=" + stats.pendingDecorations() + "/"
                        + stats.maxPendingDecorations()
                        + ", pendingTotal=" + stats.pendingTotal()
                        + ", queued=" + stats.queued()
                        + ", placed=" + stats.placed()
                        + ", rejected=" + stats.rejected()
                        + ", pressureSkipped=" + stats.pressureSkipped()
                        + ", processSkipped=" + stats.skipped()
                        + ", dropped=" + stats.dropped()
                        + ", expired=" + stats.expired()
                        + ", staleSkipped=" + stats.staleSkipped()),
                false);
        return Math.max(1, catalog.entries().size());
    }

    /**
     * The switch expression covers every DecorationType constant without a default, so adding a
     * constant forces this switch to be updated before it compiles.
     */
    private static int decorationCatalog(CommandSourceStack source) {
        LegacyDecorationStructureSelector selector =
                new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Catalog catalog = selector.catalog();
        Map<String, Integer> byType = new TreeMap<>();
        for (LegacyDecorationStructureSelector.Entry entry : catalog.entries()) {
            String key = switch (entry.generationInfo().type()) {
                case TREE -> "tree";
                case BIG_MUSHROOM -> "big_mushroom";
                case CACTUS -> "cactus";
                case DESERT_WELL -> "desert_well";
                case FOSSIL -> "fossil";
                case UNSUPPORTED -> "unsupported";
            };
            byType.merge(key, 1, Integer::sum);
        }

        source.m_288197_(() -> Component.m_237113_("Legacy RC decoration catalog: "
                        + catalog.entries().size() + " supported structure(s), types=" + byType
                        + ", unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()),
                false);
        catalog.entries().stream().limit(8).forEach(entry -> source.m_288197_(
                () -> Component.m_237113_("- " + entry.structure().id()
                        + " type=" + decorationTypeName(entry.generationInfo().type())
                        + " weight=" + entry.generationInfo().generationWeight()
                        + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                        + (entry.traits().mirrorable() ? "+mirrorable" : "")),
                false));
        if (catalog.entries().size() > 8) {
            source.m_288197_(() -> Component.m_237113_("Showing first 8 decoration entries."), false);
        }
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Probes the biome at pos in the source's level and prints live queue counts next to it; it
     * always returns 1, even when no type is eligible.
     */
    private static int decorationProbe(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        LegacyDecorationStructureSelector selector =
                new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Probe probe = selector.probe(level.m_204166_(pos));
        source.m_288197_(() -> Component.m_237113_("Legacy RC decoration probe at " + pos.m_123341_()
                        + " " + pos.m_123342_() + " " + pos.m_123343_()
                        + ": biome=" + probe.biome()
                        + ", pendingDecorations="
                        + LegacyDeferredWorldgenPlacements.pendingDecorationCount() + "/"
                        + LegacyDeferredWorldgenPlacements.decorationQueueCapacity()
                        + ", pendingTotal=" + LegacyDeferredWorldgenPlacements.pendingCount()),
                false);
        for (LegacyDecorationStructureSelector.TypeProbe type : probe.types()) {
            // Types with no vanilla attempts and no eligible entries are skipped to keep chat
            // short.
            if (type.vanillaAttempts() <= 0 && type.eligibleEntries() <= 0) {
                continue;
            }
            source.m_288197_(() -> Component.m_237113_("- " + decorationTypeName(type.type())
                            + ": vanillaAttempts=" + type.vanillaAttempts()
                            + ", eligible=" + type.eligibleEntries()
                            + ", totalWeight=" + formatDouble(type.totalWeight())
                            + ", baseWeight=" + formatDouble(type.baseWeight())
                            + ", expectedRC=" + formatDouble(type.expectedReplacementAmount())),
                    false);
            if (!type.topEntries().isEmpty()) {
                source.m_288197_(() -> Component.m_237113_("  top eligible: " + type.topEntries().stream()
                                .map(entry -> entry.structureId() + "="
                                        + formatDouble(entry.weight()))
                                .collect(Collectors.joining(", "))),
                        false);
            }
        }
        if (!probe.featureHints().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Feature hints: " + probe.featureHints()), false);
        }
        return 1;
    }

    /**
     * Same mapping as the switch in decorationCatalog, and exhaustive for the same reason.
     */
    private static String decorationTypeName(LegacyDecorationGenerationInfo.DecorationType type) {
        return switch (type) {
            case TREE -> "tree";
            case BIG_MUSHROOM -> "big_mushroom";
            case CACTUS -> "cactus";
            case DESERT_WELL -> "desert_well";
            case FOSSIL -> "fossil";
            case UNSUPPORTED -> "unsupported";
        };
    }

    /**
     * Same catalog as vanillaCatalog but with config values and without the entry list.
     */
    private static int vanillaStatus(CommandSourceStack source)
    {
        LegacyVanillaStructureSelector.Catalog catalog = new LegacyVanillaStructureSelector(legacyStructureLibrary()).catalog();
        source.m_288197_(() -> Component.m_237113_(
                "Legacy RC vanilla hook catalog: " + catalog.entries().size()
                        + " supported village structure(s), unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()
                        + ", enabled=" + RCConfig.legacyVanillaEnabled()
                        + ", baseWeight=" + formatDouble(RCConfig.legacyVanillaBaseWeight())
                        + ", verboseLogging=" + RCConfig.legacyVanillaVerboseLogging()
                        + ". Bounded village-piece bridge queues through the performance-budgeted deferred placement path and now honors legacy per-village spawn limits; full jigsaw pool injection remains deferred."), false);
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Prints the summary and up to 12 entries; returns the entry count, at least 1.
     */
    private static int vanillaCatalog(CommandSourceStack source)
    {
        LegacyVanillaStructureSelector.Catalog catalog = new LegacyVanillaStructureSelector(legacyStructureLibrary()).catalog();
        source.m_288197_(() -> Component.m_237113_(
                "Legacy RC vanilla hook catalog: " + catalog.entries().size()
                        + " supported village structure(s), unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()), false);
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
        return Math.max(1, catalog.entries().size());
    }

    /**
     * biomeOnlyChance uses only the total eligible weight and the base weight. The nearby-village
     * section reports the checks that follow it, and the return value is the eligible entry count,
     * at least 1.
     */
    private static int vanillaProbe(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerLevel level = source.m_81372_();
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
            // Up to 8 per-structure limits are printed for the detected village.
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
        return Math.max(1, probe.eligibleEntries().size());
    }

    /**
     * Returns 1 only when the parsed village info is supported, so scripts can test support
     * through the result count. Load and parse failures are all caught and reported.
     */
    private static int vanillaInspect(CommandSourceStack source, String id)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            Optional<LegacyStructure> maybeStructure = legacyStructureLibrary().load(id, report);
            if (maybeStructure.isEmpty())
            {
                source.m_81352_(Component.m_237113_("Unknown legacy structure '" + id + "'."));
                return 0;
            }

            LegacyStructure structure = maybeStructure.get();
            // Parsing runs on the loaded structure after load has filled the report, so sendReport
            // below shows notes from the load.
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
     * Always three decimals with Locale.ROOT, so 0.25 prints as "0.250" and the decimal separator
     * is a dot on every server locale.
     */
    private static String formatDouble(double value)
    {
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    /**
     * An empty list prints "default/all". Otherwise up to four rules print as 'expr'=weight, with
     * a blank expression shown as <any>; with six rules the first four print followed by ", ...".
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
     * Same layout as biomeRulesSummary, but an empty list prints "default".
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

    /**
     * Prints "x,y,z" with commas and no spaces, a more compact layout than the space-separated
     * coordinates in other messages.
     */
    private static String shortPos(BlockPos pos)
    {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Distinct sapling types lowercased with Locale.ROOT, sorted and joined with "+"; an empty
     * slot list prints "none".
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

    /**
     * An entry counts as eligible only when the config allows it, natural metadata is present,
     * placement is supported, and both the generation weight and the weight for the source's
     * current dimension are above 0. Returns 1 when eligible, otherwise 0.
     */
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
            // Both the requested id and the loaded id are tried against the canary list, so either
            // spelling can match.
            boolean configured = configuredWorldgenAllows(id, structure.id());
            // The weight is looked up with the source level's dimension key, so the same structure
            // can be eligible in one dimension and not in another.
            double currentDimensionWeight = info.dimensionWeight(source.m_81372_().m_46472_());
            double overworldWeight = info.dimensionWeight("minecraft:overworld");
            double netherWeight = info.dimensionWeight("minecraft:the_nether");
            double endWeight = info.dimensionWeight("minecraft:the_end");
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
            if (!configured)
            {
                source.m_288197_(() -> Component.m_237113_("Current legacyWorldgen.canaryStructures does not include this id; empty config means all supported natural structures."), false);
            }
            if (currentDimensionWeight <= 0.0D)
            {
                source.m_288197_(() -> Component.m_237113_("This natural entry is not allowed in the current dimension by its legacy dimension matcher."), false);
            }
            sendReport(source, report);
            return eligible ? 1 : 0;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.m_81352_(Component.m_237113_("Failed to inspect worldgen for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC worldgen '{}'", id, e);
            return 0;
        }
    }

    /**
     * Loads once, then parses the four generation kinds and the dependency expression from the
     * same structure. Sapling, decoration and village warnings print only when that kind is
     * present. Returns 1 after a successful load even if nothing is supported.
     */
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
            // Remembered before any output, so /rc last points here even if a later line throws.
            rememberBrowsed(source, structure.id());

            source.m_288197_(() -> Component.m_237113_(
                    "RC generation metadata for '" + structure.id() + "': generationInfos=" + metadata.generationInfoCount()
                            + ", naturalPresent=" + natural.naturalGenerationPresent()
                            + ", category=" + natural.generationCategory()
                            + ", weight=" + formatDouble(natural.generationWeight())
                            + ", baseline=" + natural.baseline() + "."), false);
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
            // Editable is checked with both the requested id and the loaded id, so either spelling
            // finds the config copy.
            source.m_288197_(() -> Component.m_237113_(
                    "Flags: rotatable=" + metadata.rotatable()
                            + ", mirrorable=" + metadata.mirrorable()
                            + ", blocking=" + metadata.blocking()
                            + "; source=" + structure.source()
                            + (isEditableConfigStructure(id) || isEditableConfigStructure(structure.id()) ? " (editable config structure)." : " (read-only bundled/user-library source here).")), false);
            if (!natural.warnings().isEmpty())
            {
                natural.warnings().stream().limit(4).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- " + warning), false));
            }
            // The filter ignores the warning text: it drops every sapling warning when sapling
            // generation is absent and keeps up to two otherwise. The next two lines do the same
            // for decoration and village.
            sapling.warnings().stream().filter(warning -> sapling.saplingGenerationPresent()).limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- sapling: " + warning), false));
            decoration.warnings().stream().filter(warning -> decoration.decorationGenerationPresent()).limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- decoration: " + warning), false));
            vanilla.warnings().stream().filter(warning -> vanilla.vanillaGenerationPresent()).limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- village: " + warning), false));
            dependencies.warnings().stream().limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- dependency: " + warning), false));
            source.m_288197_(() -> Component.m_237113_(
                    "Next: /rc gen validate " + structure.id() + ", /rc worldgen inspect " + structure.id() + ", or for exports /rc gen preset surface|sapling|decoration|village " + structure.id() + "."), false);
            sendReport(source, report);
            return 1;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.m_81352_(Component.m_237113_("Failed to show generation metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to show RC generation metadata '{}'", id, e);
            return 0;
        }
    }

    /**
     * Combines parsed metadata, config switches and the dependency result into per-bridge
     * readiness, prints the checks, one next-step hint and warnings, then returns 1 when at least
     * one bridge is ready.
     */
    static int generationValidate(CommandSourceStack source, String id)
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
            LegacyNaturalGenerationInfo generationInfo = LegacyNaturalGenerationInfo.parse(structure);
            LegacySaplingGenerationInfo saplingInfo = LegacySaplingGenerationInfo.parse(structure);
            LegacyDecorationGenerationInfo decorationInfo = LegacyDecorationGenerationInfo.parse(structure);
            LegacyVanillaGenerationInfo vanillaInfo = LegacyVanillaGenerationInfo.parse(structure);
            LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
            // The analysis result is not kept; the call only adds notes to the report, which feeds
            // the warning count and the report printed at the end.
            LegacyStructureAnalyzer.analyze(structure, legacyBlockStateResolver(), report);

            // Only entries that LegacyConversionReport.shouldWarn marks count as compatibility
            // warnings.
            long warningCount = report.entries().stream()
                .filter(LegacyConversionReport::shouldWarn)
                .count();
            boolean editable = RecurrentComplexCommands.isEditableConfigStructure(id) || RecurrentComplexCommands.isEditableConfigStructure(structure.id());
            boolean configured = configuredWorldgenAllows(id, structure.id());
            boolean dependencySatisfied = dependency.matches();
            boolean positiveWeight = generationInfo.generationWeight() > 0.0;
            // Eligible when any of the three vanilla dimensions has a positive weight; the
            // source's own dimension is not considered here, unlike worldgenInspect.
            boolean dimensionEligible = generationInfo.dimensionWeight("minecraft:overworld") > 0.0
                || generationInfo.dimensionWeight("minecraft:the_nether") > 0.0
                || generationInfo.dimensionWeight("minecraft:the_end") > 0.0;
            // All six conditions must hold for natural generation to count as ready.
            boolean naturalReady = generationInfo.naturalGenerationPresent()
                && generationInfo.placementSupported()
                && positiveWeight
                && dimensionEligible
                && configured
                && dependencySatisfied;
            boolean saplingReady = RCConfig.legacySaplingsEnabled()
                && saplingInfo.saplingGenerationPresent()
                && saplingInfo.supported()
                && saplingInfo.generationWeight() > 0.0
                && dependencySatisfied;
            boolean decorationReady = RCConfig.legacyDecorationsEnabled()
                && decorationInfo.supported()
                && decorationInfo.placementInfo().placementSupported()
                && dependencySatisfied;
            boolean villageReady = RCConfig.legacyVanillaEnabled()
                && vanillaInfo.vanillaGenerationPresent()
                && vanillaInfo.supported()
                && dependencySatisfied;
            // Any single ready bridge makes the structure ready; for example a disabled natural
            // config does not matter if sapling generation is enabled, present, supported and
            // weighted.
            boolean ready = naturalReady || saplingReady || decorationReady || villageReady;
            source.m_288197_(() -> Component.m_237113_("RC generation validation for '" + structure.id() + "': "
                + (ready ? "ready for at least one current alpha generation bridge" : "not ready yet") + "."), false);
            source.m_288197_(() -> Component.m_237113_("Checks: loadable=true, editable=" + editable
                + ", naturalMetadata=" + generationInfo.naturalGenerationPresent()
                + ", supportedPlacement=" + generationInfo.placementSupported()
                + ", positiveWeight=" + positiveWeight
                + ", dimensionEligible=" + dimensionEligible
                + ", dependencySatisfied=" + dependencySatisfied
                + ", configAllows=" + configured
                + ", compatibilityWarnings=" + warningCount + "."), false);
            source.m_288197_(() -> Component.m_237113_("Bridge readiness: natural=" + naturalReady
                + ", sapling=" + saplingReady
                + " (enabled=" + RCConfig.legacySaplingsEnabled()
                + ", present=" + saplingInfo.saplingGenerationPresent()
                + ", supported=" + saplingInfo.supported()
                + ", complexity=" + saplingInfo.complexity() + ")"
                + ", decoration=" + decorationReady
                + " (enabled=" + RCConfig.legacyDecorationsEnabled()
                + ", present=" + decorationInfo.decorationGenerationPresent()
                + ", supported=" + decorationInfo.supported()
                + ", type=" + decorationTypeName(decorationInfo.type()) + ")"
                + ", village=" + villageReady
                + " (enabled=" + RCConfig.legacyVanillaEnabled()
                + ", present=" + vanillaInfo.vanillaGenerationPresent()
                + ", supported=" + vanillaInfo.supported()
                + ", front=" + vanillaInfo.front().m_122433_()
                + ", cap=" + formatDouble(vanillaInfo.minBaseLimit()) + ".." + formatDouble(vanillaInfo.maxBaseLimit()) + ")."), false);
            source.m_288197_(() -> Component.m_237113_("Dimensions: overworld=" + formatDouble(generationInfo.dimensionWeight("minecraft:overworld"))
                + ", nether=" + formatDouble(generationInfo.dimensionWeight("minecraft:the_nether"))
                + ", end=" + formatDouble(generationInfo.dimensionWeight("minecraft:the_end"))
                + "; placer=" + (generationInfo.placerPreset().isBlank() ? generationInfo.placementKind().name().toLowerCase(Locale.ROOT) : generationInfo.placerPreset())
                + ", category=" + generationInfo.generationCategory()
                + ", weight=" + formatDouble(generationInfo.generationWeight()) + "."), false);

            // When natural metadata is absent this preset hint prints, and the chain below still
            // adds either the dependency hint or the reload hint, because its first four branches
            // all need natural metadata.
            if (!generationInfo.naturalGenerationPresent())
            {
                source.m_288197_(() -> Component.m_237113_(editable
                    ? "Next: /rc gen preset surface " + structure.id() + ", /rc gen preset sapling " + structure.id() + " oak, or /rc gen preset decoration tree " + structure.id() + ". For village pieces use /rc gen preset village " + structure.id() + " plains."
                    : "Next: export a config copy before applying /rc gen preset commands; bundled structures are read-only."), false);
            }

            // Only the first failing condition in this order gets a hint: unsupported placer,
            // non-positive weight, no eligible dimension, config exclusion, then the dependency.
            if (generationInfo.naturalGenerationPresent() && !generationInfo.placementSupported())
            {
                source.m_288197_(() -> Component.m_237113_("Next: use a supported preset such as /rc gen preset surface " + structure.id() + " on an exported config copy."), false);
            }
            else if (generationInfo.naturalGenerationPresent() && !positiveWeight)
            {
                source.m_288197_(() -> Component.m_237113_("Next: set a positive natural generation weight with /rc gen natural weight " + structure.id() + " 1."), false);
            }
            else if (generationInfo.naturalGenerationPresent() && !dimensionEligible)
            {
                source.m_288197_(() -> Component.m_237113_("Next: choose an Overworld or Nether preset, for example /rc gen preset surface " + structure.id() + " or /rc gen preset nether_surface " + structure.id() + "."), false);
            }
            else if (generationInfo.naturalGenerationPresent() && !configured)
            {
                source.m_288197_(() -> Component.m_237113_("Current legacyWorldgen.canaryStructures does not include this id; empty config means all supported natural structures."), false);
            }
            else if (!dependencySatisfied)
            {
                source.m_288197_(() -> Component.m_237113_("Next: dependency expression is not satisfied for generation. Inspect or edit it with /rc gen expr show " + structure.id() + " and /rc gen expr dependency " + structure.id() + " <expression>."), false);
            }
            else
            {
                source.m_288197_(() -> Component.m_237113_("Next: /rc reload, then inspect the matching bridge: /rc worldgen inspect " + structure.id() + ", /rc sapling catalog, or /rc decoration catalog."), false);
            }

            if (!generationInfo.warnings().isEmpty())
            {
                generationInfo.warnings().stream()
                    .limit(4)
                    .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- " + warning), false));
            }
            saplingInfo.warnings().stream()
                .filter(warning -> saplingInfo.saplingGenerationPresent())
                .limit(2)
                .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- sapling: " + warning), false));
            decorationInfo.warnings().stream()
                .filter(warning -> decorationInfo.decorationGenerationPresent())
                .limit(2)
                .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- decoration: " + warning), false));
            vanillaInfo.warnings().stream()
                .filter(warning -> vanillaInfo.vanillaGenerationPresent())
                .limit(2)
                .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- village: " + warning), false));
            dependency.warnings().stream()
                .limit(2)
                .forEach(warning -> source.m_288197_(() -> Component.m_237113_("- dependency: " + warning), false));
            sendReport(source, report);
            return ready ? 1 : 0;
        }
        catch (IOException | LegacyStructureLoadException | RuntimeException e)
        {
            source.m_81352_(Component.m_237113_("Failed to validate generation metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to validate RC generation metadata '{}'", id, e);
            return 0;
        }
    }

    /**
     * Validates and normalizes the category first, so blank text becomes "decoration" and unknown
     * text is refused before any file is opened. The switch inside the edit is an exhaustive
     * switch expression over GenerationPreset, so a new constant must be handled there.
     */
    static int generationPreset(CommandSourceStack source, String id, String category, GenerationPreset preset)
    {
        Optional<String> normalized = normalizeSupportedGenerationCategory(category);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown generation category '" + category + "'. Supported alpha categories: " + String.join(", ", GENERATION_CATEGORIES) + "."));
            return 0;
        }

        String normalizedCategory = normalized.get();
        return metadataEdit(source, id, "set " + preset.label + " generation preset category to " + normalizedCategory, root -> switch (preset)
        {
            case SURFACE -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, normalizedCategory);
            case UNDERGROUND -> LegacyStructureMetadataEditor.setNaturalUndergroundGeneration(root, normalizedCategory);
            case NETHER_SURFACE -> LegacyStructureMetadataEditor.setNaturalNetherSurfaceGeneration(root, normalizedCategory);
        });
    }

    /**
     * Same edit as metadata generation clear; it uses the stricter level-4 gate of gen clear.
     */
    static int generationClear(CommandSourceStack source, String id)
    {
        return metadataEdit(source, id, "cleared generation metadata", LegacyStructureMetadataEditor::clearGenerationInfos);
    }

    /**
     * Type and pattern are trimmed and lowercased before the list checks, so "Oak" with "2X2"
     * becomes oak/2x2; the error text echoes the raw input.
     */
    static int generationSaplingPreset(CommandSourceStack source, String id, String saplingType, String pattern)
    {
        String normalizedType = saplingType == null ? "" : saplingType.trim().toLowerCase(Locale.ROOT);
        String normalizedPattern = pattern == null || pattern.isBlank() ? "single" : pattern.trim().toLowerCase(Locale.ROOT);
        if (!SAPLING_TYPES.contains(normalizedType))
        {
            source.m_81352_(Component.m_237113_("Unknown sapling type '" + saplingType + "'. Supported alpha saplings: " + String.join(", ", SAPLING_TYPES) + "."));
            return 0;
        }
        if (!SAPLING_PATTERNS.contains(normalizedPattern))
        {
            source.m_81352_(Component.m_237113_("Unknown sapling pattern '" + pattern + "'. Supported patterns: " + String.join(", ", SAPLING_PATTERNS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set sapling generation preset to " + normalizedType + "/" + normalizedPattern,
            root -> LegacyStructureMetadataEditor.setSaplingGeneration(root, normalizedType, normalizedPattern));
    }

    /**
     * A null type becomes "" and fails the list check.
     */
    static int generationDecorationPreset(CommandSourceStack source, String id, String decorationType)
    {
        String normalizedType = decorationType == null ? "" : decorationType.trim().toLowerCase(Locale.ROOT);
        if (!DECORATION_TYPES.contains(normalizedType))
        {
            source.m_81352_(Component.m_237113_("Unknown decoration type '" + decorationType + "'. Supported alpha decorations: " + String.join(", ", DECORATION_TYPES) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set decoration generation preset to " + normalizedType,
            root -> LegacyStructureMetadataEditor.setDecorationGeneration(root, normalizedType));
    }

    /**
     * Uses the same normalization as generationPreset, so blank text sets "decoration".
     */
    static int generationNaturalCategory(CommandSourceStack source, String id, String category)
    {
        Optional<String> normalized = normalizeSupportedGenerationCategory(category);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown generation category '" + category + "'. Supported alpha categories: " + String.join(", ", GENERATION_CATEGORIES) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set natural generation category to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setNaturalGenerationCategory(root, normalized.get()));
    }

    /**
     * The argument type already rejects negative numbers; this guard covers other callers of this
     * package-visible method. formatDouble keeps the message to three decimals.
     */
    static int generationNaturalWeight(CommandSourceStack source, String id, double weight)
    {
        if (weight < 0.0)
        {
            source.m_81352_(Component.m_237113_("Natural generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set natural generation weight to " + formatDouble(weight),
            root -> LegacyStructureMetadataEditor.setNaturalGenerationWeight(root, weight));
    }

    /**
     * The baseline is written as given; the command argument limits it to -256..256.
     */
    static int generationNaturalBaseline(CommandSourceStack source, String id, int baseline)
    {
        return metadataEdit(source, id, "set natural generation baseline to " + baseline,
            root -> LegacyStructureMetadataEditor.setNaturalGenerationBaseline(root, baseline));
    }

    /**
     * Blank presets normalize to "overworld"; unknown ones are refused with the supported list.
     */
    static int generationNaturalDimension(CommandSourceStack source, String id, String dimensionPreset)
    {
        Optional<String> normalized = normalizeSupportedDimensionPreset(dimensionPreset);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown dimension preset '" + dimensionPreset + "'. Supported presets: " + String.join(", ", DIMENSION_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set natural dimension preset to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setNaturalGenerationDimensionPreset(root, normalized.get()));
    }

    /**
     * Guard for direct callers; the command argument already has a floor of 0.
     */
    static int generationSaplingWeight(CommandSourceStack source, String id, double weight)
    {
        if (weight < 0.0)
        {
            source.m_81352_(Component.m_237113_("Sapling generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set sapling generation weight to " + formatDouble(weight),
            root -> LegacyStructureMetadataEditor.setSaplingGenerationWeight(root, weight));
    }

    /**
     * Guard for direct callers; the command argument already has a floor of 0.
     */
    static int generationDecorationWeight(CommandSourceStack source, String id, double weight)
    {
        if (weight < 0.0)
        {
            source.m_81352_(Component.m_237113_("Decoration generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set decoration generation weight to " + formatDouble(weight),
            root -> LegacyStructureMetadataEditor.setDecorationGenerationWeight(root, weight));
    }

    /**
     * Blank biome presets normalize to "any" before the edit.
     */
    static int generationVillagePreset(CommandSourceStack source, String id, String biomePreset)
    {
        Optional<String> normalized = normalizeSupportedVillageBiome(biomePreset);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown village biome preset '" + biomePreset + "'. Supported alpha presets: " + String.join(", ", VILLAGE_BIOME_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set village generation preset to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setVillageGeneration(root, normalized.get()));
    }

    /**
     * Fronts have no default; only north, east, south and west are written.
     */
    static int generationVillageFront(CommandSourceStack source, String id, String front)
    {
        Optional<String> normalized = normalizeSupportedVillageFront(front);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown village front '" + front + "'. Supported fronts: " + String.join(", ", VILLAGE_FRONTS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set village front to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setVillageFront(root, normalized.get()));
    }

    /**
     * The three offsets are written as one spawn shift; the argument types bound each to
     * -256..256.
     */
    static int generationVillageShift(CommandSourceStack source, String id, int x, int y, int z)
    {
        return metadataEdit(source, id, "set village spawn shift to " + x + " " + y + " " + z,
            root -> LegacyStructureMetadataEditor.setVillageSpawnShift(root, x, y, z));
    }

    /**
     * Guard for direct callers; the command argument already has a floor of 0.
     */
    static int generationVillageWeight(CommandSourceStack source, String id, double weight)
    {
        if (weight < 0.0)
        {
            source.m_81352_(Component.m_237113_("Village generation weight must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set village generation weight to " + formatDouble(weight),
            root -> LegacyStructureMetadataEditor.setVillageGenerationWeight(root, weight));
    }

    /**
     * A cap of 0 is accepted and written; only negative values are refused.
     */
    static int generationVillageCap(CommandSourceStack source, String id, int maxPerVillage)
    {
        if (maxPerVillage < 0)
        {
            source.m_81352_(Component.m_237113_("Village cap must not be negative."));
            return 0;
        }
        return metadataEdit(source, id, "set village cap to " + maxPerVillage,
            root -> LegacyStructureMetadataEditor.setVillageCap(root, maxPerVillage));
    }

    /**
     * Same normalization as generationVillagePreset, but it edits only the biome preset field.
     */
    static int generationVillageBiome(CommandSourceStack source, String id, String biomePreset)
    {
        Optional<String> normalized = normalizeSupportedVillageBiome(biomePreset);
        if (normalized.isEmpty())
        {
            source.m_81352_(Component.m_237113_("Unknown village biome preset '" + biomePreset + "'. Supported alpha presets: " + String.join(", ", VILLAGE_BIOME_PRESETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "set village biome preset to " + normalized.get(),
            root -> LegacyStructureMetadataEditor.setVillageBiomePreset(root, normalized.get()));
    }

    /**
     * Only the first sapling or decoration generation entry receives the shift, as the editor
     * method's name states.
     */
    static int generationShift(CommandSourceStack source, String id, int x, int y, int z)
    {
        return metadataEdit(source, id, "set sapling/decoration spawn shift to " + x + " " + y + " " + z,
            root -> LegacyStructureMetadataEditor.setFirstSaplingOrDecorationSpawnShift(root, x, y, z));
    }

    /**
     * Read-only summary of every rule set on one structure; it records the id as last browsed and
     * returns 1 after a successful load.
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
            rememberBrowsed(source, structure.id());
            source.m_288197_(() -> Component.m_237113_("RC generation expressions for '" + structure.id() + "': " + dependency.summary() + "."), false);
            dependency.warnings().stream().limit(4).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- dependency: " + warning), false));
            source.m_288197_(() -> Component.m_237113_("Natural biome rules: " + biomeRulesSummary(naturalInfo.biomeWeights()) + "."), false);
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
     * The expression is written as typed; generationExpressionShow evaluates it later and reports
     * whether it is supported and matches.
     */
    static int generationDependencyExpression(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "set dependency expression to '" + expression + "'", root -> LegacyStructureMetadataEditor.setDependencyExpression(root, expression));
    }

    /**
     * Clears only natural biome rules; dimension rules and other generation kinds are kept.
     */
    static int generationNaturalBiomeClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared natural biome rules", LegacyStructureMetadataEditor::clearNaturalGenerationBiomes);
    }

    static int generationNaturalBiomeAllow(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added natural biome allow rule '" + expression + "'", root -> LegacyStructureMetadataEditor.allowNaturalGenerationBiome(root, expression));
    }

    static int generationNaturalBiomeDeny(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "added natural biome deny rule '" + expression + "'", root -> LegacyStructureMetadataEditor.denyNaturalGenerationBiome(root, expression));
    }

    /**
     * Weight and expression are passed to the editor in that order, though the command parses the
     * weight first.
     */
    static int generationNaturalBiomeWeight(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added natural biome weight rule '" + expression + "'=" + formatDouble(weight), root -> LegacyStructureMetadataEditor.setNaturalGenerationBiomeWeight(root, expression, weight));
    }

    static int generationNaturalDimensionClear(CommandSourceStack source, String id) {
        return metadataEdit(source, id, "cleared natural dimension rules", LegacyStructureMetadataEditor::clearNaturalGenerationDimensions);
    }

    static int generationNaturalDimensionAdd(CommandSourceStack source, String id, String expression, double weight) {
        return metadataEdit(source, id, "added natural dimension rule '" + expression + "'=" + formatDouble(weight), root -> LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, expression, weight));
    }

    /**
     * The decoration counterpart of generationNaturalBiomeClear.
     */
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

    /**
     * Same normalization as generationNaturalDimension, but it writes the decoration preset.
     */
    static int generationDecorationDimensionPreset(CommandSourceStack source, String id, String dimensionPreset) {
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

    /**
     * Writes the expression directly, unlike generationVillageBiome, which only accepts the preset
     * names.
     */
    static int generationVillageBiomeExpression(CommandSourceStack source, String id, String expression) {
        return metadataEdit(source, id, "set village biome expression to '" + expression + "'", root -> LegacyStructureMetadataEditor.setVillageBiomeExpression(root, expression));
    }

    /**
     * Read-only. The next-step hint depends on whether a config copy exists, because the preset
     * commands edit config copies.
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

    /**
     * For RUINS the option is normalized with a "medium" fallback before the list check, so blank
     * passes and "Heavy" passes as heavy. The confirmation label then reads, for example, "ruins
     * heavy".
     */
    static int transformerPreset(CommandSourceStack source, String id, TransformerPreset preset, String option) {
        if (preset == TransformerPreset.RUINS && !RUINS_STRENGTHS.contains(normalizeOption(option, "medium"))) {
            source.m_81352_(Component.m_237113_("Unknown ruins strength '" + option + "'. Supported strengths: " + String.join(", ", RUINS_STRENGTHS) + "."));
            return 0;
        }
        String label = preset == TransformerPreset.RUINS ? "ruins " + normalizeOption(option, "medium") : preset.label;
        return metadataEdit(source, id, "set " + label + " transformer preset", root -> switch (preset) {
            case BLEND -> LegacyStructureMetadataEditor.setBlendTransformer(root);
            case NATURAL_AIR -> LegacyStructureMetadataEditor.setNaturalAirTransformer(root);
            case PRESERVE_AIR -> LegacyStructureMetadataEditor.setPreserveAirTransformer(root);
            case RUINS -> LegacyStructureMetadataEditor.setRuinsTransformer(root, option);
        });
    }

    /**
     * The normalized target is what the editor receives, so "ALL_SUPPORTED" clears as
     * all_supported.
     */
    static int transformerClear(CommandSourceStack source, String id, String target) {
        String normalized = normalizeOption(target, "");
        if (!TRANSFORMER_CLEAR_TARGETS.contains(normalized)) {
            source.m_81352_(Component.m_237113_("Unknown transformer clear target '" + target + "'. Supported targets: " + String.join(", ", TRANSFORMER_CLEAR_TARGETS) + "."));
            return 0;
        }
        return metadataEdit(source, id, "cleared " + normalized + " transformer metadata", root -> LegacyStructureMetadataEditor.clearSupportedTransformers(root, normalized));
    }

    /**
     * Invalidates first so availableIds rebuilds from disk. The confirmation is broadcast (second
     * argument true), and the result is the discovered id count, at least 1.
     */
    private static int reloadLegacy(CommandSourceStack source) {
        invalidateLegacyCatalogs();
        int available = legacyStructureLibrary().availableIds().size();
        source.m_288197_(() -> Component.m_237113_("Reloaded legacy RC structure catalog caches. " + available + " structure id(s) are currently discoverable."), true);
        RecurrentComplex.LOGGER.info("Reloaded legacy RC structure catalog caches for {}", source.m_81368_());
        return Math.max(1, available);
    }

    /**
     * Returns the number of ids on the shown page. The hint names the next page, capped at the
     * last one, for example "/rc list page 3" when on page 2 of 3, and suggests /rc random with
     * the same filter on the last page.
     */
    private static int listLegacy(CommandSourceStack source, String filter, int requestedPage) {
        List<String> matches = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), filter);
        RecurrentComplexBrowser.Page page = RecurrentComplexBrowser.page(matches, requestedPage);
        if (page.empty()) {
            source.m_81352_(Component.m_237113_("No RC structures found for " + RecurrentComplexBrowser.normalizeFilterLabel(filter) + "."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("RC structures (" + RecurrentComplexBrowser.normalizeFilterLabel(filter) + "): page " + page.page() + "/" + page.pageCount() + " (" + page.rangeText() + "): " + String.join(", ", page.ids())), false);
        String nextCommand = filter == null || filter.isBlank() ? "/rc list page " + Math.min(page.page() + 1, page.pageCount()) : "/rc list filter " + filter.trim() + " page " + Math.min(page.page() + 1, page.pageCount());
        source.m_288197_(() -> Component.m_237113_("Try /rc info <id>, /rc place <id>, or " + (page.page() < page.pageCount() ? nextCommand : "/rc random" + (filter == null || filter.isBlank() ? "" : " " + filter.trim())) + "."), false);
        return page.ids().size();
    }

    /**
     * Analysis fills the same report as loading, so the warning count covers both load and
     * analysis notes. The report itself is not printed here, only the count.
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
            long warningCount = report.entries().stream().filter(LegacyConversionReport::shouldWarn).count();
            rememberBrowsed(source, structure.id());
            source.m_288197_(() -> Component.m_237113_("RC structure info '" + structure.id() + "': " + analysis.width() + "x" + analysis.height() + "x" + analysis.length() + " (" + analysis.volume() + " positions, " + analysis.solidBlocks() + " solid, " + analysis.airBlocks() + " air), blockEntities=" + analysis.blockEntities() + ", entities=" + analysis.entities() + ", compatibilityWarnings=" + warningCount + "."), false);
            source.m_288197_(() -> Component.m_237113_("Metadata: authors=" + blankFallback(metadata.authors(), "unknown") + ", comment=" + blankFallback(metadata.comment(), "none") + ", rotatable=" + metadata.rotatable() + ", mirrorable=" + metadata.mirrorable() + ", blocking=" + metadata.blocking() + ", generationInfos=" + metadata.generationInfoCount() + (analysis.generationTypes().isEmpty() ? "" : " " + analysis.generationTypes()) + "."), false);
            source.m_288197_(() -> Component.m_237113_("Dependency: " + (dependency.expression().isBlank() ? "none (matches)" : "'" + dependency.expression() + "', supported=" + dependency.supported() + ", matches=" + dependency.matches()) + "."), false);
            dependency.warnings().stream().limit(2).forEach(warning -> source.m_288197_(() -> Component.m_237113_("- dependency: " + warning), false));
            if (analysis.worldScripts() > 0 || analysis.scriptBlockEntities() > 0) {
                source.m_288197_(() -> Component.m_237113_("Scripts: " + analysis.legacyScriptSummary() + (analysis.requiresLegacyGenerator() ? "; supported bounded generator expansion is active." : ".")), false);
            }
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
     * Draws a uniform index with ThreadLocalRandom over the filtered ids and records the pick as
     * last browsed, so /rc last shows it afterwards.
     */
    static int randomStructure(CommandSourceStack source, String filter) {
        List<String> matches = RecurrentComplexBrowser.filter(legacyStructureLibrary().availableIds(), filter);
        if (matches.isEmpty()) {
            source.m_81352_(Component.m_237113_("No RC structures found for " + RecurrentComplexBrowser.normalizeFilterLabel(filter) + "."));
            return 0;
        }
        String id = matches.get(ThreadLocalRandom.current().nextInt(matches.size()));
        rememberBrowsed(source, id);
        source.m_288197_(() -> Component.m_237113_("Random RC structure from " + RecurrentComplexBrowser.normalizeFilterLabel(filter) + ": " + id + " (" + matches.size() + " candidate(s))."), false);
        source.m_288197_(() -> Component.m_237113_("Try /rc info " + id + ", /rc check " + id + ", or /rc place " + id + "."), false);
        return 1;
    }

    /**
     * Returns 0 when nothing was recorded, including for every non-player source.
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

    /**
     * Non-player sources are ignored, so console and command block calls leave the map unchanged.
     */
    private static void rememberBrowsed(CommandSourceStack source, String id) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            LAST_BROWSED_STRUCTURE.put(player.m_20148_(), id);
        }
    }

    private static Optional<String> lastBrowsedId(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            return Optional.ofNullable(LAST_BROWSED_STRUCTURE.get(player.m_20148_()));
        }
        return Optional.empty();
    }

    /**
     * Null and whitespace-only values both fall back.
     */
    private static String blankFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Returns 0 only when nothing was audited and nothing failed; otherwise it prints and logs the
     * summary and returns the structure count, at least 1.
     */
    private static int auditLegacy(CommandSourceStack source, String filter, String label) {
        LegacyStructureCompatibilityAuditor.Result result = legacyStructureAuditor()
                .audit(legacyStructureLibrary(), filter);
        if (result.structures() <= 0 && result.failedStructures() <= 0) {
            source.m_81352_(Component.m_237113_("No legacy RC structures found for audit"
                    + (filter != null && !filter.isBlank() ? " matching '" + filter + "'." : ".")));
            return 0;
        }
        sendAuditSummary(source, label, result);
        logAuditSummary(label, result);
        return Math.max(1, result.structures());
    }

    /**
     * When no structure was audited, the reason is the first recorded failure, or "structure id
     * was not found" when there are none.
     */
    static int auditLegacyOne(CommandSourceStack source, String id) {
        LegacyStructureCompatibilityAuditor.Result result = legacyStructureAuditor()
                .auditOne(legacyStructureLibrary(), id);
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
     * Chat shows the top 5 warning ids and up to 3 failed loads; logAuditSummary logs longer
     * lists.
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
        if (result.failedStructures() > 0) {
            source.m_288197_(() -> Component.m_237113_("Failed loads: " + result.failures().stream().limit(3L)
                    .map(failure -> failure.source() + " (" + failure.reason() + ")").collect(Collectors.joining(", "))),
                    false);
        }
    }

    /**
     * Logs top-12 lists for warnings and affected structures and up to 12 failures, more than the
     * chat summary shows.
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
     * Iterates the enum's declaration order so output order is stable, skipping zero counts; for
     * example "{MISSING_BLOCK=3, MISSING_ITEM=1}", or "{}" when every count is zero.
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
     * Relies on each Count's toString for its text.
     */
    private static String formatCounts(List<LegacyStructureCompatibilityAuditor.Count> counts) {
        if (counts.isEmpty()) {
            return "none";
        }
        return counts.stream().map(LegacyStructureCompatibilityAuditor.Count::toString)
                .collect(Collectors.joining(", "));
    }

    /**
     * Editability is checked with the requested id only, whereas generationShow also tries the
     * loaded id.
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
     * Resolves the editable config copy, applies the JSON edit, then invalidates the catalogs so
     * later lookups see the new file. IllegalArgumentException is treated as bad input and only
     * reported; other failures are also logged. The first message is broadcast (true), the rest
     * are not.
     */
    static int metadataEdit(CommandSourceStack source, String id, String action, UnaryOperator<JsonObject> edit) {
        try {
            LegacyStructureMetadataEditor.EditableStructure editable = metadataEditor().editable(structureRoot(), id);
            LegacyStructureMetadataEditor.EditResult result = metadataEditor().edit(editable, edit);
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
            source.m_81352_(Component.m_237113_("Failed to update metadata for '" + id + "': " + e.getMessage()));
            return 0;
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to update metadata for '" + id + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to update legacy RC metadata '{}'", id, e);
            return 0;
        }
    }

    /**
     * Copies a structure into the config root under newId, invalidates the catalogs and reports
     * the written path. IllegalArgumentException is reported without logging, other failures with
     * logging.
     */
    static int copyStructureToConfig(CommandSourceStack source, String sourceId, String newId) {
        try {
            LegacyStructureCopyService.Result result = structureCopyService()
                    .copyToConfig(structureRoot(), sourceId, newId);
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
     * Splits at the last space, so "towers/Fort MyFort" copies "towers/Fort" to "MyFort"; a single
     * token, or a trailing space, has no usable split and gets the usage line.
     */
    static int copyStructureToConfig(CommandSourceStack source, String sourceAndNewId) {
        String args = sourceAndNewId == null ? "" : sourceAndNewId.trim();
        // The new id is the last space-separated token; everything before it is the source id.
        int split = args.lastIndexOf(' ');
        if (split > 0 && split < args.length() - 1) {
            return copyStructureToConfig(source, args.substring(0, split).trim(), args.substring(split + 1).trim());
        }
        source.m_81352_(Component.m_237113_("Usage: /rc copy <sourceId> <newId>"));
        return 0;
    }

    /**
     * True only when the export path for id under the config structure root is an existing regular
     * file; any RuntimeException while building the path counts as not editable.
     */
    static boolean isEditableConfigStructure(String id) {
        try {
            return Files.isRegularFile(LegacyStructureExporter.exportPath(structureRoot(), id));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Used for every "at the player" branch; it cannot serve non-player sources, since the player
     * lookup throws.
     */
    private static BlockPos currentPlayerBlockPos(CommandSourceStack source) throws CommandSyntaxException {
        return source.m_81375_().m_20183_();
    }

    /**
     * Both messages come from the update object, so the wording of point-set confirmations lives
     * in LegacyAuthoringTools.
     */
    static int setSelectionPoint(CommandSourceStack source, int point, BlockPos pos) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyAuthoringTools.SelectionUpdate update = LegacyAuthoringTools.setSelectionPoint(player, point, pos);
        source.m_288197_(update::setMessage, false);
        source.m_288197_(update::status, false);
        return 1;
    }

    /**
     * The argument type bounds range to 0..40, but direct callers may pass anything: non-finite
     * values become 2.0 and the rest is clamped, so 55 becomes 40.
     */
    static int setSelectionLookPoint(CommandSourceStack source, int point, double range) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!Double.isFinite(range)) {
            range = 2.0;
        }
        range = Math.max(0.0, Math.min(40.0, range));
        BlockPos pos = LegacyAuthoringTools.floatingSelectionPosition(player.m_20299_(1.0F), player.m_20154_(), range);
        return setSelectionPoint(source, point, pos);
    }

    /**
     * Syncs first so the client view matches server state. The status prints either way, but the
     * result is 1 only when a complete selection exists.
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

    /**
     * Clears through LegacyAuthoringTools and always returns 1, even when nothing was selected.
     */
    static int clearSelection(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        LegacyAuthoringTools.clearSelection(player);
        source.m_288197_(() -> Component.m_237113_("Current RC selection cleared."), false);
        return 1;
    }

    /**
     * Needs a complete selection. The edited selection is stored even above the 262144-block limit
     * (64 cubed), and only the message flags it; an IllegalArgumentException from the edit leaves
     * the old selection in place.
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
            source.m_288197_(() -> Component.m_237113_("Selection " + action + ": " + edited.describe()
                    + (edited.withinVolumeLimit(262144L) ? "." : " (above export/copy limit).")), false);
            return 1;
        } catch (IllegalArgumentException e) {
            source.m_81352_(Component.m_237113_("Selection could not be " + action + ": " + e.getMessage()));
            return 0;
        }
    }

    /**
     * The face is parsed first so an unknown name is reported before the selection is read.
     */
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
     * Case-insensitive mapping of six face names; null or unknown names return null, which
     * resizeSelection reports.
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
     * Refuses incomplete selections and volumes above 262144. The captured structure replaces the
     * player's previous clipboard and keeps the selection alongside it.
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
     * Shows only the first page of matches, but returns the total match count.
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

    /**
     * Without an explicit target the origin is two blocks in front of the player in the direction
     * it faces, the same rule placeLegacy uses.
     */
    private static int previewSchematicTail(CommandSourceStack source, String tail, String commandName)
            throws CommandSyntaxException {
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
     * Loads the schematic, builds a PLACE operation tagged with the current dimension and stores
     * it as the player's pending preview, replacing any earlier one; nothing is placed until
     * confirm.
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
            sendReport(source, report);
            return 1;
        } catch (IOException | LegacyStructureLoadException | CommandSyntaxException | RuntimeException e) {
            source.m_81352_(Component.m_237113_("Failed to preview RC schematic '" + name + "': " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to preview RC schematic '{}'", name, e);
            return 0;
        }
    }

    /**
     * Expects exactly two tokens: "house.schem MyHouse" converts house.schem to id MyHouse, while
     * a missing id or a third token prints the usage.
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

    static int convertSchematic(CommandSourceStack source, String name, String id) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            Optional<LegacyStructure> loaded = schematicLibrary().load(name, report);
            if (loaded.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Unknown RC schematic '" + name + "'. Try /rc schem list."));
                return 0;
            }

            // The normalized id is used for the display id, the default JSON, the file path and
            // every message, so all of them agree. The source label is the file name, as the
            // reader writes it, so its suffix tells .schem from .schematic data.
            String exportId = LegacyStructureExporter.normalizeExportId(id);
            // Falls back to the typed name when the library cannot resolve a file.
            String fileName = schematicLibrary().resolve(name).map(file -> file.getFileName().toString()).orElse(name);
            // Only the block data of the loaded schematic is kept; the JSON metadata is rebuilt
            // from defaults for the new id.
            LegacyStructure converted = new LegacyStructure(
                    "schematic-convert:" + name,
                    displayId(exportId),
                    LegacySchematicReader.defaultStructureJson(exportId, fileName),
                    loaded.get().worldData().m_6426_());

            Path path = LegacyStructureExporter.exportPath(structureRoot(), exportId);
            // Writes into the config structure root, so the result is an editable config
            // structure.
            new LegacyStructureWriter().write(converted, path);

            // Invalidated after the write so the new id appears in list and suggestions.
            invalidateLegacyCatalogs();
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Converted schematic '" + name
                    + "' to RC structure '" + exportId + "' at " + path.toAbsolutePath().normalize() + "."), true);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Try /rc list " + exportId
                    + ", /rc check " + exportId + ", or /rc preview place " + exportId + "."), false);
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

    /**
     * Needs a complete selection within 262144 blocks; the writer receives the same limit again.
     */
    static int exportSchematic(CommandSourceStack source, String name) {
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
            if (selection.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }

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

    /**
     * The command name is fixed as "preview place", so usage messages are the same whichever root
     * was typed.
     */
    private static int previewPlaceTail(CommandSourceStack source, String tail) throws CommandSyntaxException {
        ParsedPlaceLegacyTail parsed = parsePlaceLegacyTail(source, tail, "preview place");
        if (parsed == null) {
            return 0;
        }

        ServerPlayer player = source.m_81375_();
        BlockPos origin = parsed.explicitTarget() ? parsed.target() : player.m_20183_().m_5484_(player.m_6350_(), 2);
        return previewPlaceAt(source, parsed.id(), origin, parsed.settings());
    }

    /**
     * Loads the structure and parks a PLACE operation for this player in the current dimension; it
     * returns 1 once the preview is stored, even if the report holds warnings.
     */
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

            LegacyOperationPreviewManager.PendingOperation operation = LegacyOperationPreviewManager.create(
                    LegacyOperationPreviewManager.Type.PLACE,
                    loaded.get(),
                    source.m_81372_().m_46472_().m_135782_().toString(),
                    origin,
                    settings);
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

    /**
     * Parks a PASTE operation built from the clipboard structure. No conversion report is sent
     * because nothing is loaded from disk here.
     */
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

    /**
     * A preview from another dimension is kept and resynced rather than placed. Placement writes
     * through an undo capture target, so the undo entry is pushed before the preview is cleared; a
     * failure in between leaves the preview pending. Returns placed blocks plus air, at least 1.
     */
    static int confirmPreview(CommandSourceStack source) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacyOperationPreviewManager.PendingOperation> pending = operationPreviewManager().get(player.m_20148_());
            if (pending.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No RC preview is pending. Use /rc preview place <id> or /rc preview paste first."));
                return 0;
            }

            LegacyOperationPreviewManager.PendingOperation operation = pending.get();
            String currentDimension = source.m_81372_().m_46472_().m_135782_().toString();
            if (!operation.dimension().equals(currentDimension)) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("RC preview belongs to " + operation.dimension()
                        + "; return to that dimension or use /rc cancel."));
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
            pushUndo(source, player, target.entry("confirm " + operation.type().name().toLowerCase(java.util.Locale.ROOT)
                    + " '" + operation.structure().id() + "' at " + operation.origin().m_123344_()));
            operationPreviewManager().clearAndSync(player);
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Confirmed RC preview: "
                    + operation.describe() + " (" + result.blocksPlaced() + " blocks, " + result.airBlocksPlaced()
                    + " air, " + result.missingBlocksReplaced() + " fallback blocks)."), true);
            sendPlacementDetails(source, result);
            sendReport(source, report);
            RecurrentComplex.LOGGER.info("Confirmed RC preview '{}' for {} with {} report entries",
                    operation.structure().id(), source.m_81368_(), report.entries().size());
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to confirm RC preview: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to confirm RC preview for {}", source.m_81368_(), e);
            return 0;
        }
    }

    /**
     * Syncs to the client even when nothing was pending, so a stale client preview is cleared
     * either way.
     */
    static int cancelPreview(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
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

    /**
     * The switch expression must cover every RestoreResult status; only RESTORED returns 1, and
     * the remaining stack size is read after the restore.
     */
    static int undoLatest(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            LegacyUndoManager.RestoreResult result = undoManager().restoreLatest(source.m_81372_(), player.m_20148_());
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
                    // The origin is used only for the message when no unloaded position is
                    // reported.
                    BlockPos pos = result.firstUnloaded().orElse(BlockPos.f_121853_);
                    source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Cannot undo '" + result.entry().label()
                            + "' yet because chunk around " + pos.m_123344_()
                            + " is not loaded. Move near the edited area and try again."));
                    yield 0;
                }
                case RESTORED -> {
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

    /**
     * Shows the newest entry's label, dimension and sizes; the "/10" in the text is a literal.
     */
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

    /**
     * The count is read before clearing so the message can report it; the result is at least 1
     * even when the stack was empty.
     */
    private static int clearUndo(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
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

    /**
     * Places through an undo capture target and pushes the resulting entry; paste reports block
     * entities and entities but not fallback blocks.
     */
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
            pushUndo(source, player, target.entry("paste clipboard at " + origin.m_123344_()));
            source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Pasted RC clipboard at "
                    + origin.m_123344_() + " (" + result.blocksPlaced() + " blocks, " + result.airBlocksPlaced()
                    + " air, " + result.blockEntitiesApplied() + " block entities, " + result.entitiesPlaced()
                    + " entities, mode=" + settings.describe() + ")."), true);
            sendReport(source, report);
            return Math.max(1, result.blocksPlaced() + result.airBlocksPlaced());
        } catch (Exception e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Failed to paste RC clipboard: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to paste RC clipboard for {}", source.m_81368_(), e);
            return 0;
        }
    }

    /**
     * Snapshots the selection before writing so undo can restore it. Each position in the
     * inclusive box from lower to upper is set with flag 3 and counted when the set call reports
     * success, and undo is pushed only when something changed.
     */
    private static int markSelection(CommandSourceStack source, String markerName, BlockState markerState) {
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacySelection> selection = selectionManager().selection(player.m_20148_());
            if (selection.isEmpty()) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("No complete RC selection. Use /rc select pos1 and /rc select pos2 first."));
                return 0;
            }

            if (!selection.get().withinVolumeLimit(262144L)) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_("Selection volume " + selection.get().volume()
                        + " exceeds the marker fill limit of 262144 blocks."));
                return 0;
            }

            net.minecraft.server.level.ServerLevel level = source.m_81372_();
            LegacyUndoManager.Entry undoEntry = undoManager().snapshotSelection(level, selection.get(),
                    "mark " + markerName + " selection");
            int placed = 0;
            for (BlockPos pos : BlockPos.m_121940_(selection.get().lower(), selection.get().upper())) {
                BlockState previous = level.m_8055_(pos);
                // Flag 3: update neighbours and notify clients.
                if (level.m_7731_(pos, markerState, 3)) {
                    level.m_7260_(pos, previous, markerState, 3);
                    placed++;
                }
            }

            // Effectively-final copy for the supplier lambda.
            int total = placed;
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

    /**
     * Paints natural floor markers only; floorExpansion comes from the command in 0..2.
     */
    private static int markSmartFloor(CommandSourceStack source, int floorExpansion) {
        return markSmartSelection(source, "smart_floor", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalFloor(area, selection, palette, floorExpansion));
    }

    /**
     * Paints natural space markers only, with the floor distance and the closed-side limit from
     * the command.
     */
    private static int markSmartSpace(CommandSourceStack source, int distanceToFloor, int maxClosedSides) {
        return markSmartSelection(source, "smart_space", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalSpace(area, selection, palette, distanceToFloor, maxClosedSides));
    }

    /**
     * Floor runs before space, and the two count objects are combined with plus, so the reported
     * total covers both passes.
     */
    private static int markSmart(CommandSourceStack source, int floorExpansion, int distanceToFloor, int maxClosedSides) {
        return markSmartSelection(source, "smart", (area, selection, palette) ->
                LegacySmartMarkerPainter.paintNaturalFloor(area, selection, palette, floorExpansion)
                        .plus(LegacySmartMarkerPainter.paintNaturalSpace(area, selection, palette, distanceToFloor, maxClosedSides)));
    }

    /**
     * Same state and label as the mark negative_space branch.
     */
    static int markNegativeSpace(CommandSourceStack source) {
        return markSelection(source, "negative_space", genericSpaceState(0));
    }

    static int markNaturalAir(CommandSourceStack source) {
        return markSelection(source, "natural_air", genericSpaceState(1));
    }

    static int markNaturalFloor(CommandSourceStack source) {
        return markSelection(source, "natural_floor", genericSolidState(0));
    }

    /**
     * Same defaults as bare mark smart: floor expansion 1, floor distance 3, at most 3 closed
     * sides.
     */
    static int markSmartDefault(CommandSourceStack source) {
        return markSmart(source, 1, 3, 3);
    }

    /**
     * Shared path for smart markers: complete selection, the 262144-block limit, an undo snapshot,
     * then the painter. Undo is pushed only when the painter changed at least one block.
     */
    private static int markSmartSelection(CommandSourceStack source, String markerName, SmartMarkerOperation operation) {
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
                                + " exceeds the smart marker limit of 262144 blocks."
                ));
                return 0;
            }
            ServerLevel level = source.m_81372_();
            LegacyUndoManager.Entry undoEntry = undoManager().snapshotSelection(level, selection.get(), "smart mark " + markerName + " selection");
            LegacySmartMarkerPainter.Counts counts = operation.apply(
                    levelAccess(level),
                    selection.get(),
                    smartMarkerPalette()
            );
            if (counts.total() > 0) {
                pushUndo(source, player, undoEntry);
            }
            source.m_288197_(() -> Component.m_237113_(
                    "Smart-marked RC selection with " + markerName + ": "
                            + counts.naturalFloor() + " natural_floor, "
                            + counts.negativeSpace() + " negative_space, "
                            + counts.naturalAir() + " natural_air marker block(s)."
            ), true);
            return Math.max(1, counts.total());
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to smart-mark RC selection: " + e.getMessage()));
            RecurrentComplex.LOGGER.warn("Failed to smart-mark RC selection for {}", source.m_81368_(), e);
            return 0;
        }
    }

    /**
     * Wraps the level so the painter can read and write blocks without a level reference.
     */
    private static LegacySmartMarkerPainter.AreaAccess levelAccess(ServerLevel level) {
        return new LegacySmartMarkerPainter.AreaAccess() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                return level.m_8055_(pos);
            }

            @Override
            public boolean setBlock(BlockPos pos, BlockState state) {
                // Equal states are skipped and return false, so counts include only real changes,
                // and the extra update is sent only after a successful set.
                BlockState previous = level.m_8055_(pos);
                if (previous.equals(state)) {
                    return false;
                }
                if (!level.m_7731_(pos, state, 3)) {
                    return false;
                }
                level.m_7260_(pos, previous, state, 3);
                return true;
            }
        };
    }

    /**
     * The constructor order is negative space, natural air, natural floor, matching the mark
     * commands' use of these states.
     */
    private static LegacySmartMarkerPainter.MarkerPalette smartMarkerPalette() {
        // negative space, natural air and natural floor marker types
        return new LegacySmartMarkerPainter.MarkerPalette(
                genericSpaceState(0),
                genericSpaceState(1),
                genericSolidState(0)
        );
    }

    /**
     * Type 0 is the state used for negative_space and type 1 for natural_air by the mark commands;
     * visible is always set to true.
     */
    private static BlockState genericSpaceState(int type) {
        return RCBlocks.GENERIC_SPACE.get().m_49966_()
                .m_61124_(LegacyGenericSpaceBlock.TYPE, type)
                .m_61124_(LegacyGenericSpaceBlock.VISIBLE, true);
    }

    /**
     * Type 0 is the state used for natural_floor and type 1 for barrier by the mark commands.
     */
    private static BlockState genericSolidState(int type) {
        return RCBlocks.GENERIC_SOLID.get().m_49966_()
                .m_61124_(LegacyGenericSolidBlock.TYPE, type);
    }

    /**
     * Needs a complete selection within 262144 blocks, passes the same limit to the exporter and
     * invalidates catalogs afterwards so the new id can be listed and placed at once.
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
     * Dry run: load and analysis fill one report, and only the lines for non-zero feature counts
     * are printed. Load and IO failures are caught here and return 0.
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
                // Maze components get an extra note because placing one directly shows only the
                // child piece.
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
     * The origin is two blocks in front of the player in the direction it faces; failures before
     * placeLegacyAt runs, such as a non-player source, are reported here.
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

    /**
     * Load, then place through an undo capture target, then push undo, so the world edit and its
     * undo entry stay together. Detail lines print only for non-zero counts, and the result is
     * placed blocks plus air, at least 1.
     */
    private static int placeLegacyAt(CommandSourceStack source, String id, BlockPos origin, LegacyPlacementSettings settings) {

        LegacyConversionReport report = new LegacyConversionReport();
        try {
            ServerPlayer player = source.m_81375_();
            Optional<LegacyStructure> loaded = legacyStructureLibrary().load(id, report);
            if (loaded.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown RC structure '" + id + "'. Try /rc list."));
                return 0;
            }
            LegacyUndoManager.CaptureTarget target = undoManager().captureTarget(source.m_81372_());
            LegacyStructurePlacer.PlacementResult result = legacyStructurePlacer().place(
                    loaded.get(), target, origin, settings, report
            );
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
     * Scans a cube of side 2r+1 around the source's position, so radius 16 checks 33³ = 35,937
     * positions and radius 64 checks 2,146,689. The first 10 finds are described, the total is
     * always printed, and the result is the total, at least 1.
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
        int total = found;
        source.m_288197_(() -> Component.m_237113_(
                "Modern RC script blocks within " + radius + " blocks of "
                        + center.m_123344_() + ": " + total + "."
        ), false);
        examples.forEach(line -> source.m_288197_(() -> Component.m_237113_("- " + line), false));
        if (found > examples.size()) {
            source.m_288197_(() -> Component.m_237113_(
                    "Additional script blocks omitted from chat; showing first " + examples.size() + "."
            ), false);
        }
        return Math.max(1, found);
    }

    /**
     * show needs no player, so it also works from the console.
     */
    public static int scriptShow(CommandSourceStack source, BlockPos pos) {
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.show(source.m_81372_(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * The UUID is handed to the authoring helper along with the position and the command text.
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

    /**
     * The weight arrives with a floor of 0 from the argument type; more than one command can be
     * added to the same block.
     */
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

    /**
     * The child id is checked through legacyStructureExists, which attempts a full load.
     */
    public static int scriptStructureSet(CommandSourceStack source, BlockPos pos, String childId)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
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
     *
     * Lets each marker painting mode be passed as a lambda sharing one area/selection/palette
     * shape and returning its counts.
     */
    @FunctionalInterface
    private interface SmartMarkerOperation {
        LegacySmartMarkerPainter.Counts apply(
                LegacySmartMarkerPainter.AreaAccess area,
                LegacySelection selection,
                LegacySmartMarkerPainter.MarkerPalette palette
        );
    }

    /**
     * The Trigger constant selects spawn or redstone; enabled switches that trigger on or off for
     * the block.
     */
    public static int scriptTrigger(CommandSourceStack source, BlockPos pos, LegacyScriptBlockAuthoring.Trigger trigger, boolean enabled)
            throws CommandSyntaxException
    {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.setTrigger(source.m_81372_(), player.m_20148_(), pos, trigger, enabled);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * Nothing in the tree shown here points at this handler.
     */
    public static int scriptClearMarker(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException
    {
        ServerPlayer player = source.m_81375_();
        LegacyScriptBlockAuthoring.Result result = LegacyScriptBlockAuthoring.clearMarker(source.m_81372_(), player.m_20148_(), pos);
        sendScriptResult(source, result);
        return result.success() ? 1 : 0;
    }

    /**
     * A successful result goes out as normal feedback; a failure goes out through the error path
     * with the same message text.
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
     * Any load failure, including a runtime error, counts as missing; the throwaway report keeps
     * notes out of chat.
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
     * Each line prints only when one of its counts is above zero.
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
     * Prints nothing when the report is empty. Otherwise it gives per-kind totals, the first
     * MAX_CHAT_REPORT_ENTRIES entries and an overflow note in chat, then logs every entry at warn
     * or debug depending on shouldWarn.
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
        report.entries().stream().limit(MAX_CHAT_REPORT_ENTRIES).forEach(entry -> source.m_288197_(
                () -> Component.m_237113_("- " + entry.kind() + " " + entry.id() + ": " + entry.details()), false));
        if (report.entries().size() > MAX_CHAT_REPORT_ENTRIES)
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
     * Reads availableIds on every suggestion request, so suggestions follow the last catalog
     * invalidation.
     */
    private static CompletableFuture<Suggestions> suggestLegacyStructures(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(legacyStructureLibrary().availableIds(), builder);
    }

    /**
     * Reads the schematic names on every suggestion request.
     */
    private static CompletableFuture<Suggestions> suggestSchematics(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder)
    {
        return SharedSuggestionProvider.m_82970_(schematicLibrary().availableNames(), builder);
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
     * An empty canary list allows everything. Otherwise both ids and every configured entry are
     * normalized before comparing, so a config entry "Structures/SmallFortRuins.rcst" matches the
     * id "smallfortruins".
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
     * Trims, turns backslashes into slashes, lowercases, drops a ".rcst" suffix and keeps the part
     * after the last slash, so "Foo\\Bar.RCST" becomes "bar". A blank basename, as for "foo/",
     * keeps the whole normalized text "foo/".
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
     * "towers/fort" becomes "fort"; an id without a slash is returned unchanged.
     */
    private static String displayId(String id)
    {
        int slash = id.lastIndexOf('/');
        return slash >= 0 ? id.substring(slash + 1) : id;
    }

    /**
     * Blank input becomes "decoration" before the contains check, so blank always succeeds.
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

    private static Optional<String> normalizeSupportedVillageBiome(String biomePreset)
    {
        String normalized = biomePreset == null || biomePreset.isBlank() ? "any" : biomePreset.trim().toLowerCase(Locale.ROOT);
        return VILLAGE_BIOME_PRESETS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    private static Optional<String> normalizeSupportedDimensionPreset(String dimensionPreset)
    {
        String normalized = dimensionPreset == null || dimensionPreset.isBlank() ? "overworld" : dimensionPreset.trim().toLowerCase(Locale.ROOT);
        return DIMENSION_PRESETS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * No fallback: blank or unknown fronts give an empty Optional.
     */
    private static Optional<String> normalizeSupportedVillageFront(String front)
    {
        String normalized = front == null ? "" : front.trim().toLowerCase(Locale.ROOT);
        return VILLAGE_FRONTS.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    /**
     * Trims and lowercases with Locale.ROOT; null or blank input returns the fallback as given.
     */
    private static String normalizeOption(String option, String fallback)
    {
        String normalized = option == null ? "" : option.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? fallback : normalized;
    }

    /**
     * Clears the library index and the four selector or generator catalogs, so the next read of
     * any of them rescans structure sources.
     */
    static void invalidateLegacyCatalogs()
    {
        LegacyStructureLibrary.invalidateAllIndexes();
        LegacyNaturalStructureSelector.invalidateAllCatalogs();
        LegacySaplingGenerator.invalidateCatalog();
        LegacyDecorationStructureSelector.invalidateAllCatalogs();
        LegacyVanillaStructureSelector.invalidateAllCatalogs();
    }

    /**
     * The holder class is initialized on first call, so the library is created lazily and only
     * once.
     */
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

    /**
     * Delegates to LegacyAuthoringTools, so selection state is shared with whatever else uses that
     * class.
     */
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

    /**
     * Preview and undo managers expose their own static instances instead of holders in this
     * class.
     */
    private static LegacyOperationPreviewManager operationPreviewManager()
    {
        return LegacyOperationPreviewManager.INSTANCE;
    }

    private static LegacyUndoManager undoManager()
    {
        return LegacyUndoManager.INSTANCE;
    }

    /**
     * Null and empty entries are ignored, so operations that changed nothing leave the stack
     * alone; otherwise the player gets the new stack size, printed against a literal 10.
     */
    private static void pushUndo(CommandSourceStack source, ServerPlayer player, LegacyUndoManager.Entry entry)
    {
        if (entry == null || entry.isEmpty())
        {
            return;
        }

        undoManager().push(player.m_20148_(), entry);
        int count = undoManager().size(player.m_20148_());
        source.m_288197_(() -> Component.m_237113_("Undo saved: /rc undo restores '" + entry.label() + "' (" + count + "/10)."), false);
    }

    /**
     * Resolves config/reccomplex/structures under the Forge config directory; it can throw when
     * that path is unavailable, which the safe text helpers and isEditableConfigStructure catch.
     */
    static Path structureRoot()
    {
        return FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve("structures");
    }

    /**
     * Falls back to a path relative to the working directory when the config directory is null or
     * its lookup throws.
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
     * Falls back to fixed text so status can still print when the root cannot be resolved.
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
     * Each holder uses the initialization-on-demand idiom: the JVM creates INSTANCE on first
     * access, once and thread-safely.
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
         * Creating the placer also triggers the resolver and library holders, so the first
         * placement initializes all three.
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
         * The schematic root is captured when this holder is first used and not re-read
         * afterwards.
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
         * Shares the single library instance and gets its own writer.
         */
        private static final LegacyStructureCopyService INSTANCE = new LegacyStructureCopyService(
                legacyStructureLibrary(), new LegacyStructureWriter());
    }

    private static final class LegacyClipboardManagerHolder
    {
        private static final LegacyClipboardManager INSTANCE = new LegacyClipboardManager();
    }
}
