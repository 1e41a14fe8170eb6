/*
 * Reads legacy world-script definitions out of a structure's block-entity data and turns them into
 * immutable typed records: maze generators, structure generators, world-data holders and weighted
 * command lists. The structure-level parse walks every stored block entity, and the per-entity
 * parse resolves where its script data lives. addScripts and addScript then recurse through nested
 * "multi" lists, carrying the combined environment matcher and the block entity's trigger settings
 * down to each leaf. Each leaf is classified by its script id, or failing that by which keys it
 * holds, and handed to a reader for that kind.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class LegacyWorldScriptParser
{
    private LegacyWorldScriptParser()
    {
    }

    /**
     * Returns an empty list when the structure's world data has no "tileEntities" list. Otherwise
     * it concatenates each block entity's scripts in list order and returns an unmodifiable copy.
     */
    public static List<Script> parse(LegacyStructure structure)
    {
        if (!structure.worldData().m_128425_("tileEntities", 9))
            return List.of();

        List<Script> scripts = new ArrayList<>();
        ListTag tileEntities = structure.worldData().m_128437_("tileEntities", 10);
        for (int i = 0; i < tileEntities.size(); i++)
            scripts.addAll(parse(tileEntities.m_128728_(i)));
        return List.copyOf(scripts);
    }

    public static List<Script> parse(CompoundTag blockEntity)
    {
        // The coordinates are the block entity's own stored position. Every script found below it
        // shares that position and the one set of trigger settings read from the top-level tag.
        BlockPos localPos = new BlockPos(blockEntity.m_128451_("x"), blockEntity.m_128451_("y"), blockEntity.m_128451_("z"));
        String blockEntityId = blockEntity.m_128461_("id");
        // Script data may be nested under a "script" compound. If it is not, the block entity tag
        // itself is treated as the script root.
        CompoundTag scriptRoot = blockEntity.m_128425_("script", 10) ? blockEntity.m_128469_("script") : blockEntity;
        TriggerSettings triggerSettings = triggerSettings(blockEntity);
        List<Script> scripts = new ArrayList<>();
        addScripts(scripts, blockEntityId, localPos, triggerSettings, scriptRoot, "");
        return List.copyOf(scripts);
    }

    private static void addScripts(List<Script> scripts, String blockEntityId, BlockPos localPos, TriggerSettings triggerSettings, CompoundTag scriptRoot, String inheritedEnvironmentMatcher)
    {
        // The matcher from enclosing "multi" levels is combined with this root's own matcher
        // before any entry is read, so nesting builds a conjunction.
        String environmentMatcher = combinedEnvironmentMatcher(inheritedEnvironmentMatcher, scriptRoot.m_128461_("environmentMatcher"));
        // With a "scripts" list, each entry is dispatched by its "id". Without one, the root is a
        // single script whose kind is guessed from its keys.
        if (scriptRoot.m_128425_("scripts", 9))
        {
            ListTag scriptList = scriptRoot.m_128437_("scripts", 10);
            for (int i = 0; i < scriptList.size(); i++)
            {
                CompoundTag entry = scriptList.m_128728_(i);
                String scriptId = entry.m_128461_("id");
                CompoundTag scriptData = entry.m_128425_("script", 10) ? entry.m_128469_("script") : entry;
                // A "multi" entry combines its own matcher in addScripts; any other entry combines it here.
                String entryEnvironmentMatcher = "multi".equals(normalize(scriptId))
                        ? environmentMatcher
                        : combinedEnvironmentMatcher(environmentMatcher, scriptData.m_128461_("environmentMatcher"));
                addScript(scripts, blockEntityId, localPos, triggerSettings, scriptId, scriptData, entryEnvironmentMatcher);
            }
        }
        else
            addScript(scripts, blockEntityId, localPos, triggerSettings, inferredScriptId(scriptRoot), scriptRoot, environmentMatcher);
    }

    public static boolean hasSupportedGeneratorScript(CompoundTag blockEntity)
    {
        return parse(blockEntity).stream()
                .anyMatch(script -> script instanceof MazeScript || script instanceof StructureScript);
    }

    public static boolean hasSupportedScript(CompoundTag blockEntity)
    {
        return parse(blockEntity).stream()
                .anyMatch(script -> script instanceof MazeScript
                        || script instanceof StructureScript
                        || script instanceof HolderScript
                        || script instanceof CommandScript);
    }

    /**
     * The branches are checked in order, and an explicit id or a telltale key both select a
     * branch. Data holding both "mazeID" and "structures" therefore becomes a maze script. Data
     * matching no branch adds nothing. Only command and holder scripts receive the environment
     * matcher. A "multi" recurses back into addScripts with this data as the new root.
     */
    private static void addScript(List<Script> scripts, String blockEntityId, BlockPos localPos, TriggerSettings triggerSettings, String scriptId, CompoundTag scriptData, String environmentMatcher)
    {
        String normalizedId = normalize(scriptId);
        if ("multi".equals(normalizedId))
            addScripts(scripts, blockEntityId, localPos, triggerSettings, scriptData, environmentMatcher);
        else if ("mazegen".equals(normalizedId) || scriptData.m_128425_("mazeID", 8))
            scripts.add(readMazeScript(blockEntityId, localPos, triggerSettings, scriptData));
        else if ("strucgen".equals(normalizedId) || scriptData.m_128425_("structureListID", 8) || scriptData.m_128425_("structures", 9))
            scripts.add(readStructureScript(blockEntityId, localPos, triggerSettings, scriptData));
        else if ("command".equals(normalizedId) || scriptData.m_128425_("commands", 9) || scriptData.m_128425_("Command", 8))
            scripts.add(readCommandScript(blockEntityId, localPos, scriptData, triggerSettings, environmentMatcher));
        else if ("holder".equals(normalizedId) || scriptData.m_128425_("worldData", 10))
            scripts.add(readHolderScript(blockEntityId, localPos, scriptData, triggerSettings, environmentMatcher));
    }

    private static MazeScript readMazeScript(String blockEntityId, BlockPos localPos, TriggerSettings triggerSettings, CompoundTag script)
    {
        // When "roomSize" is absent the default size is 3×5×3. A stored array is zero-padded or
        // truncated to three values.
        int[] roomSize = fixedIntArray(script, "roomSize", 3, new int[]{3, 5, 3});
        List<RoomArea> roomAreas = new ArrayList<>();
        // Room areas come from the first source that yields any: the "mazeComponent" areas, then
        // the "rooms" areas, then a box built from "roomNumbers".
        if (script.m_128425_("mazeComponent", 10))
            readMazeComponentAreas(script.m_128469_("mazeComponent"), roomAreas);
        if (roomAreas.isEmpty() && script.m_128425_("rooms", 10))
            readAreaList(script.m_128469_("rooms").m_128437_("areas", 10), roomAreas);
        if (roomAreas.isEmpty() && script.m_128425_("roomNumbers", 11))
        {
            // "roomNumbers" gives room counts, turned into an inclusive index box from 0. For
            // example {4,2,3} gives max (3,1,2), and a count of 0 or less clamps to 0.
            int[] roomNumbers = fixedIntArray(script, "roomNumbers", 3, new int[]{1, 1, 1});
            roomAreas.add(new RoomArea(true, 0, 0, 0, Math.max(0, roomNumbers[0] - 1), Math.max(0, roomNumbers[1] - 1), Math.max(0, roomNumbers[2] - 1)));
        }
        // Blocked areas are appended as subtractive entries after the positive areas. If they are
        // the only areas, the list is non-empty, so no default room is added.
        if (script.m_128425_("blockedRoomAreas", 9))
            readBlockedLegacyAreas(script.m_128437_("blockedRoomAreas", 10), roomAreas);
        // With no area at all, the maze falls back to a single room at (0,0,0).
        if (roomAreas.isEmpty())
            roomAreas.add(RoomArea.single(0, 0, 0));
        return new MazeScript(blockEntityId, localPos, triggerSettings, script.m_128461_("mazeID"), blockPos(script, "structureShift"),
                roomSize[0], roomSize[1], roomSize[2], List.copyOf(roomAreas));
    }

    private static void readMazeComponentAreas(CompoundTag mazeComponent, List<RoomArea> roomAreas)
    {
        // "roomArea" is preferred. "rooms" is read only when "roomArea" produced nothing.
        readAreaContainer(mazeComponent, "roomArea", roomAreas);
        if (roomAreas.isEmpty())
            readAreaContainer(mazeComponent, "rooms", roomAreas);
    }

    /**
     * Accepts either a list of areas stored directly under the key, or a compound holding an
     * "areas" list. Any other shape adds nothing.
     */
    private static void readAreaContainer(CompoundTag parent, String key, List<RoomArea> roomAreas)
    {
        if (parent.m_128425_(key, 9))
        {
            readAreaList(parent.m_128437_(key, 10), roomAreas);
            return;
        }
        if (!parent.m_128425_(key, 10))
            return;
        CompoundTag areaContainer = parent.m_128469_(key);
        if (areaContainer.m_128425_("areas", 9))
            readAreaList(areaContainer.m_128437_("areas", 10), roomAreas);
    }

    private static void readAreaList(ListTag areas, List<RoomArea> roomAreas)
    {
        for (int i = 0; i < areas.size(); i++)
        {
            CompoundTag area = areas.m_128728_(i);
            // Corners are read from "minCoord" or "maxCoord" when present as int arrays, otherwise
            // from "min" or "max". A missing corner becomes (0,0,0).
            int[] min = intArray(area, "minCoord", "min", 3);
            int[] max = intArray(area, "maxCoord", "max", 3);
            // An area counts as additive unless it carries an explicit "additive" value that is
            // false.
            roomAreas.add(new RoomArea(!area.m_128425_("additive", 99) || area.m_128471_("additive"),
                    min[0], min[1], min[2], max[0], max[1], max[2]));
        }
    }

    private static void readBlockedLegacyAreas(ListTag areas, List<RoomArea> roomAreas)
    {
        for (int i = 0; i < areas.size(); i++)
        {
            CompoundTag area = areas.m_128728_(i);
            int[] min = intArray(area, "minCoord", "min", 3);
            int[] max = intArray(area, "maxCoord", "max", 3);
            roomAreas.add(new RoomArea(false, min[0], min[1], min[2], max[0], max[1], max[2]));
        }
    }

    private static StructureScript readStructureScript(String blockEntityId, BlockPos localPos, TriggerSettings triggerSettings, CompoundTag script)
    {
        // Simple mode defaults to true when no "simpleMode" value is stored.
        boolean simpleMode = !script.m_128425_("simpleMode", 1) || script.m_128471_("simpleMode");
        List<String> structureNames = new ArrayList<>();
        if (script.m_128425_("structures", 9))
        {
            ListTag structures = script.m_128437_("structures", 8);
            for (int i = 0; i < structures.size(); i++)
                structureNames.add(structures.m_128778_(i));
        }
        // Rotation and mirror stay null when absent, so a consumer can tell "not set" apart from 0
        // or false.
        Integer rotation = script.m_128425_("structureRotation", 99) ? script.m_128451_("structureRotation") : null;
        Boolean mirror = script.m_128425_("structureMirror", 99) ? script.m_128471_("structureMirror") : null;
        return new StructureScript(blockEntityId, localPos, triggerSettings, simpleMode, script.m_128461_("structureListID"), List.copyOf(structureNames),
                blockPos(script, "structureShift"), script.m_128461_("front"), rotation, mirror);
    }

    private static HolderScript readHolderScript(String blockEntityId, BlockPos localPos, CompoundTag script, TriggerSettings triggerSettings, String environmentMatcher)
    {
        return new HolderScript(blockEntityId, localPos, triggerSettings, environmentMatcher,
                script.m_128425_("worldData", 10) ? script.m_128469_("worldData").m_6426_() : new CompoundTag(),
                blockPos(script, "origin"), script.m_128461_("selfID"), script.m_128425_("selfMeta", 99) ? (int) script.m_128445_("selfMeta") : 0);
    }

    private static CommandScript readCommandScript(String blockEntityId, BlockPos localPos, CompoundTag script, TriggerSettings triggerSettings, String environmentMatcher)
    {
        List<CommandEntry> entries = new ArrayList<>();
        // A "commands" list wins over a single "Command" string. The single form gets a null
        // weight, which CommandEntry.effectiveWeight treats as 1.0.
        if (script.m_128425_("commands", 9))
        {
            ListTag commands = script.m_128437_("commands", 10);
            for (int i = 0; i < commands.size(); i++)
            {
                CompoundTag command = commands.m_128728_(i);
                entries.add(new CommandEntry(command.m_128461_("command"), commandWeight(command)));
            }
        }
        else if (script.m_128425_("Command", 8))
            entries.add(new CommandEntry(script.m_128461_("Command"), null));
        return new CommandScript(blockEntityId, localPos, triggerSettings, environmentMatcher, List.copyOf(entries));
    }
    /**
     * Spawn triggering is on unless explicitly disabled, while both redstone flags are off unless
     * explicitly set.
     */
    public static TriggerSettings triggerSettings(CompoundTag blockEntity)
    {
        boolean spawnTriggerable = !blockEntity.m_128425_("spawnTriggerable", 99) || blockEntity.m_128471_("spawnTriggerable");
        boolean redstoneTriggerable = blockEntity.m_128425_("redstoneTriggerable", 99) && blockEntity.m_128471_("redstoneTriggerable");
        boolean redstoneTriggered = blockEntity.m_128425_("redstoneTriggered", 99) && blockEntity.m_128471_("redstoneTriggered");
        return new TriggerSettings(spawnTriggerable, redstoneTriggerable, redstoneTriggered);
    }

    /**
     * Numeric tag types are tried in a fixed order: the double and float forms are taken as-is,
     * and the percentage form is scaled. Any other numeric type is read through the double getter.
     * An absent weight returns null, so the entry falls back to the default weight.
     */
    private static Double commandWeight(CompoundTag command)
    {
        if (command.m_128425_("weight", 6))
            return command.m_128459_("weight");
        if (command.m_128425_("weight", 5))
            return (double) command.m_128457_("weight");
        // Integer weights are stored as percentages
        if (command.m_128425_("weight", 3))
            return command.m_128451_("weight") * 0.01;
        if (command.m_128425_("weight", 99))
            return command.m_128459_("weight");
        return null;
    }

    /**
     * Null or blank sides drop out after trimming, so only two non-blank matchers are joined. For
     * example, " a " and "b" give "(a) & (b)". The parentheses keep each side's own operators
     * grouped.
     */
    private static String combinedEnvironmentMatcher(String parent, String child)
    {
        String normalizedParent = parent == null ? "" : parent.trim();
        String normalizedChild = child == null ? "" : child.trim();
        if (normalizedParent.isBlank())
            return normalizedChild;
        if (normalizedChild.isBlank())
            return normalizedParent;
        return "(" + normalizedParent + ") & (" + normalizedChild + ")";
    }

    private static BlockPos blockPos(CompoundTag tag, String prefix)
    {
        // Reads three ints named after the prefix, e.g. "structureShift_x", "structureShift_y" and
        // "structureShift_z".
        return new BlockPos(tag.m_128451_(prefix + "_x"), tag.m_128451_(prefix + "_y"), tag.m_128451_(prefix + "_z"));
    }

    /**
     * The fallback key is used only when the preferred key is not stored as an int array. Either
     * way the result has exactly the requested length.
     */
    private static int[] intArray(CompoundTag tag, String preferredKey, String fallbackKey, int length)
    {
        if (tag.m_128425_(preferredKey, 11))
            return fixedIntArray(tag, preferredKey, length, new int[length]);
        return fixedIntArray(tag, fallbackKey, length, new int[length]);
    }

    private static int[] fixedIntArray(CompoundTag tag, String key, int length, int[] fallback)
    {
        // A stored array is copied into a fresh zero-filled array of the requested length. For
        // example, {7} becomes {7,0,0} and {1,2,3,4} becomes {1,2,3}. The fallback is only copied,
        // never returned itself.
        int[] values = tag.m_128425_(key, 11) ? tag.m_128465_(key) : fallback;
        int[] fixed = new int[length];
        System.arraycopy(values, 0, fixed, 0, Math.min(values.length, fixed.length));
        return fixed;
    }

    /**
     * Used only for a root without a "scripts" list, and it mirrors the key tests in addScript. It
     * never yields "holder": holder data is recognised by its "worldData" key instead. An empty id
     * leaves classification entirely to those key tests.
     */
    private static String inferredScriptId(CompoundTag scriptRoot)
    {
        if (scriptRoot.m_128425_("mazeID", 8))
            return "mazeGen";
        if (scriptRoot.m_128425_("structureListID", 8) || scriptRoot.m_128425_("structures", 9))
            return "strucGen";
        if (scriptRoot.m_128425_("commands", 9) || scriptRoot.m_128425_("Command", 8))
            return "command";
        return "";
    }

    private static String normalize(String value)
    {
        // Makes id comparisons case- and whitespace-insensitive. For example, " MazeGen " matches
        // "mazegen". Null becomes "".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Sealed so that consumers can switch exhaustively over the four script kinds. The default
     * trigger accessors simply read the shared TriggerSettings.
     */
    public sealed interface Script
            permits MazeScript, StructureScript, HolderScript, CommandScript
    {
        String blockEntityId();

        BlockPos localPos();

        TriggerSettings triggerSettings();

        default boolean spawnTriggerable()
        {
            return triggerSettings().spawnTriggerable();
        }

        default boolean redstoneTriggerable()
        {
            return triggerSettings().redstoneTriggerable();
        }
    }

    public record TriggerSettings(boolean spawnTriggerable, boolean redstoneTriggerable, boolean redstoneTriggered)
    {
    }

    public record MazeScript(
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            String mazeId,
            BlockPos structureShift,
            int roomSizeX,
            int roomSizeY,
            int roomSizeZ,
            List<RoomArea> roomAreas
    ) implements Script
    {
        public MazeScript
        {
            // Replaces the caller's list with an unmodifiable copy, so later changes to the source
            // list do not reach the record.
            roomAreas = List.copyOf(roomAreas);
        }
    }

    public record StructureScript(
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            boolean simpleMode,
            String structureListId,
            List<String> structureNames,
            BlockPos structureShift,
            String front,
            Integer structureRotation,
            Boolean structureMirror
    ) implements Script
    {
        public StructureScript
        {
            structureNames = List.copyOf(structureNames);
        }
    }

    public record HolderScript(
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            String environmentMatcher,
            CompoundTag worldData,
            BlockPos origin,
            String selfBlockId,
            int selfMetadata
    ) implements Script
    {
        public HolderScript
        {
            // The world data is passed through m_6426_ again here, so every construction path
            // stores that result. A null matcher is normalised to "".
            worldData = worldData.m_6426_();
            environmentMatcher = environmentMatcher == null ? "" : environmentMatcher;
        }
    }

    public record CommandScript(
            String blockEntityId,
            BlockPos localPos,
            TriggerSettings triggerSettings,
            String environmentMatcher,
            List<CommandEntry> entries
    ) implements Script
    {
        public CommandScript
        {
            environmentMatcher = environmentMatcher == null ? "" : environmentMatcher;
            entries = List.copyOf(entries);
        }
    }

    public record CommandEntry(String command, Double weight)
    {
        public double effectiveWeight()
        {
            // A null weight counts as 1.0. This is the case for the single "Command" form and for
            // entries without a usable weight.
            return weight != null ? weight : 1.0;
        }
    }

    public record RoomArea(boolean additive, int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
    {
        /**
         * Each axis is reordered so that min is at most max, whatever order the corners were
         * stored in. For example, minX 5 and maxX 2 become 2..5.
         */
        public RoomArea
        {
            int normalizedMinX = Math.min(minX, maxX);
            int normalizedMaxX = Math.max(minX, maxX);
            int normalizedMinY = Math.min(minY, maxY);
            int normalizedMaxY = Math.max(minY, maxY);
            int normalizedMinZ = Math.min(minZ, maxZ);
            int normalizedMaxZ = Math.max(minZ, maxZ);
            minX = normalizedMinX;
            maxX = normalizedMaxX;
            minY = normalizedMinY;
            maxY = normalizedMaxY;
            minZ = normalizedMinZ;
            maxZ = normalizedMaxZ;
        }

        public static RoomArea single(int x, int y, int z)
        {
            return new RoomArea(true, x, y, z, x, y, z);
        }
    }
}
