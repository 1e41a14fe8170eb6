// Stand-in for the host, written from this project's callers.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

/**
 * One dimension of the server, kept in memory: blocks and block entities by chunk, entities,
 * scheduled block ticks, structure starts and saved data; the chunks and saved data are written
 * to its folder when the server saves.
 */
public class ServerLevel extends Level implements WorldGenLevel
{
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager();
    private final RandomSource random;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long gameTime;
    private BlockPos spawnPos = BlockPos.f_121853_;

    private record ScheduledTick(BlockPos pos, Block block, long time)
    {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, ChunkGenerator generator, Path folder)
    {
        super(false);
        this.server = server;
        this.dimension = dimension;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, folder.resolve("chunks"));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        // Seeded from the world seed here, while Minecraft's level random is not tied to it, so
        // its runs differ.
        this.random = RandomSource.m_216335_(seed);
    }

    // getServer
    public MinecraftServer m_7654_()
    {
        return server;
    }

    // dimension
    public ResourceKey<Level> m_46472_()
    {
        return dimension;
    }

    // getSeed
    public long m_7328_()
    {
        return seed;
    }

    // getLevel
    public ServerLevel m_6018_()
    {
        return this;
    }

    // getChunkSource
    public ServerChunkCache m_7726_()
    {
        return chunkSource;
    }

    // getDataStorage
    public DimensionDataStorage m_8895_()
    {
        return dataStorage;
    }

    // structureManager
    public StructureManager m_215010_()
    {
        return structureManager;
    }

    public RandomSource m_213780_()
    {
        return random;
    }

    public int m_141937_()
    {
        return chunkSource.m_8481_().m_142062_();
    }

    public int m_141928_()
    {
        return chunkSource.m_8481_().m_6331_();
    }

    public int m_5736_()
    {
        return chunkSource.m_8481_().m_6337_();
    }

    // getSharedSpawnPos
    public BlockPos m_220360_()
    {
        return spawnPos;
    }

    // setDefaultSpawnPos
    public void m_8733_(BlockPos pos, float angle)
    {
        // The angle is dropped here, while Minecraft stores it as the level's spawn angle.
        spawnPos = pos.m_7949_();
    }

    public Holder<Biome> m_204166_(BlockPos pos)
    {
        return chunkSource.m_8481_().m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }

    // getChunk(BlockPos), generating it if new
    public ChunkAccess m_46865_(BlockPos pos)
    {
        return chunkSource.m_7587_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    // getChunkAt
    public ChunkAccess m_46745_(BlockPos pos)
    {
        return m_46865_(pos);
    }

    private boolean isOutsideBuildHeight(BlockPos pos)
    {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_141937_() + m_141928_();
    }

    public BlockState m_8055_(BlockPos pos)
    {
        // Outside the build height this gives plain air here, while Minecraft's getBlockState
        // gives void air.
        return isOutsideBuildHeight(pos) ? Blocks.f_50016_.m_49966_() : m_46865_(pos).m_8055_(pos);
    }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos)
    {
        return isOutsideBuildHeight(pos) ? null : m_46865_(pos).m_7702_(pos);
    }

    // removeBlockEntity
    public void m_46747_(BlockPos pos)
    {
        m_46865_(pos).m_8114_(pos);
    }

    /**
     * A changed block drops the block entity of the block it replaces, and a block with a block
     * entity gets a new one. Flag bit 1 tells the six neighbours (neighborChanged) in loaded chunks.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags)
    {
        if (isOutsideBuildHeight(pos))
            return false;
        ChunkAccess chunk = m_46865_(pos);
        BlockState previous = chunk.m_8055_(pos);
        if (previous == state)
            return false;
        // The flag-64 moving bit is ignored, and neither block's onRemove nor onPlace runs here,
        // while Minecraft's chunk calls both on the server.
        chunk.m_6978_(pos, state, false);

        Block block = state.m_60734_();
        if (previous.m_60734_() != block)
            chunk.m_8114_(pos);
        if (block instanceof EntityBlock entityBlock)
        {
            BlockEntity blockEntity = chunk.m_7702_(pos);
            if (blockEntity != null)
                blockEntity.m_155250_(state);
            else if ((blockEntity = entityBlock.m_142194_(pos.m_7949_(), state)) != null)
            {
                blockEntity.m_142339_(this);
                chunk.m_142169_(blockEntity);
            }
        }

        // Only bit 1 is read here, while Minecraft also updates neighbour shapes unless bit 16 is
        // set, and notifies neighbours in west, east, down, up, north, south order.
        if ((flags & 1) != 0)
        {
            for (Direction direction : Direction.values())
            {
                BlockPos neighborPos = pos.m_121945_(direction);
                if (chunkSource.m_7131_(neighborPos.m_123341_() >> 4, neighborPos.m_123343_() >> 4) != null)
                {
                    BlockState neighbor = m_8055_(neighborPos);
                    neighbor.m_60734_().m_6861_(neighbor, this, neighborPos, previous.m_60734_(), pos, false);
                }
            }
        }
        return true;
    }

    // sendBlockUpdated: tells clients; the stand-in keeps no client copy of the level
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags)
    {
    }

    // hasNeighborSignal: a neighbour sends redstone power towards the position
    public boolean m_276867_(BlockPos pos)
    {
        for (Direction direction : Direction.values())
        {
            BlockPos neighborPos = pos.m_121945_(direction);
            // Only each neighbour's own signal counts here, while Minecraft also counts a
            // redstone-conducting neighbour that is strongly powered.
            if (m_8055_(neighborPos).m_60746_(this, neighborPos, direction) > 0)
                return true;
        }
        return false;
    }

    public int m_6924_(Heightmap.Types type, int x, int z)
    {
        ChunkAccess chunk = m_46865_(new BlockPos(x, 0, z));
        for (int y = m_141937_() + m_141928_() - 1; y >= m_141937_(); y--)
        {
            if (type.m_64299_().test(chunk.m_8055_(new BlockPos(x, y, z))))
                return y + 1;
        }
        return m_141937_();
    }

    // scheduleTick: the block's tick runs after the delay if the block is still there; a tick
    // already scheduled for the block at the position is kept instead
    public void m_186460_(BlockPos pos, Block block, int delay)
    {
        BlockPos key = pos.m_7949_();
        if (scheduledTicks.stream().noneMatch(tick -> tick.pos().equals(key) && tick.block() == block))
            scheduledTicks.add(new ScheduledTick(key, block, gameTime + delay));
    }

    /**
     * One game tick: time advances, the scheduled ticks that are due run in order, and discarded
     * entities leave the level.
     */
    public void m_8793_()
    {
        // Entities, block entities, random ticks and fluid ticks are not run here, while
        // Minecraft's level tick runs them.
        gameTime++;
        List<ScheduledTick> due = scheduledTicks.stream().filter(tick -> tick.time() <= gameTime).toList();
        scheduledTicks.removeAll(due);
        for (ScheduledTick tick : due)
        {
            BlockState state = m_8055_(tick.pos());
            if (state.m_60713_(tick.block()))
                tick.block().m_213897_(state, this, tick.pos(), random);
        }
        entities.values().removeIf(Entity::m_213877_);
    }

    public boolean m_7967_(Entity entity)
    {
        if (entity.m_213877_() || entities.containsKey(entity.m_20148_()))
            return false;
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    // addNewPlayer
    public void m_8834_(ServerPlayer player)
    {
        entities.put(player.m_20148_(), player);
    }

    // getEntity(UUID)
    @Nullable
    public Entity m_8791_(UUID uuid)
    {
        Entity entity = entities.get(uuid);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    // getEntities: those whose position lies in the box
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate)
    {
        // An entity is taken when its position is in the box, while Minecraft takes those whose
        // bounding box intersects the box.
        return entities.values().stream()
                .filter(entity -> entity != except && !entity.m_213877_() && box.m_82390_(entity.m_20182_()) && predicate.test(entity))
                .toList();
    }

    // players
    public List<ServerPlayer> m_6907_()
    {
        return entities.values().stream()
                .filter(entity -> entity instanceof ServerPlayer && !entity.m_213877_())
                .map(ServerPlayer.class::cast)
                .toList();
    }
}
