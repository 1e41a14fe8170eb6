package elvinor.reccomplex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacyStructureExporter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.launcher.Launcher;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the job tests: each test runs against a launcher started before it in an emptied game
 * folder. As in the real host, a JVM has one game folder: the mod keeps some paths for good once
 * it has used them.
 */
public abstract class LauncherTestSupport
{
    protected static final Path gameDir = gameFolder();

    protected Launcher launcher;

    private static Path gameFolder()
    {
        try
        {
            return Files.createTempDirectory("reccomplex-game");
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @BeforeEach
    protected void startLauncher() throws Exception
    {
        try (Stream<Path> files = Files.walk(gameDir))
        {
            for (Path file : files.sorted(Comparator.reverseOrder()).filter(file -> !file.equals(gameDir)).toList())
            {
                Files.delete(file);
            }
        }
        launcher = Launcher.start(gameDir);
    }

    @AfterEach
    protected void stopLauncher()
    {
        launcher.stop();
    }

    /**
     * Builds a 3 x 1 x 3 stone floor at corner with a chest holding a diamond on its middle, and
     * exports the 3 x 2 x 3 box with the project's exporter to
     * config/reccomplex/structures/active/structures/id.rcst. The blocks stay in the level.
     */
    protected Path writeStructure(String id, BlockPos corner) throws IOException
    {
        ServerLevel level = launcher.level();
        for (BlockPos pos : BlockPos.m_121940_(corner, corner.m_7918_(2, 0, 2)))
        {
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        }
        BlockPos chestPos = corner.m_7918_(1, 1, 1);
        level.m_7731_(chestPos, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("chest")).m_49966_(), 3);
        CompoundTag item = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("diamond")), 1).m_41739_(new CompoundTag());
        item.m_128344_("Slot", (byte) 0);
        ListTag items = new ListTag();
        items.add(item);
        CompoundTag chest = new CompoundTag();
        chest.m_128365_("Items", items);
        level.m_7702_(chestPos).m_142466_(chest);

        Path structures = gameDir.resolve("config").resolve("reccomplex").resolve("structures");
        LegacySelection selection = new LegacySelection(corner, corner.m_7918_(2, 1, 2));
        return new LegacyStructureExporter().export(level, selection, id, structures, LegacyStructureExporter.DEFAULT_MAX_VOLUME).path();
    }
}
