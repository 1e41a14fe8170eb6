// Stand-in for the host, written from this project's callers.
package net.minecraftforge.launcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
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

    private Launcher()
    {
    }

    public static void main(String[] args) throws Exception
    {
        Launcher launcher = start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            launcher.run(line);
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
        ClassLoader loader = Launcher.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("elvinor")))
        {
            URI uri = url.toURI();
            try (FileSystem jar = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
                 Stream<Path> files = Files.walk(Path.of(uri)))
            {
                Path root = Path.of(uri).getParent();
                for (Path file : files.filter(file -> file.toString().endsWith(".class")).toList())
                {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                    Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                    if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT))
                    {
                        (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
                    }
                }
            }
        }
    }

    private void startServer(Path gameDir)
    {
        Map<ResourceKey<Level>, ChunkGenerator> dimensions = new LinkedHashMap<>();
        Block bedrock = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("bedrock"));
        dimensions.put(Level.f_46428_, new FlatGenerator(-64, 384, 63, biome("plains", 0.8F, Set.of(BiomeTags.f_207591_)),
                y -> y == -64 ? bedrock : y <= 60 ? Blocks.f_50069_ : y <= 62 ? Blocks.f_50493_ : y == 63 ? Blocks.f_50440_ : null));
        dimensions.put(Level.f_46429_, new FlatGenerator(0, 256, 32, biome("nether_wastes", 2.0F, Set.of()),
                y -> y == 0 ? bedrock : y <= 63 ? Blocks.f_50134_ : null));
        dimensions.put(Level.f_46430_, new FlatGenerator(0, 256, 0, biome("the_end", 0.5F, Set.of()),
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

        CommandDispatcher<CommandSourceStack> dispatcher = server.m_129892_().m_82094_();
        registerVanillaCommands(dispatcher);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        loadChunksAroundPlayer();
        printMessages();
    }

    private static Holder<Biome> biome(String id, float temperature, Set<TagKey<Biome>> tags)
    {
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)),
                new Biome(temperature, new BiomeGenerationSettings(List.of())), tags);
    }

    /** The vanilla commands that the jobs and the command scripts use. */
    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        dispatcher.register(Commands.m_82127_("tp").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("location", BlockPosArgument.m_118239_()).executes(context -> {
                    BlockPos pos = BlockPosArgument.m_264582_(context, "location");
                    ServerPlayer target = context.getSource().m_81375_();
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
        ServerPlayer receiver = target.equals("@s") ? source.m_81375_()
                : server.m_6846_().m_11314_().stream()
                        .filter(each -> target.equals("@p") || each.m_36316_().getName().equals(target))
                        .findFirst()
                        .orElseThrow(() -> new CommandSyntaxException("No player was found"));
        String id = context.getArgument("item", String.class);
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(id));
        if (item == null)
            throw new CommandSyntaxException("Unknown item '" + id + "'");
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
                case "" -> { }
                default -> System.out.println("Unknown line: " + line);
            }
        }
        printMessages();
        tick(ticks);
        return new String(output.toByteArray(), start, output.size() - start, StandardCharsets.UTF_8);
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

    /** Generates the chunks in view that are new (terrain, then features), then fires ChunkEvent.Load. */
    private void loadChunksAroundPlayer()
    {
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++)
        {
            for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++)
            {
                ChunkPos pos = new ChunkPos((center.m_123341_() >> 4) + dx, (center.m_123343_() >> 4) + dz);
                if (loadedChunks.add(pos))
                {
                    ChunkAccess chunk = level.m_7726_().m_7587_(pos.f_45578_, pos.f_45579_);
                    // The placed features of the datapack's biome modifiers go here, once the terrain stands.
                    MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
                }
            }
        }
    }

    /** The player's chat and system messages, in the order they arrived. */
    private void printMessages()
    {
        player.messages.forEach(message -> System.out.println(message.getString()));
        player.messages.clear();
    }

    /** The player logs out, the server stops and writes the world's saved data. */
    public void stop()
    {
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

    /** Flat terrain in one biome: the column gives the block at each height, null above the ground. */
    private static final class FlatGenerator extends ChunkGenerator
    {
        private final int minY;
        private final int height;
        private final int seaLevel;
        private final Holder<Biome> biome;
        private final IntFunction<Block> column;

        FlatGenerator(int minY, int height, int seaLevel, Holder<Biome> biome, IntFunction<Block> column)
        {
            this.minY = minY;
            this.height = height;
            this.seaLevel = seaLevel;
            this.biome = biome;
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
            return biome;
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
