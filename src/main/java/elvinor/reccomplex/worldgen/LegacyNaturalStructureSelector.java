/*
 * Picks which legacy structures to place naturally in a chunk. It builds a catalog of eligible
 * structures from the library, then groups entries by generation category with a weight from
 * biome, dimension and base generation weight. A chunk-seeded random is rolled per category to
 * decide whether to attempt one and which entry wins. The default catalog (empty configured id
 * list) is cached per instance and stamped with a static epoch, and bumping that epoch makes every
 * instance rebuild. Loads are serialized through catalogLock and catalogLoading: catalog waits for
 * a running load, while catalogIfReady returns empty instead.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureTraits;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;

public final class LegacyNaturalStructureSelector
{
    private final LegacyStructureLibrary library;
    private final Object catalogLock = new Object();
    /**
     * Paired with cachedCatalogEpoch; the cache is valid only while that stamp equals the current
     * static epoch, and the initial -1 never matches because the epoch starts at 0 and only
     * increments.
     */
    private volatile Catalog cachedCatalog;
    private volatile long cachedCatalogEpoch = -1L;
    private volatile boolean catalogLoading;
    /**
     * Static, so one invalidateAllCatalogs call marks the caches of every selector instance as
     * stale.
     */
    private static volatile long catalogEpoch;

    public LegacyNaturalStructureSelector(LegacyStructureLibrary library)
    {
        this.library = library;
    }

    public List<SelectedStructure> select(WorldGenLevel level, int chunkX, int chunkZ, List<String> configuredIds, int rarity)
    {
        return selectFromCatalog(catalog(configuredIds), level, chunkX, chunkZ, rarity);
    }

    public Optional<List<SelectedStructure>> selectIfReady(WorldGenLevel level, int chunkX, int chunkZ, List<String> configuredIds, int rarity)
    {
        return catalogIfReady(configuredIds).map(catalog -> selectFromCatalog(catalog, level, chunkX, chunkZ, rarity));
    }

    private List<SelectedStructure> selectFromCatalog(Catalog catalog, WorldGenLevel level, int chunkX, int chunkZ, int rarity)
    {
        List<Entry> entries = catalog.entries();
        if (entries.isEmpty())
            return List.of();

        // Samples the centre column of the chunk at y 0, e.g. chunk (2, -1) gives x 40, z -8.
        var biome = level.m_204166_(new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8));
        Map<String, List<WeightedEntry>> byCategory = new LinkedHashMap<>();
        for (Entry entry : entries)
        {
            double biomeWeight = LegacyNaturalGenerationSelector.biomeWeight(biome, entry.generationInfo());
            double dimensionWeight = entry.generationInfo().dimensionWeight(level.m_6018_().m_46472_());
            // Any zero or negative factor drops the entry, e.g. 2.0 * 1.0 * 0.5 = 1.0 is kept
            // while 2.0 * 0.0 * 5.0 is skipped.
            double weight = biomeWeight * dimensionWeight * entry.generationInfo().generationWeight();
            if (weight <= 0)
                continue;
            byCategory.computeIfAbsent(normalizeCategory(entry.generationInfo().generationCategory()), ignored -> new ArrayList<>())
                    .add(new WeightedEntry(entry, weight));
        }

        if (byCategory.isEmpty())
            return List.of();

        // Seeding from chunkSeed ties all draws below to the level value and chunk coordinates, so
        // repeated calls for the same inputs repeat the same choices.
        RandomSource random = RandomSource.m_216335_(LegacyNaturalGenerationSelector.chunkSeed(level.m_7328_(), chunkX, chunkZ));
        List<SelectedStructure> selected = new ArrayList<>();
        // Categories are visited in sorted key order so the shared random is consumed in a fixed
        // sequence regardless of catalog order; each category draws once for the attempt and, if
        // it passes, more draws for the pick, transform and seed.
        byCategory.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(categoryEntry -> {
            double totalWeight = categoryEntry.getValue().stream().mapToDouble(WeightedEntry::weight).sum();
            double chance = LegacyNaturalGenerationSelector.categoryAttemptChance(categoryEntry.getKey(), totalWeight, rarity);
            // Chance is capped at 1, so for chance 0.3 the category is attempted only when the
            // draw is below 0.3.
            if (chance <= 0 || random.m_188500_() >= Math.min(1.0, chance))
                return;

            WeightedEntry selectedEntry = selectWeighted(categoryEntry.getValue(), totalWeight, random);
            if (selectedEntry != null)
            {
                var transform = LegacyStructureTraits.parse(selectedEntry.entry().structure()).randomTransform(random);
                selected.add(new SelectedStructure(selectedEntry.entry().structure(), selectedEntry.entry().generationInfo(), random.m_188505_(), transform));
            }
        });
        return selected;
    }

    public List<Entry> entries(List<String> configuredIds)
    {
        return catalog(configuredIds).entries();
    }

    public Catalog catalog(List<String> configuredIds)
    {
        // A non-empty id list bypasses the cache and is loaded fresh on every call without
        // touching the loading flag.
        if (!configuredIds.isEmpty())
            return loadCatalog(configuredIds);

        Catalog catalog = cachedCatalog;
        // The epoch is captured before loading, so if invalidation happens mid-load the stored
        // stamp is already stale and the next call reloads.
        long epoch = catalogEpoch;
        if (catalog != null && cachedCatalogEpoch == epoch)
            return catalog;

        synchronized (catalogLock)
        {
            // Waits for another thread's load; an interrupt restores the thread's interrupt flag
            // and stops waiting.
            while (catalogLoading)
            {
                try
                {
                    catalogLock.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Rechecked under the lock because the thread just waited on may have filled the
            // cache.
            catalog = cachedCatalog;
            epoch = catalogEpoch;
            if (catalog != null && cachedCatalogEpoch == epoch)
                return catalog;
            // The flag is set under the lock but the load runs outside it, so other threads can
            // still take the lock to wait or read state.
            catalogLoading = true;
        }

        try
        {
            Catalog loaded = loadCatalog(library.availableIds());
            synchronized (catalogLock)
            {
                cachedCatalog = loaded;
                cachedCatalogEpoch = epoch;
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            return loaded;
        }
        catch (RuntimeException e)
        {
            // On failure the flag is cleared and waiters are woken so they retry their own load
            // instead of waiting forever.
            synchronized (catalogLock)
            {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw e;
        }
    }

    // Non-blocking variant: returns empty while another thread is loading a catalog.
    public Optional<Catalog> catalogIfReady(List<String> configuredIds)
    {
        if (!configuredIds.isEmpty())
        {
            // Configured-id loads also take the loading flag, so they and default loads never run
            // at once through this method; their result is not cached.
            if (!tryBeginCatalogLoad())
                return Optional.empty();
            try
            {
                return Optional.of(loadCatalog(configuredIds));
            }
            finally
            {
                endCatalogLoad(null);
            }
        }

        Catalog catalog = cachedCatalog;
        long epoch = catalogEpoch;
        if (catalog != null && cachedCatalogEpoch == epoch)
            return Optional.of(catalog);

        if (!tryBeginCatalogLoad())
            return Optional.empty();

        try
        {
            Catalog loaded = loadCatalog(library.availableIds());
            // Stored with the epoch read before loading, for the same staleness reason as in
            // catalog.
            endCatalogLoad(loaded, epoch);
            return Optional.of(loaded);
        }
        catch (RuntimeException e)
        {
            endCatalogLoad(null);
            throw e;
        }
    }

    private boolean tryBeginCatalogLoad()
    {
        synchronized (catalogLock)
        {
            if (catalogLoading)
                return false;
            catalogLoading = true;
            return true;
        }
    }

    /**
     * Stamps with the current epoch; in the shown calls it is only passed null, so it just clears
     * the flag and wakes waiters.
     */
    private void endCatalogLoad(Catalog loaded)
    {
        endCatalogLoad(loaded, catalogEpoch);
    }

    private void endCatalogLoad(Catalog loaded, long epoch)
    {
        synchronized (catalogLock)
        {
            if (loaded != null)
            {
                cachedCatalog = loaded;
                cachedCatalogEpoch = epoch;
            }
            catalogLoading = false;
            catalogLock.notifyAll();
        }
    }

    /**
     * Reads the volatile flag without locking, so the answer is only a snapshot.
     */
    public boolean catalogWarming()
    {
        return catalogLoading;
    }

    public static long catalogEpoch()
    {
        return catalogEpoch;
    }

    /**
     * Cached catalogs are not cleared here; they stop matching the new epoch and are replaced on
     * their next request.
     */
    public static void invalidateAllCatalogs()
    {
        LegacyStructureLibrary.invalidateAllIndexes();
        catalogEpoch++;
    }

    /**
     * Missing structures, unmet dependencies and structures without natural generation are skipped
     * silently; unsupported placements and IO or load failures are counted, and script-driven ones
     * are counted but still included. Other runtime exceptions propagate out of the loop.
     */
    private Catalog loadCatalog(List<String> ids)
    {
        Map<String, Entry> entries = new LinkedHashMap<>();
        int scriptDriven = 0;
        int unsupportedPlacement = 0;
        int failed = 0;
        for (String id : ids)
        {
            LegacyConversionReport report = new LegacyConversionReport();
            try
            {
                LegacyStructure structure = library.load(id, report).orElse(null);
                if (structure == null)
                    continue;
                var dependency = LegacyDependencyExpression.evaluate(structure);
                if (!dependency.matches())
                {
                    RecurrentComplex.LOGGER.debug("Skipping legacy RC natural structure '{}' because dependency expression is not satisfied: {}", structure.id(), dependency.summary());
                    continue;
                }
                LegacyNaturalGenerationInfo generationInfo = LegacyNaturalGenerationInfo.parse(structure);
                if (!generationInfo.naturalGenerationPresent())
                    continue;
                if (!generationInfo.placementSupported())
                {
                    unsupportedPlacement++;
                    continue;
                }
                LegacyWorldScriptAnalyzer.Summary scriptSummary = LegacyWorldScriptAnalyzer.analyze(structure);
                if (scriptSummary.requiresLegacyGenerator())
                {
                    scriptDriven++;
                    RecurrentComplex.LOGGER.debug("Enabled legacy RC natural structure '{}' with script expansion: {}", structure.id(), scriptSummary.summaryText());
                }
                // Ids are normalized before insertion, so "Foo\\Bar " and "foo/bar" collide and
                // the first one listed wins.
                entries.putIfAbsent(normalizeId(structure.id()), new Entry(structure, generationInfo));
            }
            catch (IOException | LegacyStructureLoadException e)
            {
                failed++;
                RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC natural structure '{}'", id, e);
            }
        }

        // Sorted case-insensitively by the raw id, not by the normalized key.
        List<Entry> sortedEntries = entries.values().stream().sorted(Comparator.comparing(entry -> entry.structure().id(), String.CASE_INSENSITIVE_ORDER)).toList();
        return new Catalog(sortedEntries, scriptDriven, unsupportedPlacement, failed);
    }

    /**
     * Walks a cursor down the cumulative weights, e.g. weights 1 and 3 (total 4) with draw 0.5
     * give cursor 2, then 1, then -2, selecting the second entry.
     */
    private static WeightedEntry selectWeighted(List<WeightedEntry> entries, double totalWeight, RandomSource random)
    {
        if (entries.isEmpty() || totalWeight <= 0)
            return null;
        double cursor = random.m_188500_() * totalWeight;
        for (WeightedEntry entry : entries)
        {
            cursor -= entry.weight();
            if (cursor <= 0)
                return entry;
        }
        // Reached only when floating-point rounding leaves the cursor slightly positive; the last
        // entry absorbs that remainder.
        return entries.get(entries.size() - 1);
    }

    private static String normalizeId(String id)
    {
        return id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static String normalizeCategory(String category)
    {
        // Null or blank categories fall into "decoration", so they share one roll with entries
        // declared that way.
        return category == null || category.isBlank() ? "decoration" : category.trim().toLowerCase(Locale.ROOT);
    }

    public record Entry(LegacyStructure structure, LegacyNaturalGenerationInfo generationInfo)
    {
    }

    public record Catalog(List<Entry> entries, int scriptDriven, int unsupportedPlacement, int failed)
    {
        public Catalog
        {
            // Copying makes the entry list unmodifiable, and List.copyOf rejects null elements.
            entries = List.copyOf(entries);
        }
    }

    public record SelectedStructure(LegacyStructure structure, LegacyNaturalGenerationInfo generationInfo, long seed, LegacyPlacementTransform transform)
    {
    }

    /**
     * Holds the weight computed for one chunk's biome and dimension, so it is rebuilt on every
     * selection.
     */
    private record WeightedEntry(Entry entry, double weight)
    {
    }
}
