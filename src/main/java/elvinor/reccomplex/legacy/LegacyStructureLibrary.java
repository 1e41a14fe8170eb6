/*
 * Maps structure ids to .rcst files. The first index call scans the roots in a fixed order:
 * bundled mod assets, the build and source resource folders, the config folder, then the extra
 * roots. Each file is registered under up to three lowercase aliases, and the map is kept until
 * invalidateAllIndexes bumps the shared epoch. load tries the id as a file path first and falls
 * back to the index; availableIds lists display ids.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.RecurrentComplex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * Resolves legacy structure ids against bundled resources, development resource folders, the config directory
 * and extra roots.
 */
public final class LegacyStructureLibrary {
    private static final String STRUCTURE_ROOT = "structures";
    private static final String ACTIVE_STRUCTURES_PREFIX = "active/structures/";
    private static final String EXTENSION = ".rcst";

    /**
     * Shared by all instances; each instance compares it with the epoch its own index was built
     * at.
     */
    private static volatile long indexEpoch;

    /**
     * Invalidates the cached index of every library instance.
     */
    public static void invalidateAllIndexes() {
        indexEpoch++;
    }

    /**
     * Lets caches built on top of a library notice invalidateAllIndexes.
     */
    static long indexEpoch() {
        return indexEpoch;
    }

    private final ZipLegacyStructureLoader loader;
    private final List<Path> extraRoots;
    /**
     * -1 together with a null map forces the first build.
     */
    private volatile long cachedIndexEpoch = -1;
    private volatile Map<String, StructureEntry> cachedIndex;

    public LegacyStructureLibrary(ZipLegacyStructureLoader loader) {
        this(loader, List.of());
    }

    public LegacyStructureLibrary(ZipLegacyStructureLoader loader, List<Path> extraRoots) {
        this.loader = loader;
        this.extraRoots = List.copyOf(extraRoots);
    }

    /**
     * distinct is needed because one file is stored under several aliases.
     */
    public List<String> availableIds() {
        return index().values().stream()
                .map(StructureEntry::displayId)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * An existing file at the given path wins over an indexed id with the same text. An unknown id
     * yields empty, and loader failures propagate.
     */
    public Optional<LegacyStructure> load(String requestedId, LegacyConversionReport report) throws IOException, LegacyStructureLoadException {
        Optional<Path> directPath = directPath(requestedId);
        if (directPath.isPresent()) {
            return Optional.of(loader.load(directPath.get(), report));
        }

        StructureEntry entry = index().get(normalizeId(requestedId));
        if (entry == null) {
            return Optional.empty();
        }
        return Optional.of(loader.load(entry.path(), report));
    }

    /**
     * The lock-free read serves the common case, and the re-check under the lock lets concurrent
     * callers build only once per epoch. The epoch is read before loadIndex, so an invalidation
     * during the build leaves the stored epoch stale and forces a rebuild on the next call.
     */
    private Map<String, StructureEntry> index() {
        long epoch = indexEpoch;
        Map<String, StructureEntry> cached = cachedIndex;
        if (cached != null && cachedIndexEpoch == epoch) {
            return cached;
        }
        synchronized (this) {
            cached = cachedIndex;
            epoch = indexEpoch;
            if (cached != null && cachedIndexEpoch == epoch) {
                return cached;
            }
            cached = loadIndex();
            cachedIndex = cached;
            cachedIndexEpoch = epoch;
            return cached;
        }
    }

    private Map<String, StructureEntry> loadIndex() {
        Map<String, StructureEntry> entries = new LinkedHashMap<>();
        for (Path root : roots()) {
            // Missing roots are skipped without a warning.
            if (!Files.exists(root)) {
                continue;
            }

            // A failed walk is logged and the scan moves on; entries already added from that root
            // stay.
            try (Stream<Path> stream = Files.walk(root)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION))
                        .sorted(Comparator.comparing(path -> root.relativize(path).toString(), String.CASE_INSENSITIVE_ORDER))
                        .forEach(path -> addEntry(entries, root, path));
            } catch (IOException | UncheckedIOException e) {
                RecurrentComplex.LOGGER.warn("Failed to scan legacy RC structure root {}", root, e);
            }
        }
        return Map.copyOf(entries);
    }

    private static void addEntry(Map<String, StructureEntry> entries, Path root, Path path) {
        // Example: root/active/structures/ruins/Tower.rcst gives the display id "ruins/Tower" and
        // the aliases "active/structures/ruins/tower", "ruins/tower" and "tower". The fixed-length
        // cut holds because only names ending in .rcst, in any case, reach this method.
        String relative = normalizeSeparators(root.relativize(path));
        String noExtension = relative.substring(0, relative.length() - EXTENSION.length());
        String displayId = noExtension.startsWith(ACTIVE_STRUCTURES_PREFIX) ? noExtension.substring(ACTIVE_STRUCTURES_PREFIX.length()) : noExtension;
        StructureEntry entry = new StructureEntry(displayId, path);
        putAlias(entries, noExtension, entry);
        putAlias(entries, displayId, entry);
        putAlias(entries, path.getFileName().toString().substring(0, path.getFileName().toString().length() - EXTENSION.length()), entry);
    }

    /**
     * Under putIfAbsent the first file to claim an alias keeps it, so earlier roots and
     * earlier-sorted paths win.
     */
    private static void putAlias(Map<String, StructureEntry> entries, String alias, StructureEntry entry) {
        entries.putIfAbsent(normalizeId(alias), entry);
    }

    private List<Path> roots() {
        List<Path> roots = new ArrayList<>();

        // If a lookup throws, for example when no mod list or config path is available, that root
        // is just dropped.
        try {
            IModFileInfo fileInfo = ModList.get().getModFileById("reccomplex");
            if (fileInfo != null) {
                roots.add(fileInfo.getFile().findResource("assets", "reccomplex", STRUCTURE_ROOT));
            }
        } catch (RuntimeException ignored) {
        }

        roots.add(Path.of("build", "resources", "main", "assets", "reccomplex", STRUCTURE_ROOT));
        roots.add(Path.of("src", "main", "resources", "assets", "reccomplex", STRUCTURE_ROOT));

        try {
            Path configDir = FMLPaths.CONFIGDIR.get();
            if (configDir != null) {
                roots.add(configDir.resolve("reccomplex").resolve(STRUCTURE_ROOT));
            }
        } catch (RuntimeException ignored) {
        }

        roots.addAll(extraRoots);
        // Duplicate paths are removed and each keeps its first position.
        return roots.stream().distinct().toList();
    }

    private static Optional<Path> directPath(String requestedId) {
        try {
            // A string the file system cannot parse throws a RuntimeException, which counts as no
            // direct path. Relative paths resolve against the working directory.
            Path path = Path.of(requestedId);
            if (Files.isRegularFile(path)) {
                return Optional.of(path);
            }
            Path rcstPath = Path.of(requestedId + EXTENSION);
            if (Files.isRegularFile(rcstPath)) {
                return Optional.of(rcstPath);
            }
        } catch (RuntimeException ignored) {
        }
        return Optional.empty();
    }

    private static String normalizeId(String id) {
        // Lowercasing makes lookups case-insensitive. Unlike the exporter's normalizer, this one
        // keeps leading slashes and validates nothing.
        String normalized = id.trim().replace('\\', '/');
        if (normalized.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) {
            normalized = normalized.substring(0, normalized.length() - EXTENSION.length());
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private static String normalizeSeparators(Path path) {
        return path.toString().replace('\\', '/');
    }

    private record StructureEntry(String displayId, Path path) {
    }
}
