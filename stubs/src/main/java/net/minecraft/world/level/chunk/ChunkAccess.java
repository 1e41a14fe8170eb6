// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A 16 x height x 16 column of block states, kept in 16-high sections made on the first write
 * (a missing section is all air), and the block entities of the column.
 */
public class ChunkAccess
{
    /**
     * Holds only block states and block entities; unlike the game's chunk it has no heightmaps,
     * light or biomes, and write and read use one palette for the whole chunk with an int per
     * block, where the game's ChunkSerializer keeps a palette per section.
     */
    private final ChunkPos pos;
    private final int minY;
    private final BlockState[][] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public ChunkAccess(ChunkPos pos, int minY, int height)
    {
        this.pos = pos;
        this.minY = minY;
        this.sections = new BlockState[height >> 4][];
    }

    public ChunkPos m_7697_()
    {
        return pos;
    }

    public BlockState m_8055_(BlockPos pos)
    {
        int y = pos.m_123342_() - minY;
        BlockState[] section = y < 0 || y >> 4 >= sections.length ? null : sections[y >> 4];
        BlockState state = section == null ? null : section[index(pos)];
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    /**
     * Returns the previous state. The position must lie in this chunk and its height range.
     */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving)
    {
        // Unlike the game's LevelChunk, this returns the previous state even when it is unchanged
        // (LevelChunk gives null then), ignores isMoving, and updates no heightmap or block
        // entity.
        BlockState previous = m_8055_(pos);
        int section = (pos.m_123342_() - minY) >> 4;
        if (sections[section] == null)
            sections[section] = new BlockState[4096];
        sections[section][index(pos)] = state;
        return previous;
    }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos)
    {
        return blockEntities.get(pos);
    }

    public void m_142169_(BlockEntity blockEntity)
    {
        // Neither checks that the block state takes a block entity nor marks a replaced one
        // removed; the game's LevelChunk does both.
        blockEntities.put(blockEntity.m_58899_().m_7949_(), blockEntity);
    }

    public void m_8114_(BlockPos pos)
    {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null)
            removed.m_7651_();
    }

    /**
     * The chunk as saved: a palette of its states (block id and properties) with a palette index
     * per block, section by section, and the block entities' saves.
     */
    public CompoundTag write()
    {
        List<BlockState> palette = new ArrayList<>();
        int[] indices = new int[sections.length * 4096];
        for (int i = 0; i < indices.length; i++)
        {
            BlockState state = sections[i >> 12] == null ? null : sections[i >> 12][i & 4095];
            if (!palette.contains(state))
                palette.add(state);
            indices[i] = palette.indexOf(state);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Palette", palette.stream().<Tag>map(state -> stateTag(state == null ? Blocks.f_50016_.m_49966_() : state))
                .collect(Collectors.toCollection(ListTag::new)));
        tag.m_128385_("BlockStates", indices);
        tag.m_128365_("BlockEntities", blockEntities.values().stream().<Tag>map(BlockEntity::m_187480_).collect(Collectors.toCollection(ListTag::new)));
        return tag;
    }

    /** Fills this new chunk with what write saved; its block entities join the level. */
    public void read(Level level, CompoundTag tag)
    {
        List<BlockState> palette = tag.m_128437_("Palette", 10).stream().map(state -> state((CompoundTag) state)).toList();
        int[] indices = tag.m_128465_("BlockStates");
        for (int i = 0; i < indices.length; i++)
        {
            if (palette.get(indices[i]) != Blocks.f_50016_.m_49966_())
                m_6978_(new BlockPos(pos.f_45578_ * 16 + (i & 15), minY + (i >> 8), pos.f_45579_ * 16 + (i >> 4 & 15)), palette.get(indices[i]), false);
        }
        for (Tag blockEntityTag : tag.m_128437_("BlockEntities", 10))
        {
            CompoundTag save = (CompoundTag) blockEntityTag;
            BlockPos pos = new BlockPos(save.m_128451_("x"), save.m_128451_("y"), save.m_128451_("z"));
            BlockEntity blockEntity = BlockEntity.m_155241_(pos, m_8055_(pos), save);
            blockEntity.m_142339_(level);
            m_142169_(blockEntity);
        }
    }

    private static CompoundTag stateTag(BlockState state)
    {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
        CompoundTag properties = new CompoundTag();
        state.m_61147_().forEach(property -> properties.m_128359_(property.m_61708_(), valueName(state, property)));
        tag.m_128365_("Properties", properties);
        return tag;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property)
    {
        return property.m_6940_(state.m_61143_(property));
    }

    private static BlockState state(CompoundTag tag)
    {
        BlockState state = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tag.m_128461_("Name"))).m_49966_();
        for (Property<?> property : state.m_61147_())
            state = withValue(state, property, tag.m_128469_("Properties").m_128461_(property.m_61708_()));
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value)
    {
        return property.m_6215_(value).map(parsed -> state.m_61124_(property, parsed)).orElse(state);
    }

    private static int index(BlockPos pos)
    {
        return (pos.m_123342_() & 15) << 8 | (pos.m_123343_() & 15) << 4 | (pos.m_123341_() & 15);
    }
}
