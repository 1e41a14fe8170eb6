/*
 * Tests sapling generation metadata, written with LegacyStructureMetadataEditor as a sapling type
 * and a pattern name, and parsed into a pattern of slots. The first test fills each slot of a dark
 * oak 2x2 pattern in a map-backed world. It checks that the pattern matches only at the filled
 * anchor and only while every slot holds its sapling, then checks how a quarter turn moves the
 * slots and the spawn shift. The second test checks the single pattern, a sapling type the parser
 * does not accept, and JSON with no sapling section.
 */
package elvinor.reccomplex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class LegacySaplingGenerationInfoTest
{
    private static LegacySaplingGenerationInfo parse(String json)
    {
        return LegacySaplingGenerationInfo.parse(new LegacyStructure("test", "test", json, new CompoundTag()));
    }

    @Test
    void twoByTwoPatternMatchesAndTransforms()
    {
        JsonObject root = LegacyStructureMetadataEditor.setSaplingGeneration(new JsonObject(), "dark_oak", "2x2");
        // Shift (1, 0, 2); a clockwise quarter turn maps (x, z) to (-z, x), giving the (-2, 0, 1)
        // checked below.
        LegacyStructureMetadataEditor.setFirstSaplingOrDecorationSpawnShift(root, 1, 0, 2);
        LegacySaplingGenerationInfo info = parse(root.toString());
        assertTrue(info.supported());
        // Complexity equals the slot count: 4 for 2x2, and 1 for the single pattern.
        assertEquals(4, info.complexity());
        assertTrue(info.pattern().slots().stream().allMatch(slot -> slot.delete() && slot.saplingType() == LegacySaplingGenerationInfo.SaplingType.DARK_OAK));

        BlockState air = Blocks.f_50016_.m_49966_();
        // Positions missing from the map read as the state held in air.
        Map<BlockPos, BlockState> world = new HashMap<>();
        BlockPos origin = new BlockPos(10, 64, 10);
        for (LegacySaplingGenerationInfo.Slot slot : info.pattern().slots())
            world.put(origin.m_121955_(slot.localPos()), Blocks.f_50751_.m_49966_());
        assertTrue(info.pattern().matches(pos -> world.getOrDefault(pos, air), origin));
        // A second anchor, derived from origin with (1, 0, 0), does not match, so the match is
        // tied to the anchor whose slots were filled.
        assertFalse(info.pattern().matches(pos -> world.getOrDefault(pos, air), origin.m_7918_(1, 0, 0)));
        // Origin is slot (0, 0, 0), so overwriting it leaves three of four slots matching, and the
        // pattern then fails: every slot must hold its sapling.
        world.put(origin, Blocks.f_50746_.m_49966_());
        assertFalse(info.pattern().matches(pos -> world.getOrDefault(pos, air), origin));

        // Turned a quarter in a 3 by 3 footprint, cell (x, z) goes to (2 - z, x); the shift only turns.
        Set<BlockPos> turned = info.pattern().transformed(LegacyPlacementTransform.CLOCKWISE_90, 3, 3).slots().stream()
                .map(LegacySaplingGenerationInfo.Slot::localPos).collect(Collectors.toSet());
        // The slots are (0,0), (0,1), (1,0) and (1,1); for example (0, 0) goes to (2, 0) and (1,
        // 1) goes to (1, 1).
        assertEquals(Set.of(new BlockPos(1, 0, 0), new BlockPos(2, 0, 0), new BlockPos(1, 0, 1), new BlockPos(2, 0, 1)), turned);
        assertEquals(new BlockPos(-2, 0, 1), info.transformedSpawnShift(LegacyPlacementTransform.CLOCKWISE_90));

        assertEquals(Optional.of(LegacySaplingGenerationInfo.SaplingType.DARK_OAK), LegacySaplingGenerationInfo.SaplingType.fromState(Blocks.f_50751_.m_49966_()));
        assertEquals(Optional.empty(), LegacySaplingGenerationInfo.SaplingType.fromState(air));
    }

    @Test
    void singleAndUnreadablePatterns()
    {
        LegacySaplingGenerationInfo single = parse(LegacyStructureMetadataEditor.setSaplingGeneration(new JsonObject(), "birch", "single").toString());
        assertEquals(1, single.complexity());
        assertEquals(BlockPos.f_121853_, single.pattern().slots().get(0).localPos());

        // The editor output is changed as text so the type reads cherry, which the parser rejects:
        // generation is still present, but unsupported and with warnings.
        LegacySaplingGenerationInfo unreadable = parse(LegacyStructureMetadataEditor.setSaplingGeneration(new JsonObject(), "oak", "2x2").toString()
                .replace("$[type]=oak", "$[type]=cherry"));
        assertTrue(unreadable.saplingGenerationPresent());
        assertFalse(unreadable.supported());
        assertFalse(unreadable.warnings().isEmpty());
        // An empty object has no sapling section at all, so nothing is present.
        assertFalse(parse("{}").saplingGenerationPresent());
    }
}
