/*
 * Drives a live server through /rc commands and checks the results in world blocks, in the
 * structure.json inside a structure's .rcst zip, and in command output. The launcher and gameDir
 * come from LauncherTestSupport. Small helpers select a box, write and reload a structure, read a
 * block as its state string, open structure.json, find a generation entry by type and count stone
 * in a box. Tests build their own world state and do not rely on each other's order, except the
 * logout test, which restarts the launcher in the same folder.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;

/** J14-J16, J19, J20, J32: markers, generation and transformer metadata, script markers, logout. */
class AuthoringJobsTest extends LauncherTestSupport
{
    /**
     * %d is the marker's type index; the strings follow BlockState's toString form, properties in
     * brackets.
     */
    private static final String SPACE = "Block{reccomplex:generic_space}[type=%d,visible=true]";
    private static final String SOLID = "Block{reccomplex:generic_solid}[type=%d]";

    /**
     * pos1 then pos2 set the inclusive box that the mark and export commands act on.
     */
    private void select(String pos1, String pos2)
    {
        launcher.run("/rc select pos1 " + pos1);
        launcher.run("/rc select pos2 " + pos2);
    }

    /** The support's small structure at 2 63 2, then a reload so the library indexes it. */
    private void writeAndReload(String id) throws Exception
    {
        writeStructure(id, new BlockPos(2, 63, 2));
        launcher.run("/rc reload");
    }

    private String block(int x, int y, int z)
    {
        // Compared as a string so the block id and its properties are checked in one assertion.
        return launcher.level().m_8055_(new BlockPos(x, y, z)).toString();
    }

    private JsonObject structureJson(String id) throws Exception
    {
        // Exported and reloaded structures are read back from this folder under the active
        // structures path.
        Path file = gameDir.resolve("config/reccomplex/structures/active/structures/" + id + ".rcst");
        // The .rcst file is opened as a zip file system and closed by the try block.
        try (FileSystem zip = FileSystems.newFileSystem(file))
        {
            return JsonParser.parseString(Files.readString(zip.getPath("structure.json"))).getAsJsonObject();
        }
    }

    /** The generationInfo of the first entry of the given type. */
    private JsonObject generationInfo(String id, String type) throws Exception
    {
        // Only the first entry of the type is returned; the AssertionError fails the test when
        // none exists.
        for (var entry : structureJson(id).getAsJsonArray("generationInfos"))
        {
            if (entry.getAsJsonObject().get("type").getAsString().equals(type))
                return entry.getAsJsonObject().getAsJsonObject("generationInfo");
        }
        throw new AssertionError("no " + type + " entry in " + id);
    }

    private int stoneIn(int x0, int y0, int z0, int x1, int y1, int z1)
    {
        int count = 0;
        // The box is inclusive on both corners, so 2..6, 64..66, 2..6 covers 5 * 3 * 5 = 75
        // blocks.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)))
        {
            if (launcher.level().m_8055_(pos).m_60713_(Blocks.f_50069_))
                count++;
        }
        return count;
    }

    @Test
    void j14PaintMarkers()
    {
        // Each mark repaints the whole 3x3x3 selection, so barrier at 3 65 3 replaces the earlier
        // negative_space.
        select("2 64 2", "4 66 4");
        launcher.run("/rc mark negative_space");
        // Space markers use type 0 for negative_space and 1 for natural_air; solid markers use 0
        // for floor and 1 for barrier.
        assertEquals(SPACE.formatted(0), block(3, 65, 3));
        launcher.run("/rc mark natural_air");
        assertEquals(SPACE.formatted(1), block(2, 66, 4));
        launcher.run("/rc mark natural_floor");
        assertEquals(SOLID.formatted(0), block(4, 64, 2));
        launcher.run("/rc mark barrier");
        assertEquals(SOLID.formatted(1), block(3, 65, 3));

        // A floating stone: floor markers under and beside it, space in the open air around.
        select("10 64 10", "12 66 12");
        launcher.run("/setblock 11 65 11 stone");
        launcher.run("/rc mark smart_floor");
        // smart_floor puts solid markers both below and beside the stone.
        assertEquals(SOLID.formatted(0), block(11, 64, 11));
        assertEquals(SOLID.formatted(0), block(10, 65, 11));
        launcher.run("/rc mark smart_space");
        assertEquals(SPACE.formatted(0), block(10, 66, 10));
        // The smart marks leave the stone itself in place.
        assertEquals("Block{minecraft:stone}", block(11, 65, 11));
    }

    @Test
    void j15GenerationMetadata() throws Exception
    {
        writeAndReload("hut");
        // The preset creates the sapling entry that the weight and shift commands then edit.
        launcher.run("/rc gen preset sapling hut oak");
        launcher.run("/rc gen sapling weight hut 3");
        launcher.run("/rc gen shift hut 0 1 0");
        JsonObject sapling = generationInfo("hut", "sapling");
        assertEquals(3.0D, sapling.get("generationWeight").getAsDouble());
        assertEquals(1, sapling.get("spawnShiftY").getAsInt());
        launcher.run("/rc gen preset decoration tree hut");
        launcher.run("/rc gen decoration weight hut 0.5");
        assertEquals(0.5D, generationInfo("hut", "decoration").get("generationWeight").getAsDouble());

        launcher.run("/rc gen preset surface hut rare");
        launcher.run("/rc gen natural weight hut 2.5");
        launcher.run("/rc gen preset village hut plains");
        launcher.run("/rc gen village cap hut 2");
        launcher.run("/rc gen expr dependency hut minecraft & !foo");
        assertEquals("rare", generationInfo("hut", "natural").get("generationCategory").getAsString());
        assertEquals(2, generationInfo("hut", "vanilla").get("maxBaseLimit").getAsInt());
        assertEquals("minecraft & !foo", structureJson("hut").get("dependencyExpression").getAsString());
        // The weight is shown with three decimals.
        assertTrue(launcher.run("/rc gen show hut").contains("category=rare, weight=2.500"));
        assertTrue(launcher.run("/rc gen expr show hut").contains("dependency: 'minecraft & !foo', supported=true, matches=true"));
        String validate = launcher.run("/rc gen validate hut");
        assertTrue(validate.contains("Bridge readiness: natural=true, sapling=false"), validate);
        assertTrue(validate.contains("village=true"), validate);

        launcher.run("/rc gen clear hut");
        // clear empties the array rather than removing it.
        assertEquals(0, structureJson("hut").getAsJsonArray("generationInfos").size());
    }

    @Test
    void j16TransformerMetadata() throws Exception
    {
        // A 5 x 3 x 5 stone block under a layer of natural-air markers.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 64, 2), new BlockPos(6, 66, 6)))
        {
            // Fills the 75-block stone cube that the later counts compare against.
            launcher.level().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        }
        select("2 67 2", "6 67 6");
        launcher.run("/rc mark natural_air");
        // The export box reaches y 67 so the natural-air marker layer is included.
        select("2 64 2", "6 67 6");
        launcher.run("/rc export ruin");

        launcher.run("/rc transform preset natural_air ruin");
        // A leaf column from 68 to 75 above where the marker layer will land at the placement.
        for (int y = 68; y <= 75; y++)
            launcher.run("/setblock 22 " + y + " 22 oak_leaves");
        launcher.run("/rc place ruin at 20 64 20");
        assertEquals("Block{minecraft:air}", block(22, 68, 22));
        // Leaves above the range are left floating, so the clean-up removes them too.
        assertEquals("Block{minecraft:air}", block(22, 75, 22));
        // Natural-air clearing leaves all 75 stones of the body standing.
        assertEquals(75, stoneIn(20, 64, 20, 24, 66, 24));

        launcher.run("/rc transform preset ruins ruin heavy");
        launcher.run("/rc transform clear ruin natural_air");
        // After clearing natural_air only the ruins transformer remains active.
        assertTrue(launcher.run("/rc transform show ruin").contains("naturalAir=false, preserveAir=false, ruins=true"));
        launcher.run("/rc place ruin at 40 64 20");
        int standing = stoneIn(40, 64, 20, 44, 66, 24);
        // Heavy ruins must remove some stone but not all of it.
        assertTrue(standing > 0 && standing < 75, "stone left by ruins: " + standing);

        // Raw placement copies the file as it stands: no ruins erosion on stone bricks.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(2, 70, 2), new BlockPos(4, 72, 4)))
            launcher.level().m_7731_(pos, Blocks.f_50222_.m_49966_(), 3);
        select("2 70 2", "4 72 4");
        launcher.run("/rc export bricks");
        launcher.run("/rc transform preset ruins bricks heavy");
        // The raw flag places without running transformers, so no ruins line is reported.
        assertFalse(launcher.run("/rc place bricks at 60 64 20 raw").contains("Ruins transformer"));
    }

    @Test
    void j19ScriptMarkers() throws Exception
    {
        writeAndReload("child");
        launcher.run("/rc script command set 10 64 10 say hello");
        launcher.run("/rc script command add 10 64 10 2 say world");
        CompoundTag script = launcher.level().m_7702_(new BlockPos(10, 64, 10)).m_187480_().m_128469_("script");
        // 10 is the NBT compound tag type; two commands exist after set and add.
        assertEquals(2, script.m_128437_("commands", 10).size());
        assertEquals("say world", script.m_128437_("commands", 10).m_128728_(1).m_128461_("command"));
        assertTrue(launcher.run("/rc script command clear 10 64 10").contains("command entries=0"));

        launcher.run("/rc script struc set 12 64 12 child");
        launcher.run("/rc script struc shift 12 64 12 1 0 2");
        launcher.run("/rc script struc front 12 64 12 east");
        launcher.run("/rc script struc transform 12 64 12 1 true");
        launcher.run("/rc script trigger spawn 12 64 12 false");
        launcher.run("/rc script trigger redstone 12 64 12 true");
        String show = launcher.run("/rc script show 12 64 12");
        assertTrue(show.contains("id=reccomplex:spawn_script, scripts=1, spawn=false, redstone=true,"
                + " child=child, shift=1, 0, 2, front=east, rotate=1, mirror=true"), show);
        String nearby = launcher.run("/rc scriptblocks nearby 16");
        // Two script blocks were set up above, at 10 64 10 and 12 64 12.
        assertTrue(nearby.contains("within 16 blocks of 0, 64, 0: 2."), nearby);
    }

    @Test
    void j20RedstoneTrigger() throws Exception
    {
        writeAndReload("child");
        launcher.run("/rc script struc set 10 64 10 child");
        launcher.run("/rc script struc shift 10 64 10 0 0 2");
        launcher.run("/rc script trigger redstone 10 64 10 true");
        launcher.run("/rc script command set 20 64 20 setblock 20 70 20 gold_block");
        launcher.run("/rc script trigger redstone 20 64 20 true");

        launcher.run("/setblock 11 64 10 redstone_block");
        launcher.run("/setblock 21 64 20 redstone_block");
        // After two ticks the redstone-triggered command has not yet run.
        launcher.tick(2);
        assertEquals("Block{minecraft:air}", block(20, 70, 20));
        launcher.tick(1);
        // The third tick fires the command script and places the gold block.
        assertEquals("Block{minecraft:gold_block}", block(20, 70, 20));
        // The child placed with shift 0 0 2 from the script block is expected to put a chest at 11
        // 65 13.
        assertTrue(block(11, 65, 13).startsWith("Block{minecraft:chest}"), block(11, 65, 13));
    }

    @Test
    void j32LogoutDropsPreviewAndUndo() throws Exception
    {
        writeAndReload("hut");
        launcher.run("/rc place hut at 10 64 10");
        assertTrue(launcher.run("/rc preview place hut at 20 64 20").contains("Previewing RC placement"));
        // The launcher restarts in the same gameDir, so only on-disk state carries over.
        launcher.stop();
        // The same player logs in again to a new server in the same game folder.
        launcher = Launcher.start(gameDir);
        // Undo history and a pending preview do not survive the restart.
        assertTrue(launcher.run("/rc undo show").contains("No RC undo history."));
        assertTrue(launcher.run("/rc confirm").contains("No RC preview is pending."));
    }
}
