/*
 * Flattens a width×height×length box of block states, read through a caller-supplied function,
 * into one CompoundTag. Each distinct state gets a small integer, every position stores that
 * integer, and a parallel byte array holds a metadata value per position. write drives the scan,
 * mappingTag and mappingEntry turn the state-to-integer map into a tag, and legacyMetadata
 * supplies each metadata byte.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.block.LegacyGenericSolidBlock;
import elvinor.reccomplex.block.LegacyGenericSpaceBlock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyBlockCollectionWriter
{
    private LegacyBlockCollectionWriter()
    {
    }

    public static CompoundTag write(int width, int height, int length, Function<BlockPos, BlockState> blockStateAt)
    {
        // Zero or negative sizes are rejected up front, so an empty or inverted box never produces
        // a collection.
        if (width <= 0 || height <= 0 || length <= 0)
            throw new IllegalArgumentException("Invalid block collection size " + width + "x" + height + "x" + length);

        int volume = width * height * length;
        // LinkedHashMap keeps states in first-seen order, which is also their index order, so
        // mappingTag writes the keys 0, 1, 2 in sequence.
        Map<BlockState, Integer> mapping = new LinkedHashMap<>();
        int[] blockIndices = new int[volume];
        byte[] metadata = new byte[volume];

        for (int z = 0; z < length; z++)
        {
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    // x varies fastest, then y, then z. With width 2 and height 3, position (1, 2,
                    // 3) lands at (3*3+2)*2+1 = 23, which is the last slot of a 24-entry volume.
                    int index = (z * height + y) * width + x;
                    BlockState state = Objects.requireNonNull(blockStateAt.apply(new BlockPos(x, y, z)), "blockStateAt returned null");
                    // The new index is the map size before the state is inserted, so states seen
                    // as A, B, A get 0, 1, 0.
                    int mappingIndex = mapping.computeIfAbsent(state, ignored -> mapping.size());
                    blockIndices[index] = mappingIndex;
                    metadata[index] = legacyMetadata(state);
                }
            }
        }

        CompoundTag blockCollection = new CompoundTag();
        blockCollection.m_128405_("width", width);
        blockCollection.m_128405_("height", height);
        blockCollection.m_128405_("length", length);
        blockCollection.m_128365_("mapping", mappingTag(mapping));
        // Block indices sit in a nested "blocks" tag under "blockInts", while the sizes, mapping
        // and metadata go directly on the outer tag.
        CompoundTag blocks = new CompoundTag();
        blocks.m_128365_("blockInts", new IntArrayTag(blockIndices));
        blockCollection.m_128365_("blocks", blocks);
        blockCollection.m_128382_("metadata", metadata);
        return blockCollection;
    }

    private static CompoundTag mappingTag(Map<BlockState, Integer> mapping)
    {
        CompoundTag tag = new CompoundTag();
        mapping.forEach((state, index) -> tag.m_128365_(Integer.toString(index), mappingEntry(state)));
        return tag;
    }

    private static CompoundTag mappingEntry(BlockState state)
    {
        CompoundTag entry = new CompoundTag();
        // A state whose block has no registry key is written with the id "minecraft:air", but its
        // properties are still taken from the state itself.
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        entry.m_128359_("id", key != null ? key.toString() : "minecraft:air");

        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.m_61147_())
            writeProperty(properties, state, property);
        entry.m_128365_("properties", properties);
        return entry;
    }

    private static byte legacyMetadata(BlockState state)
    {
        // Returns 0 unless the key matches "reccomplex" and then "generic_space" or
        // "generic_solid", with the matching TYPE check passing. In that case the TYPE value is
        // narrowed with byteValue(), which keeps only its low eight bits.
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (key == null || !"reccomplex".equals(key.m_135827_()))
            return 0;

        if ("generic_space".equals(key.m_135815_()) && state.m_61138_(LegacyGenericSpaceBlock.TYPE))
            return state.m_61143_(LegacyGenericSpaceBlock.TYPE).byteValue();
        if ("generic_solid".equals(key.m_135815_()) && state.m_61138_(LegacyGenericSolidBlock.TYPE))
            return state.m_61143_(LegacyGenericSolidBlock.TYPE).byteValue();
        return 0;
    }

    private static void writeProperty(CompoundTag properties, BlockState state, Property<?> property)
    {
        // The wildcard property is handed to a generic method so its value type is captured as T.
        // This lets the value read from the state be passed back to the same property.
        writeTypedProperty(properties, state, property);
    }

    private static <T extends Comparable<T>> void writeTypedProperty(CompoundTag properties, BlockState state, Property<T> property)
    {
        properties.m_128365_(property.m_61708_(), StringTag.m_129297_(property.m_6940_(state.m_61143_(property))));
    }
}
