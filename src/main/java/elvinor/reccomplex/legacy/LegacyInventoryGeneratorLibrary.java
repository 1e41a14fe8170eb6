/*
 * Finds legacy inventory-generator files (.rcig JSON) in the mod's packaged assets, the build and
 * source resource folders, and the config folder. It parses each file into a
 * LegacyInventoryGenerator and serves them by id. The index is built on the first load or
 * availableIds call and then kept, so files added later are not seen. Each generator is registered
 * under several normalised aliases, and the first file to claim an alias keeps it, so root order
 * and path order settle conflicts. Roots and files that fail are logged and skipped.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elvinor.reccomplex.RecurrentComplex;

import java.io.IOException;
import java.io.Reader;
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

public final class LegacyInventoryGeneratorLibrary {
    private static final String STRUCTURE_ROOT = "structures";
    private static final String ACTIVE_INVENTORY_PREFIX = "active/inventory/";
    private static final String EXTENSION = ".rcig";

    /**
     * Null until the first lookup; afterwards it is an immutable map from lower-cased alias to
     * generator.
     */
    private Map<String, LegacyInventoryGenerator> cachedIndex;

    public Optional<LegacyInventoryGenerator> load(String requestedId) {
        // The requested id goes through the same normalisation as the aliases. For a file at
        // active/inventory/Foo.rcig, both 'Active/Inventory/Foo.rcig' and 'foo' find it.
        return Optional.ofNullable(index().get(normalizeId(requestedId)));
    }

    /**
     * Several aliases map to one generator, so ids are deduplicated by the generator's own id
     * before sorting.
     */
    public List<String> availableIds() {
        return index().values().stream()
                .map(LegacyInventoryGenerator::id)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    private Map<String, LegacyInventoryGenerator> index() {
        if (cachedIndex != null)
            return cachedIndex;

        Map<String, LegacyInventoryGenerator> entries = new LinkedHashMap<>();
        for (Path root : roots()) {
            if (!Files.exists(root))
                continue;

            try (Stream<Path> stream = Files.walk(root)) {
                // Sorting by relative path, ignoring case, makes the alias winner among files in
                // one root independent of the walk order.
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION))
                        .sorted(Comparator.comparing(path -> normalizeSeparators(root.relativize(path)), String.CASE_INSENSITIVE_ORDER))
                        .forEach(path -> addEntry(entries, root, path));
            } catch (IOException | UncheckedIOException e) {
                // An exception during the walk abandons the rest of this root, but entries added
                // before it stay in the index.
                RecurrentComplex.LOGGER.warn("Failed to scan legacy RC inventory-generator root {}", root, e);
            }
        }

        cachedIndex = Map.copyOf(entries);
        return cachedIndex;
    }

    private static void addEntry(Map<String, LegacyInventoryGenerator> entries, Path root, Path path) {
        String relative = normalizeSeparators(root.relativize(path));
        // The walk filter already matched the .rcig suffix in any case, so cutting five characters
        // removes exactly the extension.
        String noExtension = relative.substring(0, relative.length() - EXTENSION.length());
        // Example: active/inventory/dungeon/chest.rcig gives the aliases
        // 'active/inventory/dungeon/chest', 'dungeon/chest', 'chest' and the declared id.
        String displayId = noExtension.startsWith(ACTIVE_INVENTORY_PREFIX)
                ? noExtension.substring(ACTIVE_INVENTORY_PREFIX.length())
                : noExtension;
        String fileId = path.getFileName().toString().substring(0, path.getFileName().toString().length() - EXTENSION.length());

        try {
            LegacyInventoryGenerator generator = load(path, fileId);
            putAlias(entries, noExtension, generator);
            putAlias(entries, displayId, generator);
            putAlias(entries, fileId, generator);
            putAlias(entries, generator.id(), generator);
        } catch (IOException | RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Failed to load legacy RC inventory generator {}", path, e);
        }
    }

    static LegacyInventoryGenerator load(Path path, String fallbackId) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // The version only changes how entry ranges are read; a missing version counts as 1.
            int version = getInt(json, "version", 1);
            String id = getString(json, "inventoryGeneratorID", fallbackId);
            LegacyInventoryGenerator.Builder builder = LegacyInventoryGenerator.builder(id)
                    .itemCountRange(
                            getInt(json, "minItems", LegacyInventoryGenerator.DEFAULT_MIN_ITEMS),
                            getInt(json, "maxItems", LegacyInventoryGenerator.DEFAULT_MAX_ITEMS)
                    );

            // 'items' is preferred over 'contents'. With neither, the generator has no entries and
            // generateStack returns empty.
            JsonArray entries = json.has("items") && json.get("items").isJsonArray()
                    ? json.getAsJsonArray("items")
                    : json.has("contents") && json.get("contents").isJsonArray()
                    ? json.getAsJsonArray("contents")
                    : new JsonArray();

            for (JsonElement element : entries) {
                // A non-object element makes Gson throw, which aborts this whole file through the
                // catch in addEntry.
                addLootEntry(builder, element.getAsJsonObject(), version);
            }

            return builder.build();
        }
    }

    private static void addLootEntry(LegacyInventoryGenerator.Builder builder, JsonObject entry, int version) {
        // Entries without an item object, or with a blank id, are dropped silently. A missing
        // weight defaults to 0, which makes the entry unselectable.
        JsonObject item = entry.getAsJsonObject("item");
        if (item == null)
            return;

        String itemId = getString(item, "id", "");
        if (itemId.isBlank())
            return;

        double weight = getDouble(entry, "weight", 0);
        // Version 1 files may use genMin/genMax. Other versions, or version 1 without those keys,
        // read min/max, each defaulting to 1.
        int min = version == 1 && entry.has("genMin") ? getInt(entry, "genMin", 1) : getInt(entry, "min", 1);
        int max = version == 1 && entry.has("genMax") ? getInt(entry, "genMax", 1) : getInt(entry, "max", 1);
        int damage = getInt(item, "damage", 0);
        int count = getInt(item, "count", 1);
        // Only the presence of NBT is recorded; its content is not parsed.
        boolean hasLegacyTag = item.has("tag") || item.has("tagBase64");
        builder.addEntry(itemId, damage, count, min, max, weight, hasLegacyTag);
    }

    private List<Path> roots() {
        List<Path> roots = new ArrayList<>();
        try {
            // The packaged mod file is added first, so its generators win alias conflicts over the
            // folders added below.
            IModFileInfo fileInfo = ModList.get().getModFileById("reccomplex");
            if (fileInfo != null) {
                roots.add(fileInfo.getFile().findResource("assets", "reccomplex", STRUCTURE_ROOT));
            }
        } catch (RuntimeException ignored) {
            // Mod list unavailable; fall back to the filesystem roots below
        }
        roots.add(Path.of("build", "resources", "main", "assets", "reccomplex", STRUCTURE_ROOT));
        roots.add(Path.of("src", "main", "resources", "assets", "reccomplex", STRUCTURE_ROOT));
        roots.add(FMLPaths.CONFIGDIR.get().resolve("reccomplex").resolve(STRUCTURE_ROOT));
        // distinct drops duplicate roots, so a folder is not scanned twice.
        return roots.stream().distinct().toList();
    }

    private static void putAlias(Map<String, LegacyInventoryGenerator> entries, String alias, LegacyInventoryGenerator generator) {
        entries.putIfAbsent(normalizeId(alias), generator);
    }

    private static String normalizeId(String id) {
        // Backslashes become slashes and a trailing .rcig is dropped before lower-casing, so
        // lookups ignore case, separator style and extension.
        String normalized = id.trim().replace('\\', '/');
        if (normalized.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) {
            normalized = normalized.substring(0, normalized.length() - EXTENSION.length());
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    private static String normalizeSeparators(Path path) {
        return path.toString().replace('\\', '/');
    }

    private static String getString(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    /**
     * Any JSON primitive is accepted, but a non-numeric string makes getAsInt throw, and that
     * exception fails the whole file load.
     */
    private static int getInt(JsonObject json, String key, int fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsInt() : fallback;
    }

    private static double getDouble(JsonObject json, String key, double fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsDouble() : fallback;
    }
}
