/*
 * Checks the text of the /rc commands that only read state: help and status, listing and info, the
 * compatibility audit, catalog reload, and the worldgen, sapling, decoration and village
 * diagnostics. Most tests begin with twoStructures, which exports two support structures and
 * reloads. The counts and sizes asserted therefore come from the support's 3x2x3 box with one
 * chest holding one diamond. assertHas checks that each given part occurs in a command's output.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** J1-J4, J17, J18: the /rc commands that read the structures, catalogs and queues. */
class ReadJobsTest extends LauncherTestSupport
{
    /**
     * Path of the exported TestHut file; tests copy it to add more structures to the same folder.
     */
    private Path hut;

    /** Two structures on disk, TestHut (with a chest holding a diamond) and Tree1, then a reload. */
    private void twoStructures() throws Exception
    {
        hut = writeStructure("TestHut", new BlockPos(3, 64, 3));
        writeStructure("Tree1", new BlockPos(10, 64, 10));
        // Reloads so the catalog sees the two new files before the tests query it.
        launcher.run("/rc reload");
    }

    /**
     * Checks each part separately and builds the failure message, with the whole output, only on
     * failure.
     */
    private static void assertHas(String output, String... parts)
    {
        for (String part : parts)
        {
            assertTrue(output.contains(part), () -> "missing '" + part + "' in:\n" + output);
        }
    }

    @Test
    void j1HelpAndHealth() throws Exception
    {
        twoStructures();
        launcher.run("/rc select pos1 3 64 3");
        launcher.run("/rc select pos2 5 65 5");
        // Exporting a schematic from this selection is what makes status and doctor report
        // schematics=1.
        launcher.run("/rc schem export HutSchem");

        assertHas(launcher.run("/rc"), "Try /rc help or /rc status.");
        assertHas(launcher.run("/rc help"), "/rc help worldgen - Worldgen", "/rc help config - Config");
        assertHas(launcher.run("/rc help library"), "RC Help: Library And Audit", "/rc audit one <id>");
        String status = launcher.run("/rc status");
        // The four worldgen switches all read true in a freshly emptied game folder.
        assertHas(status, "2 discoverable structure id(s), schematics=1",
                "naturalWorldgen=true, saplings=true, decorations=true, villages=true");
        assertHas(launcher.run("/rc doctor"), "2 discoverable structure id(s), schematics=1");
        assertHas(launcher.run("/rc test"), "Recurrent Complex Volts 0.1.0.0 is running.");
    }

    @Test
    void j2BrowseStructures() throws Exception
    {
        twoStructures();
        for (int i = 1; i <= 20; i++)
        {
            // Twenty byte-for-byte copies of TestHut, Copy01 to Copy20, make 22 structures in all.
            Files.copy(hut, hut.resolveSibling(String.format("Copy%02d.rcst", i)));
        }
        launcher.run("/rc reload");

        // At 20 per page, 22 ids make two pages, sorted by name with the copies first.
        assertHas(launcher.run("/rc list"), "page 1/2 (1-20 of 22): Copy01, Copy02");
        assertHas(launcher.run("/rc list page 2"), "page 2/2 (21-22 of 22): TestHut, Tree1");
        // The filter leaves 20 matches, one page, so the requested page 2 comes back as page 1/1.
        assertHas(launcher.run("/rc list filter copy page 2"), "(filter 'copy'): page 1/1 (1-20 of 20)");
        // Filters ignore case: 'tree' finds Tree1, as 'copy' found the Copy files.
        assertHas(launcher.run("/rc list tree"), "(filter 'tree'): page 1/1 (1-1 of 1): Tree1");
        // The support's box: 3 * 2 * 3 = 18 positions, 9 floor blocks plus the chest make 10
        // solid, 8 are air, and the chest is the one block entity.
        assertHas(launcher.run("/rc info TestHut"), "3x2x3 (18 positions, 10 solid, 8 air), blockEntities=1, entities=0",
                "rotatable=true, mirrorable=true, blocking=true, generationInfos=0");
        assertHas(launcher.run("/rc check Tree1"), "3x2x3 (18 positions, 10 solid, 8 air", "1 block entities and 0 entities");
        assertHas(launcher.run("/rc random tree"), "Random RC structure from filter 'tree': Tree1 (1 candidate(s)).");
        // Tree1 was the structure most recently shown, by the random pick.
        assertHas(launcher.run("/rc last"), "Last browsed RC structure: Tree1.");
        assertHas(launcher.run("/rc info Nope"), "Unknown RC structure 'Nope'. Try /rc list.");
    }

    @Test
    void j3CompatibilityAudit() throws Exception
    {
        twoStructures();
        // A file that is not a zip archive cannot hold structure.json, so it fails to load.
        Files.writeString(hut.resolveSibling("Broken.rcst"), "not a zip");
        launcher.run("/rc reload");

        // Two good structures of 18 positions each make 36; each has one chest with one diamond,
        // hence 2 block entities and 2 item stacks, while Broken is reported separately.
        assertHas(launcher.run("/rc audit"), "(all loadable structures): 2 structure(s), failed=1",
                "36 block positions, 2 block entities, 0 entities, 2 item stack(s)", "Failed loads: Broken (Broken.rcst has no structure.json entry)");
        assertHas(launcher.run("/rc audit one TestHut"), "(one 'TestHut'): 1 structure(s), failed=0",
                "18 block positions, 1 block entities, 0 entities, 1 item stack(s)");
        assertHas(launcher.run("/rc audit filter tree"), "(filter 'tree'): 1 structure(s), failed=0");
        // An unknown id counts as an audit failure, not as an empty audit.
        assertHas(launcher.run("/rc audit one Nope"), "Failed to audit legacy RC structure 'Nope': structure id was not found");
    }

    @Test
    void j4ReloadCatalogs() throws Exception
    {
        twoStructures();
        assertHas(launcher.run("/rc status"), "2 discoverable structure id(s)");
        Files.copy(hut, hut.resolveSibling("Added.rcst"));
        // The copy is counted once the reload runs, 3 ids against the 2 before it.
        assertHas(launcher.run("/rc reload"), "Reloaded legacy RC structure catalog caches. 3 structure id(s) are currently discoverable.");
        // Added sorts ahead of TestHut and Tree1.
        assertHas(launcher.run("/rc list"), "Added, TestHut, Tree1");
    }

    @Test
    void j17WorldgenDiagnostics() throws Exception
    {
        twoStructures();
        // Only TestHut gets natural generation, with a surface placer in the frequent category, so
        // the catalog holds one structure and Tree1 stays ineligible.
        launcher.run("/rc gen preset surface TestHut frequent");
        launcher.run("/rc gen natural weight TestHut 10");

        assertHas(launcher.run("/rc worldgen status"), "Legacy RC natural worldgen: enabled", "minSpawnDistance=96");
        assertHas(launcher.run("/rc worldgen catalog"), "1 placement-compatible structure(s), categories={frequent=1}",
                "dimensions={overworld=1, nether=0, end=0}");
        assertHas(launcher.run("/rc worldgen inspect TestHut"), "'TestHut': eligible in current dimension minecraft:overworld",
                "present=true, placer=surface, supported=true, category=frequent, weight=10.0");
        assertHas(launcher.run("/rc worldgen inspect Tree1"), "not currently eligible", "structure.json has no natural generation entry");
        launcher.run("/tp 1100 64 0");
        // Far from spawn, the queue holds a TestHut placement ready at that spot.
        assertHas(launcher.run("/rc worldgen queue"), "ledger-ready natural TestHut in minecraft:overworld at 1084 64 37");
        // Five ticks let the deferred queue run; the same spot then shows as placed and the queue
        // is empty.
        launcher.run("tick 5");
        assertHas(launcher.run("/rc worldgen recent"), "- complement-placed TestHut in minecraft:overworld at 1084 64 37");
        assertHas(launcher.run("/rc worldgen queue"), "Legacy RC deferred queue: 0/96 pending");
    }

    @Test
    void j18SaplingDecorationVillageDiagnostics() throws Exception
    {
        twoStructures();
        writeStructure("Decor", new BlockPos(20, 64, 20));
        // Each of the three structures gets one kind of preset, so each catalog counts exactly one
        // supported structure.
        launcher.run("/rc gen preset sapling Tree1 oak");
        launcher.run("/rc gen preset decoration tree Decor");
        launcher.run("/rc gen preset village TestHut plains");

        assertHas(launcher.run("/rc sapling status"), "Legacy RC sapling generation: enabled", "supported structures=1");
        assertHas(launcher.run("/rc sapling catalog"), "sapling types={oak=1}", "- Tree1 complexity=1 weight=1.0");
        assertHas(launcher.run("/rc decoration status"), "supported structures=1");
        assertHas(launcher.run("/rc decoration catalog"), "types={tree=1}", "- Decor type=tree weight=1.0");
        launcher.run("/tp 200 64 0");
        // The probe reads the biome at the player's position after the teleport, so the expected
        // biome depends on the level at that spot.
        assertHas(launcher.run("/rc decoration probe"), "probe at 200 64 0: biome=forest", "tree: vanillaAttempts=5, eligible=1",
                "top eligible: Decor=1.000", "Feature hints: [trees_birch_and_oak]");
        assertHas(launcher.run("/rc vanilla status"), "1 supported village structure(s)");
        // The plains preset gives TestHut a weight of 1, a north front and no shift in the village
        // catalog.
        assertHas(launcher.run("/rc vanilla catalog"), "- TestHut weight=1.000 front=north shift=0,0,0 biome='$PLAINS'");
        assertHas(launcher.run("/rc vanilla inspect TestHut"), "present=true, supported=true");
        launcher.run("/tp 136 64 136");
        assertHas(launcher.run("/rc vanilla probe"), "probe at 136 64 136: biome=plains, eligibleVillagePieces=1",
                "Nearby village detected: modernPieces=1", "- TestHut legacyWeight=10 used=");
        assertHas(launcher.run("/rc vanilla inspect Nope"), "Unknown legacy structure 'Nope'.");
    }
}
