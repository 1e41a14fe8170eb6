package elvinor.reccomplex.legacy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Reads the .rcst zips that LegacyStructureWriter writes.
 */
public final class ZipLegacyStructureLoader implements LegacyStructureLoader
{
    /**
     * The file is read through Files.newInputStream, so paths inside the mod's jar work too. The
     * id is the file name without ".rcst" and the source is the path as text. The world data is
     * returned exactly as read.
     */
    @Override
    public LegacyStructure load(Path path, LegacyConversionReport report) throws IOException, LegacyStructureLoadException
    {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path)))
        {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                entries.put(entry.getName(), zip.readAllBytes());
        }

        byte[] json = entries.get(STRUCTURE_INFO_JSON_FILENAME);
        byte[] worldData = entries.get(WORLD_DATA_NBT_FILENAME);
        if (json == null || worldData == null)
        {
            throw new LegacyStructureLoadException(path.getFileName() + " has no "
                    + (json == null ? STRUCTURE_INFO_JSON_FILENAME : WORLD_DATA_NBT_FILENAME) + " entry");
        }

        CompoundTag tag;
        try (InputStream input = new ByteArrayInputStream(worldData))
        {
            tag = NbtIo.m_128939_(input);
        }
        catch (IOException | RuntimeException e)
        {
            throw new LegacyStructureLoadException("Unreadable " + WORLD_DATA_NBT_FILENAME + " in " + path.getFileName() + ": " + e.getMessage(), e);
        }

        String fileName = path.getFileName().toString();
        String suffix = "." + STRUCTURE_FILE_EXTENSION;
        String id = fileName.toLowerCase(Locale.ROOT).endsWith(suffix)
                ? fileName.substring(0, fileName.length() - suffix.length())
                : fileName;
        return new LegacyStructure(path.toString(), id, new String(json, StandardCharsets.UTF_8), tag);
    }
}
