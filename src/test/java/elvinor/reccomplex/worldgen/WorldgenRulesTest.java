/*
 * Tests three groups of worldgen rules. The generation ledger admits a deferred placement once per
 * root, records completion chunk by chunk, and keeps its entries across a save and load. Category
 * attempt chances and biome path expressions are checked with worked numbers and sample biomes. A
 * natural structure catalog is built from structure files written to a temporary directory, with
 * filtering by mod dependency and placement support, and a command marker is checked for being
 * counted as a world script.
 */
package elvinor.reccomplex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;

import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureMetadataEditor;
import elvinor.reccomplex.legacy.LegacyStructureWriter;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the ledger and the selectors that natural generation (J25, J29) rests on. */
class WorldgenRulesTest
{
    /**
     * A fresh directory for each test; write puts files here, and the library scans only this
     * directory.
     */
    @TempDir
    Path dir;

    @Test
    void ledgerAdmitsEachRootOnceAndCompletesChunkByChunkAcrossASave()
    {
        LegacyDeferredWorldgenPlacements.Key root = new LegacyDeferredWorldgenPlacements.Key(Level.f_46428_, "hut", new BlockPos(40, 64, -8),
                LegacyPlacementTransform.MIRROR_X_CLOCKWISE_90, "natural", 1, 7L, Set.of("a", "b"),
                List.of(new LegacyDeferredWorldgenPlacements.TransformFrame(new BlockPos(1, 2, 3), 4, 5, LegacyPlacementTransform.CLOCKWISE_180)));
        // The test treats these bounds as two chunks, (2, -1) and (3, -1): marking both finishes
        // the entry.
        LegacyDeferredWorldgenPlacements.ChunkBounds bounds = new LegacyDeferredWorldgenPlacements.ChunkBounds(2, -1, 3, -1);
        LegacyGenerationLedger ledger = new LegacyGenerationLedger();
        // Admitted through the key for chunk (2, -1); add returns true only for the first entry of
        // a root.
        assertTrue(ledger.add(LegacyGenerationLedger.Entry.from(root.complementChunk(2, -1), 50, bounds), 2));
        // The plain root key is refused, so a root counts as already present whichever chunk its
        // key carries.
        assertFalse(ledger.add(LegacyGenerationLedger.Entry.from(root, 50, bounds), 2));
        LegacyDeferredWorldgenPlacements.Key other = new LegacyDeferredWorldgenPlacements.Key(null, "tower", BlockPos.f_121853_, null, "", 0, 0L, null, null);
        // add can also refuse a key that has a different root: this key, with null dimension,
        // transform, set and frames, is not admitted.
        assertFalse(ledger.add(LegacyGenerationLedger.Entry.from(other, 1, bounds), 1));

        // Marking the plain root key finds nothing; completion is recorded only through chunk
        // keys.
        assertFalse(ledger.markCompleted(root).found());
        LegacyGenerationLedger.Completion first = ledger.markCompleted(root.complementChunk(2, -1));
        assertTrue(first.found() && !first.allComplete());

        // The entry, its key and its completed chunk come back from the saved tag; marking that chunk again changes nothing.
        LegacyGenerationLedger loaded = LegacyGenerationLedger.load(ledger.m_7176_(new CompoundTag()));
        assertTrue(loaded.contains(root));
        assertFalse(loaded.markCompleted(root.complementChunk(2, -1)).allComplete());
        LegacyGenerationLedger.Completion last = loaded.markCompleted(root.complementChunk(3, -1));
        // The second chunk completes the entry; the completion carries that entry, and the ledger
        // then drops it.
        assertTrue(last.allComplete());
        assertEquals(root, last.entry().key());
        assertFalse(loaded.contains(root));
    }

    @Test
    void categoryChanceAndBiomePathExpressions()
    {
        // frequent: 0.04 times weight 5 of its cap 10, over rarity 2; rare: weight above its cap 20, rarity 0 counts as 1.
        assertEquals(0.01D, LegacyNaturalGenerationSelector.categoryAttemptChance("Frequent", 5, 2), 1e-12);
        // With weight 40 cut to its cap of 20 and rarity 0 counted as 1, the rare base chance
        // works out to 0.0006.
        assertEquals(0.0006D, LegacyNaturalGenerationSelector.categoryAttemptChance("rare", 40, 0), 1e-12);
        // A weight of 0 gives no chance at all, whatever the rarity.
        assertEquals(0.0D, LegacyNaturalGenerationSelector.categoryAttemptChance("rare", 0, 1));

        assertTrue(LegacyNaturalGenerationSelector.matchesBiomePathExpression("crimson_forest", "$nether & !$overworld"));
        assertTrue(LegacyNaturalGenerationSelector.matchesBiomePathExpression("sunflower_plains", "$END | type=plains"));
        assertFalse(LegacyNaturalGenerationSelector.matchesBiomePathExpression("the_end", "$overworld"));
        // Two terms with no operator between them do not match.
        assertFalse(LegacyNaturalGenerationSelector.matchesBiomePathExpression("plains", "$plains $forest"));
        // An unclosed parenthesis is still accepted, and the expression matches a snowy taiga.
        assertTrue(LegacyNaturalGenerationSelector.matchesBiomePathExpression("snowy_taiga", "!($hot | $wet) & ($cold"));
    }

    private void write(String id, JsonObject json) throws Exception
    {
        // Each structure is stored as its id plus ".rcst", with empty NBT.
        new LegacyStructureWriter().write(new LegacyStructure("test", id, json.toString(), new CompoundTag()), dir.resolve(id + ".rcst"));
    }

    @Test
    void naturalCatalogKeepsSupportedStructuresWhoseModsAreLoaded() throws Exception
    {
        write("Hut", LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(new JsonObject(), "rare"));
        // Depends on a mod that is not loaded, so the catalog leaves it out.
        write("Modded", LegacyStructureMetadataEditor.setDependencyExpression(
                LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(new JsonObject(), "rare"), "nosuchmod"));
        JsonObject floating = LegacyStructureMetadataEditor.setNaturalSurfaceGeneration(new JsonObject(), "rare");
        // The placer preset is switched to floating, which counts as unsupported placement.
        floating.getAsJsonArray("generationInfos").get(0).getAsJsonObject().getAsJsonObject("generationInfo").addProperty("placerPreset", "floating");
        write("Floating", floating);

        LegacyStructureLibrary library = new LegacyStructureLibrary(new ZipLegacyStructureLoader(), List.of(dir));
        LegacyNaturalStructureSelector.Catalog catalog = new LegacyNaturalStructureSelector(library)
                .catalog(List.of("Modded", "Floating", "Hut", "Missing"));
        assertEquals(List.of("Hut"), catalog.entries().stream().map(entry -> entry.structure().id()).toList());
        assertEquals(1, catalog.unsupportedPlacement());
        assertEquals(0, catalog.failed());

        // A command marker makes its root scripted, so natural generation runs it once, not once per chunk.
        CompoundTag worldData = new CompoundTag();
        ListTag tileEntities = new ListTag();
        tileEntities.add(LegacyScriptBlockAuthoring.commandMarker(List.of(new LegacyScriptBlockAuthoring.CommandSpec("say hi", 1)),
                new LegacyScriptBlockAuthoring.TriggerSettings(true, false, false)));
        worldData.m_128365_("tileEntities", tileEntities);
        // One marker with one command gives exactly one world script.
        assertEquals(1, LegacyWorldScriptAnalyzer.analyze(new LegacyStructure("test", "Cmd", "{}", worldData)).worldScripts());
    }
}
