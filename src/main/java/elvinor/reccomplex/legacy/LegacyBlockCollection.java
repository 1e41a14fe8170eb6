/*
 * Holds a legacy block grid as a palette of block ids, each optionally with a state tag, plus flat
 * per-position palette indices and unsigned metadata. The constructor copies its inputs and
 * rejects arrays whose length differs from width*height*length. Flat indices run x fastest, then
 * y, then z.
 */
package elvinor.reccomplex.legacy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public record LegacyBlockCollection(
        int width,
        int height,
        int length,
        List<LegacyBlockMappingEntry> mapping,
        int[] blockMappingIndices,
        byte[] metadata
)
{
    public LegacyBlockCollection
    {
        mapping = List.copyOf(mapping);
        blockMappingIndices = blockMappingIndices.clone();
        metadata = metadata.clone();
        int expectedSize = width * height * length;
        if (blockMappingIndices.length != expectedSize)
        {
            throw new IllegalArgumentException("Block index array length " + blockMappingIndices.length + " does not match " + expectedSize);
        }
        if (metadata.length != expectedSize)
        {
            throw new IllegalArgumentException("Metadata array length " + metadata.length + " does not match " + expectedSize);
        }
    }

    public int size()
    {
        return width * height * length;
    }

    /**
     * For example, with width 4 and height 3, (1,2,5) gives (5*3+2)*4+1 = 69. The methods x, y and
     * z invert this: 69%4 = 1, 69/4%3 = 2, 69/12 = 5.
     */
    public int index(int x, int y, int z)
    {
        return (z * height + y) * width + x;
    }

    public int x(int index)
    {
        return index % width;
    }

    public int y(int index)
    {
        return index / width % height;
    }

    public int z(int index)
    {
        return index / (width * height);
    }

    public LegacyBlockMappingEntry mappingAt(int index)
    {
        int mappingIndex = blockMappingIndices[index];
        // An out-of-range palette index yields an air entry instead of throwing.
        if (mappingIndex < 0 || mappingIndex >= mapping.size())
        {
            return new LegacyBlockMappingEntry("minecraft:air", Optional.empty());
        }
        return mapping.get(mappingIndex);
    }

    public int metadataAt(int index)
    {
        // Read as unsigned, so the range is 0..255; a stored byte of -1 gives 255.
        return Byte.toUnsignedInt(metadata[index]);
    }

    public record LegacyBlockMappingEntry(String blockId, Optional<CompoundTag> state)
    {
        public LegacyBlockMappingEntry
        {
            Objects.requireNonNull(blockId, "blockId");
            Objects.requireNonNull(state, "state");
        }
    }
}
