/*
 * Saves a structure as a zip holding structure.json as UTF-8 text, followed by worldData.nbt. The
 * entry names come from LegacyStructureLoader, so loaders look up the same names.
 */
package elvinor.reccomplex.legacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.nbt.NbtIo;

public final class LegacyStructureWriter {
    public void write(LegacyStructure structure, Path path) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            // Creating the parents first lets exports into new subfolders such as ruins/tower
            // succeed.
            Files.createDirectories(parent);
        }

        // The default open options replace an existing file.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            zip.putNextEntry(new ZipEntry(LegacyStructureLoader.STRUCTURE_INFO_JSON_FILENAME));
            zip.write(structure.structureJson().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();

            // The NBT is serialized to a memory buffer, then written into its entry in one call.
            ByteArrayOutputStream worldData = new ByteArrayOutputStream();
            NbtIo.m_128947_(structure.worldData(), worldData);

            zip.putNextEntry(new ZipEntry(LegacyStructureLoader.WORLD_DATA_NBT_FILENAME));
            zip.write(worldData.toByteArray());
            zip.closeEntry();
        }
    }
}
