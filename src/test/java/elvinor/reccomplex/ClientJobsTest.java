/*
 * Exercises the mod's authoring items, its common config file, and the client's selection and
 * preview display, all through launcher commands and the client-side state classes. Two tests stop
 * the launcher and start a fresh one on the same game folder: one to reread an edited config, one
 * to show the client drops its selection. Both store the new launcher in the inherited field so
 * that the base class stops the newer launcher after the test.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import elvinor.reccomplex.client.LegacySelectionClientState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.launcher.Launcher;

import org.junit.jupiter.api.Test;

/** J22-J24, J30, J31: the authoring items, the config file and the client's display. */
class ClientJobsTest extends LauncherTestSupport
{
    @Test
    void j22BlockSelector()
    {
        launcher.run("/give @s reccomplex:block_selector");
        // Without sneaking, using the selector on a block sets position 1 to that block.
        assertTrue(launcher.run("use 1 63 2").contains("Selection position 1 set to 1, 63, 2."));
        launcher.run("sneak on");
        // Sneaking switches the same use to position 2.
        String second = launcher.run("use 3 64 4");
        assertTrue(second.contains("Selection position 2 set to 3, 64, 4."));
        // x 1..3, y 63..64 and z 2..4 give 3x2x3, and 3 * 2 * 3 = 18 blocks.
        assertTrue(second.contains("1, 63, 2 -> 3, 64, 4 (3x2x3, 18 blocks)"));
        // The client-side selection holds the same corners the server reported.
        assertEquals(Optional.of(new BlockPos(1, 63, 2)), LegacySelectionClientState.first());
        assertEquals(Optional.of(new BlockPos(3, 64, 4)), LegacySelectionClientState.second());
    }

    /** The player stands at 0.5, 64, 0.5 looking south, his eyes 1.62 up (1.27 sneaking). */
    @Test
    void j23FloatingSelector()
    {
        launcher.run("/give @s reccomplex:block_selector_floating");
        ItemStack stack = launcher.player().m_21120_(InteractionHand.MAIN_HAND);
        assertTrue(launcher.run("screen").contains("Range: 2.0 blocks"));
        // The floating selector ignores the clicked block: eyes at 64 + 1.62 = 65.62 give y 65,
        // and 2 blocks south of z 0.5 is 2.5, block 2.
        assertTrue(launcher.run("use 0 63 0").contains("Selection position 1 set to 0, 65, 2."));

        launcher.run("scroll 2 ctrl");
        // Ctrl-scroll changes the range without swapping the held stack, so the same object stays
        // in the main hand.
        assertSame(stack, launcher.player().m_21120_(InteractionHand.MAIN_HAND));
        assertTrue(launcher.run("screen").contains("Range: 3.0 blocks"));
        launcher.run("sneak on");
        // Sneaking selects position 2 in the air: eyes at 64 + 1.27 = 65.27 still give y 65, and
        // 0.5 + 3 = 3.5 gives z 3.
        assertTrue(launcher.run("useair").contains("Selection position 2 set to 0, 65, 3."));
        assertEquals(Optional.of(new BlockPos(0, 65, 3)), LegacySelectionClientState.second());
    }

    @Test
    void j24Inspector()
    {
        // Puts a command script block at 3 64 3 for the inspector to read.
        launcher.run("/rc script command set 3 64 3 say hi");
        launcher.run("/give @s reccomplex:inspector");
        String out = launcher.run("use 3 64 3");
        assertTrue(out.contains("RC Inspector block 3, 64, 3: reccomplex:weighted_command_block Block{reccomplex:weighted_command_block}"));
        assertTrue(out.contains("Block entity: reccomplex:spawn_script"));
        assertTrue(out.contains("RC internal marker: reccomplex:weighted_command_block, metadata=0, action=skip_internal"));
        // The one command script counts as supported, and the block triggers on spawn, not by
        // redstone.
        assertTrue(out.contains("supported scripts=1 [command:1], spawnTriggerable=true, redstoneTriggerable=false"));
    }

    /** The sapling structure grows while legacySaplings is on; switched off in the file, the tree grows. */
    @Test
    void j30ConfigFile() throws Exception
    {
        writeStructure("Tree", new BlockPos(4, 63, 4));
        // Registers Tree as an oak sapling structure before the reload that loads it.
        launcher.run("/rc gen preset sapling Tree oak single");
        launcher.run("/rc reload");
        launcher.run("/setblock 10 64 10 minecraft:oak_sapling");
        launcher.run("grow 10 64 10");
        // With legacySaplings on, the sapling grows the structure rather than a vanilla tree, so
        // no oak_log appears there.
        assertFalse(launcher.run("block 10 64 10").contains("oak_log"));

        Path config = gameDir.resolve("config").resolve("reccomplex-common.toml");
        // The lazy run of characters other than '[' keeps the match inside the [legacySaplings]
        // table, so only its enabled flag flips; $1 puts back the header, key and spacing.
        Files.writeString(config, Files.readString(config).replaceFirst("(\\[legacySaplings][^\\[]*?enabled = )true", "$1false"));
        // The edited config takes effect only in a new launcher; the field is reassigned so that
        // the base class stops the new one after the test.
        launcher.stop();
        launcher = Launcher.start(gameDir);
        assertTrue(launcher.run("/rc status").contains("saplings=false"));
        launcher.run("/setblock 20 64 20 minecraft:oak_sapling");
        launcher.run("grow 20 64 20");
        // With the option off, vanilla growth makes an oak tree.
        assertTrue(launcher.run("block 20 64 20").contains("oak_log"));
    }

    @Test
    void j31ClientDisplay() throws Exception
    {
        writeStructure("Hut", new BlockPos(4, 63, 4));
        launcher.run("/rc reload");
        launcher.run("/rc select pos1 4 63 4");
        launcher.run("/rc select pos2 6 64 6");
        launcher.run("/rc preview place Hut at 10 64 10");
        String hud = launcher.run("screen");
        // x 4..6, y 63..64 and z 4..6 give 3x2x3.
        assertTrue(hud.contains("RC selection: pos1 4, 63, 4, pos2 6, 64, 6, size 3x2x3"));
        // The 10 ghost blocks are the support's 9 floor blocks plus the chest; the other 8
        // positions are air.
        assertTrue(hud.contains("RC preview: Hut at 10, 64, 10, size 3x2x3, 10 ghost block(s)"));
        launcher.run("/rc cancel");
        // Cancelling removes the preview line from the HUD.
        assertFalse(launcher.run("screen").contains("RC preview"));

        // The client forgets the selection when it leaves the world.
        launcher.stop();
        // A restart on the same folder keeps the files but starts a new client, so the selection
        // line is gone.
        launcher = Launcher.start(gameDir);
        assertFalse(launcher.run("screen").contains("RC selection"));
    }
}
