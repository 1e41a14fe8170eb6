/*
 * Maps user-supplied schematic names onto .schem and .schematic files below a root directory and
 * hands the chosen file to a LegacySchematicReader. normalizeName turns a request into
 * slash-separated segments of letters, digits, dot, underscore and hyphen, after stripping one
 * known extension and any leading slashes, so resolveNormalized builds paths beneath the root.
 * resolve prefers a Sponge file over a legacy one, trying an exact-case suffix before a
 * case-insensitive one; load reads that file, and exportPath always names a Sponge file.
 * availableNames walks the tree to list extension-free names, and filterNames narrows that list by
 * substring.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.RecurrentComplex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public final class LegacySchematicLibrary
{
    public static final String SPONGE_EXTENSION = ".schem";
    public static final String LEGACY_EXTENSION = ".schematic";

    private final Path root;
    private final LegacySchematicReader reader;

    public LegacySchematicLibrary(Path root)
    {
        this(root, new LegacySchematicReader());
    }

    public LegacySchematicLibrary(Path root, LegacySchematicReader reader)
    {
        this.root = root;
        this.reader = reader;
    }

    public Path root()
    {
        return root;
    }

    /**
     * Walks the whole tree under root and strips the extension from each schematic's relative
     * path. distinct() collapses a name that exists in both formats, so houses/tower.schem and
     * houses/tower.schematic give the single entry houses/tower. A missing root gives an empty
     * list, and a failed scan is logged and also gives an empty list rather than a partial one.
     */
    public List<String> availableNames()
    {
        if (!Files.isDirectory(root))
            return List.of();

        // Files.walk reports errors met during iteration as UncheckedIOException, so both
        // exception types are caught; try-with-resources closes the open directory handles.
        try (Stream<Path> stream = Files.walk(root))
        {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(LegacySchematicLibrary::isSchematicFile)
                    .map(path -> displayName(root, path))
                    .distinct()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        }
        catch (IOException | UncheckedIOException e)
        {
            RecurrentComplex.LOGGER.warn("Failed to scan RC schematic root {}", root, e);
            return List.of();
        }
    }

    /**
     * A null or blank filter returns every available name; otherwise matching is a
     * case-insensitive substring test, so 'TOW' matches 'houses/tower'. The directory is rescanned
     * on each call.
     */
    public List<String> filterNames(String filter)
    {
        final String normalized = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return availableNames().stream()
                .filter(name -> normalized.isBlank() || name.toLowerCase(Locale.ROOT).contains(normalized))
                .toList();
    }

    /**
     * An empty result means no file matched; a malformed name throws IllegalArgumentException from
     * normalizeName instead. The reader receives the normalized name, so 'houses/tower.schem' and
     * 'houses/tower' load under the same name.
     */
    public Optional<LegacyStructure> load(String requestedName, LegacyConversionReport report) throws IOException, LegacyStructureLoadException
    {
        Optional<Path> path = resolve(requestedName);
        if (path.isEmpty())
            return Optional.empty();
        return Optional.of(reader.read(path.get(), normalizeName(requestedName), report));
    }

    /**
     * Lookup order is exact-case .schem, any-case .schem, exact-case .schematic, then any-case
     * .schematic, so a Sponge file wins whenever both formats exist. The requested extension is
     * stripped first, so asking for 'tower.schematic' still returns tower.schem when that file is
     * present.
     */
    public Optional<Path> resolve(String requestedName)
    {
        final String name = normalizeName(requestedName);
        Path base = resolveNormalized(name);
        Path sponge = base.resolveSibling(base.getFileName() + SPONGE_EXTENSION);
        if (Files.isRegularFile(sponge))
            return Optional.of(sponge);
        Optional<Path> spongeAnyCase = findWithExtension(base, SPONGE_EXTENSION);
        if (spongeAnyCase.isPresent())
            return spongeAnyCase;
        Path legacy = base.resolveSibling(base.getFileName() + LEGACY_EXTENSION);
        if (Files.isRegularFile(legacy))
            return Optional.of(legacy);
        return findWithExtension(base, LEGACY_EXTENSION);
    }

    /**
     * Only the extension is compared case-insensitively: for base 'tower' and '.schem',
     * 'tower.SCHEM' matches but 'Tower.schem' does not. Listing errors, including a missing parent
     * directory, give empty so resolve moves on to the next candidate; with several matches, the
     * first one listed wins.
     */
    private static Optional<Path> findWithExtension(Path base, String extension)
    {
        String baseName = base.getFileName().toString();
        try (Stream<Path> stream = Files.list(base.getParent()))
        {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> {
                        String fileName = path.getFileName().toString();
                        return fileName.length() == baseName.length() + extension.length()
                                && fileName.startsWith(baseName)
                                && fileName.regionMatches(true, baseName.length(), extension, 0, extension.length());
                    })
                    .findFirst();
        }
        catch (IOException | UncheckedIOException e)
        {
            return Optional.empty();
        }
    }

    /**
     * Always names a .schem file, even when the same name currently resolves to a .schematic file,
     * so an export does not replace the legacy file.
     */
    public Path exportPath(String requestedName)
    {
        final String name = normalizeName(requestedName);
        Path base = resolveNormalized(name);
        return base.resolveSibling(base.getFileName() + SPONGE_EXTENSION).normalize();
    }

    /**
     * ' /houses\Tower.SCHEMATIC ' becomes 'houses/Tower': the input is trimmed, backslashes become
     * slashes, one extension is removed case-insensitively, and leading slashes are dropped, while
     * case inside the name is kept. Only one extension is stripped, so 'a.schem.schematic' becomes
     * 'a.schem'. A trailing slash vanishes because split discards trailing empty strings, but
     * 'a//b' throws on its empty middle segment; rejecting '.', '..' and other characters is what
     * keeps resolved paths under the root.
     */
    public static String normalizeName(String requestedName)
    {
        String name = requestedName == null ? "" : requestedName.trim().replace('\\', '/');
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(LEGACY_EXTENSION))
            name = name.substring(0, name.length() - LEGACY_EXTENSION.length());
        else if (lower.endsWith(SPONGE_EXTENSION))
            name = name.substring(0, name.length() - SPONGE_EXTENSION.length());
        while (name.startsWith("/"))
            name = name.substring(1);
        if (name.isBlank())
            throw new IllegalArgumentException("Schematic name must not be blank");

        String[] segments = name.split("/");
        for (String segment : segments)
        {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment))
                throw new IllegalArgumentException("Schematic name must not contain blank, '.', or '..' path segments");
            if (!segment.matches("[A-Za-z0-9._-]+"))
                throw new IllegalArgumentException("Schematic name segment '" + segment + "' contains unsupported characters");
        }

        return String.join("/", segments);
    }

    /**
     * Expects normalizeName output; appending one segment at a time lets the result use the
     * platform's own separator.
     */
    private Path resolveNormalized(String normalizedName)
    {
        Path path = root;
        for (String segment : normalizedName.split("/"))
            path = path.resolve(segment);
        return path.normalize();
    }

    private static boolean isSchematicFile(Path path)
    {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(SPONGE_EXTENSION) || name.endsWith(LEGACY_EXTENSION);
    }

    /**
     * Gives the relative path with forward slashes and no extension, the same form resolve
     * expects, so listed names can be passed back to load.
     */
    private static String displayName(Path root, Path path)
    {
        String relative = root.relativize(path).toString().replace('\\', '/');
        String lower = relative.toLowerCase(Locale.ROOT);
        if (lower.endsWith(LEGACY_EXTENSION))
            return relative.substring(0, relative.length() - LEGACY_EXTENSION.length());
        if (lower.endsWith(SPONGE_EXTENSION))
            return relative.substring(0, relative.length() - SPONGE_EXTENSION.length());
        return relative;
    }
}
