/*
 * Finds and places redstone-triggerable script markers from a legacy structure's "tileEntities"
 * list. An entry qualifies only when the parser finds a supported script in it and its trigger
 * settings enable redstone. redstoneTriggerableMarkerPositions returns the stored positions as
 * they are, relative to the structure. placeRedstoneTriggerableMarkers applies an origin to them,
 * writes the chosen block state through a placement target and hands each entry to the new
 * LegacyScriptBlockEntity.
 */
package elvinor.reccomplex.block;

import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyRcInternalBlockPolicy;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyWorldScriptParser;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyScriptMarkerBlockPlacer {

    private LegacyScriptMarkerBlockPlacer() {
    }

    public static Set<BlockPos> redstoneTriggerableMarkerPositions(LegacyStructure structure) {
        if (!structure.worldData().m_128425_("tileEntities", 9)) {
            // A structure without the list yields an empty, immutable set.
            return Set.of();
        }

        // The HashSet merges entries that share the same x, y and z into one position.
        Set<BlockPos> positions = new HashSet<>();
        ListTag tileEntities = structure.worldData().m_128437_("tileEntities", 10);
        for (int i = 0; i < tileEntities.size(); i++) {
            CompoundTag legacy = tileEntities.m_128728_(i);
            if (isSupportedRedstoneScript(legacy)) {
                positions.add(new BlockPos(legacy.m_128451_("x"), legacy.m_128451_("y"), legacy.m_128451_("z")));
            }
        }
        return positions;
    }

    public static Result placeRedstoneTriggerableMarkers(
            LegacyStructure structure,
            LegacyPlacementTarget target,
            BlockPos origin,
            LegacyConversionReport report
    ) {
        if (!structure.worldData().m_128425_("tileEntities", 9)) {
            return new Result(0, 0);
        }

        int placed = 0;
        int skipped = 0;
        ListTag tileEntities = structure.worldData().m_128437_("tileEntities", 10);
        for (int i = 0; i < tileEntities.size(); i++) {
            CompoundTag legacy = tileEntities.m_128728_(i);
            if (!isSupportedRedstoneScript(legacy)) continue;

            BlockPos targetPos = origin.m_7918_(legacy.m_128451_("x"), legacy.m_128451_("y"), legacy.m_128451_("z"));
            // Positions the target refuses are dropped without counting as skipped; only a failed
            // setBlock or a missing script entity adds to skipped.
            if (!target.allowsWrite(targetPos)) continue;

            if (!target.setBlock(targetPos, blockStateForLegacy(legacy))) {
                skipped++;
                continue;
            }

            // Import comes after setBlock so the block entity the target created gets the legacy
            // data; when no LegacyScriptBlockEntity is there, the entry is reported and skipped.
            BlockEntity blockEntity = target.getBlockEntity(targetPos);
            if (blockEntity instanceof LegacyScriptBlockEntity script) {
                script.importLegacy(legacy);
                target.markBlockUpdated(targetPos);
                placed++;
            } else {
                report.recordUnresolvedNbt(
                        legacy.m_128461_("id"),
                        "placed redstone-triggerable RC script marker at " + targetPos.m_123344_()
                                + " but no modern script block entity was created"
                );
                skipped++;
            }
        }
        return new Result(placed, skipped);
    }

    private static boolean isSupportedRedstoneScript(CompoundTag legacy) {
        return LegacyWorldScriptParser.hasSupportedScript(legacy)
                && LegacyWorldScriptParser.triggerSettings(legacy).redstoneTriggerable();
    }

    public static BlockState blockStateForLegacy(CompoundTag legacy) {
        // Any id that does not normalize to one of the two weighted-command names gets the spawn
        // script block. A saved marker's "id" is its block entity type, so its own id comes first.
        String id = legacy.m_128425_("legacyBlockEntityId", 8) ? legacy.m_128461_("legacyBlockEntityId")
                : legacy.m_128425_("id", 8) ? legacy.m_128461_("id") : "";
        return usesWeightedCommandBlock(id)
                ? RCBlocks.WEIGHTED_COMMAND_BLOCK.get().m_49966_()
                : RCBlocks.SPAWN_SCRIPT.get().m_49966_();
    }

    public static boolean usesWeightedCommandBlock(String legacyId) {
        // An empty normalization result gives false, a match with either name gives true, and any
        // other normalized id gives false.
        return LegacyRcInternalBlockPolicy.normalizedInternalId(legacyId)
                .filter(normalized -> "reccomplex:spawn_command".equals(normalized)
                        || "reccomplex:weighted_command_block".equals(normalized))
                .map(ignored -> true)
                .orElse(false);
    }

    /**
     * placed counts imported markers; skipped counts failed writes and entries with no script
     * entity.
     */
    public record Result(int placed, int skipped) {
    }
}
