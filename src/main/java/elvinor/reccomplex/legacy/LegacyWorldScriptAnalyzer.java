/*
 * Scans a legacy structure's saved block entities for world scripts and condenses them into a
 * Summary. analyze walks each block entity, counts the ones that look like script blocks and
 * tallies trigger flags reported by LegacyWorldScriptParser. It then picks a script root and
 * either walks that root's "scripts" list or infers an id for the root itself. Each candidate goes
 * to analyzeScript, which sorts maze and structure generators into shared accumulating lists
 * through readMazeScript and readStructureScript. Missing fields are filled with zeros or empty
 * values.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class LegacyWorldScriptAnalyzer {
    private LegacyWorldScriptAnalyzer() {
    }

    /**
     * Makes one pass over the block entities and gathers every count and generator list along the
     * way; the result holds no reference to the lists built here.
     */
    public static Summary analyze(LegacyStructure structure) {
        // Without a list-typed tileEntities entry there is nothing to scan, so every count is zero
        // and both generator lists are empty.
        if (!structure.worldData().m_128425_("tileEntities", 9)) {
            return Summary.empty();
        }

        ListTag tileEntities = structure.worldData().m_128437_("tileEntities", 10);
        List<MazeScript> mazeScripts = new ArrayList<>();
        List<StructureScript> structureScripts = new ArrayList<>();
        int scriptBlockEntities = 0;
        int worldScripts = 0;
        int redstoneTriggerableScripts = 0;
        int spawnDisabledScripts = 0;

        for (int i = 0; i < tileEntities.size(); i++) {
            CompoundTag blockEntity = tileEntities.m_128728_(i);
            String blockEntityId = normalize(blockEntity.m_128461_("id"));
            // This marker count is separate from worldScripts. An entity can match by id and still
            // yield no classified script, and a plain entity whose data carries generator keys
            // adds a world script without counting as a marker.
            boolean scriptLikeBlockEntity = isScriptBlockEntity(blockEntityId) || blockEntity.m_128425_("script", 10);
            if (scriptLikeBlockEntity) {
                scriptBlockEntities++;
            }
            // The trigger counters come from the parser, not from the classification below, so
            // they need not agree with worldScripts.
            for (LegacyWorldScriptParser.Script script : LegacyWorldScriptParser.parse(blockEntity)) {
                if (script.redstoneTriggerable()) {
                    redstoneTriggerableScripts++;
                }
                if (!script.spawnTriggerable()) {
                    spawnDisabledScripts++;
                }
            }

            // Script data may sit in a nested "script" compound or directly on the block entity;
            // both layouts are read through the same root.
            CompoundTag scriptRoot = blockEntity.m_128425_("script", 10)
                    ? blockEntity.m_128469_("script")
                    : blockEntity;
            // A "scripts" list yields one candidate per entry, with the id taken from the outer
            // entry and the data possibly wrapped in its own "script" compound. Without such a
            // list, the root alone is one candidate whose id is inferred from its keys.
            if (scriptRoot.m_128425_("scripts", 9)) {
                ListTag scripts = scriptRoot.m_128437_("scripts", 10);
                for (int scriptIndex = 0; scriptIndex < scripts.size(); scriptIndex++) {
                    CompoundTag scriptEntry = scripts.m_128728_(scriptIndex);
                    String scriptId = scriptEntry.m_128461_("id");
                    CompoundTag scriptData = scriptEntry.m_128425_("script", 10)
                            ? scriptEntry.m_128469_("script")
                            : scriptEntry;
                    if (analyzeScript(blockEntityId, scriptId, scriptData, mazeScripts, structureScripts)) {
                        worldScripts++;
                    }
                }
            } else if (analyzeScript(blockEntityId, inferredScriptId(scriptRoot), scriptRoot, mazeScripts, structureScripts)) {
                worldScripts++;
            }
        }

        // List.copyOf hands out unmodifiable snapshots, so callers cannot change the Summary's
        // lists.
        return new Summary(scriptBlockEntities, worldScripts, redstoneTriggerableScripts, spawnDisabledScripts, List.copyOf(mazeScripts), List.copyOf(structureScripts));
    }

    /**
     * Mazes are checked first, so data carrying both mazeID and structureListID counts only as a
     * maze. Any other non-blank id, such as "command", still counts as a world script but adds no
     * list entry. Example: the id " MazeGen " normalizes to "mazegen" and matches.
     */
    private static boolean analyzeScript(String blockEntityId, String scriptId, CompoundTag scriptData, List<MazeScript> mazeScripts, List<StructureScript> structureScripts) {
        String normalizedScriptId = normalize(scriptId);
        if ("mazegen".equals(normalizedScriptId) || scriptData.m_128425_("mazeID", 8)) {
            mazeScripts.add(readMazeScript(blockEntityId, scriptData));
            return true;
        }
        if ("strucgen".equals(normalizedScriptId) || scriptData.m_128425_("structureListID", 8) || scriptData.m_128425_("structures", 9)) {
            structureScripts.add(readStructureScript(blockEntityId, scriptData));
            return true;
        }
        return !normalizedScriptId.isBlank();
    }

    private static MazeScript readMazeScript(String blockEntityId, CompoundTag script) {
        // Room size is always three ints: a short array is padded with zeros and a long one is
        // cut.
        int[] roomSize = fixedIntArray(script, "roomSize", 3);
        int[] shift = shift(script);
        CompoundTag mazeComponent = script.m_128425_("mazeComponent", 10)
                ? script.m_128469_("mazeComponent")
                : new CompoundTag();
        int roomAreaCount = countRoomAreas(mazeComponent);
        // Exits stored on the maze component take precedence. The script-level mazeExits list is
        // used only when the component has no exits list; with neither, the count is 0.
        int exitCount = mazeComponent.m_128425_("exits", 9)
                ? mazeComponent.m_128437_("exits", 10).size()
                : (script.m_128425_("mazeExits", 9) ? script.m_128437_("mazeExits", 10).size() : 0);

        return new MazeScript(
                blockEntityId,
                script.m_128461_("mazeID"),
                roomSize[0],
                roomSize[1],
                roomSize[2],
                shift[0],
                shift[1],
                shift[2],
                roomAreaCount,
                exitCount
        );
    }

    private static StructureScript readStructureScript(String blockEntityId, CompoundTag script) {
        // simpleMode defaults to true when no byte-typed flag is stored, so only an explicitly
        // stored false turns it off.
        boolean simpleMode = !script.m_128425_("simpleMode", 1) || script.m_128471_("simpleMode");
        int[] shift = shift(script);
        List<String> structureNames = new ArrayList<>();
        if (script.m_128425_("structures", 9)) {
            // The names are read as a list of strings, one per entry.
            ListTag structures = script.m_128437_("structures", 8);
            for (int i = 0; i < structures.size(); i++) {
                structureNames.add(structures.m_128778_(i));
            }
        }

        return new StructureScript(
                blockEntityId,
                simpleMode,
                script.m_128461_("structureListID"),
                List.copyOf(structureNames),
                shift[0],
                shift[1],
                shift[2]
        );
    }

    /**
     * The roomArea layout wins. If roomArea exists but has no areas list, the rooms layout is
     * tried before falling back to 0.
     */
    private static int countRoomAreas(CompoundTag mazeComponent) {
        if (mazeComponent.m_128425_("roomArea", 10)) {
            CompoundTag roomArea = mazeComponent.m_128469_("roomArea");
            if (roomArea.m_128425_("areas", 9)) {
                return roomArea.m_128437_("areas", 10).size();
            }
        }
        if (mazeComponent.m_128425_("rooms", 10)) {
            CompoundTag rooms = mazeComponent.m_128469_("rooms");
            if (rooms.m_128425_("areas", 9)) {
                return rooms.m_128437_("areas", 10).size();
            }
        }
        return 0;
    }

    private static int[] fixedIntArray(CompoundTag tag, String key, int length) {
        // Example: a stored [4, 5] with length 3 gives [4, 5, 0], and [1, 2, 3, 4] gives [1, 2,
        // 3]. A missing or non-int-array key gives all zeros.
        int[] values = tag.m_128425_(key, 11) ? tag.m_128465_(key) : new int[0];
        int[] fixed = new int[length];
        System.arraycopy(values, 0, fixed, 0, Math.min(values.length, fixed.length));
        return fixed;
    }

    /**
     * Each axis is read from its own key, so a partial shift still yields three values.
     */
    private static int[] shift(CompoundTag tag) {
        return new int[]{
                tag.m_128451_("structureShift_x"),
                tag.m_128451_("structureShift_y"),
                tag.m_128451_("structureShift_z")
        };
    }

    /**
     * The mixed-case ids still match in analyzeScript because it normalizes them. The empty result
     * makes analyzeScript return false, so that root adds no world script.
     */
    private static String inferredScriptId(CompoundTag scriptRoot) {
        if (scriptRoot.m_128425_("mazeID", 8)) {
            return "mazeGen";
        }
        if (scriptRoot.m_128425_("structureListID", 8) || scriptRoot.m_128425_("structures", 9)) {
            return "strucGen";
        }
        // As in the parser: a command root counts as a world script, so natural generation does
        // not run it once per complemented chunk.
        if (scriptRoot.m_128425_("commands", 9) || scriptRoot.m_128425_("Command", 8)) {
            return "command";
        }
        return "";
    }

    /**
     * Substring matching lets namespaced or prefixed ids match in both the underscore and joined
     * spellings.
     */
    private static boolean isScriptBlockEntity(String blockEntityId) {
        String normalized = normalize(blockEntityId);
        return normalized.contains("rcspawnscript")
                || normalized.contains("spawn_script")
                || normalized.contains("spawncommand")
                || normalized.contains("spawn_command")
                || normalized.contains("mazegenerator")
                || normalized.contains("maze_generator")
                || normalized.contains("structuregenerator")
                || normalized.contains("structure_generator")
                || normalized.contains("weightedcommandblock")
                || normalized.contains("weighted_command_block");
    }

    private static String normalize(String value) {
        // Mapping null to an empty string lets the blank checks and contains calls run without
        // null checks.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public record Summary(
            int scriptBlockEntities,
            int worldScripts,
            int redstoneTriggerableScripts,
            int spawnDisabledScripts,
            List<MazeScript> mazeScripts,
            List<StructureScript> structureScripts
    ) {
        /**
         * Returned when the structure has no tileEntities list.
         */
        private static Summary empty() {
            return new Summary(0, 0, 0, 0, List.of(), List.of());
        }

        /**
         * Only maze and structure generators count here; command-only scripts never require the
         * legacy generator.
         */
        public boolean requiresLegacyGenerator() {
            return !mazeScripts.isEmpty() || !structureScripts.isEmpty();
        }

        public int mazeGeneratorCount() {
            return mazeScripts.size();
        }

        public int structureGeneratorCount() {
            return structureScripts.size();
        }

        public String summaryText() {
            // "none" appears only when both counts are zero. With markers but no classified
            // scripts, the text still begins with "0 script(s)", for example "0 script(s), 1
            // script block entity marker(s)".
            if (worldScripts == 0 && scriptBlockEntities == 0) {
                return "none";
            }
            List<String> parts = new ArrayList<>();
            parts.add(worldScripts + " script(s)");
            if (!mazeScripts.isEmpty()) {
                parts.add(mazeScripts.size() + " maze generator(s): " + mazeIds());
            }
            if (!structureScripts.isEmpty()) {
                parts.add(structureScripts.size() + " structure generator(s)");
            }
            if (redstoneTriggerableScripts > 0) {
                parts.add(redstoneTriggerableScripts + " redstone-triggerable script(s)");
            }
            if (spawnDisabledScripts > 0) {
                parts.add(spawnDisabledScripts + " spawn-disabled script(s)");
            }
            if (scriptBlockEntities > 0) {
                parts.add(scriptBlockEntities + " script block entity marker(s)");
            }
            return String.join(", ", parts);
        }

        /**
         * Blank and null ids are dropped. Duplicates are removed case-sensitively, but sorting
         * ignores case, so ["b", "A", "b"] gives "A, b". When no id is left, the text is
         * "<unknown>".
         */
        private String mazeIds() {
            return mazeScripts.stream()
                    .map(MazeScript::mazeId)
                    .filter(id -> id != null && !id.isBlank())
                    .distinct()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("<unknown>");
        }
    }

    /**
     * Holds one maze generator. Room size and shift default to 0 on absent axes, and the counts
     * come from countRoomAreas and the exit lookup.
     */
    public record MazeScript(
            String blockEntityId,
            String mazeId,
            int roomSizeX,
            int roomSizeY,
            int roomSizeZ,
            int shiftX,
            int shiftY,
            int shiftZ,
            int roomAreaCount,
            int exitCount
    ) {
    }

    /**
     * Holds one structure generator. The names list is unmodifiable and empty when no structures
     * list is stored.
     */
    public record StructureScript(
            String blockEntityId,
            boolean simpleMode,
            String structureListId,
            List<String> structureNames,
            int shiftX,
            int shiftY,
            int shiftZ
    ) {
    }
}
