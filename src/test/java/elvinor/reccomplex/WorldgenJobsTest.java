package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.launcher.Launcher;
import net.minecraftforge.registries.ForgeRegistries;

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

    /** The ledger's queued and placed complement counts that /rc worldgen queue shows. */
    private int[] ledgerQueuedAndPlaced()
    {
        Matcher ledger = Pattern.compile("ledger: planned=\\d+, queued=(\\d+), placed=(\\d+)").matcher(launcher.run("/rc worldgen queue"));
        assertTrue(ledger.find());
        return new int[] {Integer.parseInt(ledger.group(1)), Integer.parseInt(ledger.group(2))};
    }

    private String block(BlockPos pos)
    {
        return launcher.level().m_8055_(pos).toString();
    }

    @Test
    void j25NaturalGeneration() throws Exception
    {
        // A script marker in the Hut spawns the Seed structure as its child.
        writeStructure("Seed", new BlockPos(30, 64, 30));
        launcher.run("/rc reload");
        launcher.run("/rc script struc set 12 65 12 Seed");
        writeGenerating("Hut", "/rc gen preset surface Hut frequent", "/rc gen natural weight Hut 10");
        launcher.run("/tp 1100 64 0");
        assertTrue(launcher.run("/rc worldgen queue").contains("natural Hut in minecraft:overworld at 1084 64 37"));
        launcher.run("tick 5");
        BlockPos origin = placedOrigin("Hut");
        assertEquals(new BlockPos(1084, 64, 37), origin);
        assertTrue(block(origin).contains("minecraft:stone"));
        // The Hut lies turned a quarter; the Seed its marker spawns at local (2, 1, 2) is turned with it.
        assertTrue(block(new BlockPos(1082, 65, 39)).contains("minecraft:stone"));

        // A structure reaching into chunks that hold only negative space: those complements end empty, not placed.
        launcher.run("/rc gen natural weight Hut 0");
        launcher.run("/rc select pos1 40 64 40");
        launcher.run("/rc select pos2 75 64 40");
        launcher.run("/rc mark negative_space");
        launcher.run("/setblock 40 64 40 stone");
        launcher.run("/rc export Wide");
        launcher.run("/rc gen preset surface Wide frequent");
        launcher.run("/rc gen natural weight Wide 10");
        launcher.run("/rc reload");
        int[] before = ledgerQueuedAndPlaced();
        launcher.run("/tp 1100 64 400");
        launcher.run("tick 40");
        int[] after = ledgerQueuedAndPlaced();
        assertTrue(after[1] - before[1] < after[0] - before[0], before[0] + "/" + before[1] + " -> " + after[0] + "/" + after[1]);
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
        // One ledger admission a tick, so the second Hut's admission is still pending at the stop.
        Path config = gameDir.resolve("config").resolve("reccomplex-common.toml");
        Files.writeString(config, Files.readString(config).replace("maxLedgerAdmissionsPerTick = 8", "maxLedgerAdmissionsPerTick = 1"));
        launcher.stop();
        launcher = Launcher.start(gameDir);
        writeGenerating("Hut", "/rc gen preset surface Hut frequent", "/rc gen natural weight Hut 10");
        launcher.run("/tp 1100 64 0");
        launcher.stop();

        launcher = Launcher.start(gameDir);
        assertTrue(launcher.run("/rc worldgen queue").contains("ledger-waiting natural Hut in minecraft:overworld at 1133 64 -9"));
        // The exported chest and its diamond stand in the saved spawn chunk.
        assertTrue(launcher.run("block 11 65 11").matches("(?s).*minecraft:chest.*minecraft:diamond.*"));
        launcher.run("/tp 1100 64 0");
        launcher.run("tick 5");
        assertEquals(new BlockPos(1133, 64, -9), placedOrigin("Hut"));
        assertTrue(block(new BlockPos(1133, 64, -9)).contains("minecraft:stone"));
    }

    @Test
    void resumedComplementStaysInItsChunk() throws Exception
    {
        // A 16 x 16 floor, placed in phases chunk by chunk, with an armor stand near one edge.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(20, 64, 20), new BlockPos(35, 64, 35)))
            launcher.level().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        Entity stand = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("armor_stand")).m_20615_(launcher.level());
        stand.m_6034_(20.5D, 65.0D, 33.5D);
        launcher.level().m_7967_(stand);
        launcher.run("/rc select pos1 20 64 20");
        launcher.run("/rc select pos2 35 65 35");
        launcher.run("/rc export Big");
        launcher.run("/rc gen preset surface Big frequent");
        launcher.run("/rc gen natural weight Big 10");
        launcher.run("/rc reload");
        launcher.run("/tp 1100 64 0");
        launcher.run("/say stop");
        launcher.stop();

        // Stopped while the part of the Big at 1126 64 -16 in chunk 70, -1 was half placed; its stand is in chunk 71, -1.
        launcher = Launcher.start(gameDir);
        assertTrue(launcher.run("/rc worldgen queue").contains("active-stored-waiting natural Big in minecraft:overworld at 1126 64 -16"));
        launcher.run("/tp 1100 64 0");
        launcher.run("tick 20");
        launcher.run("/tp 1140 64 -8");
        launcher.run("tick 20");
        assertEquals(1, launcher.level().m_6249_(null, new AABB(1126, 64, -16, 1142, 67, 0), entity -> entity != launcher.player()).size());
    }
}
