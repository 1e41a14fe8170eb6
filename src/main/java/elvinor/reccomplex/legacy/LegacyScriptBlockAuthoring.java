/*
 * Builds and edits RC script marker blocks for server-side commands. Most editing methods read the
 * marker's current parsed scripts and trigger flags and build a fresh legacy tag with
 * commandMarker or structureMarker; setTrigger patches the existing tag instead. Each passes its
 * tag to apply, which places the marker block, imports the tag into its LegacyScriptBlockEntity
 * and pushes an undo entry to LegacyUndoManager. A per-player map remembers a chosen target
 * position for later use. Outcomes come back as a Result with a success flag and a message, not as
 * exceptions.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.block.RCBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyScriptBlockAuthoring
{
    public static final int DEFAULT_LOOK_RANGE = 128;

    /**
     * Per-player target positions keyed by UUID. It is a concurrent map, so callers on different
     * threads can read and write it, and it cannot hold null keys or values.
     */
    private static final Map<UUID, BlockPos> GUI_TARGETS = new ConcurrentHashMap<>();

    private LegacyScriptBlockAuthoring()
    {
    }

    public static Optional<BlockPos> target(UUID playerId)
    {
        return Optional.ofNullable(GUI_TARGETS.get(playerId));
    }

    public static BlockPos targetOrDefault(ServerPlayer player)
    {
        // Uses the stored target when one exists. Otherwise it derives a position on the fly from
        // player.m_20183_() offset by player.m_6350_(), without storing it.
        return target(player.m_20148_()).orElseGet(() -> player.m_20183_().m_121945_(player.m_6350_()));
    }

    public static void setTarget(UUID playerId, BlockPos pos)
    {
        // Null ids or positions are silently ignored, since the concurrent map would reject them.
        // The stored value is pos.m_7949_(), not the caller's own object.
        if (playerId != null && pos != null)
            GUI_TARGETS.put(playerId, pos.m_7949_());
    }

    /**
     * Only reports and never changes the world. An unloaded chunk is a failure, while a loaded
     * position without a marker is still an ok result with an explanatory message.
     */
    public static Result show(ServerLevel level, BlockPos pos)
    {
        if (!isChunkLoaded(level, pos))
            return Result.fail("Target chunk is not loaded at " + pos.m_123344_() + ".");
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof LegacyScriptBlockEntity script)
            return Result.ok(summary(script, pos));
        return Result.ok("No RC script marker at " + pos.m_123344_() + ".");
    }

    /**
     * Replaces every existing command entry with this single one at weight 1.0. Trigger flags
     * already on the marker are carried over through triggerSettings.
     */
    public static Result setCommand(ServerLevel level, UUID playerId, BlockPos pos, String command)
    {
        String trimmed = command == null ? "" : command.trim();
        if (trimmed.isBlank())
            return Result.fail("Command must not be blank.");
        return apply(level, playerId, pos, RCBlocks.WEIGHTED_COMMAND_BLOCK.get(),
                commandMarker(List.of(new CommandSpec(trimmed, 1.0D)), triggerSettings(level, pos)),
                "RC command script marker");
    }

    /**
     * Appends to the entries already on the marker rather than replacing them. If the position
     * holds no command script, the list starts empty, so a structure marker there is rewritten as
     * a command marker holding only the new entry.
     */
    public static Result addCommand(ServerLevel level, UUID playerId, BlockPos pos, double weight, String command)
    {
        String trimmed = command == null ? "" : command.trim();
        if (trimmed.isBlank())
            return Result.fail("Command must not be blank.");
        if (!Double.isFinite(weight) || weight < 0.0D)
            return Result.fail("Command weight must be a non-negative finite number.");

        List<CommandSpec> commands = new ArrayList<>();
        currentCommandSpecs(level, pos).ifPresent(commands::addAll);
        commands.add(new CommandSpec(trimmed, weight));
        return apply(level, playerId, pos, RCBlocks.WEIGHTED_COMMAND_BLOCK.get(),
                commandMarker(commands, triggerSettings(level, pos)), "RC command script marker");
    }

    public static Result clearCommand(ServerLevel level, UUID playerId, BlockPos pos)
    {
        // Requires a parsed command script but not a non-empty one. Clearing an already-cleared
        // marker therefore succeeds again.
        if (currentCommandSpecs(level, pos).isEmpty())
            return Result.fail("No command script marker at " + pos.m_123344_() + ".");
        // Writes a command marker with an empty commands list. The marker block stays in place
        // with its trigger flags; only its entries are removed.
        return apply(level, playerId, pos, RCBlocks.WEIGHTED_COMMAND_BLOCK.get(),
                commandMarker(List.of(), triggerSettings(level, pos)), "RC command script marker clear");
    }

    public static Result setStructure(ServerLevel level, UUID playerId, BlockPos pos, String childId, Predicate<String> childExists)
    {
        String trimmed = childId == null ? "" : childId.trim();
        if (trimmed.isBlank())
            return Result.fail("Child structure id must not be blank.");
        // A null predicate skips the existence check entirely.
        if (childExists != null && !childExists.test(trimmed))
            return Result.fail("Child structure '" + trimmed + "' is not loadable.");

        // A fresh marker starts with shift BlockPos.f_121853_, front north, rotation 0 and no
        // mirror. An existing one keeps its shift, front, rotation and mirror, and only the child
        // id changes.
        StructureSpec existing = currentStructureSpec(level, pos).orElse(new StructureSpec(trimmed, BlockPos.f_121853_, "north", 0, false));
        StructureSpec updated = new StructureSpec(trimmed, existing.shift(), existing.front(), existing.rotation(), existing.mirror());
        return apply(level, playerId, pos, RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)), "RC structure spawner marker");
    }

    public static Result shiftStructure(ServerLevel level, UUID playerId, BlockPos pos, int x, int y, int z)
    {
        Optional<StructureSpec> existing = currentStructureSpec(level, pos);
        if (existing.isEmpty())
            return Result.fail("No simple structure spawner marker at " + pos.m_123344_() + ". Use /rc script struc set first.");
        StructureSpec spec = existing.get();
        // The shift is replaced outright, not added to the old value. Shifting by (1,0,0) twice
        // leaves it at (1,0,0).
        StructureSpec updated = new StructureSpec(spec.childId(), new BlockPos(x, y, z), spec.front(), spec.rotation(), spec.mirror());
        return apply(level, playerId, pos, RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)), "RC structure spawner shift");
    }

    public static Result frontStructure(ServerLevel level, UUID playerId, BlockPos pos, String front)
    {
        String normalizedFront = normalizeFront(front);
        if (normalizedFront.isBlank())
            return Result.fail("Front must be north, east, south, or west.");
        Optional<StructureSpec> existing = currentStructureSpec(level, pos);
        if (existing.isEmpty())
            return Result.fail("No simple structure spawner marker at " + pos.m_123344_() + ". Use /rc script struc set first.");
        StructureSpec spec = existing.get();
        StructureSpec updated = new StructureSpec(spec.childId(), spec.shift(), normalizedFront, spec.rotation(), spec.mirror());
        return apply(level, playerId, pos, RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)), "RC structure spawner front");
    }

    public static Result transformStructure(ServerLevel level, UUID playerId, BlockPos pos, int rotation, boolean mirror)
    {
        // Rejected here even though StructureSpec would wrap the value with floorMod, so a typed 5
        // fails instead of silently becoming 1.
        if (rotation < 0 || rotation > 3)
            return Result.fail("Rotation must be between 0 and 3.");
        Optional<StructureSpec> existing = currentStructureSpec(level, pos);
        if (existing.isEmpty())
            return Result.fail("No simple structure spawner marker at " + pos.m_123344_() + ". Use /rc script struc set first.");
        StructureSpec spec = existing.get();
        StructureSpec updated = new StructureSpec(spec.childId(), spec.shift(), spec.front(), rotation, mirror);
        return apply(level, playerId, pos, RCBlocks.SPAWN_SCRIPT.get(),
                structureMarker(updated, triggerSettings(level, pos)), "RC structure spawner transform");
    }

    public static Result setTrigger(ServerLevel level, UUID playerId, BlockPos pos, Trigger trigger, boolean value)
    {
        Optional<CompoundTag> current = currentLegacyTag(level, pos);
        if (current.isEmpty())
            return Result.fail("No RC script marker at " + pos.m_123344_() + ".");

        CompoundTag tag = current.get();
        // SPAWN writes spawnTriggerable and REDSTONE writes redstoneTriggerable. The other flag
        // and the script contents stay as they are in the tag.
        tag.m_128379_(trigger == Trigger.SPAWN ? "spawnTriggerable" : "redstoneTriggerable", value);
        // Turning redstone triggering off also resets redstoneTriggered, so no pending redstone
        // state is left behind.
        if (trigger == Trigger.REDSTONE && !value)
            tag.m_128379_("redstoneTriggered", false);
        // Keeps the weighted command block when that is the current block; any other marker is
        // rewritten with the spawn script block.
        Block block = level.m_8055_(pos).m_60713_(RCBlocks.WEIGHTED_COMMAND_BLOCK.get())
                ? RCBlocks.WEIGHTED_COMMAND_BLOCK.get()
                : RCBlocks.SPAWN_SCRIPT.get();
        return apply(level, playerId, pos, block, tag, "RC script trigger update");
    }

    public static Result clearMarker(ServerLevel level, UUID playerId, BlockPos pos)
    {
        if (!isChunkLoaded(level, pos))
            return Result.fail("Target chunk is not loaded at " + pos.m_123344_() + ".");
        // Refuses any block that is not a marker, so this never overwrites ordinary blocks.
        if (!(level.m_7702_(pos) instanceof LegacyScriptBlockEntity))
            return Result.fail("No RC script marker at " + pos.m_123344_() + ".");

        LegacyUndoManager.CaptureTarget target = LegacyUndoManager.INSTANCE.captureTarget(level);
        // The replacement goes through the capture target so the change can be undone. The undo
        // entry is pushed only after the block change succeeds.
        if (!target.setBlock(pos, Blocks.f_50016_.m_49966_()))
            return Result.fail("Failed to clear script marker at " + pos.m_123344_() + ".");
        LegacyUndoManager.INSTANCE.push(playerId, target.entry("RC script marker clear"));
        return Result.ok("Cleared RC script marker at " + pos.m_123344_() + ".");
    }

    public static CompoundTag commandMarker(List<CommandSpec> commands, TriggerSettings triggers)
    {
        // The inner script tag gets id "command" and one entry per spec with "command" and
        // "weight". An empty list yields an empty "commands" list.
        CompoundTag script = new CompoundTag();
        script.m_128359_("id", "command");
        ListTag list = new ListTag();
        for (CommandSpec command : commands)
        {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("command", command.command());
            entry.m_128347_("weight", command.weight());
            list.add(entry);
        }
        script.m_128365_("commands", list);

        CompoundTag root = root("reccomplex:weighted_command_block", script, triggers);
        return root;
    }

    public static CompoundTag structureMarker(StructureSpec spec, TriggerSettings triggers)
    {
        CompoundTag script = new CompoundTag();
        script.m_128359_("id", "strucGen");
        script.m_128379_("simpleMode", true);
        ListTag structures = new ListTag();
        // Simple mode stores exactly one child id in the "structures" list.
        structures.add(StringTag.m_129297_(spec.childId()));
        script.m_128365_("structures", structures);
        script.m_128405_("structureShift_x", spec.shift().m_123341_());
        script.m_128405_("structureShift_y", spec.shift().m_123342_());
        script.m_128405_("structureShift_z", spec.shift().m_123343_());
        // An unrecognised front falls back to "north". Rotation is wrapped with floorMod, so -1
        // becomes 3 and 5 becomes 1.
        script.m_128359_("front", normalizeFront(spec.front()).isBlank() ? "north" : normalizeFront(spec.front()));
        script.m_128405_("structureRotation", Math.floorMod(spec.rotation(), 4));
        script.m_128379_("structureMirror", spec.mirror());

        return root("reccomplex:spawn_script", script, triggers);
    }

    private static CompoundTag root(String id, CompoundTag script, TriggerSettings triggers)
    {
        // Wraps a script tag with the block-entity id and the three trigger flags. The x, y and z
        // fields are always written as 0, whatever the marker's position.
        CompoundTag root = new CompoundTag();
        root.m_128359_("id", id);
        root.m_128365_("script", script.m_6426_());
        root.m_128379_("spawnTriggerable", triggers.spawnTriggerable());
        root.m_128379_("redstoneTriggerable", triggers.redstoneTriggerable());
        root.m_128379_("redstoneTriggered", triggers.redstoneTriggered());
        root.m_128405_("x", 0);
        root.m_128405_("y", 0);
        root.m_128405_("z", 0);
        return root;
    }

    private static Result apply(ServerLevel level, UUID playerId, BlockPos pos, Block block, CompoundTag legacy, String undoLabel)
    {
        if (!isChunkLoaded(level, pos))
            return Result.fail("Target chunk is not loaded at " + pos.m_123344_() + ".");
        BlockState current = level.m_8055_(pos);
        // Only a state for which m_60795_() is true, or an existing marker, may be written. Other
        // blocks are never overwritten.
        if (!current.m_60795_() && !(level.m_7702_(pos) instanceof LegacyScriptBlockEntity))
            return Result.fail("Target block at " + pos.m_123344_() + " is not air or an existing RC script marker.");

        LegacyUndoManager.CaptureTarget target = LegacyUndoManager.INSTANCE.captureTarget(level);
        // Rewriting the same marker block changes nothing (false); its block entity takes the new data.
        if (!target.setBlock(pos, block.m_49966_()) && !current.m_60713_(block))
            return Result.fail("Failed to place script marker block at " + pos.m_123344_() + ".");

        // Re-reads the block entity after placement because the block set above may have created a
        // new one.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof LegacyScriptBlockEntity script)
        {
            // The tag is imported before markBlockUpdated and the undo push, so both see the new
            // data. An undo entry is recorded only on this successful path.
            script.importLegacy(legacy);
            target.markBlockUpdated(pos);
            LegacyUndoManager.INSTANCE.push(playerId, target.entry(undoLabel));
            return Result.ok(summary(script, pos));
        }
        return Result.fail("Placed block did not create an RC script block entity at " + pos.m_123344_() + ".");
    }

    private static Optional<List<CommandSpec>> currentCommandSpecs(ServerLevel level, BlockPos pos)
    {
        // Returns the first command script among the parsed scripts, using each entry's
        // effectiveWeight. It is empty when there is no marker or no command script.
        return currentScripts(level, pos).flatMap(scripts -> {
            for (LegacyWorldScriptParser.Script script : scripts)
            {
                if (script instanceof LegacyWorldScriptParser.CommandScript commandScript)
                    return Optional.of(commandScript.entries().stream().map(entry -> new CommandSpec(entry.command(), entry.effectiveWeight())).toList());
            }
            return Optional.empty();
        });
    }

    private static Optional<StructureSpec> currentStructureSpec(ServerLevel level, BlockPos pos)
    {
        return currentScripts(level, pos).flatMap(scripts -> {
            for (LegacyWorldScriptParser.Script script : scripts)
            {
                if (script instanceof LegacyWorldScriptParser.StructureScript structureScript)
                {
                    // The child is the first structure name, or the structure list id when there
                    // are no names. Scripts whose child resolves to blank are skipped and the next
                    // one is tried.
                    String child = structureScript.structureNames().isEmpty() ? structureScript.structureListId() : structureScript.structureNames().get(0);
                    if (child == null || child.isBlank())
                        continue;
                    return Optional.of(new StructureSpec(child, structureScript.structureShift(),
                            normalizeFront(structureScript.front()).isBlank() ? "north" : normalizeFront(structureScript.front()),
                            structureScript.structureRotation() == null ? 0 : structureScript.structureRotation(),
                            structureScript.structureMirror() != null && structureScript.structureMirror()));
                }
            }
            return Optional.empty();
        });
    }

    private static Optional<List<LegacyWorldScriptParser.Script>> currentScripts(ServerLevel level, BlockPos pos)
    {
        // Parses whatever legacy tag the marker exposes. The result is empty only when no marker
        // block entity exists at the position.
        return currentLegacyTag(level, pos).map(LegacyWorldScriptParser::parse);
    }

    private static Optional<CompoundTag> currentLegacyTag(ServerLevel level, BlockPos pos)
    {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof LegacyScriptBlockEntity script)
            return Optional.of(script.legacyRuntimeBlockEntity());
        return Optional.empty();
    }

    private static TriggerSettings triggerSettings(ServerLevel level, BlockPos pos)
    {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof LegacyScriptBlockEntity script)
            return new TriggerSettings(script.spawnTriggerable(), script.redstoneTriggerable(), script.redstoneTriggered());
        // Defaults for a position with no marker yet: spawn-triggerable on, redstone off and not
        // triggered.
        return new TriggerSettings(true, false, false);
    }

    private static String summary(LegacyScriptBlockEntity script, BlockPos pos)
    {
        List<LegacyWorldScriptParser.Script> scripts = LegacyWorldScriptParser.parse(script.legacyRuntimeBlockEntity());
        StringBuilder builder = new StringBuilder("RC script marker at ").append(pos.m_123344_())
                .append(": id=").append(script.legacyBlockEntityId())
                .append(", scripts=").append(scripts.size())
                .append(", spawn=").append(script.spawnTriggerable())
                .append(", redstone=").append(script.redstoneTriggerable());
        // Only the first parsed script adds details, either a command entry count or the structure
        // child, shift, front, rotation and mirror. Further scripts only count toward "scripts=".
        scripts.stream().findFirst().ifPresent(first -> {
            if (first instanceof LegacyWorldScriptParser.CommandScript command)
                builder.append(", command entries=").append(command.entries().size());
            else if (first instanceof LegacyWorldScriptParser.StructureScript structure)
                builder.append(", child=").append(structure.structureNames().isEmpty() ? structure.structureListId() : structure.structureNames().get(0))
                        .append(", shift=").append(structure.structureShift().m_123344_())
                        .append(", front=").append(structure.front().isBlank() ? "north" : structure.front())
                        .append(", rotate=").append(structure.structureRotation() == null ? 0 : structure.structureRotation())
                        .append(", mirror=").append(structure.structureMirror() != null && structure.structureMirror());
        });
        return builder.toString();
    }

    private static boolean isChunkLoaded(ServerLevel level, BlockPos pos)
    {
        // Converts block coordinates to chunk coordinates with floorDiv, so x = -1 maps to chunk
        // -1, not 0. A null from m_7131_ is treated as not loaded.
        return level.m_7726_().m_7131_(Math.floorDiv(pos.m_123341_(), 16), Math.floorDiv(pos.m_123343_(), 16)) != null;
    }

    private static String normalizeFront(String front)
    {
        // Trims and lower-cases with Locale.ROOT, so " North" becomes "north". Any other value
        // becomes "", which callers treat as invalid or as north.
        String normalized = front == null ? "" : front.trim().toLowerCase(Locale.ROOT);
        return switch (normalized)
        {
            case "north", "east", "south", "west" -> normalized;
            default -> "";
        };
    }

    public enum Trigger
    {
        SPAWN,
        REDSTONE
    }

    /**
     * Callers inspect success and show the message; none of the authoring methods throws to report
     * a failure.
     */
    public record Result(boolean success, String message)
    {
        public static Result ok(String message)
        {
            return new Result(true, message);
        }

        public static Result fail(String message)
        {
            return new Result(false, message);
        }
    }

    public record CommandSpec(String command, double weight)
    {
        public CommandSpec
        {
            command = command == null ? "" : command.trim();
            // A NaN, infinite or negative weight silently becomes 1.0. Callers wanting an error,
            // as addCommand does, must check before constructing.
            weight = Double.isFinite(weight) && weight >= 0.0D ? weight : 1.0D;
        }
    }

    public record StructureSpec(String childId, BlockPos shift, String front, int rotation, boolean mirror)
    {
        public StructureSpec
        {
            childId = childId == null ? "" : childId.trim();
            shift = shift == null ? BlockPos.f_121853_ : shift.m_7949_();
            // Normalizes the same way as the tag writers: an invalid front becomes north, and the
            // rotation is wrapped into 0 to 3.
            front = normalizeFront(front).isBlank() ? "north" : normalizeFront(front);
            rotation = Math.floorMod(rotation, 4);
        }
    }

    public record TriggerSettings(boolean spawnTriggerable, boolean redstoneTriggerable, boolean redstoneTriggered)
    {
    }
}
