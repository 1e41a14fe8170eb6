/*
 * Tests the /rc commands that change the level or write structure files: place, preview and
 * confirm, undo, selection edits, copy and paste, editable copies, metadata, export and
 * schematics. writeHouse builds and exports a shared house at CORNER. The helpers read back block
 * states, chest items, entities and a structure's structure.json, so the tests can check
 * transforms by world position. A placement origin receives the house's local (0, 0, 0) corner, so
 * local (x, y, z) lands at origin plus offset unless rotated or mirrored.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.client.LegacyOperationPreviewClientState;
import elvinor.reccomplex.client.LegacySelectionClientState;
import elvinor.reccomplex.network.OperationPreviewSyncMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** J5-J13: the /rc commands that place, preview, undo, select, copy, edit and export. */
class WorldEditJobsTest extends LauncherTestSupport
{
    /**
     * Low corner of the house: the floor lies at y 63 over x and z 10..12, and the exported box
     * adds the y 64 layer.
     */
    private static final BlockPos CORNER = new BlockPos(10, 63, 10);

    /**
     * The support's stone floor and chest, plus oak stairs facing north on the floor's north-east
     * corner and facing east south of them, and an armor stand on its south-west corner, exported
     * as id.
     */
    private void writeHouse(String id) throws Exception
    {
        // Lays the support's floor and chest at CORNER, also writing a 'floor' structure; the
        // house export below reuses those blocks.
        writeStructure("floor", CORNER);
        launcher.run("/setblock 12 64 10 oak_stairs");
        // Copies the stairs state just placed, turned a quarter clockwise, to one block south, so
        // the two stairs differ only in facing.
        launcher.level().m_7731_(new BlockPos(12, 64, 11), launcher.level().m_8055_(new BlockPos(12, 64, 10)).m_60717_(Rotation.CLOCKWISE_90), 3);
        Entity stand = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("armor_stand")).m_20615_(launcher.level());
        // Centred in block 10, 64, 12, the south-west corner above the floor.
        stand.m_6034_(10.5D, 64.0D, 12.5D);
        launcher.level().m_7967_(stand);
        // The box spans both layers, 3x2x3, so the house holds the floor, chest, both stairs and
        // the stand.
        selectAndRun("10 63 10", "12 64 12", "/rc export " + id);
    }

    /**
     * Sets both corners first, because export, copy and the select subcommands act on the current
     * selection.
     */
    private String selectAndRun(String pos1, String pos2, String line)
    {
        launcher.run("/rc select pos1 " + pos1);
        launcher.run("/rc select pos2 " + pos2);
        return launcher.run(line);
    }

    private String block(int x, int y, int z)
    {
        // The block state's text, block id plus any properties in brackets, which the tests
        // compare as a string.
        return launcher.level().m_8055_(new BlockPos(x, y, z)).toString();
    }

    private String chestItem(int x, int y, int z)
    {
        // Reads the id of the first entry in the block entity's Items list; 10 is the NBT compound
        // tag type.
        return launcher.level().m_7702_(new BlockPos(x, y, z)).m_187480_().m_128437_("Items", 10).m_128728_(0).m_128461_("id");
    }

    private List<Entity> entitiesAt(int x, int y, int z)
    {
        // Takes entities in the unit box of that block, leaving out the player so his position
        // cannot change the count.
        return launcher.level().m_6249_(null, new AABB(x, y, z, x + 1, y + 1, z + 1), entity -> entity != launcher.player());
    }

    private JsonObject structureJson(String id) throws Exception
    {
        Path file = gameDir.resolve("config/reccomplex/structures/active/structures/" + id + ".rcst");
        // A .rcst file is a zip archive; opened as a file system it yields structure.json, and
        // closing it after the read releases the file.
        try (FileSystem zip = FileSystems.newFileSystem(file))
        {
            return JsonParser.parseString(Files.readString(zip.getPath("structure.json"))).getAsJsonObject();
        }
    }

    @Test
    void j5PlaceStructure() throws Exception
    {
        writeHouse("house");

        String placed = launcher.run("/rc place house at 30 63 30 rotate 1");
        assertTrue(placed.contains("Placed legacy RC structure 'house' at 30 63 30"), placed);
        // Turned a quarter clockwise: local (x, z) goes to (2 - z, x), north-facing stairs face east.
        assertEquals("Block{minecraft:oak_stairs}[facing=east,half=bottom]", block(32, 64, 32));
        // Each stairs keeps its own palette entry's state: the east-facing ones now face south.
        assertEquals("Block{minecraft:oak_stairs}[facing=south,half=bottom]", block(31, 64, 32));
        // World (32, 30) comes from local (0, 0), since 2 - 0 = 2 and x = 0, and that position
        // above the floor is air.
        assertEquals("Block{minecraft:air}", block(32, 64, 30));
        // The chest at the centre, local (1, 1, 1), maps to itself under the turn.
        assertEquals("minecraft:diamond", chestItem(31, 64, 31));
        // The stand from local (0, 2) goes to (2 - 2, 0) = (0, 0).
        assertEquals(1, entitiesAt(30, 64, 30).size());

        launcher.run("/rc place house at 40 63 40 mirror");
        // The mirror flips x only: the stairs from local (2, 0) land at (0, 0), still facing
        // north.
        assertEquals("Block{minecraft:oak_stairs}[facing=north,half=bottom]", block(40, 64, 40));
        // The stand from local (0, 2) lands at (2, 2).
        assertEquals(1, entitiesAt(42, 64, 42).size());
        assertEquals("minecraft:diamond", chestItem(41, 64, 41));

        // A script child turns with its parent: 'floor' spawned at the yard's local (2, 0, 2) lands at (0, 0, 2) turned.
        launcher.run("/rc script struc set 22 64 22 floor");
        // A 3x1x3 yard box with the script block at its local (2, 0, 2).
        selectAndRun("20 64 20", "22 64 22", "/rc export yard");
        launcher.run("/rc place yard at 60 64 60 rotate 1");
        // The script block itself lands at 60, 64, 62; stone at x 58, west of the yard's own
        // blocks, comes from the child floor placed turned.
        assertEquals("Block{minecraft:stone}", block(58, 64, 62));
    }

    @Test
    void j6PreviewConfirmCancel() throws Exception
    {
        writeHouse("house");

        String preview = launcher.run("/rc preview place house at 30 63 30");
        assertTrue(preview.contains("Previewing RC placement: place 'house' at 30, 63, 30"), preview);
        // Previewing leaves the level unchanged: the stairs spot is still air.
        assertEquals("Block{minecraft:air}", block(32, 64, 30));
        OperationPreviewSyncMessage.Preview shown = LegacyOperationPreviewClientState.preview().orElseThrow();
        assertEquals(new BlockPos(30, 63, 30), shown.origin());
        assertEquals("3x2x3", shown.dimensions());
        // 12 ghost blocks: the 9 floor blocks, the chest and both stairs; the stand is an entity
        // and air is not counted.
        assertEquals("12 ghost block(s)", shown.ghostSummary());

        launcher.run("/rc confirm");
        assertEquals("Block{minecraft:oak_stairs}[facing=north,half=bottom]", block(32, 64, 30));
        assertEquals("minecraft:diamond", chestItem(31, 64, 31));
        // Confirming places the house and clears the client's preview.
        assertTrue(LegacyOperationPreviewClientState.preview().isEmpty());

        // Copies the current selection, still the house box set by writeHouse.
        launcher.run("/rc copy");
        launcher.run("/rc preview paste at 50 63 50 rotate 2");
        assertTrue(LegacyOperationPreviewClientState.preview().isPresent());
        assertTrue(launcher.run("/rc cancel").contains("Cancelled RC preview"));
        assertTrue(LegacyOperationPreviewClientState.preview().isEmpty());
        assertTrue(launcher.run("/rc confirm").contains("No RC preview is pending"));
        // 51, 64, 51 is where the chest would land, as the box centre stays put under a half turn,
        // so air there shows nothing was pasted.
        assertEquals("Block{minecraft:air}", block(51, 64, 51));
    }

    @Test
    void j7Undo() throws Exception
    {
        writeHouse("house");
        // A gold block where the house floor will go, so undo can be seen restoring it.
        launcher.run("/setblock 30 63 30 gold_block");
        launcher.run("/rc place house at 30 63 30");
        // The stand from local (0, 1, 2) is at 30, 64, 32.
        assertEquals(1, entitiesAt(30, 64, 32).size());

        assertTrue(launcher.run("/rc undo show").contains("Latest RC undo: 'place 'house' at 30, 63, 30'"));
        assertTrue(launcher.run("/rc undo").contains("Undid RC operation"));
        assertEquals("Block{minecraft:gold_block}", block(30, 63, 30));
        assertEquals("Block{minecraft:air}", block(31, 64, 31));
        // Undo removes the chest's block entity as well as its block.
        assertNull(launcher.level().m_7702_(new BlockPos(31, 64, 31)));
        // It also removes the entities the placement spawned.
        assertTrue(entitiesAt(30, 64, 32).isEmpty());

        launcher.run("/rc place house at 40 63 40");
        // The undo used up the first placement's entry, so clear finds one entry, the second
        // placement's.
        assertTrue(launcher.run("/rc undo clear").contains("Cleared 1 RC undo entry"));
        assertTrue(launcher.run("/rc undo").contains("No RC undo history"));
        // Clearing forgets history without undoing anything: the floor at 40, 63, 40 stays.
        assertEquals("Block{minecraft:stone}", block(40, 63, 40));
    }

    @Test
    void j8SelectRegion()
    {
        String lines = selectAndRun("0 64 0", "4 66 4", "/rc select expand 1");
        // Expanding by 1 on every side: 0..4 becomes -1..5 and 64..66 becomes 63..67, so 7 * 5 * 7
        // = 245.
        assertTrue(lines.contains("Selection expanded: -1, 63, -1 -> 5, 67, 5 (7x5x7, 245 blocks)."), lines);
        // Shrink takes x, y and z amounts; y 0 keeps 63..67.
        assertTrue(launcher.run("/rc select shrink 1 0 1").contains("0, 63, 0 -> 4, 67, 4"));
        // Move shifts both corners by x +10 and z -5.
        assertTrue(launcher.run("/rc select move 10 0 -5").contains("10, 63, -5 -> 14, 67, -1"));
        // The face name is accepted in upper case; UP extends the top from 67 to 70.
        assertTrue(launcher.run("/rc select resize UP 3").contains("10, 63, -5 -> 14, 70, -1"));
        // An unknown face is refused and the selection left as it was, as the following show
        // confirms.
        assertTrue(launcher.run("/rc select resize sideways 2").contains("Unknown selection face 'sideways'"));
        // 5 * 8 * 5 = 200 blocks.
        assertTrue(launcher.run("/rc select show").contains("Current RC selection: 10, 63, -5 -> 14, 70, -1 (5x8x5, 200 blocks)"));
        assertEquals(Optional.of(new BlockPos(10, 63, -5)), LegacySelectionClientState.first());
        assertEquals(Optional.of(new BlockPos(14, 70, -1)), LegacySelectionClientState.second());

        // The player stands at 0.5 64 0.5 looking south, eyes 1.62 up.
        assertTrue(launcher.run("/rc select look pos2 5").contains("Selection position 2 set to 0, 65, 5."));
        // Looking 5 blocks south: eyes at 65.62 give y 65, and 0.5 + 5 = 5.5 gives z 5.
        assertEquals(Optional.of(new BlockPos(0, 65, 5)), LegacySelectionClientState.second());
        // Without coordinates, pos1 takes the player's own block, 0, 64, 0.
        launcher.run("/rc select pos1");
        assertEquals(Optional.of(new BlockPos(0, 64, 0)), LegacySelectionClientState.first());

        assertTrue(launcher.run("/rc select clear").contains("Current RC selection cleared."));
        // Clearing also empties the client's copy of the selection.
        assertTrue(LegacySelectionClientState.first().isEmpty());
        assertTrue(launcher.run("/rc select show").contains("pos1=unset, pos2=unset"));
    }

    @Test
    void j9CopyAndPaste() throws Exception
    {
        writeHouse("house");
        // Copies the current selection, the house box writeHouse selected.
        launcher.run("/rc copy");

        String pasted = launcher.run("/rc paste 30 63 30 rotate 1 mirror");
        assertTrue(pasted.contains("Pasted RC clipboard at 30, 63, 30"), pasted);
        // The x mirror takes the stairs at local (2, 0) to (0, 0), the quarter turn to (2, 0), facing east.
        assertEquals("Block{minecraft:oak_stairs}[facing=east,half=bottom]", block(32, 64, 30));
        // The chest at the box centre stays at 31, 64, 31 under both the mirror and the turn.
        assertEquals("minecraft:diamond", chestItem(31, 64, 31));

        // Pasting without transforms keeps local offsets: stairs at local (2, 1, 0), stand at
        // local (0, 1, 2).
        launcher.run("/rc paste 40 63 40");
        assertEquals("Block{minecraft:oak_stairs}[facing=north,half=bottom]", block(42, 64, 40));
        assertEquals(1, entitiesAt(40, 64, 42).size());
    }

    @Test
    void j10EditableCopy() throws Exception
    {
        writeStructure("base", CORNER);
        launcher.run("/rc reload");

        String copied = launcher.run("/rc copy base base_copy");
        assertTrue(copied.contains("Copied RC structure 'base' to editable config structure 'base_copy'."), copied);
        assertTrue(Files.isRegularFile(gameDir.resolve("config/reccomplex/structures/active/structures/base_copy.rcst")));
        // The copy is found at once, without another reload.
        assertTrue(launcher.run("/rc info base_copy").contains("3x2x3"));
    }

    @Test
    void j11Metadata() throws Exception
    {
        writeStructure("shed", CORNER);

        // Everything after the id is taken as the value, spaces included.
        launcher.run("/rc meta set authors shed Ann and Bob");
        launcher.run("/rc meta set comment shed a tiny shed");
        launcher.run("/rc meta set weblink shed https://example.org");
        launcher.run("/rc meta set rotatable shed false");
        launcher.run("/rc meta set mirrorable shed false");
        // 'metadata' is accepted as well as 'meta'.
        launcher.run("/rc metadata set blocking shed false");
        // Adds a natural generation entry, which the weight command then edits.
        launcher.run("/rc meta generation natural_surface shed");
        launcher.run("/rc meta generation weight shed 3.5");

        // Reads the saved file, so each set must have been written through to structure.json.
        JsonObject json = structureJson("shed");
        JsonObject metadata = json.getAsJsonObject("metadata");
        assertEquals("Ann and Bob", metadata.get("authors").getAsString());
        assertEquals("a tiny shed", metadata.get("comment").getAsString());
        assertEquals("https://example.org", metadata.get("weblink").getAsString());
        assertFalse(json.get("rotatable").getAsBoolean());
        assertFalse(json.get("mirrorable").getAsBoolean());
        assertFalse(json.get("blocking").getAsBoolean());
        // The natural entry is the first in generationInfos; its weight sits in a nested
        // generationInfo object.
        JsonObject natural = json.getAsJsonArray("generationInfos").get(0).getAsJsonObject();
        assertEquals("natural", natural.get("type").getAsString());
        assertEquals(3.5D, natural.getAsJsonObject("generationInfo").get("generationWeight").getAsDouble());
        assertTrue(launcher.run("/rc meta show shed").contains("authors='Ann and Bob', comment='a tiny shed'"));
    }

    @Test
    void j12Export() throws Exception
    {
        // A sign with text and a red banner in the house: the host's own data comes back as it was.
        launcher.run("/setblock 10 64 10 oak_sign");
        // Sign and banner sit in the house box at x 10, clear of the floor, chest, stairs and the
        // stand's block.
        launcher.run("/setblock 10 64 11 red_banner");
        ListTag messages = new ListTag();
        for (String line : List.of("Hello", "", "", ""))
            messages.add(StringTag.m_129297_("{\"text\":\"" + line + "\"}"));
        CompoundTag text = new CompoundTag();
        text.m_128365_("messages", messages);
        CompoundTag sign = new CompoundTag();
        sign.m_128365_("front_text", text);
        launcher.level().m_7702_(new BlockPos(10, 64, 10)).m_142466_(sign);
        // The house is exported after the sign and banner exist, so both are part of it.
        writeHouse("house");

        assertTrue(Files.isRegularFile(gameDir.resolve("config/reccomplex/structures/active/structures/house.rcst")));
        String info = launcher.run("/rc info house");
        // 14 solid: 9 floor, chest, 2 stairs, sign and banner, leaving 4 of 18 air; chest, sign
        // and banner are the 3 block entities.
        assertTrue(info.contains("RC structure info 'house': 3x2x3 (18 positions, 14 solid, 4 air), blockEntities=3, entities=1"), info);
        launcher.run("/rc place house at 30 63 30");
        assertEquals("Block{minecraft:oak_stairs}[facing=north,half=bottom]", block(32, 64, 30));
        // The placed sign's front_text equals the tag built above.
        assertEquals(text, launcher.level().m_7702_(new BlockPos(30, 64, 30)).m_187480_().m_128469_("front_text"));
        assertEquals("Block{minecraft:red_banner}[rotation=0]", block(30, 64, 31));
    }

    @Test
    void j13Schematics() throws Exception
    {
        launcher.run("/setblock 10 64 10 stone");
        launcher.run("/setblock 11 64 10 oak_stairs");
        // A 2x1x1 selection exported as a Sponge .schem file under config/reccomplex/schematics.
        assertTrue(selectAndRun("10 64 10", "11 64 10", "/rc schem export hut").contains("Exported Sponge schematic 'hut'"));
        Path exported = gameDir.resolve("config/reccomplex/schematics/hut.schem");
        assertTrue(Files.isRegularFile(exported));
        Path schematics = exported.getParent();

        // An MCEdit file: stone, (cobblestone) stone_stairs with legacy data 2 (facing south), wool with data 14 (red),
        // and a chest holding an artifact tag and lapis (dye 4).
        CompoundTag mcedit = new CompoundTag();
        mcedit.m_128359_("Materials", "Alpha");
        mcedit.m_128376_("Width", (short) 4);
        mcedit.m_128376_("Height", (short) 1);
        mcedit.m_128376_("Length", (short) 1);
        mcedit.m_128382_("Blocks", new byte[] {1, 67, 35, 54});
        mcedit.m_128382_("Data", new byte[] {0, 2, 14, 2});
        CompoundTag artifact = new CompoundTag();
        artifact.m_128359_("id", "reccomplex:artifactGenerationTag");
        artifact.m_128344_("Count", (byte) 1);
        CompoundTag lapis = new CompoundTag();
        lapis.m_128359_("id", "minecraft:dye");
        lapis.m_128376_("Damage", (short) 4);
        lapis.m_128344_("Slot", (byte) 1);
        ListTag items = new ListTag();
        items.add(artifact);
        items.add(lapis);
        CompoundTag chest = new CompoundTag();
        chest.m_128359_("id", "Chest");
        // x 3 puts the chest's tile entity in the fourth and last column of the 4-wide file.
        chest.m_128405_("x", 3);
        chest.m_128365_("Items", items);
        ListTag tileEntities = new ListTag();
        tileEntities.add(chest);
        mcedit.m_128365_("TileEntities", tileEntities);
        // A subfolder: schematics are listed by their path relative to the schematics folder.
        Files.createDirectories(schematics.resolve("old"));
        try (OutputStream out = Files.newOutputStream(schematics.resolve("old/step.schematic")))
        {
            NbtIo.m_128947_(mcedit, out);
        }

        String list = launcher.run("/rc schem list");
        assertTrue(list.contains("hut") && list.contains("old/step"), list);
        // The filter matches the path, so 'step' finds old/step and not hut.
        String filtered = launcher.run("/rc schem list step");
        assertTrue(filtered.contains("old/step") && !filtered.contains("hut"), filtered);

        launcher.run("/rc schem preview hut at 30 64 30");
        // Previewing alone places nothing.
        assertEquals("Block{minecraft:air}", block(31, 64, 30));
        launcher.run("/rc confirm");
        assertEquals("Block{minecraft:oak_stairs}[facing=north,half=bottom]", block(31, 64, 30));

        assertTrue(launcher.run("/rc schem convert old/step step").contains("Converted schematic 'old/step' to RC structure 'step'"));
        launcher.run("/rc place step at 40 64 40");
        // The converted structure keeps the file's column order: columns 0 to 3 land at x 40 to
        // 43.
        assertEquals("Block{minecraft:stone}", block(40, 64, 40));
        assertEquals("Block{minecraft:cobblestone_stairs}[facing=south,half=bottom]", block(41, 64, 40));
        assertEquals("Block{minecraft:red_wool}", block(42, 64, 40));
        // The artifact entry becomes some item; only its presence is checked.
        assertFalse(chestItem(43, 64, 40).isEmpty());
        // The second entry in the Items list is the lapis.
        assertEquals("minecraft:lapis_lazuli", launcher.level().m_7702_(new BlockPos(43, 64, 40)).m_187480_().m_128437_("Items", 10).m_128728_(1).m_128461_("id"));

        // A lilac (double plant, data 1) under its upper half, stored as data 10 (bit 8, facing north).
        CompoundTag plant = new CompoundTag();
        plant.m_128359_("Materials", "Alpha");
        plant.m_128376_("Width", (short) 1);
        plant.m_128376_("Height", (short) 2);
        plant.m_128376_("Length", (short) 1);
        plant.m_128382_("Blocks", new byte[] {(byte) 175, (byte) 175});
        plant.m_128382_("Data", new byte[] {1, 10});
        CompoundTag mapping = new CompoundTag();
        // Maps the name double_plant to id 175 for this file's block ids.
        mapping.m_128376_("double_plant", (short) 175);
        plant.m_128365_("SchematicaMapping", mapping);
        try (OutputStream out = Files.newOutputStream(schematics.resolve("old/lilac.schematic")))
        {
            NbtIo.m_128947_(plant, out);
        }
        launcher.run("/rc schem preview old/lilac at 50 64 50");
        launcher.run("/rc confirm");
        // The upper half lands one block up, at y 65.
        assertEquals("Block{minecraft:lilac}[half=upper]", block(50, 65, 50));
    }

    @Test
    void editRulesAndErrors()
    {
        assertTrue(launcher.run("/rc place nosuch at 30 63 30").contains("Unknown RC structure 'nosuch'"));
        // A failed place changes nothing: the level's grass stays.
        assertEquals("Block{minecraft:grass_block}", block(30, 63, 30));

        String resized = selectAndRun("0 64 0", "2 64 2", "/rc select resize west -5");
        // Resizing the 3-wide selection's west face by -5 is refused, and the corners stay where
        // they were.
        assertTrue(resized.contains("Selection could not be resized west by -5"), resized);
        assertEquals(Optional.of(new BlockPos(0, 64, 0)), LegacySelectionClientState.first());

        Path structures = gameDir.resolve("config/reccomplex/structures");
        // Ids with '..' segments are refused before any file is written.
        assertTrue(launcher.run("/rc export ../escape").contains("must not contain blank, '.', or '..' path segments"));
        assertFalse(Files.exists(structures.resolve("active/escape.rcst")));
        // Metadata edits need an existing editable structure and create none.
        assertTrue(launcher.run("/rc meta set authors nosuch X").contains("No editable config structure exists"));
        assertFalse(Files.exists(structures.resolve("active/structures/nosuch.rcst")));
    }
}
