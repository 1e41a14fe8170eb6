/*
 * Contract for reading a .rcst archive at a path into a structure while recording into the report;
 * the constants name the archive's entries.
 */
package elvinor.reccomplex.legacy;

import java.io.IOException;
import java.nio.file.Path;

public interface LegacyStructureLoader {
    String STRUCTURE_INFO_JSON_FILENAME = "structure.json";
    String WORLD_DATA_NBT_FILENAME = "worldData.nbt";
    String STRUCTURE_FILE_EXTENSION = "rcst";

    LegacyStructure load(Path path, LegacyConversionReport report) throws IOException, LegacyStructureLoadException;
}
