/*
 * Exports a bounded region of a server level into a schematic file in the Sponge version 2 layout,
 * then reports what was written. `export` checks the volume limit and resolves the file name and
 * path through `LegacySchematicLibrary`. It then calls `writeSponge`, which builds one NBT root
 * from three parts: a block palette with varint-packed indices, the block entities and the
 * non-player entities. Every stored position is made relative to the selection's lower corner. The
 * counts in `Result` come from separate scans of the level after the file is written.
 */
package elvinor.reccomplex.legacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacySchematicWriter
{
    /**
     * Rejects an oversized selection with `IllegalArgumentException` before touching the disk, so
     * no directory or file is created for it.
     */
    public Result export(ServerLevel level, LegacySelection selection, String requestedName, Path schematicRoot, int maxVolume) throws IOException
    {
        if (!selection.withinVolumeLimit(maxVolume))
            throw new IllegalArgumentException("Selection volume " + selection.volume() + " exceeds the schematic export limit of " + maxVolume + " blocks");

        // The normalized name is used both to build the path and in the returned `Result`, so the
        // caller sees the name actually used rather than the raw request.
        var exportName = LegacySchematicLibrary.normalizeName(requestedName);
        var path = new LegacySchematicLibrary(schematicRoot).exportPath(exportName);
        writeSponge(level, selection, path);
        return new Result(path, exportName, selection.volume(), countBlockEntities(level, selection), countEntities(level, selection));
    }

    private static void writeSponge(ServerLevel level, LegacySelection selection, Path path) throws IOException
    {
        // A path with no parent needs no directories; otherwise any missing directories are
        // created so opening the output stream does not fail.
        var parent = path.getParent();
        if (parent != null)
            Files.createDirectories(parent);

        var root = new CompoundTag();
        root.m_128405_("Version", 2);
        root.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        // The format stores each dimension as a short, so each size is cast to 16 bits here.
        root.m_128376_("Width", (short) selection.width());
        root.m_128376_("Height", (short) selection.height());
        root.m_128376_("Length", (short) selection.length());
        root.m_128385_("Offset", new int[]{0, 0, 0});

        // Insertion order matters: each new block state gets the map's size before insertion as
        // its index, so indices run 0, 1, 2… in first-seen order.
        var paletteMap = new LinkedHashMap<String, Integer>();
        int volume = selection.width() * selection.height() * selection.length();
        var indices = new int[volume];
        var lower = selection.lower();
        // The loops run y, then z, then x, which matches the index formula below, so `indices` is
        // filled strictly in sequence.
        for (int y = 0; y < selection.height(); y++)
        {
            for (int z = 0; z < selection.length(); z++)
            {
                for (int x = 0; x < selection.width(); x++)
                {
                    var state = level.m_8055_(lower.m_7918_(x, y, z));
                    var blockState = blockStateString(state);
                    int index = paletteMap.computeIfAbsent(blockState, ignored -> paletteMap.size());
                    // Example: with width 4 and length 3, the block at x=1, y=2, z=2 lands at 1 +
                    // 2*4 + 2*12 = 33.
                    indices[x + z * selection.width() + y * selection.width() * selection.length()] = index;
                }
            }
        }

        var paletteTag = new CompoundTag();
        paletteMap.forEach(paletteTag::m_128405_);
        root.m_128365_("Palette", paletteTag);
        // `PaletteMax` equals the number of distinct states, one more than the highest index in
        // `BlockData`.
        root.m_128405_("PaletteMax", paletteMap.size());
        root.m_128382_("BlockData", encodeVarInts(indices));
        root.m_128365_("BlockEntities", captureBlockEntities(level, selection));
        root.m_128365_("Entities", captureEntities(level, selection));

        try (var output = Files.newOutputStream(path))
        {
            NbtIo.m_128947_(root, output);
        }
    }

    /**
     * Builds an id such as `minecraft:oak_stairs[facing=north,half=bottom]`, with properties in
     * the order the state lists them; a block with no registry key is written as `minecraft:air`.
     */
    private static String blockStateString(BlockState state)
    {
        var block = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        var id = block == null ? "minecraft:air" : block.toString();
        if (state.m_61147_().isEmpty())
            return id;

        var builder = new StringBuilder(id).append('[');
        boolean first = true;
        for (var property : state.m_61147_())
        {
            if (!first)
                builder.append(',');
            first = false;
            appendProperty(builder, state, property);
        }
        return builder.append(']').toString();
    }

    /**
     * Passes the wildcard property on to the generic helper, which binds its value type so the
     * value read from the state can be handed back to the same property for naming.
     */
    private static void appendProperty(StringBuilder builder, BlockState state, Property<?> property)
    {
        appendTypedProperty(builder, state, property);
    }

    private static <T extends Comparable<T>> void appendTypedProperty(StringBuilder builder, BlockState state, Property<T> property)
    {
        builder.append(property.m_61708_()).append('=').append(property.m_6940_(state.m_61143_(property)));
    }

    // Writes each value as an unsigned 7-bit varint
    private static byte[] encodeVarInts(int[] values)
    {
        var out = new ByteArrayOutputStream();
        for (int value : values)
        {
            int remaining = value;
            // A value of 127 or less fits in one byte. Example: 300 is written as 172 (low 7 bits
            // 44 with the continuation bit set), then 2. The unsigned shift stops a negative value
            // from looping forever.
            while ((remaining & -128) != 0)
            {
                out.write((remaining & 127) | 128);
                remaining >>>= 7;
            }
            out.write(remaining);
        }
        return out.toByteArray();
    }

    private static net.minecraft.nbt.ListTag captureBlockEntities(ServerLevel level, LegacySelection selection)
    {
        var blockEntities = new net.minecraft.nbt.ListTag();
        var lower = selection.lower();
        // Walks every position in the inclusive box from lower to upper and skips any without a
        // block entity.
        for (var pos : BlockPos.m_121940_(lower, selection.upper()))
        {
            var blockEntity = level.m_7702_(pos);
            if (blockEntity == null)
                continue;

            var tag = blockEntity.m_187480_();
            // Writes the offset from the lower corner both as a `Pos` int array and as separate
            // `x`, `y` and `z` ints. Example: lower (10,64,-5) and pos (12,65,-3) give [2,1,2].
            tag.m_128385_("Pos", new int[]{pos.m_123341_() - lower.m_123341_(), pos.m_123342_() - lower.m_123342_(), pos.m_123343_() - lower.m_123343_()});
            tag.m_128405_("x", pos.m_123341_() - lower.m_123341_());
            tag.m_128405_("y", pos.m_123342_() - lower.m_123342_());
            tag.m_128405_("z", pos.m_123343_() - lower.m_123343_());
            blockEntities.add(tag);
        }
        return blockEntities;
    }

    private static net.minecraft.nbt.ListTag captureEntities(ServerLevel level, LegacySelection selection)
    {
        var entities = new net.minecraft.nbt.ListTag();
        var lower = selection.lower();
        var upper = selection.upper();
        // Adding 1 to the upper corner makes the box cover the whole upper blocks, since block
        // coordinates name a block's minimum corner.
        var bounds = new AABB(lower.m_123341_(), lower.m_123342_(), lower.m_123343_(), upper.m_123341_() + 1.0D, upper.m_123342_() + 1.0D, upper.m_123343_() + 1.0D);
        for (var entity : level.m_6249_((Entity) null, bounds, candidate -> !(candidate instanceof Player)))
        {
            var tag = new CompoundTag();
            // Entities whose save call returns false are left out of the list.
            if (!entity.m_20223_(tag))
                continue;

            localizeEntity(tag, lower);
            entities.add(tag);
        }
        return entities;
    }

    // Rebases absolute entity coordinates onto the selection origin
    private static void localizeEntity(CompoundTag tag, BlockPos lower)
    {
        // `Pos` is rewritten only when it is a list (tag type 9) read as doubles (type 6) and
        // holds at least three elements; any other shape is kept unchanged.
        if (tag.m_128425_("Pos", 9))
        {
            var pos = tag.m_128437_("Pos", 6);
            if (pos.size() >= 3)
            {
                var localPos = new net.minecraft.nbt.ListTag();
                localPos.add(net.minecraft.nbt.DoubleTag.m_128500_(pos.m_128772_(0) - lower.m_123341_()));
                localPos.add(net.minecraft.nbt.DoubleTag.m_128500_(pos.m_128772_(1) - lower.m_123342_()));
                localPos.add(net.minecraft.nbt.DoubleTag.m_128500_(pos.m_128772_(2) - lower.m_123343_()));
                tag.m_128365_("Pos", localPos);
            }
        }

        // Type 99 accepts any numeric tag, so integer `TileX`, `TileY` and `TileZ` values are
        // shifted by the same lower corner as `Pos`.
        if (tag.m_128425_("TileX", 99))
            tag.m_128405_("TileX", tag.m_128451_("TileX") - lower.m_123341_());
        if (tag.m_128425_("TileY", 99))
            tag.m_128405_("TileY", tag.m_128451_("TileY") - lower.m_123342_());
        if (tag.m_128425_("TileZ", 99))
            tag.m_128405_("TileZ", tag.m_128451_("TileZ") - lower.m_123343_());
    }

    /**
     * Repeats the block-entity scan over the same inclusive box, without building tags, to get the
     * count for `Result`.
     */
    private static int countBlockEntities(ServerLevel level, LegacySelection selection)
    {
        int count = 0;
        for (var pos : BlockPos.m_121940_(selection.lower(), selection.upper()))
        {
            if (level.m_7702_(pos) != null)
                count++;
        }
        return count;
    }

    private static int countEntities(ServerLevel level, LegacySelection selection)
    {
        var lower = selection.lower();
        var upper = selection.upper();
        var bounds = new AABB(lower.m_123341_(), lower.m_123342_(), lower.m_123343_(), upper.m_123341_() + 1.0D, upper.m_123342_() + 1.0D, upper.m_123343_() + 1.0D);
        // Counts every non-player entity in the box, including any that `captureEntities` skipped
        // because saving returned false.
        return level.m_6249_((Entity) null, bounds, entity -> !(entity instanceof Player)).size();
    }

    public record Result(Path path, String exportName, long volume, int blockEntities, int entities)
    {
    }
}
