/*
 * Parses the "blockCollection" compound of legacy world data into a LegacyBlockCollection. It
 * reads the dimensions and the block palette, in list or numbered-compound form. It then reads the
 * per-block palette indices from one of three encodings, plus the metadata bytes. It checks the
 * sizes and indices and throws LegacyStructureLoadException on any mismatch. The numbers passed to
 * m_128425_ are NBT tag type ids: 7 is a byte array, 8 a string, 9 a list, 10 a compound and 11 an
 * int array.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class LegacyBlockCollectionReader
{
    private LegacyBlockCollectionReader()
    {
    }

    public static LegacyBlockCollection read(CompoundTag worldData) throws LegacyStructureLoadException
    {
        if (!worldData.m_128425_("blockCollection", 10))
        {
            throw new LegacyStructureLoadException("worldData.nbt does not contain blockCollection");
        }

        CompoundTag blockCollection = worldData.m_128469_("blockCollection");
        int width = blockCollection.m_128451_("width");
        int height = blockCollection.m_128451_("height");
        int length = blockCollection.m_128451_("length");
        // The product is computed here, but it is compared only after every dimension is known to
        // be positive.
        int expectedSize = width * height * length;
        if (width <= 0 || height <= 0 || length <= 0)
        {
            throw new LegacyStructureLoadException("Invalid legacy block collection size " + width + "x" + height + "x" + length);
        }

        List<LegacyBlockCollection.LegacyBlockMappingEntry> mapping = readMapping(blockCollection);
        int[] blockMappingIndices = readBlockMappingIndices(blockCollection.m_128469_("blocks"));
        byte[] metadata = blockCollection.m_128463_("metadata");
        if (blockMappingIndices.length != expectedSize)
        {
            throw new LegacyStructureLoadException("Legacy block array length " + blockMappingIndices.length + " does not match " + expectedSize);
        }
        if (metadata.length != expectedSize)
        {
            throw new LegacyStructureLoadException("Legacy metadata array length " + metadata.length + " does not match " + expectedSize);
        }
        // Unlike LegacyBlockCollection.mappingAt, which would fall back to air, the reader rejects
        // any out-of-range palette index.
        for (int i = 0; i < blockMappingIndices.length; i++)
        {
            int mappingIndex = blockMappingIndices[i];
            if (mappingIndex < 0 || mappingIndex >= mapping.size())
            {
                throw new LegacyStructureLoadException("Legacy block mapping index " + mappingIndex + " at block " + i + " is outside mapping size " + mapping.size());
            }
        }

        return new LegacyBlockCollection(width, height, length, mapping, blockMappingIndices, metadata);
    }

    /**
     * A string list keeps list order as palette order. In a compound, keys are sorted numerically,
     * and entries that are neither a string nor a compound are skipped, which shifts every later
     * palette index.
     */
    private static List<LegacyBlockCollection.LegacyBlockMappingEntry> readMapping(CompoundTag blockCollection) throws LegacyStructureLoadException
    {
        if (blockCollection.m_128425_("mapping", 9))
        {
            ListTag list = blockCollection.m_128437_("mapping", 8);
            List<LegacyBlockCollection.LegacyBlockMappingEntry> entries = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++)
            {
                entries.add(new LegacyBlockCollection.LegacyBlockMappingEntry(list.m_128778_(i), Optional.empty()));
            }
            return entries;
        }

        if (blockCollection.m_128425_("mapping", 10))
        {
            CompoundTag compound = blockCollection.m_128469_("mapping");
            List<String> keys = new ArrayList<>(compound.m_128431_());
            // Keys sort numerically, so "10", "2", "0" order as 0, 2, 10, where a string sort
            // would give 0, 10, 2. Non-numeric keys sort last.
            keys.sort(Comparator.comparingInt(LegacyBlockCollectionReader::numericKey));
            List<LegacyBlockCollection.LegacyBlockMappingEntry> entries = new ArrayList<>(keys.size());
            for (String key : keys)
            {
                byte tagType = compound.m_128435_(key);
                if (tagType == 8)
                {
                    entries.add(new LegacyBlockCollection.LegacyBlockMappingEntry(compound.m_128461_(key), Optional.empty()));
                }
                else if (tagType == 10)
                {
                    CompoundTag entry = compound.m_128469_(key);
                    // The "block" string wins when present; otherwise "id" is read. A copy of the
                    // whole entry compound is kept as the state.
                    String blockId = entry.m_128425_("block", 8) ? entry.m_128461_("block") : entry.m_128461_("id");
                    entries.add(new LegacyBlockCollection.LegacyBlockMappingEntry(blockId, Optional.of(entry.m_6426_())));
                }
            }
            return entries;
        }

        throw new LegacyStructureLoadException("Legacy block collection does not contain a recognized mapping");
    }

    private static int numericKey(String key)
    {
        try
        {
            return Integer.parseInt(key);
        }
        catch (NumberFormatException ignored)
        {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The encodings are tried in a fixed order: compressed, then bytes, then ints. The first one
     * present is used.
     */
    private static int[] readBlockMappingIndices(CompoundTag blocks) throws LegacyStructureLoadException
    {
        if (blocks.m_128425_("blocksCompressed", 10))
        {
            CompoundTag compressed = blocks.m_128469_("blocksCompressed");
            byte[] bytes = compressed.m_128463_("data_bytes");
            byte bitLength = compressed.m_128445_("data_bitLength");
            int length = compressed.m_128451_("data_length");
            // The bit length and value count come from the stored tags and are passed straight to
            // the unpacker.
            return LegacyPackedIntegerArray.unpackValues(bytes, bitLength, length);
        }

        if (blocks.m_128425_("blockBytes", 7))
        {
            byte[] bytes = blocks.m_128463_("blockBytes");
            int[] values = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++)
            {
                // Bytes are read as unsigned, so this encoding can address palette indices 0..255.
                values[i] = Byte.toUnsignedInt(bytes[i]);
            }
            return values;
        }

        if (blocks.m_128425_("blockInts", 11))
        {
            return blocks.m_128465_("blockInts");
        }

        throw new LegacyStructureLoadException("Legacy block collection does not contain blocksCompressed, blockBytes, or blockInts");
    }
}
