/*
 * Captures a box of a server level into a structure and saves it as a .rcst archive. export checks
 * the volume limit and normalizes the id. capture then builds world data from block states, block
 * entities and non-player entities, with positions made relative to the selection's lower corner,
 * and pairs it with default structure JSON. The writer saves the result at the path exportPath
 * derives. The static helpers also work alone; exportPath normalizes its id again, so it accepts
 * raw input.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public final class LegacyStructureExporter {
    /**
     * Equals 64 × 64 × 64 blocks.
     */
    public static final int DEFAULT_MAX_VOLUME = 262_144;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final LegacyStructureWriter writer;

    public LegacyStructureExporter() {
        this(new LegacyStructureWriter());
    }

    public LegacyStructureExporter(LegacyStructureWriter writer) {
        this.writer = writer;
    }

    /**
     * An oversized selection or a bad id throws IllegalArgumentException before the world is read
     * or anything is written; an IOException from writing comes after capture.
     */
    public Result export(ServerLevel level, LegacySelection selection, String requestedId, Path structureRoot, int maxVolume) throws IOException {
        if (!selection.withinVolumeLimit(maxVolume)) {
            throw new IllegalArgumentException("Selection volume " + selection.volume() + " exceeds the export limit of " + maxVolume + " blocks");
        }

        String exportId = normalizeExportId(requestedId);
        LegacyStructure structure = capture(level, selection, exportId);
        Path path = exportPath(structureRoot, exportId);
        writer.write(structure, path);
        // The counts are read back from the captured lists, so they match what was written.
        int blockEntities = structure.worldData().m_128437_("tileEntities", 10).size();
        int entities = structure.worldData().m_128437_("entities", 10).size();
        return new Result(path, exportId, structure, selection.volume(), blockEntities, entities);
    }

    /**
     * Block states are read through a callback that adds each local position to the lower corner,
     * so the collection starts at (0,0,0). The id gets an "export:" prefix, and the display id is
     * its last segment.
     */
    public static LegacyStructure capture(ServerLevel level, LegacySelection selection, String exportId) {
        BlockPos lower = selection.lower();
        CompoundTag worldData = new CompoundTag();
        worldData.m_128365_("blockCollection", LegacyBlockCollectionWriter.write(selection.width(), selection.height(), selection.length(), local -> level.m_8055_(lower.m_121955_(local))));
        worldData.m_128365_("tileEntities", captureBlockEntities(level, selection));
        worldData.m_128365_("entities", captureEntities(level, selection));

        return new LegacyStructure("export:" + exportId, displayId(exportId), defaultStructureJson(exportId), worldData);
    }

    /**
     * Example: "ruins/tower" becomes <root>/active/structures/ruins/tower.rcst, with only the last
     * segment getting the extension. Normalization rejects "." and "..", so the id cannot climb
     * out of the structures folder.
     */
    public static Path exportPath(Path structureRoot, String requestedId) {
        String exportId = normalizeExportId(requestedId);
        Path path = structureRoot.resolve("active").resolve("structures");
        String[] segments = exportId.split("/");
        for (int i = 0; i < segments.length; i++) {
            path = path.resolve(i == segments.length - 1 ? segments[i] + ".rcst" : segments[i]);
        }
        return path.normalize();
    }

    /**
     * Example: " \ruins\Tower.RCST" is trimmed, its backslashes become slashes, the extension is
     * cut case-insensitively and leading slashes go, giving "ruins/Tower". Other casing is kept.
     * null, "" and ".rcst" all end blank and throw. A trailing slash disappears because split
     * drops trailing empty strings, but "a//b" throws on its empty middle segment.
     */
    public static String normalizeExportId(String requestedId) {
        String id = requestedId == null ? "" : requestedId.trim().replace('\\', '/');
        String extension = ".rcst";
        if (id.toLowerCase(Locale.ROOT).endsWith(extension)) {
            id = id.substring(0, id.length() - extension.length());
        }
        while (id.startsWith("/")) {
            id = id.substring(1);
        }
        if (id.isBlank()) {
            throw new IllegalArgumentException("Export id must not be blank");
        }

        String[] segments = id.split("/");
        for (String segment : segments) {
            // Dots pass the character check, so "." and ".." must be refused here explicitly.
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                throw new IllegalArgumentException("Export id must not contain blank, '.', or '..' path segments");
            }
            if (!segment.matches("[A-Za-z0-9._-]+")) {
                throw new IllegalArgumentException("Export id segment '" + segment + "' contains unsupported characters");
            }
        }
        return String.join("/", segments);
    }

    private static ListTag captureBlockEntities(ServerLevel level, LegacySelection selection) {
        ListTag blockEntities = new ListTag();
        BlockPos lower = selection.lower();
        // Every position from lower to upper is probed, and positions without a block entity are
        // skipped.
        for (BlockPos pos : BlockPos.m_121940_(lower, selection.upper())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity == null) {
                continue;
            }

            CompoundTag tag = blockEntity.m_187480_();
            // Each key holds an offset from the lower corner, e.g. 105 − 100 = 5.
            tag.m_128405_("x", pos.m_123341_() - lower.m_123341_());
            tag.m_128405_("y", pos.m_123342_() - lower.m_123342_());
            tag.m_128405_("z", pos.m_123343_() - lower.m_123343_());
            blockEntities.add(tag);
        }
        return blockEntities;
    }

    private static ListTag captureEntities(ServerLevel level, LegacySelection selection) {
        ListTag entities = new ListTag();
        BlockPos lower = selection.lower();
        BlockPos upper = selection.upper();
        // Each upper bound is widened by one because block coordinates name a block's minimum
        // corner; without this, entities inside the upper-most blocks would be missed.
        AABB bounds = new AABB(lower.m_123341_(), lower.m_123342_(), lower.m_123343_(), upper.m_123341_() + 1.0D, upper.m_123342_() + 1.0D, upper.m_123343_() + 1.0D);
        // The filter keeps players out of every export.
        for (Entity entity : level.m_6249_(null, bounds, candidate -> !(candidate instanceof Player))) {
            CompoundTag tag = new CompoundTag();
            // Entities whose save call returns false are left out.
            if (!entity.m_20223_(tag)) {
                continue;
            }
            localizeEntity(tag, lower);
            entities.add(tag);
        }
        return entities;
    }

    /**
     * Rewrites the saved position list and any TileX/TileY/TileZ values as offsets from the lower
     * corner. Each key is touched only when present, and a position list with fewer than three
     * values is left unchanged.
     */
    private static void localizeEntity(CompoundTag tag, BlockPos lower) {
        if (tag.m_128425_("Pos", 9)) {
            ListTag pos = tag.m_128437_("Pos", 6);
            if (pos.size() >= 3) {
                ListTag localPos = new ListTag();
                localPos.add(DoubleTag.m_128500_(pos.m_128772_(0) - lower.m_123341_()));
                localPos.add(DoubleTag.m_128500_(pos.m_128772_(1) - lower.m_123342_()));
                localPos.add(DoubleTag.m_128500_(pos.m_128772_(2) - lower.m_123343_()));
                tag.m_128365_("Pos", localPos);
            }
        }

        if (tag.m_128425_("TileX", 99)) {
            tag.m_128405_("TileX", tag.m_128451_("TileX") - lower.m_123341_());
        }
        if (tag.m_128425_("TileY", 99)) {
            tag.m_128405_("TileY", tag.m_128451_("TileY") - lower.m_123342_());
        }
        if (tag.m_128425_("TileZ", 99)) {
            tag.m_128405_("TileZ", tag.m_128451_("TileZ") - lower.m_123343_());
        }
    }

    /**
     * The JSON uses version 3, has no generation infos, and is rotatable, mirrorable and blocking.
     * LegacyStructureTraits.parse reads rotatable and mirrorable from it, and hostNbt takes
     * customData.modernExportId as the sign that the NBT is the host's own.
     */
    private static String defaultStructureJson(String exportId) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 3);
        root.add("generationInfos", new JsonArray());
        root.addProperty("rotatable", true);
        root.addProperty("mirrorable", true);
        root.addProperty("blocking", true);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("authors", "Example Author");
        metadata.addProperty("comment", "Exported by the Recurrent Complex 1.20.1 command bridge as a modern compatibility .rcst.");
        root.add("metadata", metadata);

        JsonObject customData = new JsonObject();
        customData.addProperty("modernExportId", exportId);
        root.add("customData", customData);
        return GSON.toJson(root);
    }

    /**
     * "ruins/tower" gives "tower"; an id without a slash is returned whole.
     */
    private static String displayId(String exportId) {
        int slash = exportId.lastIndexOf('/');
        return slash >= 0 ? exportId.substring(slash + 1) : exportId;
    }

    /**
     * volume is the selection's block count; the other two counts are sizes of the captured lists.
     */
    public record Result(Path path, String exportId, LegacyStructure structure, long volume, int blockEntities, int entities) {
    }
}
