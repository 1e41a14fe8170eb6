/*
 * Scans every structure in a library and collects the structureList and mazeComponent entries from
 * each structure.json. These become one immutable index snapshot, built lazily. The two lookup
 * methods go through index(). index() compares the snapshot's stored epoch with the library's
 * global epoch and calls buildIndex again when they differ; buildIndex loads each id and hands it
 * to addEntries, which builds maze records through mazeComponent. List, maze and type ids are
 * trimmed and lower-cased both when stored and when looked up, so matching ignores case.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Finds the library structures that strucGen and mazeGen scripts draw from: those with a
 * "structureList" or a "mazeComponent" generation entry. The index is built on first use, not in
 * the constructor, and rebuilt after LegacyStructureLibrary.invalidateAllIndexes.
 */
public final class LegacyGeneratorStructureIndex
{
    private final LegacyStructureLibrary library;
    /**
     * Paired with cachedIndex. A snapshot is reused only while this equals
     * LegacyStructureLibrary.indexEpoch().
     */
    private volatile long cachedEpoch = -1;
    /**
     * Volatile so the unlocked fast path in index() sees a snapshot published by another thread.
     */
    private volatile Index cachedIndex;

    public LegacyGeneratorStructureIndex(LegacyStructureLibrary library)
    {
        this.library = library;
    }

    /**
     * A blank or unknown front gives every entry of the list. A north, east, south or west front
     * keeps the entries that face it already and those whose structure can rotate onto it. List
     * ids ignore case and surrounding spaces.
     */
    public List<StructureListEntry> structureListEntries(String listId, String front)
    {
        // Example: front " East" becomes "east", which counts as horizontal. A non-rotatable entry
        // with front "NORTH" is then dropped, and a rotatable one is kept. A front of "up" is not
        // horizontal, so every entry of the list is returned.
        String wanted = normalize(front);
        boolean horizontal = List.of("north", "east", "south", "west").contains(wanted);
        // Results keep the index order: library id order, then each structure's generationInfos
        // order. An unknown list id gives an empty list.
        return index().lists().stream()
                .filter(listed -> listed.listId().equals(normalize(listId)))
                .filter(listed -> !horizontal || listed.rotatable() || normalize(listed.entry().front()).equals(wanted))
                .map(ListedEntry::entry)
                .toList();
    }

    public List<MazeComponent> mazeComponents(String mazeId)
    {
        return index().mazes().stream()
                .filter(component -> component.mazeId().equals(normalize(mazeId)))
                .map(MazedComponent::component)
                .toList();
    }

    /**
     * Double-checked locking. The unlocked read serves the common case, and the recheck under the
     * lock makes concurrent callers that see a stale epoch build only once.
     */
    private Index index()
    {
        // The epoch is read before building and stored with the result. An invalidation during the
        // build therefore leaves an older epoch, and the next call rebuilds.
        long epoch = LegacyStructureLibrary.indexEpoch();
        Index cached = cachedIndex;
        if (cached != null && cachedEpoch == epoch)
            return cached;
        synchronized (this)
        {
            if (cachedIndex == null || cachedEpoch != epoch)
            {
                cachedIndex = buildIndex();
                cachedEpoch = epoch;
            }
            return cachedIndex;
        }
    }

    /**
     * Structures that fail to load or parse are skipped without notice.
     */
    private Index buildIndex()
    {
        List<ListedEntry> lists = new ArrayList<>();
        List<MazedComponent> mazes = new ArrayList<>();
        for (String id : library.availableIds())
        {
            try
            {
                // Each load gets a fresh report that is thrown away, so conversion notes from
                // indexing go nowhere.
                Optional<LegacyStructure> structure = library.load(id, new LegacyConversionReport());
                if (structure.isPresent())
                    addEntries(id, structure.get(), lists, mazes);
            }
            catch (Exception ignored)
            {
            }
        }
        // Unmodifiable copies, so callers' streams cannot alter the shared snapshot.
        return new Index(List.copyOf(lists), List.copyOf(mazes));
    }

    private static void addEntries(String structureId, LegacyStructure structure, List<ListedEntry> lists, List<MazedComponent> mazes)
    {
        // Exceptions here or in the readers below escape to buildIndex's catch. Entries of this
        // structure added before the failure stay in the lists.
        JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
        if (!root.has("generationInfos") || !root.get("generationInfos").isJsonArray())
            return;
        // Parsed once per structure. Every entry of that structure shares its rotatable and
        // mirrorable flags.
        LegacyStructureTraits traits = LegacyStructureTraits.parse(structure);
        for (JsonElement element : root.getAsJsonArray("generationInfos"))
        {
            if (!element.isJsonObject())
                continue;
            JsonObject entry = element.getAsJsonObject();
            // A missing generationInfo becomes an empty object, so every field takes its fallback:
            // ids "", shifts 0, front "NORTH", weight 1.
            JsonObject info = entry.has("generationInfo") && entry.get("generationInfo").isJsonObject()
                    ? entry.getAsJsonObject("generationInfo")
                    : new JsonObject();
            String type = normalize(getString(entry, "type", ""));
            if ("structurelist".equals(type))
            {
                lists.add(new ListedEntry(normalize(getString(info, "listID", "")), traits.rotatable(), new StructureListEntry(
                        structureId,
                        getString(info, "id", ""),
                        getInt(info, "spawnShiftX"),
                        getInt(info, "spawnShiftY"),
                        getInt(info, "spawnShiftZ"),
                        getString(info, "front", "NORTH"),
                        getDouble(info, "generationWeight"))));
            }
            else if ("mazecomponent".equals(type))
            {
                mazes.add(new MazedComponent(normalize(getString(info, "mazeID", "")), mazeComponent(structureId, traits, info)));
            }
        }
    }

    /**
     * "rooms" lists {x, y, z} objects (one room at 0, 0, 0 when absent or empty); the spans run
     * from 0 to the largest coordinate. Each "exits" object names a side; it is always open, or
     * closable by the side's variable when "variable" is true.
     */
    private static MazeComponent mazeComponent(String structureId, LegacyStructureTraits traits, JsonObject info)
    {
        List<Room> rooms = new ArrayList<>();
        if (info.has("rooms") && info.get("rooms").isJsonArray())
        {
            for (JsonElement element : info.getAsJsonArray("rooms"))
            {
                if (element.isJsonObject())
                {
                    JsonObject room = element.getAsJsonObject();
                    rooms.add(new Room(getInt(room, "x"), getInt(room, "y"), getInt(room, "z")));
                }
            }
        }
        // Guarantees the max() calls below have a value; getAsInt on an empty stream would throw.
        if (rooms.isEmpty())
            rooms.add(new Room(0, 0, 0));

        Set<MazeSide> alwaysOpen = EnumSet.noneOf(MazeSide.class);
        Set<MazeSide> variableClosed = EnumSet.noneOf(MazeSide.class);
        if (info.has("exits") && info.get("exits").isJsonArray())
        {
            for (JsonElement element : info.getAsJsonArray("exits"))
            {
                if (!element.isJsonObject())
                    continue;
                JsonObject exit = element.getAsJsonObject();
                for (MazeSide side : MazeSide.values())
                {
                    // Example: {"side": " east ", "variable": true} puts EAST in variableClosed. A
                    // side name matching no constant adds nothing.
                    if (side.name().equalsIgnoreCase(getString(exit, "side", "").trim()))
                        (getBoolean(exit, "variable") ? variableClosed : alwaysOpen).add(side);
                }
            }
        }

        // Spans are the largest coordinate plus one. Example: rooms (0,0,0) and (2,0,1) give spans
        // 3, 1, 2.
        return new MazeComponent(structureId, getString(info, "id", ""), traits.rotatable(), traits.mirrorable(), List.copyOf(rooms),
                rooms.stream().mapToInt(Room::x).max().getAsInt() + 1,
                rooms.stream().mapToInt(Room::y).max().getAsInt() + 1,
                rooms.stream().mapToInt(Room::z).max().getAsInt() + 1,
                getDouble(info, "generationWeight"), Set.copyOf(alwaysOpen), Set.copyOf(variableClosed));
    }

    private static String getString(JsonObject object, String key, String fallback)
    {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
    }

    /**
     * A primitive that is not numeric, such as "abc", throws NumberFormatException, which drops
     * the structure in buildIndex.
     */
    private static int getInt(JsonObject object, String key)
    {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : 0;
    }

    /**
     * A missing generationWeight counts as 1, as in the other generation entries.
     */
    private static double getDouble(JsonObject object, String key)
    {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsDouble() : 1.0D;
    }

    /**
     * Uses Gson's getAsBoolean, so the string "true" also counts. A missing or non-primitive value
     * is false.
     */
    private static boolean getBoolean(JsonObject object, String key)
    {
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }

    private static String normalize(String value)
    {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Clockwise order. North is -Z and east is +X.
     */
    public enum MazeSide
    {
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        private final int dx;
        private final int dz;

        MazeSide(int dx, int dz)
        {
            this.dx = dx;
            this.dz = dz;
        }

        public int dx()
        {
            return dx;
        }

        public int dz()
        {
            return dz;
        }

        /**
         * Relies on the clockwise constant order: NORTH (0) gives SOUTH (2), WEST (3) gives EAST
         * (1). Reordering the constants breaks this.
         */
        public MazeSide opposite()
        {
            return values()[(ordinal() + 2) % 4];
        }

        /**
         * The variable that closes this side of a maze component, e.g. "closed_north".
         */
        public String variableName()
        {
            return "closed_" + name().toLowerCase(Locale.ROOT);
        }
    }

    public record Room(int x, int y, int z)
    {
    }

    public record StructureListEntry(String structureId, String generationInfoId, int shiftX, int shiftY, int shiftZ, String front, double weight)
    {
    }

    /**
     * Rooms are local to the component; the spans are its size in rooms.
     */
    public record MazeComponent(String structureId, String generationInfoId, boolean rotatable, boolean mirrorable, List<Room> rooms,
                                int spanX, int spanY, int spanZ, double weight, Set<MazeSide> alwaysOpenSides, Set<MazeSide> variableClosedSides)
    {
    }

    /**
     * Carries the normalized list id and the structure's rotatable flag next to the public entry,
     * used only for filtering.
     */
    private record ListedEntry(String listId, boolean rotatable, StructureListEntry entry)
    {
    }

    private record MazedComponent(String mazeId, MazeComponent component)
    {
    }

    private record Index(List<ListedEntry> lists, List<MazedComponent> mazes)
    {
    }
}
