// Stand-in for the host, written from this project's callers.
package net.minecraftforge.launcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.SaplingGrowTreeEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The program's start: loads the mod, starts a server with one op player in the game folder and
 * feeds it console lines. Tests drive the same class through start, run, tick and stop.
 */
public final class Launcher
{
    private static final String MOD_CLASS = "elvinor.reccomplex.RecurrentComplex";
    private static final int VIEW_DISTANCE = 2;
    /** The generation steps in order; a biome has one set of placed features per step. */
    private static final List<String> STEPS = List.of("raw_generation", "lakes", "local_modifications", "underground_structures",
            "surface_structures", "strongholds", "underground_ores", "underground_decoration", "fluid_springs",
            "vegetal_decoration", "top_layer_modification");
    /**
     * A village starts in every 16th chunk on both axes (at 8, 8) whose biome has villages; its
     * one piece covers the 3 x 3 chunks around it.
     */
    private static final int VILLAGE_SPACING = 16;
    private static final Holder<Structure> VILLAGE = new Holder.Reference<>(
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("village_plains")), new Structure(), Set.of(StructureTags.f_215889_));

    /** The launcher whose output receives what is printed. */
    private static volatile Launcher current;
    /** The mod loads once per JVM; every launcher's output starts with what its loading printed. */
    private static byte[] loadingLog;

    static
    {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setOut(capturing(System.out));
        System.setErr(capturing(System.err));
    }

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Set<ChunkPos> loadedChunks = new HashSet<>();
    private MinecraftServer server;
    private ServerPlayer player;
    /** The hotbar's stacks by slot; the selected slot's stack is the one in the player's hand. */
    private final Map<Integer, ItemStack> hotbar = new HashMap<>();
    private int selectedSlot;

    private Launcher()
    {
    }

    public static void main(String[] args) throws Exception
    {
        Launcher launcher = start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            // A line that fails (a typo such as "tick" without a number) is reported; the session goes on.
            try
            {
                launcher.run(line);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
        launcher.stop();
    }

    public static synchronized Launcher start(Path gameDir) throws Exception
    {
        Launcher launcher = new Launcher();
        current = launcher;
        if (loadingLog == null)
        {
            loadMod();
            loadingLog = launcher.output.toByteArray();
        }
        else
        {
            launcher.output.writeBytes(loadingLog);
        }
        FMLPaths.setGameDir(gameDir);
        ModLoadingContext.get().loadConfigs();
        launcher.startServer(gameDir);
        return launcher;
    }

    /** Builds the registries, constructs the mod and fires the mod-bus events. */
    private static void loadMod() throws Exception
    {
        for (Class<?> type : List.of(Blocks.class, Items.class, EntityType.class, BlockEntityType.class))
        {
            MethodHandles.lookup().ensureInitialized(type);
        }
        ModLoadingContext.get().constructMod(Class.forName(MOD_CLASS));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        registerSubscribers(modBus);
        RegisterEvent.fire(modBus);
        modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256869_));
    }

    /** Registers the mod's classes marked @Mod.EventBusSubscriber for this side (the client, as in single player). */
    private static void registerSubscribers(IEventBus modBus) throws Exception
    {
        forEachResource("elvinor", ".class", (root, file) -> {
            String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
            Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, Launcher.class.getClassLoader());
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT))
            {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        });
    }

    /** Runs action on each file ending in suffix under every classpath copy of folder, a directory or a jar. */
    private static void forEachResource(String folder, String suffix, ResourceAction action) throws Exception
    {
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources(folder)))
        {
            URI uri = url.toURI();
            try (FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
                 Stream<Path> files = Files.walk(Path.of(uri)))
            {
                Path root = Path.of(uri).getParent();
                for (Path file : files.filter(file -> file.toString().endsWith(suffix)).toList())
                {
                    action.accept(root, file);
                }
            }
        }
    }

    /** What forEachResource does with a file; root is the classpath root the file lies under. */
    private interface ResourceAction
    {
        void accept(Path root, Path file) throws Exception;
    }

    /**
     * The overworld is plains around spawn, then forest and plains in turns of 256-block squares;
     * every biome has the features of its vanilla id and those the biome modifiers add to its tags.
     */
    private void startServer(Path gameDir) throws Exception
    {
        List<BiomeModifier> modifiers = biomeModifiers();
        Holder<Biome> plains = biome("plains", 0.8F, Set.of(tag("is_overworld"), BiomeTags.f_207591_), modifiers, "minecraft:trees_plains");
        Holder<Biome> forest = biome("forest", 0.7F, Set.of(tag("is_overworld"), BiomeTags.f_207611_), modifiers, "minecraft:trees_birch_and_oak");
        Holder<Biome> nether = biome("nether_wastes", 2.0F, Set.of(tag("is_nether")), modifiers);
        Holder<Biome> end = biome("the_end", 0.5F, Set.of(tag("is_end")), modifiers);
        Map<ResourceKey<Level>, ChunkGenerator> dimensions = new LinkedHashMap<>();
        Block bedrock = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("bedrock"));
        // The overworld here is flat: bedrock at -64, stone up to 60, dirt to 62 and grass at 63.
        // Biomes alternate plains and forest in 256-block squares offset by 128; for example,
        // block x 200, z 0 gives floorDiv(328, 256) + floorDiv(128, 256) = 1 + 0, which is odd, so
        // forest. This differs from Minecraft, which shapes terrain and chooses biomes from seeded
        // noise.
        dimensions.put(Level.f_46428_, new FlatGenerator(-64, 384, 63,
                (x, z) -> Math.floorMod(Math.floorDiv(x + 128, 256) + Math.floorDiv(z + 128, 256), 2) == 0 ? plains : forest,
                y -> y == -64 ? bedrock : y <= 60 ? Blocks.f_50069_ : y <= 62 ? Blocks.f_50493_ : y == 63 ? Blocks.f_50440_ : null));
        dimensions.put(Level.f_46429_, new FlatGenerator(0, 256, 32, (x, z) -> nether,
                y -> y == 0 ? bedrock : y <= 63 ? Blocks.f_50134_ : null));
        dimensions.put(Level.f_46430_, new FlatGenerator(0, 256, 0, (x, z) -> end,
                y -> y <= 63 ? Blocks.f_50259_ : null));
        server = new MinecraftServer(gameDir.resolve("world"), 0L, dimensions);
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        overworld.m_8733_(new BlockPos(0, 64, 0), 0.0F);

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, overworld, profile);
        player.m_6034_(0.5D, 64.0D, 0.5D);
        server.m_6846_().m_5749_(profile);
        server.m_6846_().m_11261_(player);
        Minecraft.m_91087_().serverPlayer = player;
        Minecraft.m_91087_().f_91074_ = player;

        CommandDispatcher<CommandSourceStack> dispatcher = server.m_129892_().m_82094_();
        registerVanillaCommands(dispatcher);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        loadChunksAroundPlayer();
        printMessages();
    }

    private static TagKey<Biome> tag(String id)
    {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(id));
    }

    /** A biome whose vegetation step holds the given vanilla features (which place nothing here). */
    private static Holder<Biome> biome(String id, float temperature, Set<TagKey<Biome>> tags, List<BiomeModifier> modifiers, String... vegetation)
    {
        List<List<Holder<PlacedFeature>>> steps = new ArrayList<>();
        STEPS.forEach(step -> steps.add(new ArrayList<>()));
        for (String feature : vegetation)
            steps.get(STEPS.indexOf("vegetal_decoration")).add(placedFeature(new ResourceLocation(feature), null));
        modifiers.stream().filter(modifier -> tags.contains(modifier.biomes())).forEach(modifier -> steps.get(modifier.step()).addAll(modifier.features()));
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)),
                new Biome(temperature, new BiomeGenerationSettings(steps.stream().map(HolderSet::m_205800_).toList())), tags);
    }

    private static Holder<PlacedFeature> placedFeature(ResourceLocation id, Feature<?> feature)
    {
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256988_, id), new PlacedFeature(feature), Set.of());
    }

    /** What a biome modifier adds: placed features in a step to the biomes of a tag. */
    private record BiomeModifier(TagKey<Biome> biomes, int step, List<Holder<PlacedFeature>> features)
    {
    }

    /**
     * The datapack's forge:add_features modifiers (data/NS/forge/biome_modifier/*.json); each
     * placed feature's configured feature names the registered feature by its type.
     */
    private static List<BiomeModifier> biomeModifiers() throws Exception
    {
        List<BiomeModifier> modifiers = new ArrayList<>();
        forEachResource("data", ".json", (root, file) -> {
            if (!file.getParent().endsWith("forge/biome_modifier"))
                return;
            JsonObject modifier;
            try (Reader reader = Files.newBufferedReader(file))
            {
                modifier = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (!modifier.get("type").getAsString().equals("forge:add_features"))
                return;
            JsonElement ids = modifier.get("features");
            List<Holder<PlacedFeature>> features = new ArrayList<>();
            for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : List.of(ids))
            {
                ResourceLocation placed = new ResourceLocation(id.getAsString());
                ResourceLocation configured = new ResourceLocation(worldgenJson("placed_feature", placed).get("feature").getAsString());
                String type = worldgenJson("configured_feature", configured).get("type").getAsString();
                features.add(placedFeature(placed, ForgeRegistries.FEATURES.getValue(new ResourceLocation(type))));
            }
            modifiers.add(new BiomeModifier(tag(modifier.get("biomes").getAsString().substring(1)),
                    STEPS.indexOf(modifier.get("step").getAsString()), features));
        });
        return modifiers;
    }

    private static JsonObject worldgenJson(String kind, ResourceLocation id) throws IOException
    {
        String name = "data/" + id.m_135827_() + "/worldgen/" + kind + "/" + id.m_135815_() + ".json";
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(name))
        {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The vanilla commands that the jobs and the command scripts use. */
    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        dispatcher.register(Commands.m_82127_("tp").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("location", BlockPosArgument.m_118239_()).executes(context -> {
                    BlockPos pos = BlockPosArgument.m_264582_(context, "location");
                    ServerPlayer target = context.getSource().m_81375_();
                    // The location is read as a whole block position and centred on x and z.
                    // Minecraft's /tp also takes decimal coordinates and can move entities other
                    // than the source player to another entity.
                    target.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
                    context.getSource().m_288197_(() -> Component.m_237113_(String.format("Teleported %s to %f, %f, %f",
                            target.m_36316_().getName(), target.m_20185_(), target.m_20186_(), target.m_20189_())), true);
                    return 1;
                })));
        dispatcher.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", token()).then(Commands.m_82129_("item", token())
                        .executes(context -> give(context, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
        dispatcher.register(Commands.m_82127_("setblock").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_()).then(Commands.m_82129_("block", token()).executes(context -> {
                    BlockPos pos = BlockPosArgument.m_264582_(context, "pos");
                    String id = context.getArgument("block", String.class);
                    Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(id));
                    if (block == null)
                        throw new CommandSyntaxException("Unknown block type '" + id + "'");
                    if (!context.getSource().m_81372_().m_7731_(pos, block.m_49966_(), 3))
                        throw new CommandSyntaxException("Could not set the block");
                    context.getSource().m_288197_(() -> Component.m_237113_("Changed the block at "
                            + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
                    return 1;
                }))));
        dispatcher.register(Commands.m_82127_("say").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("message", StringArgumentType.greedyString()).executes(context -> {
                    Component message = Component.m_237113_("[" + context.getSource().m_81368_() + "] "
                            + StringArgumentType.getString(context, "message"));
                    server.m_6846_().m_11314_().forEach(each -> each.m_213846_(message));
                    return 1;
                })));
    }

    /** A word up to the next space: a player name, a selector or a resource id. */
    private static ArgumentType<String> token()
    {
        return reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ')
                reader.skip();
            return reader.getString().substring(start, reader.getCursor());
        };
    }

    private int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException
    {
        CommandSourceStack source = context.getSource();
        String target = context.getArgument("targets", String.class);
        // Only one receiver is found here. "@p" takes the first player in the list rather than the
        // nearest, and any other selector such as "@a" matches no player name and fails.
        // Minecraft's /give takes full entity selectors and can give to several players at once.
        ServerPlayer receiver = target.equals("@s") ? source.m_81375_()
                : server.m_6846_().m_11314_().stream()
                        .filter(each -> target.equals("@p") || each.m_36316_().getName().equals(target))
                        .findFirst()
                        .orElseThrow(() -> new CommandSyntaxException("No player was found"));
        String id = context.getArgument("item", String.class);
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
        if (item == null)
            throw new CommandSyntaxException("Unknown item '" + id + "'");
        // The new stack replaces whatever is in the main hand. Minecraft's /give adds the items to
        // the inventory instead and drops what does not fit.
        receiver.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        source.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + ForgeRegistries.ITEMS.getKey(item) + "] to "
                + receiver.m_36316_().getName()), true);
        return 1;
    }

    /**
     * One console line; returns what it printed. A command is typed by the player; "tick n" lets
     * n ticks pass, every other line one tick.
     */
    public String run(String line)
    {
        int start = output.size();
        String[] words = line.trim().split("\\s+");
        int ticks = 1;
        if (line.startsWith("/"))
        {
            server.m_129892_().m_230957_(player.m_20203_(), line);
        }
        else
        {
            switch (words[0])
            {
                case "tick" -> ticks = Integer.parseInt(words[1]);
                case "block" -> printBlock(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                case "grow" -> grow(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                case "screen" -> printScreen();
                case "click" -> click(Integer.parseInt(words[1]));
                case "type" -> type(Integer.parseInt(words[1]), words.length > 2 ? line.trim().split("\\s+", 3)[2] : "");
                case "key" -> key(Integer.parseInt(words[1]));
                case "use" -> use(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                case "useair" -> useAir();
                case "sneak" -> player.m_20260_(words[1].equals("on"));
                case "scroll" -> scroll(Double.parseDouble(words[1]), words.length > 2 && words[2].equals("ctrl"));
                case "" -> { }
                default -> System.out.println("Unknown line: " + line);
            }
        }
        printMessages();
        tick(ticks);
        return new String(output.toByteArray(), start, output.size() - start, StandardCharsets.UTF_8);
    }

    /** The open screen: title, numbered widgets, the text its render draws; then the HUD. */
    private void printScreen()
    {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null)
        {
            System.out.println("No screen open.");
        }
        else
        {
            GuiGraphics graphics = new GuiGraphics();
            screen.m_88315_(graphics, 0, 0, 0.0F);
            System.out.println("Screen: " + screen.m_96636_().getString());
            List<AbstractWidget> widgets = screen.widgets();
            for (int i = 0; i < widgets.size(); i++)
            {
                AbstractWidget widget = widgets.get(i);
                System.out.println("  " + i + " " + widget.m_6035_().getString()
                        + (widget instanceof EditBox box ? " = \"" + box.m_94155_() + "\"" : "")
                        + (widget.f_93623_ ? "" : " (inactive)"));
            }
            System.out.println("Drawn:");
            graphics.drawn().forEach(text -> System.out.println("  " + text));
        }
        GuiGraphics hud = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
        System.out.println("HUD:");
        hud.drawn().forEach(text -> System.out.println("  " + text));
        // The held item's tooltip, as hovering it in the inventory shows it.
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!held.m_41619_())
        {
            List<Component> tooltip = new ArrayList<>();
            held.m_41720_().m_7373_(held, player.m_9236_(), tooltip, new TooltipFlag() { });
            System.out.println("Held: " + ForgeRegistries.ITEMS.getKey(held.m_41720_()));
            tooltip.forEach(text -> System.out.println("  " + text.getString()));
        }
    }

    /** Widget n of the open screen, or null after saying why there is none. */
    private AbstractWidget widget(int n)
    {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null || n < 0 || n >= screen.widgets().size())
        {
            System.out.println(screen == null ? "No screen open." : "No widget " + n + ".");
            return null;
        }
        return screen.widgets().get(n);
    }

    /** Presses button n, or focuses edit box n; the frame the player saw is drawn first. */
    private void click(int n)
    {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null)
            screen.m_88315_(new GuiGraphics(), 0, 0, 0.0F);
        AbstractWidget widget = widget(n);
        if (widget == null)
            return;
        if (!widget.f_93623_)
            System.out.println("Widget " + n + " is inactive.");
        else if (widget instanceof Button button)
            button.m_5691_();
        else
            focus(screen, widget);
    }

    /** Focuses edit box n and sets its text, so its responder hears it. */
    private void type(int n, String text)
    {
        AbstractWidget widget = widget(n);
        if (widget instanceof EditBox box)
        {
            focus(Minecraft.m_91087_().f_91080_, box);
            box.m_94144_(text);
        }
        else if (widget != null)
        {
            System.out.println("Widget " + n + " is not an edit box.");
        }
    }

    private static void focus(Screen screen, AbstractWidget target)
    {
        screen.widgets().forEach(widget -> widget.m_93692_(widget == target));
    }

    private void key(int code)
    {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null)
            System.out.println("No screen open.");
        else
            screen.m_7933_(code, 0, 0);
    }

    /** The sapling at the position grows: SaplingGrowTreeEvent, then a plain oak tree unless a listener denied it. */
    private void grow(BlockPos pos)
    {
        ServerLevel level = player.m_284548_();
        if (!level.m_8055_(pos).m_204336_(BlockTags.f_13104_))
        {
            System.out.println("No sapling at " + pos.m_123344_());
            return;
        }
        SaplingGrowTreeEvent event = new SaplingGrowTreeEvent(level, level.m_213780_(), pos);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY)
            return;
        // The tree is always the same shape. Leaves fill only the air in the 5 x 3 x 5 box from 3
        // to 5 blocks above the sapling, then a five-block log trunk is placed starting at the
        // sapling's own position, replacing it. Minecraft's oak grows a trunk of random height
        // with a rounded crown.
        for (BlockPos leaves : BlockPos.m_121940_(pos.m_7918_(-2, 3, -2), pos.m_7918_(2, 5, 2)))
        {
            if (level.m_8055_(leaves).m_60795_())
                level.m_7731_(leaves, Blocks.f_50050_.m_49966_(), 3);
        }
        for (int y = 0; y < 5; y++)
            level.m_7731_(pos.m_7918_(0, y, 0), Blocks.f_49999_.m_49966_(), 3);
    }

    private void printBlock(BlockPos pos)
    {
        ServerLevel level = player.m_284548_();
        BlockEntity blockEntity = level.m_7702_(pos);
        System.out.println("Block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + ": " + level.m_8055_(pos)
                + (blockEntity == null ? "" : " " + blockEntity.m_187480_()));
    }

    /** Each tick: the chunks around the player, ServerTickEvent START, the levels' tick, END. */
    public void tick(int n)
    {
        for (int i = 0; i < n; i++)
        {
            loadChunksAroundPlayer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.m_5705_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            printMessages();
        }
    }

    /** Loads the chunks in view (saved ones read back, new ones generated: terrain, then features), then fires ChunkEvent.Load. */
    private void loadChunksAroundPlayer()
    {
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        // The square loaded is (2 * VIEW_DISTANCE + 1)² = 25 chunks around the player's chunk.
        // loadedChunks only grows, so no chunk is unloaded here and ChunkEvent.Load fires at most
        // once per chunk per launcher. Minecraft unloads chunks that leave view and fires Load
        // again when they return.
        for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++)
        {
            for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++)
            {
                ChunkPos pos = new ChunkPos((center.m_123341_() >> 4) + dx, (center.m_123343_() >> 4) + dz);
                if (loadedChunks.add(pos))
                {
                    ChunkAccess chunk = level.m_7726_().m_7587_(pos.f_45578_, pos.f_45579_);
                    decorate(level, pos, !level.m_7726_().wasSaved(pos.f_45578_, pos.f_45579_));
                    MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
                }
            }
        }
    }

    /**
     * Once the chunk's terrain stands: the start of the village it belongs to (made once), then,
     * when the chunk is new to the world, its biome's placed features step by step, each called
     * once at the chunk's lowest corner.
     */
    private static void decorate(ServerLevel level, ChunkPos pos, boolean isNew)
    {
        BlockPos corner = new BlockPos(pos.f_45578_ * 16, level.m_141937_(), pos.f_45579_ * 16);
        Holder<Biome> biome = level.m_204166_(corner.m_7918_(8, 0, 8));
        // Villages here start on a fixed grid: every 16th chunk on each axis, at chunk offset 8.
        // For example, chunk x = -3 gives floorDiv(-3, 16) * 16 + 8 = -8. Each village has a
        // single 48 x 25 x 48 piece. Minecraft places villages by a seeded random spread and
        // builds them from many jigsaw pieces.
        int startX = Math.floorDiv(pos.f_45578_, VILLAGE_SPACING) * VILLAGE_SPACING + 8;
        int startZ = Math.floorDiv(pos.f_45579_, VILLAGE_SPACING) * VILLAGE_SPACING + 8;
        BlockPos start = new BlockPos(startX * 16 + 8, level.m_5736_(), startZ * 16 + 8);
        if (Math.abs(pos.f_45578_ - startX) <= 1 && Math.abs(pos.f_45579_ - startZ) <= 1
                && Stream.of(BiomeTags.f_207590_, BiomeTags.f_207591_, BiomeTags.f_207592_, BiomeTags.f_207593_, BiomeTags.f_207594_).anyMatch(level.m_204166_(start)::m_203656_)
                && level.m_215010_().m_220491_(start, StructureTags.f_215889_) == StructureStart.f_73561_)
        {
            level.m_215010_().m_220485_(new StructureStart(VILLAGE, List.of(new StructurePiece(new BoundingBox(
                    start.m_123341_() - 24, start.m_123342_() - 8, start.m_123343_() - 24, start.m_123341_() + 23, start.m_123342_() + 16, start.m_123343_() + 23)))));
        }
        if (!isNew)
            return;
        // Each placed feature is called once, at the chunk's lowest corner. Minecraft's placement
        // modifiers instead decide how many times a feature runs and at which positions within the
        // chunk.
        for (HolderSet<PlacedFeature> step : biome.m_203334_().m_47536_().m_47818_())
        {
            for (Holder<PlacedFeature> feature : step)
                feature.m_203334_().m_226357_(level, corner);
        }
    }

    /** The player's chat and system messages, in the order they arrived. */
    private void printMessages()
    {
        player.messages.forEach(message -> System.out.println(message.getString()));
        player.messages.clear();
    }

    /** Right-click of the held item on the block at pos. */
    private void use(BlockPos pos)
    {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!stack.m_41619_())
            stack.m_41720_().m_6225_(new UseOnContext(player.m_284548_(), player, stack, pos));
    }

    /** Right-click of the held item in the air. */
    private void useAir()
    {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!stack.m_41619_())
            stack.m_41720_().m_7203_(player.m_284548_(), player, InteractionHand.MAIN_HAND);
    }

    /** The mouse wheel in the world, Ctrl held or not; unless a listener cancels it, the hotbar slot moves. */
    private void scroll(double delta, boolean control)
    {
        Screen.controlDown = control;
        if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta)))
        {
            hotbar.put(selectedSlot, player.m_21120_(InteractionHand.MAIN_HAND));
            selectedSlot = Math.floorMod(selectedSlot - (int) Math.signum(delta), 9);
            player.m_21008_(InteractionHand.MAIN_HAND, hotbar.getOrDefault(selectedSlot, ItemStack.f_41583_));
        }
        Screen.controlDown = false;
    }

    /** The client leaves the world, the player logs out, the server stops and writes the world and its saved data. */
    public void stop()
    {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Minecraft.m_91087_().m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11286_(player);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.m_129885_();
        printMessages();
    }

    /** All printed since this launcher started. */
    public String output()
    {
        return output.toString(StandardCharsets.UTF_8);
    }

    public MinecraftServer server()
    {
        return server;
    }

    public ServerLevel level()
    {
        return player.m_284548_();
    }

    public ServerPlayer player()
    {
        return player;
    }

    /** A console stream that also records into the current launcher's output. */
    private static PrintStream capturing(PrintStream console)
    {
        return new PrintStream(new OutputStream()
        {
            @Override
            public void write(int b)
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length)
            {
                console.write(bytes, offset, length);
                Launcher launcher = current;
                if (launcher != null)
                    launcher.output.write(bytes, offset, length);
            }

            @Override
            public void flush()
            {
                console.flush();
            }
        }, true, StandardCharsets.UTF_8);
    }

    /** Flat terrain: the column gives the block at each height, null above the ground; biomes by block x and z. */
    private static final class FlatGenerator extends ChunkGenerator
    {
        private final int minY;
        private final int height;
        private final int seaLevel;
        private final BiFunction<Integer, Integer, Holder<Biome>> biomes;
        private final IntFunction<Block> column;

        FlatGenerator(int minY, int height, int seaLevel, BiFunction<Integer, Integer, Holder<Biome>> biomes, IntFunction<Block> column)
        {
            this.minY = minY;
            this.height = height;
            this.seaLevel = seaLevel;
            this.biomes = biomes;
            this.column = column;
        }

        @Override
        public int m_142062_()
        {
            return minY;
        }

        @Override
        public int m_6331_()
        {
            return height;
        }

        @Override
        public int m_6337_()
        {
            return seaLevel;
        }

        @Override
        public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ)
        {
            return biomes.apply(quartX << 2, quartZ << 2);
        }

        @Override
        public void generate(ServerLevel level, ChunkAccess chunk)
        {
            ChunkPos pos = chunk.m_7697_();
            for (int y = minY; column.apply(y) != null; y++)
            {
                Block block = column.apply(y);
                for (int x = 0; x < 16; x++)
                {
                    for (int z = 0; z < 16; z++)
                    {
                        chunk.m_6978_(new BlockPos(pos.f_45578_ * 16 + x, y, pos.f_45579_ * 16 + z), block.m_49966_(), false);
                    }
                }
            }
        }
    }
}
