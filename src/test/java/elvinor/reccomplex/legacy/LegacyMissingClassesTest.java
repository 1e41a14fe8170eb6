/*
 * Exercises legacy readers without a running game: the zip structure loader against the writer's
 * output, replace-transformer rules, the script environment matcher, variable domains, and the
 * generator index for structure lists and maze components. Each test builds its input from JSON
 * strings or temporary files and checks the parsed result, including how malformed input is
 * reported or rejected.
 */
package elvinor.reccomplex.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyMissingClassesTest
{
    @TempDir
    Path dir;

    /**
     * Pairs the given JSON with world data holding only a version of 7 under the source "test";
     * the zip loader test reads that 7 back.
     */
    private static LegacyStructure structure(String id, String json)
    {
        CompoundTag worldData = new CompoundTag();
        worldData.m_128405_("version", 7);
        return new LegacyStructure("test", id, json, worldData);
    }

    @Test
    void zipLoaderReadsWriterOutputAndRejectsMissingWorldData() throws Exception
    {
        Path path = dir.resolve("tower.rcst");
        // The writer's file is read back by the zip loader, which records the file path as the
        // source in place of the "test" given at construction.
        new LegacyStructureWriter().write(structure("tower", "{\"rotatable\":true}"), path);
        LegacyStructure loaded = new ZipLegacyStructureLoader().load(path, new LegacyConversionReport());
        assertEquals("tower", loaded.id());
        assertEquals(path.toString(), loaded.source());
        assertEquals("{\"rotatable\":true}", loaded.structureJson());
        assertEquals(7, loaded.worldData().m_128451_("version"));

        // A zip holding only the structure-info JSON entry, with no world data, must fail to load
        // rather than yield an empty structure.
        Path broken = dir.resolve("broken.rcst");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(broken)))
        {
            zip.putNextEntry(new ZipEntry(LegacyStructureLoader.STRUCTURE_INFO_JSON_FILENAME));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        assertThrows(LegacyStructureLoadException.class, () -> new ZipLegacyStructureLoader().load(broken, new LegacyConversionReport()));
    }

    @Test
    void replaceRulesPickBySeedAndPositionAndFlagUnsupportedSources()
    {
        // Two replace rules: the first names bare stone, a source form the block matcher does not
        // support; the second maps minecraft:stone to wool with metadata 3 at weight 1, or to
        // glass at weight 0.
        String json = "{\"transformer\":{\"type\":\"multi\",\"transformer\":{\"transformers\":["
                + "{\"type\":\"replace\",\"transformer\":{\"sourceExpression\":\"stone\",\"destination\":[{\"block\":\"minecraft:dirt\"}]}},"
                + "{\"type\":\"replace\",\"transformer\":{\"sourceExpression\":\"minecraft:stone\",\"destination\":["
                + "{\"block\":\"minecraft:wool\",\"metadata\":3,\"weight\":1},{\"block\":\"minecraft:glass\",\"weight\":0}]}}]}}}";
        LegacyReplaceTransformer.Rules rules = LegacyReplaceTransformer.parse(structure("s", json), new LegacyConversionReport());
        assertEquals(2, rules.rules().size());
        // Both rules are kept, but the unsupported one is counted and carries a reason instead of
        // being dropped.
        assertEquals(1, rules.unsupportedRuleCount());
        assertFalse(rules.rules().get(0).unsupportedReason().isBlank());

        BlockPos pos = new BlockPos(3, 1, 4);
        // With glass at weight 0, seed 42 at (3, 1, 4) picks wool with metadata 3. Dirt matches no
        // supported source, so it gets no replacement.
        assertEquals(Optional.of(new LegacyReplaceTransformer.Destination("minecraft:wool", 3)), rules.replacementFor("minecraft:stone", 0, pos, 42L));
        assertEquals(Optional.empty(), rules.replacementFor("minecraft:dirt", 0, pos, 42L));

        LegacyConversionReport report = new LegacyConversionReport();
        // Unparseable JSON gives an empty rule set and a report entry rather than an exception.
        assertTrue(LegacyReplaceTransformer.parse(structure("bad", "{"), report).rules().isEmpty());
        assertTrue(report.hasEntries());
    }

    @Test
    void environmentMatcherReadsVariables()
    {
        // A blank expression matches with no variables. A dangling & makes the expression fail
        // even when its variable is set.
        assertTrue(LegacyWorldScriptEnvironment.matches("  ", Set.of()));
        assertTrue(LegacyWorldScriptEnvironment.matches("a & !b", Set.of("a")));
        assertFalse(LegacyWorldScriptEnvironment.matches("a & !b", Set.of("a", "b")));
        assertTrue(LegacyWorldScriptEnvironment.matches("(c | b) & !(a & c)", Set.of("b")));
        assertFalse(LegacyWorldScriptEnvironment.matches("a &", Set.of("a")));
    }

    @Test
    void variableDomainKeepsRequiredValuesAndNeverThrows()
    {
        String json = "{\"variableDomain\":{\"variables\":[\"x\",{\"id\":\"y\",\"chance\":1.0},{\"id\":\"z\",\"chance\":0.0}]}}";
        // r, passed in the first set, stays in the result, and y with chance 1 is added while z
        // with chance 0 is not. x, listed without a chance, is left out here even though it is
        // named in the second set.
        Set<String> chosen = LegacyVariableDomain.parse(json).choose(Set.of("r"), Set.of("x"), RandomSource.m_216335_(1L));
        assertEquals(Set.of("r", "y"), chosen);
        // Unparseable JSON still yields a domain, and it returns just the first set.
        assertEquals(Set.of("r"), LegacyVariableDomain.parse("{").choose(Set.of("r"), Set.of(), RandomSource.m_216335_(1L)));
    }

    @Test
    void generatorIndexReadsListAndMazeEntries() throws IOException
    {
        // The structure has one list entry facing EAST with weight 2. It also has one maze
        // component spanning two rooms along x, with a plain north exit and a west exit marked
        // variable.
        String json = "{\"generationInfos\":["
                + "{\"type\":\"structureList\",\"generationInfo\":{\"id\":\"l1\",\"listID\":\"towers-test\",\"front\":\"EAST\",\"generationWeight\":2}},"
                + "{\"type\":\"mazeComponent\",\"generationInfo\":{\"id\":\"m1\",\"mazeID\":\"dungeon-test\","
                + "\"rooms\":[{\"x\":0,\"y\":0,\"z\":0},{\"x\":1,\"y\":0,\"z\":0}],\"exits\":[{\"side\":\"north\"},{\"side\":\"WEST\",\"variable\":true}]}}]}";
        new LegacyStructureWriter().write(structure("piece", json), dir.resolve("piece.rcst"));
        LegacyGeneratorStructureIndex index = new LegacyGeneratorStructureIndex(new LegacyStructureLibrary(new ZipLegacyStructureLoader(), List.of(dir)));

        // With an empty front the entry comes back with its EAST front and its weight read as 2.0.
        assertEquals(List.of(new LegacyGeneratorStructureIndex.StructureListEntry("piece", "l1", 0, 0, 0, "EAST", 2.0)),
                index.structureListEntries("towers-test", ""));
        // The structure cannot rotate, so it cannot face north.
        assertTrue(index.structureListEntries("towers-test", "north").isEmpty());

        // Rooms at x 0 and x 1 give spanX 2. The plain exit is always open, while the exit marked
        // variable may be closed.
        LegacyGeneratorStructureIndex.MazeComponent component = index.mazeComponents("dungeon-test").get(0);
        assertEquals(2, component.spanX());
        assertEquals(Set.of(LegacyGeneratorStructureIndex.MazeSide.NORTH), component.alwaysOpenSides());
        assertEquals(Set.of(LegacyGeneratorStructureIndex.MazeSide.WEST), component.variableClosedSides());
    }
}
