package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;

/**
 * J25-J29: world generation of structures given generation metadata, as the player moves through
 * new chunks (plains at spawn, forest from x 128 at z 0, a village at 136, 136) and grows saplings.
 */
class WorldgenJobsTest extends LauncherTestSupport
{
    /** Exports the support's stone floor and chest as id, gives it generation metadata and reloads. */
    private void writeGenerating(String id, String... lines) throws Exception
    {
        writeStructure(id, new BlockPos(10, 64, 10));
        for (String line : lines)
        {
            assertTrue(launcher.run(line).contains("Updated legacy RC metadata for '" + id + "'"), line);
        }
        launcher.run("/rc reload");
    }

    /** The origin of the latest placement of id that /rc worldgen recent lists. */
    private BlockPos placedOrigin(String id)
    {
        Matcher placed = Pattern.compile("- (complement-)?placed " + id + " in minecraft:overworld at (-?\\d+) (-?\\d+) (-?\\d+)")
                .matcher(launcher.run("/rc worldgen recent"));
        assertTrue(placed.find(), id + " not placed");
        return new BlockPos(Integer.parseInt(placed.group(2)), Integer.parseInt(placed.group(3)), Integer.parseInt(placed.group(4)));
    }

    private String block(BlockPos pos)
    {
        return launcher.level().m_8055_(pos).toString();
    }

    @Test
    void j25NaturalGeneration() throws Exception
    {
        writeGenerating("Hut", "/rc gen preset surface Hut frequent", "/rc gen natural weight Hut 10");
        launcher.run("/tp 1100 64 0");
        assertTrue(launcher.run("/rc worldgen queue").contains("natural Hut in minecraft:overworld at 1084 64 37"));
        launcher.run("tick 5");
        BlockPos origin = placedOrigin("Hut");
        assertEquals(new BlockPos(1084, 64, 37), origin);
        assertTrue(block(origin).contains("minecraft:stone"));
    }

    @Test
    void j26VillagePiece() throws Exception
    {
        writeGenerating("Piece", "/rc gen preset village Piece plains");
        launcher.run("/tp 136 64 136");
        BlockPos origin = placedOrigin("Piece");
        assertTrue(block(origin).contains("minecraft:stone"));
        // Beside the village, whose piece covers x and z 112..159.
        assertTrue(Math.abs(origin.m_123341_() - 136) < 40 && Math.abs(origin.m_123343_() - 136) < 40, origin.m_123344_());
        assertTrue(launcher.run("/rc vanilla probe").contains("confirmedPieces=1"));
    }

    @Test
    void j27Decoration() throws Exception
    {
        writeGenerating("Bush", "/rc gen preset decoration tree Bush");
        launcher.run("/tp 200 64 0");
        launcher.run("tick 5");
        assertTrue(launcher.run("/rc decoration probe").contains("biome=forest"));
        BlockPos origin = placedOrigin("Bush");
        assertTrue(origin.m_123341_() >= 128, origin.m_123344_());
        assertTrue(block(origin).contains("minecraft:stone"));
    }

    @Test
    void j28SaplingGrowth() throws Exception
    {
        writeGenerating("Tree", "/rc gen preset sapling Tree oak single", "/rc gen sapling weight Tree 1000");
        launcher.run("/setblock 20 64 20 oak_sapling");
        assertTrue(launcher.run("grow 20 64 20").contains("Grew legacy RC sapling structure 'Tree'"));
        assertTrue(block(new BlockPos(20, 64, 20)).contains("minecraft:stone"));
        assertFalse(block(new BlockPos(20, 65, 20)).contains("log"));

        launcher.run("/setblock 30 64 30 birch_sapling");
        launcher.run("grow 30 64 30");
        assertTrue(block(new BlockPos(30, 66, 30)).contains("minecraft:oak_log"));
        assertTrue(block(new BlockPos(31, 68, 30)).contains("minecraft:oak_leaves"));
    }

    @Test
    void j29QueueSurvivesRestart() throws Exception
    {
        writeGenerating("Hut", "/rc gen preset surface Hut frequent", "/rc gen natural weight Hut 10");
        launcher.run("/tp 1100 64 0");
        launcher.stop();

        launcher = Launcher.start(gameDir);
        // The exported chest and its diamond stand in the saved spawn chunk.
        assertTrue(launcher.run("block 11 65 11").matches("(?s).*minecraft:chest.*minecraft:diamond.*"));
        assertTrue(launcher.run("/rc worldgen queue").contains("ledger-waiting natural Hut in minecraft:overworld at 1084 64 37"));
        launcher.run("/tp 1100 64 0");
        launcher.run("tick 5");
        assertEquals(new BlockPos(1084, 64, 37), placedOrigin("Hut"));
        assertTrue(block(new BlockPos(1084, 64, 37)).contains("minecraft:stone"));
    }
}
