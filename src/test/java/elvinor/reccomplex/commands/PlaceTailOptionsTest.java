package elvinor.reccomplex.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.LauncherTestSupport;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The free-form tail of /rc place, taken when the fixed branches do not read the whole line. */
class PlaceTailOptionsTest extends LauncherTestSupport
{
    private String block(int x, int y, int z)
    {
        return launcher.level().m_8055_(new BlockPos(x, y, z)).toString();
    }

    @Test
    void tailReadsOptionsInAnyCaseAndNamesTheWrongWord() throws Exception
    {
        // A gold block on the floor's north-east corner, local (2, 1, 0), makes the transform visible.
        launcher.run("/setblock 12 64 10 gold_block");
        writeStructure("hut", new BlockPos(10, 63, 10));
        launcher.run("/rc reload");

        String placed = launcher.run("/rc place hut at 30 63 30 MIRROR");
        assertTrue(placed.contains("Placed legacy RC structure 'hut' at 30 63 30"), placed);
        assertEquals("Block{minecraft:gold_block}", block(30, 64, 30));
        // Mirrored to local (0, 1, 0), then three quarter turns to (0, 1, 2).
        launcher.run("/rc place hut at 40 63 40 Rotate 3 Mirror");
        assertEquals("Block{minecraft:gold_block}", block(40, 64, 42));

        assertTrue(launcher.run("/rc place hut rotate 4").contains("Rotation quarter turns must be between 0 and 3."));
        assertTrue(launcher.run("/rc place hut mirror rotate 1").contains("Unknown mirror option 'rotate'."));
        assertTrue(launcher.run("/rc place hut rotate 1 raw extra").contains("Unexpected place argument 'extra'."));
        assertTrue(launcher.run("/rc place hut sideways").contains("Unknown place option 'sideways'."));
        assertTrue(launcher.run("/rc place  ").contains("Missing structure id."));
    }
}
