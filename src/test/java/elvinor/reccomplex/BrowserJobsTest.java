/*
 * Drives the structure browser screen through the launcher's text commands: "screen" lists widgets
 * as numbered lines, "click" takes a widget number and "type" sends text to one. widget finds a
 * number by label prefix on a freshly drawn screen, and click resolves that number and presses it,
 * so each click depends on what the screen shows at that moment. The tests cover listing and
 * paging, selecting an entry, preview and confirm, metadata edits, duplicating, and the browser's
 * refusals.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J21: the browser screen opened by /rc gui, driven through screen, click and type. */
class BrowserJobsTest extends LauncherTestSupport
{
    /**
     * Checks every part on its own so a failure names the exact missing text; the message, with
     * the whole output, is built only when an assertion fails.
     */
    private static void assertHas(String output, String... parts)
    {
        for (String part : parts)
        {
            assertTrue(output.contains(part), () -> "missing '" + part + "' in:\n" + output);
        }
    }

    /** The number "screen" lists for the first widget whose label starts with the text. */
    private String widget(String label)
    {
        String screen = launcher.run("screen");
        // Matches a line of two spaces, the widget number and a space before the label, so a label
        // matches only as a prefix; quoting keeps characters such as quotes or '>' literal, and
        // find takes the first such line.
        Matcher matcher = Pattern.compile("(?m)^  (\\d+) " + Pattern.quote(label)).matcher(screen);
        assertTrue(matcher.find(), () -> "no widget '" + label + "' in:\n" + screen);
        return matcher.group(1);
    }

    /**
     * Looks the label up on a fresh screen each time, since widget numbers come from the screen as
     * it stands now.
     */
    private String click(String label)
    {
        return launcher.run("click " + widget(label));
    }

    @Test
    void j21BrowserScreen() throws Exception
    {
        writeStructure("TestHut", new BlockPos(3, 64, 3));
        writeStructure("towns/Tree1", new BlockPos(10, 64, 10));
        launcher.run("/rc reload");
        launcher.run("/rc gui");
        // Two structures fit on one page; the nested one is listed by its path including the
        // folder.
        assertHas(launcher.run("screen"), "Screen: Recurrent Complex Browser", "Page 1/1 (2 total)", "TestHut", "towns/Tree1");

        click("towns/Tree1");
        // The details drop the folder from the name; 3x2x3 and one block entity are the support's
        // floor plus the chest above it.
        assertHas(launcher.run("screen"), "Structure: Tree1", "Size: 3x2x3", "Data: 1 block entities");
        click("Near player");
        // The first coordinate field gets 20; once it no longer reads "0", the next lookup finds a
        // later field still at "0", and the preview at 20, 64, 30 shows these were x and z.
        launcher.run("type " + widget("coordinate") + " 20");
        launcher.run("type " + widget("coordinate = \"0\"") + " 30");
        assertHas(click("Preview"), "Tree1' at 20, 64, 30");
        // The preview alone leaves the target block as it was.
        assertEquals(Blocks.f_50016_, launcher.level().m_8055_(new BlockPos(20, 64, 30)).m_60734_());
        assertHas(click("Confirm"), "Confirmed RC preview");
        // After confirming, the origin holds the block the support lays as its floor, since the
        // floor's corner sits at the structure's local origin.
        assertEquals(Blocks.f_50069_, launcher.level().m_8055_(new BlockPos(20, 64, 30)).m_60734_());
        // The Gen panel edits the nested structure that stays selected.
        click("Gen");
        assertHas(click("Surf"), "Updated legacy RC metadata for 'towns/Tree1'");
        // The Meta page offers a copy of the structure picked last, not of the first one shown.
        click("Meta");
        assertHas(launcher.run("screen"), "editable copy id = \"Tree1_copy\"");
        assertHas(click("Duplicate"), "Copied RC structure 'towns/Tree1'");
        assertTrue(Files.isRegularFile(gameDir.resolve("config/reccomplex/structures/active/structures/Tree1_copy.rcst")));
    }

    /** Rows past what fits on the screen are reached with the pager; a typed field follows the selection. */
    @Test
    void browserListAndFieldsFollowTheSelection() throws Exception
    {
        for (int i = 0; i < 15; i++)
        {
            // Fifteen ids, S00 to S14, more rows than the first page shows.
            writeStructure("S%02d".formatted(i), new BlockPos(3, 64, 3));
        }
        launcher.run("/rc reload");
        // Only S00 gets a generation expression, so the Gen panel shows which entry it is editing.
        launcher.run("/rc gen expr dependency S00 minecraft");
        launcher.run("/rc gui");
        click(">");
        // The next page lists S14 while the detail pane shows S13.
        assertHas(launcher.run("screen"), "S14", "Structure: S13");

        click("<");
        click("Gen");
        click("Expr");
        // Back on the first page, the panel shows the expression that only S00 was given.
        assertHas(launcher.run("screen"), "generation expression = \"minecraft\"");
        click("Gen");
        click("S01");
        click("Check");
        click("Gen");
        // After picking S01, which has no expression, the field empties instead of keeping S00's
        // text.
        assertHas(launcher.run("screen"), "generation expression = \"\"");
    }

    @Test
    void browserRefusesPreviewWithoutEntryOrOrigin()
    {
        launcher.run("/rc reload");
        launcher.run("/rc gui");
        // No structure was written, so nothing can be selected and Preview only reports the
        // refusal.
        click("Preview");
        assertHas(launcher.run("screen"), "Select an entry first.");

        click("Near player");
        // A coordinate that is not a number gives no origin, so the Preview button is drawn
        // inactive.
        launcher.run("type " + widget("coordinate") + " abc");
        assertHas(launcher.run("screen"), "Preview (inactive)");
    }
}
