/*
 * Tests how LegacyNaturalGenerationInfo reads natural-generation metadata from a legacy
 * structure's JSON. The metadata is built either through LegacyStructureMetadataEditor calls or as
 * literal JSON, then wrapped in a LegacyStructure with empty NBT and parsed. The first test covers
 * the surface, underground and nether presets, an unknown placer preset, a generation entry of
 * another type, and text that is not JSON. The second test adds dimension rules in order: the
 * first rule that matches sets the weight, and a dimension preset on its own applies when no rules
 * are present.
 */
package elvinor.reccomplex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class LegacyNaturalGenerationInfoTest
{
    /**
     * The two fixed ids and the empty tag leave the JSON text as the only input that varies.
     */
    private static LegacyNaturalGenerationInfo parse(String json)
    {
        return LegacyNaturalGenerationInfo.parse(new LegacyStructure("test", "test", json, new CompoundTag()));
    }

    private static LegacyNaturalGenerationInfo edited(UnaryOperator<JsonObject> edit)
    {
        // Starts from an empty object and parses the editor's serialized output, so editor results
        // go through the same text path as stored files.
        return parse(edit.apply(new JsonObject()).toString());
    }

    @Test
    void editorPresetsParseAsSupported()
    {
        // Only the surface preset is given a category; the other two pass an empty string.
        LegacyNaturalGenerationInfo surface = edited(root -> LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(root, "rare"));
        LegacyNaturalGenerationInfo buried = edited(root -> LegacyStructureMetadataEditor.setNaturalUndergroundGeneration(root, ""));
        LegacyNaturalGenerationInfo nether = edited(root -> LegacyStructureMetadataEditor.setNaturalNetherSurfaceGeneration(root, ""));
        for (LegacyNaturalGenerationInfo info : List.of(surface, buried, nether))
        {
            // The placer preset name is reported as the failure message.
            assertTrue(info.naturalGenerationPresent() && info.placementSupported(), info.placerPreset());
            assertEquals(List.of(), info.warnings());
        }
        assertEquals("rare", surface.generationCategory());
        assertTrue(surface.placementFactors().get(0).kind().surfaceBased() && surface.placementFactors().get(0).rays().isEmpty());
        assertTrue(surface.waterBiomesExcluded());
        assertEquals(LegacyNaturalGenerationInfo.PlacementKind.STRUCTURE_HEIGHT,
                buried.placementFactors().get(0).rays().get(1).dynamicPosition());
        assertFalse(nether.placementKind().surfaceBased());
        assertEquals(2, nether.matchFactors().size());
        // Each preset weights its own dimension 1 and the other 0: surface is overworld only, and
        // nether is the nether only.
        assertEquals(1.0D, surface.dimensionWeight("minecraft:overworld"));
        assertEquals(0.0D, surface.dimensionWeight("minecraft:the_nether"));
        assertEquals(0.0D, nether.dimensionWeight("minecraft:overworld"));
        assertEquals(1.0D, nether.dimensionWeight("minecraft:the_nether"));

        // An unrecognized placerPreset still counts as natural generation, but it cannot be placed
        // and yields one warning.
        LegacyNaturalGenerationInfo unknown = parse("{\"generationInfos\":[{\"type\":\"natural\",\"generationInfo\":{\"placerPreset\":\"floating\"}}]}");
        assertTrue(unknown.naturalGenerationPresent());
        assertFalse(unknown.placementSupported());
        assertEquals(1, unknown.warnings().size());
        // A generation entry of another type gives no natural generation and one warning.
        LegacyNaturalGenerationInfo none = parse("{\"generationInfos\":[{\"type\":\"sapling\"}]}");
        assertFalse(none.naturalGenerationPresent());
        assertEquals(1, none.warnings().size());
        // Text that is not JSON gives an info with no natural generation rather than throwing.
        assertFalse(parse("not json").naturalGenerationPresent());
    }

    @Test
    void dimensionRulesFirstMatchWinsElsePreset()
    {
        JsonObject root = LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(new JsonObject(), "");
        // Cleared first so that only the three rules below apply, tried in the order they are
        // added.
        LegacyStructureMetadataEditor.clearNaturalGenerationDimensions(root);
        LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, "$HELL | $ENDER", 0.0D);
        LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, "!($EARTH & $INFINITE)", 3.0D);
        LegacyStructureMetadataEditor.addNaturalGenerationDimension(root, "minecraft:overworld", 2.0D);
        LegacyNaturalGenerationInfo info = parse(root.toString());
        // The nether and the end hit the first rule and get 0. The overworld fails the negated
        // second rule and reaches the third, which gives 2. An unknown modded dimension passes the
        // second rule and gets 3.
        assertEquals(0.0D, info.dimensionWeight("minecraft:the_nether"));
        assertEquals(0.0D, info.dimensionWeight("minecraft:the_end"));
        assertEquals(2.0D, info.dimensionWeight("minecraft:overworld"));
        assertEquals(3.0D, info.dimensionWeight("mymod:moon"));

        assertEquals(1.0D, edited(r -> LegacyStructureMetadataEditor.setNaturalGenerationDimensionPreset(r, "all")).dimensionWeight("minecraft:the_end"));
        // An alternative that is plain 0 does not stop "$UNCATEGORIZED" from matching the
        // overworld, while requiring $HELL rules it out.
        assertTrue(LegacyNaturalGenerationInfo.matchesOverworldDimensionExpression("$UNCATEGORIZED | 0"));
        assertFalse(LegacyNaturalGenerationInfo.matchesOverworldDimensionExpression("$HELL & $TOP_LIMIT & $BOTTOM_LIMIT"));

        // Written as literal JSON to check a dimensionWeightsPreset that has no rule list beside
        // it.
        JsonObject presetOnly = JsonParser.parseString("{\"generationInfos\":[{\"type\":\"natural\",\"generationInfo\":"
                + "{\"placerPreset\":\"surface\",\"dimensionWeightsPreset\":\"end\"}}]}").getAsJsonObject();
        LegacyNaturalGenerationInfo endOnly = parse(presetOnly.toString());
        assertEquals(1.0D, endOnly.dimensionWeight("minecraft:the_end"));
        assertEquals(0.0D, endOnly.dimensionWeight("minecraft:overworld"));
    }
}
