/*
 * Parses Sponge (.schem) and legacy Alpha (.schematic) files into LegacyStructure objects that
 * hold an NBT world-data compound plus default structure JSON. read picks the parser by file
 * suffix; each parser validates the dimensions, turns every cell into a BlockMapping plus a
 * metadata byte, and stores them at the index given by rcIndex, converting from the schematic's
 * order (x fastest, then z, then y). worldData and blockCollection then merge equal mappings into
 * a numbered palette and pack indices, metadata, block entities and entities into one compound.
 * Unmappable blocks become minecraft:air, usually with an entry in the LegacyConversionReport,
 * instead of failing the load.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacySchematicReader
{
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Fallback names for legacy numeric block ids, built once; a SchematicaMapping entry in the
     * file takes precedence, and an id found in neither becomes air.
     */
    private static final Map<Integer, String> NUMERIC_LEGACY_BLOCK_IDS = numericLegacyBlockIds();

    /**
     * The format is chosen by suffix, not by file content, so a Sponge file renamed to .schematic
     * fails the Materials check in readLegacy. The file is fully parsed and closed before
     * conversion starts, and any other suffix throws.
     */
    public LegacyStructure read(Path path, String requestedName, LegacyConversionReport report) throws IOException, LegacyStructureLoadException
    {
        CompoundTag root;
        try (InputStream input = Files.newInputStream(path))
        {
            root = NbtIo.m_128939_(input);
        }

        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (fileName.endsWith(LegacySchematicLibrary.SPONGE_EXTENSION))
            return readSponge(root, requestedName, path, report);
        if (fileName.endsWith(LegacySchematicLibrary.LEGACY_EXTENSION))
            return readLegacy(root, requestedName, path, report);
        throw new LegacyStructureLoadException("Unsupported schematic suffix for " + path.getFileName());
    }

    /**
     * Builds version-3 structure JSON with an empty generationInfos array and rotation, mirroring
     * and blocking enabled. sourceLabel is the file name and exportId the normalized requested
     * name; both are stored in customData as well.
     */
    public static String defaultStructureJson(String exportId, String sourceLabel)
    {
        JsonObject object = new JsonObject();
        object.addProperty("version", 3);
        object.add("generationInfos", new JsonArray());
        object.addProperty("rotatable", true);
        object.addProperty("mirrorable", true);
        object.addProperty("blocking", true);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("authors", "Recurrent Complex Volts");
        metadata.addProperty("comment", "Imported from schematic '" + sourceLabel + "' by the Recurrent Complex 1.20.1 command bridge.");
        object.add("metadata", metadata);

        JsonObject customData = new JsonObject();
        customData.addProperty("modernSchematicImport", sourceLabel);
        customData.addProperty("modernExportId", exportId);
        object.add("customData", customData);
        return GSON.toJson(object);
    }

    /**
     * Accepts a root that wraps everything in a 'Schematic' compound as well as a flat one. Sponge
     * cells carry their full state in the palette string, so every metadata byte is zero here.
     */
    private LegacyStructure readSponge(CompoundTag root, String requestedName, Path path, LegacyConversionReport report) throws LegacyStructureLoadException
    {
        if (root.m_128425_("Schematic", 10))
            root = root.m_128469_("Schematic");
        final int width = positiveDimension(root, "Width");
        final int height = positiveDimension(root, "Height");
        final int length = positiveDimension(root, "Length");
        final CompoundTag palette = spongePalette(root);
        final byte[] blockData = spongeBlockData(root);

        // The helpers throw when the key is absent; these checks also reject a palette or data
        // array that is present but empty.
        if (palette.m_128456_())
            throw new LegacyStructureLoadException("Sponge schematic does not contain a Palette");
        if (blockData.length == 0)
            throw new LegacyStructureLoadException("Sponge schematic does not contain BlockData/Data");

        // The file's palette maps each block-state string to its index; it is inverted here so the
        // indices decoded from BlockData can look up their mapping. Each state is parsed and
        // checked against the registry once, not once per cell.
        Map<Integer, BlockMapping> paletteByIndex = new HashMap<>();
        for (String state : palette.m_128431_())
            paletteByIndex.put(palette.m_128451_(state), parseBlockStateString(state, report));

        int volume = volume(width, height, length);
        // Each varint takes at least one byte, so fewer bytes than cells cannot hold every value;
        // decodeVarInts still catches truncation when multi-byte values use up the data.
        if (blockData.length < volume)
            throw new LegacyStructureLoadException("Sponge BlockData ended before " + volume + " palette values");
        int[] spongeIndices = decodeVarInts(blockData, volume);
        BlockMapping[] blocks = new BlockMapping[volume];
        byte[] metadata = new byte[volume];
        for (int y = 0; y < height; y++)
        {
            for (int z = 0; z < length; z++)
            {
                for (int x = 0; x < width; x++)
                {
                    // Sponge stores x fastest, then z, then y: in a schematic with width 4, height
                    // 3 and length 5, cell (1,2,3) is 1 + 3*4 + 2*4*5 = 53, and rcIndex moves it
                    // to (3*3 + 2)*4 + 1 = 45.
                    int spongeIndex = x + z * width + y * width * length;
                    int rcIndex = rcIndex(x, y, z, width, height);
                    // An index missing from the palette falls back to air without a report entry.
                    blocks[rcIndex] = paletteByIndex.getOrDefault(spongeIndices[spongeIndex], BlockMapping.AIR);
                    metadata[rcIndex] = 0;
                }
            }
        }

        // Block entities go through spongeBlockEntities for key conversion; entities are carried
        // over as they are.
        CompoundTag worldData = worldData(width, height, length, blocks, metadata, spongeBlockEntities(root), copyCompoundList(root, "Entities"));
        // The source label is 'schematic:' plus the absolute file path; the display id is the last
        // segment of the requested name.
        return new LegacyStructure("schematic:" + path.toAbsolutePath().normalize(), displayId(requestedName), defaultStructureJson(requestedName, path.getFileName().toString()), worldData);
    }

    /**
     * Only Materials 'Alpha' is accepted, and Blocks and Data must each hold exactly one byte per
     * cell. A block id is 8 bits from Blocks plus, when AddBlocks is long enough, 4 more high
     * bits; it is then named through SchematicaMapping or the built-in table and kept with its
     * metadata byte.
     */
    private LegacyStructure readLegacy(CompoundTag root, String requestedName, Path path, LegacyConversionReport report) throws LegacyStructureLoadException
    {
        String materials = root.m_128461_("Materials");
        if (!"Alpha".equals(materials))
            throw new LegacyStructureLoadException("Unsupported legacy schematic Materials='" + materials + "'; expected Alpha");

        int width = positiveDimension(root, "Width");
        int height = positiveDimension(root, "Height");
        int length = positiveDimension(root, "Length");
        int volume = volume(width, height, length);
        byte[] blockBytes = root.m_128463_("Blocks");
        byte[] dataBytes = root.m_128463_("Data");
        byte[] addBlocks = root.m_128463_("AddBlocks");

        if (blockBytes.length != volume)
            throw new LegacyStructureLoadException("Legacy schematic Blocks length " + blockBytes.length + " does not match " + volume);
        if (dataBytes.length != volume)
            throw new LegacyStructureLoadException("Legacy schematic Data length " + dataBytes.length + " does not match " + volume);

        Map<Integer, String> schematicaMapping = schematicaMapping(root, report);
        BlockMapping[] blocks = new BlockMapping[volume];
        byte[] metadata = new byte[volume];
        for (int y = 0; y < height; y++)
        {
            for (int z = 0; z < length; z++)
            {
                for (int x = 0; x < width; x++)
                {
                    int schematicIndex = x + z * width + y * width * length;
                    int rcIndex = rcIndex(x, y, z, width, height);
                    int numericId = Byte.toUnsignedInt(blockBytes[schematicIndex]);
                    // AddBlocks packs two 4-bit high parts per byte, so it needs ceil(volume/2)
                    // bytes; a shorter or absent array is ignored and ids stay 8-bit. The long
                    // arithmetic keeps volume + 1 from overflowing.
                    if (addBlocks.length >= (volume + 1L) / 2)
                    {
                        // Example: cell 5 is odd, so with AddBlocks[2] = 0x31 and Blocks[5] = 0x10
                        // it takes the high nibble 3, giving (0x30 << 4) | 0x10 = 784.
                        boolean lowerNibble = (schematicIndex & 1) == 0;
                        int add = Byte.toUnsignedInt(addBlocks[schematicIndex >> 1]);
                        numericId |= lowerNibble ? (add & 0xF) << 8 : (add & 0xF0) << 4;
                    }

                    // A SchematicaMapping entry beats the built-in table; only when that key is
                    // absent is the table used, and its value may be null.
                    String mappedId = schematicaMapping.getOrDefault(numericId, NUMERIC_LEGACY_BLOCK_IDS.get(numericId));
                    int meta = Byte.toUnsignedInt(dataBytes[schematicIndex]);
                    // Unknown ids become air and are recorded with their metadata, which is kept
                    // for the cell.
                    if (mappedId == null)
                    {
                        report.recordMissingBlock("legacy_numeric:" + numericId, meta, "unknown legacy schematic numeric id; using minecraft:air");
                        mappedId = "minecraft:air";
                    }
                    // Legacy names (minecraft:planks, minecraft:wool) are resolved with their
                    // metadata when placed, so they are not looked up in the modern registry here.

                    blocks[rcIndex] = new BlockMapping(mappedId, Map.of());
                    metadata[rcIndex] = (byte)meta;
                }
            }
        }

        // Legacy files already use the TileEntities key, so block entities are copied without the
        // id and position conversion applied to Sponge ones.
        CompoundTag worldData = worldData(width, height, length, blocks, metadata, copyCompoundList(root, "TileEntities"), copyCompoundList(root, "Entities"));
        return new LegacyStructure("schematic:" + path.toAbsolutePath().normalize(), displayId(requestedName), defaultStructureJson(requestedName, path.getFileName().toString()), worldData);
    }

    private static CompoundTag worldData(int width, int height, int length, BlockMapping[] blocks, byte[] metadata, ListTag blockEntities, ListTag entities)
    {
        CompoundTag worldData = new CompoundTag();
        worldData.m_128365_("blockCollection", blockCollection(width, height, length, blocks, metadata));
        worldData.m_128365_("tileEntities", blockEntities);
        worldData.m_128365_("entities", entities);
        return worldData;
    }

    /**
     * Assigns palette numbers in first-seen order: cells [air, stone, air, dirt] give air=0,
     * stone=1, dirt=2 and blockInts [0, 1, 0, 2]. Records compare by id and properties, so equal
     * states share one number, and null cells are treated as air.
     */
    private static CompoundTag blockCollection(int width, int height, int length, BlockMapping[] blocks, byte[] metadata)
    {
        Map<BlockMapping, Integer> mapping = new LinkedHashMap<>();
        int[] blockIndices = new int[blocks.length];
        for (int i = 0; i < blocks.length; i++)
        {
            BlockMapping block = blocks[i] == null ? BlockMapping.AIR : blocks[i];
            // The lambda runs before the new key is inserted, so size() is the next unused number.
            blockIndices[i] = mapping.computeIfAbsent(block, ignored -> mapping.size());
        }

        CompoundTag collection = new CompoundTag();
        collection.m_128405_("width", width);
        collection.m_128405_("height", height);
        collection.m_128405_("length", length);
        collection.m_128365_("mapping", mappingTag(mapping));
        CompoundTag blockTag = new CompoundTag();
        blockTag.m_128365_("blockInts", new IntArrayTag(blockIndices));
        collection.m_128365_("blocks", blockTag);
        // Stays parallel to blockInts: one byte per cell in rcIndex order.
        collection.m_128382_("metadata", metadata);
        return collection;
    }

    /**
     * Entries are keyed by their palette number as a decimal string; a properties compound is
     * written only when the mapping has properties.
     */
    private static CompoundTag mappingTag(Map<BlockMapping, Integer> mapping)
    {
        CompoundTag tag = new CompoundTag();
        mapping.forEach((block, index) ->
        {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", block.id());
            if (!block.properties().isEmpty())
            {
                CompoundTag properties = new CompoundTag();
                block.properties().forEach((key, value) -> properties.m_128365_(key, StringTag.m_129297_(value)));
                entry.m_128365_("properties", properties);
            }
            tag.m_128365_(Integer.toString(index), entry);
        });
        return tag;
    }

    // NBT type ids: 7 byte array, 8 string, 9 list, 10 compound, 11 int array
    private static CompoundTag spongePalette(CompoundTag root) throws LegacyStructureLoadException
    {
        // The top-level Palette is tried first, then Palette nested in a Blocks compound, so both
        // Sponge layouts load.
        if (root.m_128425_("Palette", 10))
            return root.m_128469_("Palette");
        if (root.m_128425_("Blocks", 10) && root.m_128469_("Blocks").m_128425_("Palette", 10))
            return root.m_128469_("Blocks").m_128469_("Palette");
        throw new LegacyStructureLoadException("Sponge schematic does not contain Palette");
    }

    /**
     * Looks in the same two places as spongePalette: top-level BlockData, or Data inside a Blocks
     * compound.
     */
    private static byte[] spongeBlockData(CompoundTag root) throws LegacyStructureLoadException
    {
        if (root.m_128425_("BlockData", 7))
            return root.m_128463_("BlockData");
        if (root.m_128425_("Blocks", 10) && root.m_128469_("Blocks").m_128425_("Data", 7))
            return root.m_128469_("Blocks").m_128463_("Data");
        throw new LegacyStructureLoadException("Sponge schematic does not contain BlockData/Data");
    }

    /**
     * Reads BlockEntities, or TileEntities when that key is missing. For each entry, an 'Id'
     * string is also written as 'id' unless 'id' already exists, and a Pos int array of at least
     * three values is also written as separate x, y and z ints; the original Id and Pos keys
     * remain.
     */
    private static ListTag spongeBlockEntities(CompoundTag root)
    {
        ListTag source = root.m_128425_("BlockEntities", 9)
                ? root.m_128437_("BlockEntities", 10)
                : root.m_128437_("TileEntities", 10);
        ListTag target = new ListTag();
        for (int i = 0; i < source.size(); i++)
        {
            CompoundTag copy = source.m_128728_(i).m_6426_();
            if (copy.m_128425_("Id", 8) && !copy.m_128425_("id", 8))
                copy.m_128359_("id", copy.m_128461_("Id"));
            if (copy.m_128425_("Pos", 11))
            {
                int[] pos = copy.m_128465_("Pos");
                if (pos.length >= 3)
                {
                    copy.m_128405_("x", pos[0]);
                    copy.m_128405_("y", pos[1]);
                    copy.m_128405_("z", pos[2]);
                }
            }
            target.add(copy);
        }
        return target;
    }

    /**
     * Serves both entity lists and legacy TileEntities, adding the key's compound entries one by
     * one to a new list.
     */
    private static ListTag copyCompoundList(CompoundTag root, String key)
    {
        ListTag source = root.m_128437_(key, 10);
        ListTag copy = new ListTag();
        for (int i = 0; i < source.size(); i++)
            copy.add(source.m_128728_(i).m_6426_());
        return copy;
    }

    /**
     * Splits 'minecraft:oak_stairs[facing=east,half=top]' into the id and a property map; a
     * missing closing bracket is tolerated, and an id without a namespace gets 'minecraft:', so
     * 'stone' becomes 'minecraft:stone'. Ids that fail ResourceLocation parsing or are absent from
     * the block registry become air and are recorded with metadata 0. Property names and values
     * are not checked against the block.
     */
    private static BlockMapping parseBlockStateString(String state, LegacyConversionReport report)
    {
        String id = state == null ? "" : state.trim();
        Map<String, String> properties = Map.of();
        int bracket = id.indexOf('[');
        if (bracket >= 0)
        {
            String propertyText = id.endsWith("]") ? id.substring(bracket + 1, id.length() - 1) : id.substring(bracket + 1);
            id = id.substring(0, bracket);
            properties = parseProperties(propertyText);
        }
        if (!id.contains(":"))
            id = "minecraft:" + id;
        if (!validResourceLocation(id))
        {
            report.recordMissingBlock(String.valueOf(state), 0, "invalid schematic block id; using minecraft:air");
            return BlockMapping.AIR;
        }
        if (!blockKnown(id))
        {
            report.recordMissingBlock(id, 0, "schematic block is not present in this mod set; using minecraft:air");
            return BlockMapping.AIR;
        }
        return new BlockMapping(id, properties);
    }

    /**
     * Pairs without '=' or with a blank key or value are skipped, so 'facing=east, ,half=' yields
     * only facing=east. Splitting at the first '=' leaves any further '=' inside the value, and a
     * repeated key keeps its last value.
     */
    private static Map<String, String> parseProperties(String propertyText)
    {
        if (propertyText == null || propertyText.isBlank())
            return Map.of();
        Map<String, String> properties = new LinkedHashMap<>();
        for (String part : propertyText.split(","))
        {
            String[] keyValue = part.split("=", 2);
            if (keyValue.length == 2 && !keyValue[0].isBlank() && !keyValue[1].isBlank())
                properties.put(keyValue[0].trim(), keyValue[1].trim());
        }
        return Map.copyOf(properties);
    }

    /**
     * Decodes LEB128-style varints, seven bits per byte, low group first, with the high bit
     * meaning that another byte follows: bytes 0xAC 0x02 give 0x2C + (2 << 7) = 300. Exactly
     * expectedValues values are read and trailing bytes are ignored; running out of bytes throws,
     * as does a value whose sixth byte still has its continuation bit set.
     */
    private static int[] decodeVarInts(byte[] bytes, int expectedValues) throws LegacyStructureLoadException
    {
        int[] values = new int[expectedValues];
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        for (int i = 0; i < expectedValues; i++)
        {
            int value = 0;
            int shift = 0;
            while (true)
            {
                int current = input.read();
                if (current < 0)
                    throw new LegacyStructureLoadException("Sponge BlockData ended before " + expectedValues + " palette values");
                value |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0)
                    break;
                shift += 7;
                if (shift > 35)
                    throw new LegacyStructureLoadException("Sponge BlockData contains an invalid varint");
            }
            values[i] = value;
        }
        return values;
    }

    /**
     * Reads the optional SchematicaMapping compound, whose keys are block names and whose values
     * are the numeric ids used in Blocks; the result is keyed by number. Names without a namespace
     * get 'minecraft:'. Unlike Sponge palette entries, these names are not checked against the
     * block registry.
     */
    private static Map<Integer, String> schematicaMapping(CompoundTag root, LegacyConversionReport report)
    {
        if (!root.m_128425_("SchematicaMapping", 10))
            return Map.of();

        Map<Integer, String> mapping = new HashMap<>();
        CompoundTag compound = root.m_128469_("SchematicaMapping");
        for (String id : compound.m_128431_())
        {
            int numeric = compound.m_128448_(id);
            String normalized = id.contains(":") ? id : "minecraft:" + id;
            // Invalid mapping entries still override the built-in table, and they force that
            // number to air. Legacy names are kept for the placement resolver.
            if (!validResourceLocation(normalized))
            {
                report.recordMissingBlock(normalized, 0, "schematic mapping id is invalid; mapped numeric " + numeric + " to air");
                mapping.put(numeric, "minecraft:air");
                continue;
            }
            mapping.put(numeric, normalized);
        }
        return mapping;
    }

    /**
     * The exception thrown by the ResourceLocation constructor is the only failure signal used.
     */
    private static boolean validResourceLocation(String id)
    {
        try
        {
            new ResourceLocation(id);
            return true;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * When the registry lookup itself throws, the block is assumed present, so the id is kept
     * rather than replaced by air.
     */
    private static boolean blockKnown(String id)
    {
        try
        {
            return ForgeRegistries.BLOCKS.containsKey(new ResourceLocation(id));
        }
        catch (Throwable ignored)
        {
            return true;
        }
    }

    /**
     * Zero and negative sizes are rejected, so volume and the index arithmetic only see positive
     * dimensions.
     */
    private static int positiveDimension(CompoundTag root, String key) throws LegacyStructureLoadException
    {
        int value = root.m_128451_(key);
        if (value <= 0)
            throw new LegacyStructureLoadException("Invalid schematic dimension " + key + "=" + value);
        return value;
    }

    /**
     * multiplyExact stops sizes such as 2048x2048x1024 (2^32 cells) from wrapping to 0 and
     * yielding a bogus array length.
     */
    private static int volume(int width, int height, int length) throws LegacyStructureLoadException
    {
        try
        {
            return Math.multiplyExact(Math.multiplyExact(width, height), length);
        }
        catch (ArithmeticException e)
        {
            throw new LegacyStructureLoadException("Schematic dimensions " + width + "x" + height + "x" + length + " are too large");
        }
    }

    /**
     * Output grid order: x fastest, then y, then z, with width*height cells per z slice.
     */
    private static int rcIndex(int x, int y, int z, int width, int height)
    {
        return (z * height + y) * width + x;
    }

    /**
     * 'houses/tower' gives 'tower'; a name without a slash is returned whole.
     */
    private static String displayId(String name)
    {
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    private static Map<Integer, String> numericLegacyBlockIds()
    {
        Map<Integer, String> ids = new HashMap<>();
        ids.put(0, "minecraft:air");
        ids.put(1, "minecraft:stone");
        ids.put(2, "minecraft:grass");
        ids.put(3, "minecraft:dirt");
        ids.put(4, "minecraft:cobblestone");
        ids.put(5, "minecraft:planks");
        ids.put(6, "minecraft:sapling");
        ids.put(12, "minecraft:sand");
        ids.put(17, "minecraft:log");
        ids.put(18, "minecraft:leaves");
        ids.put(20, "minecraft:glass");
        ids.put(24, "minecraft:sandstone");
        ids.put(35, "minecraft:wool");
        ids.put(43, "minecraft:double_stone_slab");
        ids.put(44, "minecraft:stone_slab");
        ids.put(45, "minecraft:brick_block");
        ids.put(48, "minecraft:mossy_cobblestone");
        ids.put(49, "minecraft:obsidian");
        ids.put(50, "minecraft:torch");
        ids.put(53, "minecraft:oak_stairs");
        ids.put(54, "minecraft:chest");
        ids.put(58, "minecraft:crafting_table");
        ids.put(61, "minecraft:furnace");
        ids.put(62, "minecraft:lit_furnace");
        ids.put(64, "minecraft:wooden_door");
        ids.put(65, "minecraft:ladder");
        ids.put(67, "minecraft:stone_stairs");
        ids.put(85, "minecraft:fence");
        ids.put(89, "minecraft:glowstone");
        ids.put(95, "minecraft:stained_glass");
        ids.put(98, "minecraft:stonebrick");
        ids.put(101, "minecraft:iron_bars");
        ids.put(102, "minecraft:glass_pane");
        ids.put(107, "minecraft:fence_gate");
        ids.put(126, "minecraft:wooden_slab");
        ids.put(134, "minecraft:spruce_stairs");
        ids.put(135, "minecraft:birch_stairs");
        ids.put(136, "minecraft:jungle_stairs");
        ids.put(155, "minecraft:quartz_block");
        ids.put(156, "minecraft:quartz_stairs");
        ids.put(159, "minecraft:stained_hardened_clay");
        ids.put(160, "minecraft:stained_glass_pane");
        ids.put(162, "minecraft:log2");
        ids.put(163, "minecraft:acacia_stairs");
        ids.put(164, "minecraft:dark_oak_stairs");
        ids.put(171, "minecraft:carpet");
        ids.put(172, "minecraft:hardened_clay");
        ids.put(173, "minecraft:coal_block");
        ids.put(174, "minecraft:packed_ice");
        ids.put(179, "minecraft:red_sandstone");
        ids.put(180, "minecraft:red_sandstone_stairs");
        ids.put(198, "minecraft:end_rod");
        ids.put(251, "minecraft:concrete");
        ids.put(252, "minecraft:concrete_powder");
        return Map.copyOf(ids);
    }

    /**
     * Equality covers both id and properties, which lets blockCollection merge identical states.
     * The compact constructor stores an unmodifiable copy of the properties, so later changes to
     * the caller's map cannot alter a mapping already used as a map key.
     */
    private record BlockMapping(String id, Map<String, String> properties)
    {
        private static final BlockMapping AIR = new BlockMapping("minecraft:air", Map.of());

        private BlockMapping
        {
            properties = Map.copyOf(properties);
        }
    }
}
