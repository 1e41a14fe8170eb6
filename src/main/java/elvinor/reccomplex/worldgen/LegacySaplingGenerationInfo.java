/*
 * Reads the sapling entry of a legacy structure.json into a record of a presence flag, a weight, a
 * spawn shift, a slot pattern and warnings. parse finds the first sapling entry, reads weight and
 * shift with defaults, and builds the Pattern through pattern, coord and getBoolean. Every failure
 * path ends in missing. One warnings list is filled during parse and then copied into the record,
 * so later additions to it do not reach the record. Callers check supported, turn pattern and
 * shift with a LegacyPlacementTransform, and test the turned Pattern against a BlockStateSampler
 * at an origin.
 */
package elvinor.reccomplex.worldgen;

import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getArray;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getDouble;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getInt;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getObject;
import static elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.getString;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sapling generation metadata from a legacy structure.json. parse never throws. On any problem it
 * returns an instance with saplingGenerationPresent false, or an empty pattern, and the reason in
 * warnings.
 */
public record LegacySaplingGenerationInfo(boolean saplingGenerationPresent, double generationWeight, BlockPos spawnShift,
                                          Pattern pattern, List<String> warnings) {

    public LegacySaplingGenerationInfo {
        // A null shift becomes BlockPos.f_121853_ and a null pattern an empty one, so supported,
        // complexity and the transforms need no null checks.
        spawnShift = spawnShift == null ? BlockPos.f_121853_ : spawnShift;
        pattern = pattern == null ? new Pattern(List.of()) : pattern;
        // List.copyOf freezes the list and rejects a null list or null elements.
        warnings = List.copyOf(warnings);
    }

    /**
     * An unreadable pattern is left empty, so it never matches and the entry is unsupported.
     */
    public boolean supported() {
        // A present entry whose pattern was emptied still counts as unsupported, which matters
        // because an empty Pattern matches everywhere.
        return saplingGenerationPresent && !pattern.slots().isEmpty();
    }

    /**
     * The slot count: a single sapling is 1, a 2x2 square 4.
     */
    public int complexity() {
        return pattern.slots().size();
    }

    /**
     * The shift turned with the transform but not moved by the footprint, the counterpart of
     * Pattern.transformed.
     */
    public BlockPos transformedSpawnShift(LegacyPlacementTransform transform) {
        return transform.local(spawnShift, 1, 1);
    }

    /**
     * Only the first object entry whose "type" equals "sapling" (case-insensitive) is read.
     */
    public static LegacySaplingGenerationInfo parse(LegacyStructure structure) {
        List<String> warnings = new ArrayList<>();
        try {
            // Malformed JSON or a non-object root throws a RuntimeException here, which the catch
            // turns into a warning.
            JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
            JsonArray generationInfos = getArray(root, "generationInfos");
            if (generationInfos == null) {
                return missing(warnings, "structure.json has no generationInfos array");
            }
            for (JsonElement element : generationInfos) {
                // Non-object elements are skipped, and a missing "type" reads as "", which never
                // equals "sapling".
                if (!element.isJsonObject() || !"sapling".equalsIgnoreCase(getString(element.getAsJsonObject(), "type", ""))) {
                    continue;
                }
                JsonObject generationInfo = getObject(element.getAsJsonObject(), "generationInfo");
                if (generationInfo == null) {
                    // Returns at once rather than looking on for a later sapling entry.
                    return missing(warnings, "sapling generation entry has no generationInfo object");
                }
                // Pattern problems go into the same warnings, and the entry is still reported
                // present, so supported is what rejects it.
                Pattern pattern = pattern(getObject(generationInfo, "pattern"), warnings);
                // Defaults are weight 1.0 and a shift of 0 on each axis.
                return new LegacySaplingGenerationInfo(true,
                        getDouble(generationInfo, "generationWeight", 1.0D),
                        new BlockPos(getInt(generationInfo, "spawnShiftX", 0),
                                getInt(generationInfo, "spawnShiftY", 0),
                                getInt(generationInfo, "spawnShiftZ", 0)),
                        pattern,
                        warnings);
            }
            // Reached when no element qualifies, including an empty generationInfos array.
            return missing(warnings, "structure.json has no sapling generation entry");
        } catch (RuntimeException e) {
            return missing(warnings, "could not parse legacy sapling generation metadata: " + e.getMessage());
        }
    }

    private static LegacySaplingGenerationInfo missing(List<String> warnings, String warning) {
        warnings.add(warning);
        // Weight 0.0 and an empty pattern, so supported is false.
        return new LegacySaplingGenerationInfo(false, 0.0D, BlockPos.f_121853_, new Pattern(List.of()), warnings);
    }

    /**
     * The editor's pattern{ingredients, pattern}: each area names an ingredient and spans
     * minCoord..maxCoord; additive areas add slots, others remove them. Any area this cannot read
     * empties the whole pattern, since a partial pattern would match where it should not.
     */
    private static Pattern pattern(JsonObject pattern, List<String> warnings) {
        // putIfAbsent keeps the first ingredient for a repeated id, and ingredients without an id
        // share the key "".
        Map<String, JsonObject> ingredients = new HashMap<>();
        JsonArray ingredientArray = getArray(pattern, "ingredients");
        for (JsonElement element : ingredientArray == null ? new JsonArray() : ingredientArray) {
            if (element.isJsonObject()) {
                ingredients.putIfAbsent(getString(element.getAsJsonObject(), "id", ""), element.getAsJsonObject());
            }
        }
        // Keyed by position so later areas overwrite or remove earlier cells. LinkedHashMap keeps
        // first-insertion order; a re-added cell keeps its place but takes the new type. Example:
        // an additive oak area [0,0,0]..[1,0,1] gives 4 slots, and a later non-additive area
        // [1,0,1]..[1,0,1] leaves 3.
        Map<BlockPos, Slot> slots = new LinkedHashMap<>();
        JsonArray areas = getArray(pattern, "pattern");
        for (JsonElement element : areas == null ? new JsonArray() : areas) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject area = element.getAsJsonObject();
            // An area without "identifier" looks up "", the key of any id-less ingredient.
            JsonObject ingredient = ingredients.get(getString(area, "identifier", ""));
            if (ingredient == null) {
                warnings.add("sapling pattern area uses unknown ingredient '" + getString(area, "identifier", "") + "'");
                return new Pattern(List.of());
            }
            Optional<SaplingType> type = SaplingType.fromExpression(getString(ingredient, "blockExpression", ""));
            if (type.isEmpty()) {
                warnings.add("unsupported sapling block expression '" + getString(ingredient, "blockExpression", "") + "'");
                return new Pattern(List.of());
            }
            int[] min = coord(area, "minCoord");
            int[] max = coord(area, "maxCoord");
            // Each axis runs from the smaller to the larger bound, so minCoord [1,0,0] with
            // maxCoord [0,0,1] still covers x 0..1 and z 0..1, four cells.
            for (int x = Math.min(min[0], max[0]); x <= Math.max(min[0], max[0]); x++) {
                for (int y = Math.min(min[1], max[1]); y <= Math.max(min[1], max[1]); y++) {
                    for (int z = Math.min(min[2], max[2]); z <= Math.max(min[2], max[2]); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        // "additive" defaults to true when absent.
                        if (getBoolean(area, "additive", true)) {
                            slots.put(pos, new Slot(pos, type.get(), getBoolean(ingredient, "delete", false)));
                        } else {
                            slots.remove(pos);
                        }
                    }
                }
            }
        }
        // The empty pattern is still returned; the warning only records why supported will be
        // false.
        if (slots.isEmpty()) {
            warnings.add("sapling pattern has no slots");
        }
        return new Pattern(new ArrayList<>(slots.values()));
    }

    /**
     * An [x, y, z] array; missing or non-numeric parts are 0.
     */
    private static int[] coord(JsonObject area, String key) {
        JsonArray array = getArray(area, key);
        int[] values = new int[3];
        // Entries past the third are ignored and short arrays keep trailing zeros: [2] gives [2,
        // 0, 0].
        for (int i = 0; array != null && i < Math.min(3, array.size()); i++) {
            JsonElement element = array.get(i);
            values[i] = element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber() ? element.getAsInt() : 0;
        }
        return values;
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        // A non-boolean primitive goes through Boolean.parseBoolean of its string form, so 1 or
        // "yes" reads false.
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    public enum SaplingType {
        OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, DARK_OAK;

        /**
         * The switch names every constant, so it needs no default branch.
         */
        public Block block() {
            return switch (this) {
                case OAK -> Blocks.f_50746_;
                case SPRUCE -> Blocks.f_50747_;
                case BIRCH -> Blocks.f_50748_;
                case JUNGLE -> Blocks.f_50749_;
                case ACACIA -> Blocks.f_50750_;
                case DARK_OAK -> Blocks.f_50751_;
            };
        }

        /**
         * Returns the first type in declaration order whose block passes m_60713_ on the state;
         * otherwise empty.
         */
        public static Optional<SaplingType> fromState(BlockState state) {
            for (SaplingType type : values()) {
                if (state.m_60713_(type.block())) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }

        /**
         * Reads the editor's "id=sapling & $[type]=dark_oak", spaces and case ignored.
         */
        static Optional<SaplingType> fromExpression(String expression) {
            // Example: " ID = Sapling & $[type] = Dark_Oak " normalizes to
            // "id=sapling&$[type]=dark_oak" and matches DARK_OAK. Reordered terms or extra clauses
            // match nothing.
            String normalized = expression.replaceAll("\\s", "").toLowerCase(Locale.ROOT);
            for (SaplingType type : values()) {
                if (normalized.equals("id=sapling&$[type]=" + type.name().toLowerCase(Locale.ROOT))) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }
    }

    public record Pattern(List<Slot> slots) {
        public Pattern {
            slots = List.copyOf(slots);
        }

        /**
         * Slot positions are cells of the structure's width by length footprint, moved as the
         * structure's own blocks are.
         */
        public Pattern transformed(LegacyPlacementTransform transform, int width, int length) {
            // Only positions move; each slot keeps its type and delete flag.
            return new Pattern(slots.stream()
                    .map(slot -> new Slot(transform.local(slot.localPos(), width, length), slot.saplingType(), slot.delete()))
                    .toList());
        }

        public boolean matches(LegacyWorldgenPlacement.BlockStateSampler sampler, BlockPos origin) {
            // Each slot's position is added to origin with m_121955_, and every slot must hold its
            // type's block. An empty slot list passes allMatch, hence the emptiness check in
            // supported.
            return slots.stream().allMatch(slot -> sampler.blockState(origin.m_121955_(slot.localPos())).m_60713_(slot.saplingType().block()));
        }
    }

    /**
     * delete comes from the ingredient's "delete" flag, false when absent.
     */
    public record Slot(BlockPos localPos, SaplingType saplingType, boolean delete) {
    }
}
