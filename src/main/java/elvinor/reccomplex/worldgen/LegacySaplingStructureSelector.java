/*
 * Finds which catalogued legacy sapling structures match the blocks around a sapling, and builds
 * and caches that catalog. candidates tries every allowed transform of every entry, with each slot
 * of the transformed pattern taken as the sapling's position. It keeps one candidate for each
 * distinct structure, transform and placement origin. The catalog is loaded lazily and reused
 * until the shared static epoch advances; invalidateAllCatalogs advances it for every selector
 * instance at once.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureTraits;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class LegacySaplingStructureSelector {
    private static volatile long catalogEpoch;

    private final LegacyStructureLibrary library;
    private volatile Catalog cachedCatalog;
    private volatile long cachedCatalogEpoch = -1L;

    public LegacySaplingStructureSelector(LegacyStructureLibrary library) {
        this.library = library;
    }

    public List<Candidate> candidates(ServerLevel level, BlockPos saplingPos) {
        List<Candidate> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Entry entry : catalog().entries()) {
            LegacyPlacementTransform[] transforms = LegacyPlacementTransform.candidates(entry.traits().rotatable(), entry.traits().mirrorable());
            for (LegacyPlacementTransform transform : transforms) {
                LegacySaplingGenerationInfo.Pattern pattern = entry.generationInfo().pattern().transformed(transform, entry.blockCollection().width(), entry.blockCollection().length());
                for (LegacySaplingGenerationInfo.Slot slot : pattern.slots()) {
                    // Assume the sapling sits in this slot: the pattern origin is the sapling
                    // position minus the slot offset, so slot (1,0,1) at sapling (5,70,5) puts the
                    // origin at (4,70,4).
                    BlockPos patternOrigin = saplingPos.m_121996_(slot.localPos());
                    if (!pattern.matches(level::m_8055_, patternOrigin)) {
                        continue;
                    }
                    // The stored origin already includes the transformed spawn shift; the
                    // generator subtracts it again to find slot positions.
                    BlockPos placementOrigin = patternOrigin.m_121955_(entry.generationInfo().transformedSpawnShift(transform));
                    // Symmetric patterns can match the same origin through several slots; the key
                    // keeps one candidate per case-insensitive structure id, transform and packed
                    // origin.
                    String key = entry.structure().id().toLowerCase(Locale.ROOT) + "|" + transform.serializedName() + "|" + placementOrigin.m_121878_();
                    if (seen.add(key)) {
                        candidates.add(new Candidate(entry, transform, placementOrigin, pattern));
                    }
                }
            }
        }
        return candidates;
    }

    public Catalog catalog() {
        Catalog catalog = cachedCatalog;
        // The epoch is read before loading, so an invalidation during a load leaves the stored
        // epoch behind and forces another load on the next call.
        long epoch = catalogEpoch;
        if (catalog == null || cachedCatalogEpoch != epoch) {
            catalog = loadCatalog();
            cachedCatalog = catalog;
            cachedCatalogEpoch = epoch;
        }
        return catalog;
    }

    public static void invalidateAllCatalogs() {
        catalogEpoch++;
    }

    private Catalog loadCatalog() {
        // Keyed by normalized id, so the first structure seen wins when ids differ only by case,
        // surrounding whitespace or slash direction.
        Map<String, Entry> entries = new LinkedHashMap<>();
        int unsupported = 0;
        int failed = 0;
        for (String id : library.availableIds()) {
            LegacyConversionReport report = new LegacyConversionReport();
            try {
                LegacyStructure structure = library.load(id, report).orElse(null);
                // Structures the library does not return, dependency failures and structures
                // without sapling generation are skipped uncounted; only unsupported metadata and
                // load errors are tallied.
                if (structure == null) {
                    continue;
                }
                LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
                if (!dependency.matches()) {
                    RecurrentComplex.LOGGER.debug("Skipping legacy RC sapling structure '{}' because dependency expression is not satisfied: {}",
                            structure.id(), dependency.summary());
                    continue;
                }
                LegacySaplingGenerationInfo generationInfo = LegacySaplingGenerationInfo.parse(structure);
                if (!generationInfo.saplingGenerationPresent()) {
                    continue;
                }
                if (!generationInfo.supported()) {
                    unsupported++;
                    generationInfo.warnings().forEach(warning -> RecurrentComplex.LOGGER.warn("Legacy RC sapling structure '{}' metadata: {}", structure.id(), warning));
                    continue;
                }
                LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
                entries.putIfAbsent(normalizeId(structure.id()), new Entry(structure, generationInfo, blockCollection, LegacyStructureTraits.parse(structure)));
            } catch (IOException | LegacyStructureLoadException e) {
                failed++;
                RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC sapling structure '{}'", id, e);
            }
        }

        // Sorting by raw id, ignoring case, gives an order that does not depend on the library's
        // listing order.
        List<Entry> sortedEntries = entries.values().stream()
                .sorted(Comparator.comparing((Entry entry) -> entry.structure().id(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        return new Catalog(sortedEntries, unsupported, failed);
    }

    /**
     * Example: ' Trees\Oak ' becomes 'trees/oak'.
     */
    private static String normalizeId(String id) {
        return id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    public record Catalog(
            List<Entry> entries,
            int unsupported,
            int failed) {
        public Catalog {
            // The copy keeps the catalog's list unmodifiable; a null list or a null element would
            // throw here.
            entries = List.copyOf(entries);
        }
    }

    public record Entry(
            LegacyStructure structure,
            LegacySaplingGenerationInfo generationInfo,
            LegacyBlockCollection blockCollection,
            LegacyStructureTraits traits) {
    }

    public record Candidate(
            Entry entry,
            LegacyPlacementTransform transform,
            BlockPos origin,
            LegacySaplingGenerationInfo.Pattern pattern) {
        /**
         * Complexity is the number of pattern slots, which the generator compares with vanilla's
         * sapling count of 1 or 4.
         */
        public int complexity() {
            return pattern.slots().size();
        }

        /**
         * Weight comes from the structure's sapling metadata, not from the transform or position.
         */
        public double weight() {
            return entry.generationInfo().generationWeight();
        }
    }
}
