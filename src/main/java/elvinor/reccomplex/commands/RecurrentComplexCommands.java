package elvinor.reccomplex.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Static holder for the /rc command tree. The class is final and has no instances, so any state
 * kept here is shared by every command source on the server.
 */
public final class RecurrentComplexCommands {
    private static final int MAX_CHAT_REPORT_ENTRIES = 8;
    /**
     * These name lists are built with List.of, so they are immutable and reject null entries.
     * Changing the offered names means editing these constants.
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
     * This list feeds the suggestions for select resize face. Suggestions do not limit input: any
     * single word reaches resizeSelection, so that method must cope with names outside this list.
     */
    private static final List<String> SELECTION_FACES = List.of("west", "east", "down", "up", "north", "south");
    /**
     * Keyed by player UUID and kept across command calls for as long as the class is loaded.
     * ConcurrentHashMap allows access from more than one thread but rejects null keys and values,
     * so "no structure browsed" can only be shown by a missing entry.
     */
    private static final Map<UUID, String> LAST_BROWSED_STRUCTURE = new ConcurrentHashMap<>();

    /**
     * Blocks instantiation; the class only offers static members.
     */
    private RecurrentComplexCommands() {
    }

    /** Registers the whole /rc command tree. */
    public static void register(RegisterCommandsEvent event) {
        // The dispatcher comes from the event, so the whole tree is built again each time the
        // event fires. Nothing here keeps a reference to it afterwards.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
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
     * Takes the literal as a parameter so the same list subtree can be registered under more than
     * one name. Each call returns a new builder.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> listCommand(String literal) {
        // Brigadier prefers a literal child over its argument siblings when the next word matches
        // the literal's name. So "/rc list page 3" and "/rc list filter x" never reach the greedy
        // query, and a free query whose first word is page or filter cannot be entered. The page
        // literal has no executes, so "/rc list page" alone fails to parse instead of searching
        // for "page". Page is an unbounded integer, so zero and negative values reach listLegacy
        // unchanged. Filter is a single word or a quoted string, which is what leaves room for a
        // trailing page clause. Query swallows the rest of the line, spaces included, so it can
        // take no page and always starts at page 1, like the other forms that give no page.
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
}
