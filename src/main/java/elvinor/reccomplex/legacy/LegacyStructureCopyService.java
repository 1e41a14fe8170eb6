/*
 * Copies a discoverable legacy structure to a new id under a config structure root. The target id
 * is normalized and its export path computed. The copy is refused if a file already exists there
 * or if any discoverable id equals the target after trimming, separator and case normalization.
 * Otherwise the source is loaded and a new LegacyStructure is built with a "copy:" source, the
 * last path segment as its display id, the source JSON and the result of worldData().m_6426_().
 * The writer then writes it.
 */
package elvinor.reccomplex.legacy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

public final class LegacyStructureCopyService {
    private final LegacyStructureLibrary library;
    private final LegacyStructureWriter writer;

    public LegacyStructureCopyService(LegacyStructureLibrary library, LegacyStructureWriter writer) {
        this.library = library;
        this.writer = writer;
    }

    /**
     * Both collision checks run before the source is loaded, so an existing target fails without
     * reading the source. The load report is not returned.
     */
    public Result copyToConfig(Path structureRoot, String sourceId, String requestedTargetId) throws IOException, LegacyStructureLoadException {
        String targetId = LegacyStructureExporter.normalizeExportId(requestedTargetId);
        Path targetPath = LegacyStructureExporter.exportPath(structureRoot, targetId);
        if (Files.exists(targetPath)) {
            throw new IllegalArgumentException("A config structure already exists at " + targetPath.toAbsolutePath().normalize());
        }
        if (library.availableIds().stream().anyMatch(id -> normalized(id).equals(normalized(targetId)))) {
            throw new IllegalArgumentException("A structure id named '" + targetId + "' is already discoverable; choose a different id");
        }
        LegacyConversionReport report = new LegacyConversionReport();
        Optional<LegacyStructure> loaded = library.load(sourceId, report);
        if (loaded.isEmpty()) {
            throw new IllegalArgumentException("Unknown RC structure '" + sourceId + "'");
        }
        LegacyStructure source = loaded.get();
        LegacyStructure copy = new LegacyStructure(
                "copy:" + source.source(),
                displayId(targetId),
                source.structureJson(),
                source.worldData().m_6426_());
        writer.write(copy, targetPath);
        return new Result(source.id(), targetId, targetPath, copy);
    }

    private static String normalized(String id) {
        // "Ruins\\Tower " becomes "ruins/tower". Null becomes the empty string.
        return id == null ? "" : id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * "ruins/tower" gives "tower". An id with no slash is returned unchanged.
     */
    private static String displayId(String exportId) {
        int slash = exportId.lastIndexOf('/');
        return slash >= 0 ? exportId.substring(slash + 1) : exportId;
    }

    public record Result(String sourceId, String targetId, Path path, LegacyStructure structure) {
    }
}
