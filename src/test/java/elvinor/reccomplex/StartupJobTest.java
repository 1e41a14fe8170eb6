/*
 * Checks that the mod came up in the launcher: its startup log line, its spawn_script block and
 * three items in the Forge registries, and an answer from /rc.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** J0: the launcher constructs the mod, which registers its parts and answers /rc. */
class StartupJobTest extends LauncherTestSupport
{
    @Test
    void modStartsRegistersAndAnswers()
    {
        assertTrue(launcher.output().contains("Recurrent Complex Volts 0.1.0.0 initializing for Forge 1.20.1"));
        assertTrue(ForgeRegistries.BLOCKS.containsKey(new ResourceLocation("reccomplex", "spawn_script")));
        for (String item : List.of("block_selector", "block_selector_floating", "inspector"))
        {
            // The item id is the failure message, naming which registration is absent.
            assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("reccomplex", item)), item);
        }
        assertTrue(launcher.run("/rc").contains("/rc help"));
    }
}
