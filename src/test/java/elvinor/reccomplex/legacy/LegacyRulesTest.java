/*
 * Checks rules that the legacy placement code rests on, most of them against the running level
 * from LauncherTestSupport. The areas are placement transforms and their inverses, the
 * block-collection and schematic readers on well-formed and malformed NBT, the dependency,
 * generation-environment and block-source expression languages, 1.12 id resolution, script
 * parsing, terrain-cloud building, selection geometry and the undo history. Inputs are built tag
 * by tag, so each expected index or value can be traced from the bytes written.
 */
package elvinor.reccomplex.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import elvinor.reccomplex.LauncherTestSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Rules of the legacy part that the place, paste, undo, schematic and generation jobs rest on. */
class LegacyRulesTest extends LauncherTestSupport
{
    /** For every transform: cells, cell centres, directions, maze sides and the inverse agree; a hanging entity keeps its block. */
    @Test
    void transformsMapCellsPointsDirectionsAndInverseAlike()
    {
        // A 3 x 2 footprint is not square, so a quarter turn swaps output width and length, and
        // any mix-up between the two shows up.
        int width = 3;
        int length = 2;
        for (LegacyPlacementTransform t : LegacyPlacementTransform.values())
        {
            // images collects each cell's target, so after the loop a size of width * length shows
            // that no two cells land on the same spot.
            Set<BlockPos> images = new HashSet<>();
            for (BlockPos cell : BlockPos.m_121940_(BlockPos.f_121853_, new BlockPos(width - 1, 0, length - 1)))
            {
                BlockPos image = t.local(cell, width, length);
                images.add(image);
                // The centre of a cell, at +0.5, must map to the centre of its image cell, so the
                // point transform and the cell transform agree.
                assertEquals(image.m_123341_() + 0.5D, t.transformedX(cell.m_123341_() + 0.5D, cell.m_123343_() + 0.5D, width, length), t.name());
                assertEquals(image.m_123343_() + 0.5D, t.transformedZ(cell.m_123341_() + 0.5D, cell.m_123343_() + 0.5D, width, length), t.name());
                // The inverse is applied with the output dimensions, which differ from width and
                // length under a quarter turn.
                assertEquals(cell, t.inverse().local(image, t.outputWidth(width, length), t.outputLength(width, length)), t.name());
                for (Direction d : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST))
                {
                    BlockPos next = cell.m_121945_(d);
                    // Only neighbours inside the footprint are compared. For those, stepping in d
                    // and then transforming must equal transforming and then stepping in the
                    // transformed direction.
                    if (next.m_123341_() >= 0 && next.m_123341_() < width && next.m_123343_() >= 0 && next.m_123343_() < length)
                        assertEquals(image.m_121945_(t.direction(d)), t.local(next, width, length), t + " " + d);
                    // Maze sides share names with the horizontal directions, so each side must
                    // turn the same way as its direction.
                    assertEquals(t.direction(d).name(), t.side(LegacyGeneratorStructureIndex.MazeSide.valueOf(d.name())).name(), t + " " + d);
                }
            }
            assertEquals(width * length, images.size(), t.name());
            // Every image lies inside the output footprint, which together with the count check
            // makes the transform a one-to-one map of the cells.
            assertTrue(images.stream().allMatch(p -> p.m_123341_() >= 0 && p.m_123341_() < t.outputWidth(width, length)
                    && p.m_123343_() >= 0 && p.m_123343_() < t.outputLength(width, length)), t.name());
        }

        // A 1.12 Skeleton painting (64 x 48) hung on tile (1, 1, 2) facing north, saved without its tile.
        CompoundTag painting = new CompoundTag();
        painting.m_128359_("Motive", "Skeleton");
        ListTag pos = new ListTag();
        // The third coordinate, 2.96875, sits inside tile z 2. Shifted by the origin at x 10, the
        // expected tile is 11, 1, 2.
        for (double v : new double[] {1.0, 1.5, 2.96875})
            pos.add(net.minecraft.nbt.DoubleTag.m_128500_(v));
        painting.m_128365_("Pos", pos);
        // The entity and block resolvers are passed as null; the sanitized tag must still carry
        // TileX, TileY and TileZ.
        CompoundTag placed = LegacyEntityImporter.sanitizeEntityTag(painting, "minecraft:painting", new BlockPos(10, 0, 0), null, null, new LegacyConversionReport());
        assertEquals(List.of(11, 1, 2), List.of(placed.m_128451_("TileX"), placed.m_128451_("TileY"), placed.m_128451_("TileZ")));
    }

    /**
     * Builds world data whose blockCollection is a width x 1 x 1 strip with the given mapping and
     * block payload. metadataLength sets the size of the metadata array, so a caller can make it
     * disagree with the block count.
     */
    private static CompoundTag collection(int width, Tag mapping, CompoundTag blocks, int metadataLength)
    {
        CompoundTag collection = new CompoundTag();
        collection.m_128405_("width", width);
        collection.m_128405_("height", 1);
        collection.m_128405_("length", 1);
        collection.m_128365_("mapping", mapping);
        collection.m_128365_("blocks", blocks);
        collection.m_128382_("metadata", new byte[metadataLength]);
        CompoundTag worldData = new CompoundTag();
        worldData.m_128365_("blockCollection", collection);
        return worldData;
    }

    /**
     * Wraps one tag under the key the reader is to look for, such as blocksCompressed, blockBytes
     * or blockInts.
     */
    private static CompoundTag blocks(String key, Tag value)
    {
        CompoundTag blocks = new CompoundTag();
        blocks.m_128365_(key, value);
        return blocks;
    }

    @Test
    void blockCollectionReadsEveryLayoutAndRejectsBadOnes() throws Exception
    {
        // A list palette with 3-bit packed indices 1, 0, 2, 1: 001 000 010 001 -> 0x21 0x10.
        ListTag list = new ListTag();
        // The palette order gives air 0, stone 1 and dirt 2, so the packed indices 1, 0, 2, 1 read
        // as stone, air, dirt, stone.
        for (String id : List.of("minecraft:air", "minecraft:stone", "minecraft:dirt"))
            list.add(StringTag.m_129297_(id));
        CompoundTag packed = new CompoundTag();
        packed.m_128382_("data_bytes", new byte[] {0x21, 0x10});
        packed.m_128344_("data_bitLength", (byte) 3);
        // data_length 4 takes four 3-bit values, 12 of the 16 bits supplied; the last 4 bits are
        // padding.
        packed.m_128405_("data_length", 4);
        LegacyBlockCollection read = LegacyBlockCollectionReader.read(collection(4, list, blocks("blocksCompressed", packed), 4));
        assertEquals(List.of("minecraft:stone", "minecraft:air", "minecraft:dirt", "minecraft:stone"),
                List.of(read.mappingAt(0).blockId(), read.mappingAt(1).blockId(), read.mappingAt(2).blockId(), read.mappingAt(3).blockId()));

        // A compound palette written "10" first is still indexed by number; byte indices are unsigned.
        CompoundTag keyed = new CompoundTag();
        // Keys are written from 10 down to 0, so their order in the compound differs from their
        // numbers.
        for (int i = 10; i >= 0; i--)
            keyed.m_128359_(Integer.toString(i), "minecraft:b" + i);
        CompoundTag bytes = new CompoundTag();
        // Index 10 reads b10 and index 2 reads b2, which shows that lookup goes by the key's
        // number, not its position in the compound.
        bytes.m_128382_("blockBytes", new byte[] {10, 2});
        read = LegacyBlockCollectionReader.read(collection(2, keyed, bytes, 2));
        assertEquals("minecraft:b10", read.mappingAt(0).blockId());
        assertEquals("minecraft:b2", read.mappingAt(1).blockId());

        // Index 3 lies past the three-entry palette, so loading fails.
        CompoundTag ints = blocks("blockInts", new IntArrayTag(new int[] {0, 3}));
        assertThrows(LegacyStructureLoadException.class, () -> LegacyBlockCollectionReader.read(collection(2, list, ints, 2)));
        // These indices fit the palette, but three metadata bytes for two blocks do not match, so
        // this also fails.
        CompoundTag fits = blocks("blockInts", new IntArrayTag(new int[] {0, 2}));
        assertThrows(LegacyStructureLoadException.class, () -> LegacyBlockCollectionReader.read(collection(2, list, fits, 3)));
        // A collection of width zero is rejected.
        assertThrows(LegacyStructureLoadException.class, () -> LegacyBlockCollectionReader.read(collection(0, list, blocks("blockInts", new IntArrayTag(new int[0])), 0)));
        // So is a block payload stored under a key the reader does not know.
        assertThrows(LegacyStructureLoadException.class, () -> LegacyBlockCollectionReader.read(collection(2, list, blocks("other", list), 2)));
        // So is a mapping that is a plain string rather than a list or compound.
        assertThrows(LegacyStructureLoadException.class, () -> LegacyBlockCollectionReader.read(collection(2, StringTag.m_129297_("x"), fits, 2)));
    }

    /**
     * Writes root to a file in the game directory under the given name and returns its path for
     * the schematic reader.
     */
    private Path writeSchematic(String name, CompoundTag root) throws IOException
    {
        Path path = gameDir.resolve(name);
        try (OutputStream out = Files.newOutputStream(path))
        {
            NbtIo.m_128947_(root, out);
        }
        return path;
    }

    /**
     * Sets Width, Height and Length as shorts, the type schematic files use for them, and returns
     * root for chaining.
     */
    private static CompoundTag dimensions(CompoundTag root, int width, int height, int length)
    {
        root.m_128376_("Width", (short) width);
        root.m_128376_("Height", (short) height);
        root.m_128376_("Length", (short) length);
        return root;
    }

    @Test
    void schematicsReadNestedSpongeAndAlphaWithAddBlocks() throws Exception
    {
        // Sponge v3: fields inside a Schematic compound, palette under Blocks, index 200 as the two-byte varint C8 01, file order y, z, x.
        CompoundTag palette = new CompoundTag();
        palette.m_128405_("minecraft:stone", 0);
        // Index 200 is above 127, so it takes two varint bytes: 0xC8 carries the low seven bits,
        // 72, with the continuation bit set, and the following 1 adds 128.
        palette.m_128405_("oak_stairs[facing=east]", 200);
        CompoundTag spongeBlocks = new CompoundTag();
        spongeBlocks.m_128365_("Palette", palette);
        // The bytes decode to four entries, 0, 200, 0, 0, for the 1 x 2 x 2 volume.
        spongeBlocks.m_128382_("Data", new byte[] {0, (byte) 0xC8, 1, 0, 0});
        CompoundTag chest = new CompoundTag();
        chest.m_128359_("Id", "minecraft:chest");
        // This block entity uses Id and an int-array Pos; the reader's tileEntities entry is
        // checked below under the keys id and z.
        chest.m_128385_("Pos", new int[] {0, 0, 1});
        ListTag entities = new ListTag();
        entities.add(chest);
        CompoundTag sponge = dimensions(new CompoundTag(), 1, 2, 2);
        sponge.m_128365_("Blocks", spongeBlocks);
        sponge.m_128365_("BlockEntities", entities);
        CompoundTag v3 = new CompoundTag();
        v3.m_128365_("Schematic", sponge);
        // The structure id comes from the last segment of the given name, v3.
        LegacyStructure read = new LegacySchematicReader().read(writeSchematic("v3.schem", v3), "dir/v3", new LegacyConversionReport());
        assertEquals("v3", read.id());
        LegacyBlockCollection blocks = LegacyBlockCollectionReader.read(read.worldData());
        // File index 1 (y 0, z 1) is output index (1 * 2 + 0) * 1 + 0 = 2.
        for (int i = 0; i < 4; i++)
            assertEquals(i == 2 ? "minecraft:oak_stairs" : "minecraft:stone", blocks.mappingAt(i).blockId(), "index " + i);
        // The bracketed properties of the stairs are kept as a state tag, so facing reads east.
        assertEquals("east", blocks.mappingAt(2).state().orElseThrow().m_128469_("properties").m_128461_("facing"));
        // Type 10 asks for compound elements of the tileEntities list.
        CompoundTag entity = read.worldData().m_128437_("tileEntities", 10).m_128728_(0);
        assertEquals("minecraft:chest", entity.m_128461_("id"));
        assertEquals(1, entity.m_128451_("z"));

        // MCEdit: AddBlocks' low nibble lifts id 0 to 256, which SchematicaMapping names; 255 is unknown.
        CompoundTag alpha = dimensions(new CompoundTag(), 3, 1, 1);
        alpha.m_128359_("Materials", "Alpha");
        // The byte 255 is negative as a Java byte, yet the unknown-id report below names it as
        // 255, so ids are read unsigned.
        alpha.m_128382_("Blocks", new byte[] {0, 1, (byte) 255});
        alpha.m_128382_("Data", new byte[] {0, 0, 7});
        // The first byte's nibbles cover blocks 0 and 1, and the second byte covers block 2. Only
        // block 0's nibble is 1, so blocks 1 and 2 keep ids 1 and 255.
        alpha.m_128382_("AddBlocks", new byte[] {0x01, 0x00});
        CompoundTag mapping = new CompoundTag();
        // Naming 256 gold_block is what makes block 0 read as minecraft:gold_block; id 1 resolves
        // to stone without this mapping.
        mapping.m_128376_("gold_block", (short) 256);
        alpha.m_128365_("SchematicaMapping", mapping);
        LegacyConversionReport report = new LegacyConversionReport();
        blocks = LegacyBlockCollectionReader.read(new LegacySchematicReader().read(writeSchematic("old.schematic", alpha), "old", report).worldData());
        assertEquals(List.of("minecraft:gold_block", "minecraft:stone", "minecraft:air"),
                List.of(blocks.mappingAt(0).blockId(), blocks.mappingAt(1).blockId(), blocks.mappingAt(2).blockId()));
        // Block 2 keeps its Data value 7 as metadata even though its unknown id reads as air.
        assertEquals(7, blocks.metadataAt(2));
        assertTrue(report.entries().stream().anyMatch(entry -> entry.id().equals("legacy_numeric:255")), report.entries().toString());
    }

    @Test
    void malformedSchematicsFailToLoad() throws Exception
    {
        LegacySchematicReader reader = new LegacySchematicReader();
        CompoundTag alpha = dimensions(new CompoundTag(), 1, 1, 1);
        alpha.m_128359_("Materials", "Alpha");
        alpha.m_128382_("Blocks", new byte[1]);
        alpha.m_128382_("Data", new byte[1]);
        // Each broken file starts from this one-block Alpha schematic and changes one thing;
        // classic changes only its Materials value.
        CompoundTag classic = alpha.m_6426_();
        classic.m_128359_("Materials", "Classic");
        // longData has two Data bytes for a single block.
        CompoundTag longData = alpha.m_6426_();
        longData.m_128382_("Data", new byte[2]);
        CompoundTag palette = new CompoundTag();
        palette.m_128405_("minecraft:stone", 0);
        CompoundTag endless = dimensions(new CompoundTag(), 1, 1, 1);
        endless.m_128365_("Palette", palette);
        // Every byte up to the seventh has the continuation bit set, so the varint runs on past
        // what an int can hold.
        endless.m_128382_("BlockData", new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1});
        CompoundTag flat = endless.m_6426_();
        // flat keeps the same data but has a height of 0, so its volume is empty.
        flat.m_128376_("Height", (short) 0);
        // other.nbt carries the unchanged one-block Alpha tags, so only its name sets it apart
        // from the others.
        List<Path> files = List.of(writeSchematic("classic.schematic", classic), writeSchematic("long.schematic", longData),
                writeSchematic("endless.schem", endless), writeSchematic("flat.schem", flat), writeSchematic("other.nbt", alpha));
        for (Path file : files)
            assertThrows(LegacyStructureLoadException.class, () -> reader.read(file, "x", new LegacyConversionReport()), file.toString());
    }

    @Test
    void expressionsFollowPrecedenceAndRejectMalformedInput()
    {
        // Only jei and minecraft count as loaded. The first expression matches because & binds
        // tighter than |, giving jei | (nope & !minecraft).
        Set<String> loaded = Set.of("jei", "minecraft");
        assertTrue(LegacyDependencyExpression.evaluate("jei | nope & !minecraft", loaded::contains).matches());
        // A Mod: prefix, a $ prefix and upper case are all accepted for the same names.
        assertTrue(LegacyDependencyExpression.evaluate("Mod:JEI & $minecraft", loaded::contains).matches());
        // A registry: term, unbalanced parentheses and a wildcard are unsupported: the result
        // neither matches nor counts as supported, and it carries a warning.
        for (String bad : List.of("minecraft | registry:stone", "(jei", "jei)", "je*i"))
        {
            LegacyDependencyExpression.Evaluation evaluation = LegacyDependencyExpression.evaluate(bad, loaded::contains);
            assertFalse(evaluation.supported() || evaluation.matches(), bad);
            assertFalse(evaluation.warnings().isEmpty(), bad);
        }

        // The value side is compared without its surrounding spaces or its case.
        assertTrue(LegacyGenerationEnvironment.matches("gen.type=sapling", " Sapling "));
        assertFalse(LegacyGenerationEnvironment.matches("gen.type=natural", "sapling"));
        assertTrue(LegacyGenerationEnvironment.matches("!gen.type=sapling | gen.type=decoration", "decoration"));
        // The != term fails for sapling, so the & fails whatever the biome term gives.
        assertFalse(LegacyGenerationEnvironment.matches("gen.type!=sapling & biome=x", "sapling"));
        // A lone ( is tolerated and still matches, while an unmatched ) makes the whole expression
        // fail.
        assertTrue(LegacyGenerationEnvironment.matches("(gen.type=natural", "sapling"));
        assertFalse(LegacyGenerationEnvironment.matches("gen.type=sapling)", "sapling"));
        assertTrue(LegacyGenerationEnvironment.matches("gen.type = sapling & gen.type != natural", "sapling"));
        assertFalse(LegacyGenerationEnvironment.matches("gen.type = sapling", "natural"));

        // Names match without regard to case, and a metadata term narrows the match to one value.
        LegacySimpleBlockExpression.SourceMatcher wool = LegacySimpleBlockExpression.compileSource("Minecraft:Wool & metadata = 3");
        assertTrue(wool.matches("minecraft:wool", 3));
        assertFalse(wool.matches("minecraft:wool", 4));
        // A negated group matches any block outside it, whatever its metadata.
        LegacySimpleBlockExpression.SourceMatcher notListed = LegacySimpleBlockExpression.compileSource("!(minecraft:stone|minecraft:dirt)");
        assertTrue(notListed.matches("minecraft:grass_block", 0));
        assertFalse(notListed.matches("minecraft:dirt", 5));
        // !air is read as minecraft:air, so stone matches and air does not.
        LegacySimpleBlockExpression.SourceMatcher solid = LegacySimpleBlockExpression.compileSource("!air");
        assertTrue(solid.matches("minecraft:stone", 0));
        assertFalse(solid.matches("minecraft:air", 0) || solid.matches("", 0));
        // An & of two names, a bare name without a namespace, a # term and a group holding a bare
        // name each compile to an unsupported matcher that does not match.
        for (String bad : List.of("minecraft:stone & minecraft:dirt", "stone", "#3", "!(minecraft:stone|dirt)"))
        {
            LegacySimpleBlockExpression.SourceMatcher matcher = LegacySimpleBlockExpression.compileSource(bad);
            assertFalse(matcher.supported() || matcher.matches("minecraft:stone", 3), bad);
        }
    }

    /** 1.12 ids that a later version gave to another thing, and the scripts and terrain that the place job runs. */
    @Test
    void legacyIdsScriptsAndTerrainFollowTheLegacyData()
    {
        LegacyConversionReport report = new LegacyConversionReport();
        // The expected block is given by its field, not looked up by the id, because the same id
        // names another block today.
        assertEquals(Blocks.f_50127_, new VanillaLegacyBlockStateResolver().resolve("minecraft:snow", 0, Optional.empty(), report).state().m_60734_());
        // An entity id renamed after 1.12 must still resolve; the report is shown if it does not.
        assertTrue(new DirectLegacyEntityResolver().resolve("minecraft:zombie_pigman", Optional.empty(), report).isPresent(), report.entries().toString());

        // A command entry inside a multi script keeps its own environment matcher.
        CompoundTag command = new CompoundTag();
        command.m_128359_("Command", "say hi");
        command.m_128359_("environmentMatcher", "gen.type=sapling");
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", "command");
        entry.m_128365_("script", command);
        ListTag scripts = new ListTag();
        scripts.add(entry);
        CompoundTag blockEntity = new CompoundTag();
        blockEntity.m_128365_("scripts", scripts);
        // The parser unwraps the script compound of the multi entry and keeps its
        // environmentMatcher on the command script.
        LegacyWorldScriptParser.CommandScript script = (LegacyWorldScriptParser.CommandScript) LegacyWorldScriptParser.parse(blockEntity).get(0);
        assertEquals("gen.type=sapling", script.environmentMatcher());

        // Randomization above 100 gives cells of no or negative density, which must not feed the cloud.
        Set<BlockPos> anchors = new HashSet<>();
        // The anchors come from an 8 x 8 layer of cells at y 0.
        BlockPos.m_121940_(BlockPos.f_121853_, new BlockPos(7, 0, 7)).forEach(pos -> anchors.add(pos.m_7949_()));
        LegacyNaturalTerrainBlender.Settings settings = new LegacyNaturalTerrainBlender.Settings(true, 4.0D, 1000.0D, "", "");
        // assertTimeoutPreemptively stops buildCloud after five seconds, so a loop that never ends
        // fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> LegacyNaturalTerrainBlender.buildCloud(anchors, settings));
    }

    @Test
    void selectionBoundsShrinkResizeAndVolume()
    {
        // The corners are given out of order, and describe sorts them to 3, 1, 7 and 5, 4, 9. The
        // size 3 x 4 x 3 counts both ends, giving 36 blocks.
        LegacySelection selection = new LegacySelection(new BlockPos(5, 1, 9), new BlockPos(3, 4, 7));
        assertEquals("3, 1, 7 -> 5, 4, 9 (3x4x3, 36 blocks)", selection.describe());
        // Shrinking x and z by 1 on each side leaves the single column at x 4, z 8 over y 1 to 4.
        // Shrinking the 4-high y span by 2 on each side would leave nothing, so it throws.
        assertEquals(new LegacySelection(new BlockPos(4, 1, 8), new BlockPos(4, 4, 8)), selection.shrunk(1, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> selection.shrunk(0, 2, 0));
        // Growing down by 2 moves min y from 1 to -1, and resizing south by -1 pulls max z in from
        // 9 to 8.
        LegacySelection resized = selection.resized(Direction.DOWN, 2).resized(Direction.SOUTH, -1);
        assertEquals(new LegacySelection(new BlockPos(3, -1, 7), new BlockPos(5, 4, 8)), resized);
        // 2000 cubed is 8,000,000,000, more than an int holds, so volume is a long and the limit
        // check fails even at Integer.MAX_VALUE.
        LegacySelection huge = new LegacySelection(BlockPos.f_121853_, new BlockPos(1999, 1999, 1999));
        assertEquals(8_000_000_000L, huge.volume());
        assertFalse(huge.withinVolumeLimit(Integer.MAX_VALUE));
    }

    @Test
    void undoKeepsFirstSnapshotWaitsForDimensionAndChunksAndCapsHistory()
    {
        ServerLevel level = launcher.level();
        LegacyUndoManager undo = LegacyUndoManager.INSTANCE;
        // Undo history lives in the shared INSTANCE and is kept per player id, so a random UUID
        // keeps this test's entries apart.
        UUID player = UUID.randomUUID();
        BlockPos pos = new BlockPos(5, 64, 5);
        String before = level.m_8055_(pos).toString();
        BlockState gold = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("gold_block")).m_49966_();
        // Both writes go to one position through one capture target. The entry keeps the first
        // snapshot, so undo brings back the block from before the gold.
        LegacyUndoManager.CaptureTarget target = undo.captureTarget(level);
        target.setBlock(pos, gold);
        target.setBlock(pos, Blocks.f_50069_.m_49966_());
        undo.push(player, target.entry("two writes"));

        ServerLevel nether = launcher.server().m_129880_(Level.f_46429_);
        // The nether attempt does not use up the entry, because the overworld restore that follows
        // still finds and restores it.
        assertEquals(LegacyUndoManager.Status.DIMENSION_MISMATCH, undo.restoreLatest(nether, player).status());
        assertEquals(LegacyUndoManager.Status.RESTORED, undo.restoreLatest(level, player).status());
        assertEquals(before, level.m_8055_(pos).toString());

        // x -33 lies in chunk -3, just outside the chunks -2..2 loaded around the player.
        BlockPos far = new BlockPos(-33, 64, 0);
        undo.push(player, new LegacyUndoManager.Entry("far", "minecraft:overworld",
                List.of(new LegacyUndoManager.BlockSnapshot(far, gold, Optional.empty())), Set.of()));
        // The chunk holding x -33 is not loaded, so restore reports CHUNK_UNLOADED and names that
        // position as the first it could not reach.
        LegacyUndoManager.RestoreResult waiting = undo.restoreLatest(level, player);
        assertEquals(LegacyUndoManager.Status.CHUNK_UNLOADED, waiting.status());
        assertEquals(Optional.of(far), waiting.firstUnloaded());

        // The loop pushes MAX_HISTORY + 1 entries. The history stays at MAX_HISTORY, and the last
        // pushed, op10, is on top, which means MAX_HISTORY is 10 here.
        for (int i = 0; i <= LegacyUndoManager.MAX_HISTORY; i++)
            undo.push(player, new LegacyUndoManager.Entry("op" + i, "minecraft:overworld",
                    List.of(new LegacyUndoManager.BlockSnapshot(pos, gold, Optional.empty())), Set.of()));
        assertEquals(LegacyUndoManager.MAX_HISTORY, undo.size(player));
        assertEquals("op10", undo.peek(player).orElseThrow().label());
    }
}
