/*
 * Picks legacy structures to replace vanilla decorations (trees, big mushrooms, cactus, desert
 * wells, fossils) in a chunk, and reports the odds for a biome. Both paths share one lazily built
 * catalog of supported structures, cached per selector and keyed to a static epoch that
 * invalidateAllCatalogs bumps. selectFromCatalog estimates vanilla attempts per type from the
 * biome. selectType turns those attempts, the summed entry weights and a configured base weight
 * into a count of placements, each with up to STRUCTURE_TRIES weighted candidates. probe runs the
 * same weighting without placing anything, giving expected counts instead.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureTraits;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo.DecorationType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class LegacyDecorationStructureSelector {
    /**
     * Number of candidates drawn for each placement; the caller gets them in pick order inside one
     * SelectedDecorationAttempt.
     */
    static final int STRUCTURE_TRIES = 5;

    private final LegacyStructureLibrary library;
    private final Object catalogLock = new Object();
    /**
     * A cached catalog is valid only while cachedCatalogEpoch equals the static catalogEpoch; both
     * are read without the lock on the fast path.
     */
    private volatile Catalog cachedCatalog;
    private volatile long cachedCatalogEpoch = -1;
    private volatile boolean catalogLoading;
    /**
     * Shared by every selector instance, so one increment makes all of them rebuild on their next
     * lookup.
     */
    private static volatile long catalogEpoch;

    public LegacyDecorationStructureSelector(LegacyStructureLibrary library) {
        this.library = library;
    }

    /**
     * Blocks until a catalog is available, loading it on this thread if no other load is running.
     */
    public List<SelectedDecorationAttempt> select(WorldGenLevel level, int chunkX, int chunkZ) {
        if (!RCConfig.legacyDecorationsEnabled()) return List.of();
        return selectFromCatalog(catalog(), level, chunkX, chunkZ);
    }

    /**
     * A disabled feature yields a present empty list, while an absent Optional means another
     * thread is still building the catalog and the chunk should be retried later.
     */
    public Optional<List<SelectedDecorationAttempt>> selectIfReady(WorldGenLevel level, int chunkX, int chunkZ) {
        if (!RCConfig.legacyDecorationsEnabled()) return Optional.of(List.of());
        return catalogIfReady().map(catalog -> selectFromCatalog(catalog, level, chunkX, chunkZ));
    }

    private List<SelectedDecorationAttempt> selectFromCatalog(Catalog catalog, WorldGenLevel level, int chunkX, int chunkZ) {
        if (catalog.entries().isEmpty()) return List.of();

        // The biome is sampled at the chunk's centre column at y 0, e.g. chunk (2, -1) samples
        // block (40, 0, -8).
        Holder<Biome> biome = level.m_204166_(new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8));
        // The seed mixes the level value with a fixed constant and the chunk coordinates. Every
        // draw below comes from this one stream in a fixed order, so reordering types or draws
        // changes which structures a given chunk gets.
        RandomSource random = RandomSource.m_216335_(LegacyNaturalGenerationSelector.chunkSeed(level.m_7328_() ^ 0x52435f4445434f52L, chunkX, chunkZ));
        List<SelectedDecorationAttempt> selected = new ArrayList<>();
        // Desert well and fossil counts take draws from the same stream before any type is
        // selected.
        VanillaDecorationAttempts attempts = vanillaAttempts(biome, random);
        for (DecorationType type : DecorationType.values()) {
            if (type.supported()) {
                selectType(catalog, type, biome, random, attempts.attempts(type), baseWeight(type), selected);
            }
        }
        return selected;
    }

    public Probe probe(Holder<Biome> biome) {
        Catalog catalog = catalog();
        VanillaDecorationAttempts attempts = vanillaAttempts(biome, RandomSource.m_216335_(0L));
        List<TypeProbe> types = new ArrayList<>();
        for (DecorationType type : DecorationType.values()) {
            if (!type.supported()) continue;
            List<WeightedEntry> entries = weightedEntries(catalog, type, biome);
            double totalWeight = entries.stream().mapToDouble(WeightedEntry::weight).sum();
            int vanillaAttempts = attempts.attempts(type);
            double baseWeight = baseWeight(type);
            types.add(new TypeProbe(type, vanillaAttempts, baseWeight, entries.size(), totalWeight,
                    expectedReplacementAmount(totalWeight, baseWeight, vanillaAttempts),
                    topEntries(entries)));
        }
        // Feature hints and the biome name are for display; an unkeyed biome shows as "unknown".
        return new Probe(biomePath(biome).orElse("unknown"), featureHints(biome), types);
    }

    public Catalog catalog() {
        Catalog catalog = cachedCatalog;
        // The epoch is read before loading, so an invalidation that lands mid-load leaves the
        // stored epoch stale and the next call loads again.
        long epoch = catalogEpoch;
        if (catalog != null && cachedCatalogEpoch == epoch) return catalog;

        // Per-instance lock plus a loading flag means concurrent callers wait for the first
        // load instead of each one walking the pack. The walk runs unlocked so unrelated
        // chunk decoration does not serialize behind it.
        synchronized (catalogLock) {
            while (catalogLoading) {
                try {
                    // Woken by notifyAll after a load succeeds or fails; a failed load leaves no
                    // catalog, so the waiter then starts its own.
                    catalogLock.wait();
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            catalog = cachedCatalog;
            epoch = catalogEpoch;
            if (catalog != null && cachedCatalogEpoch == epoch) return catalog;
            // Claiming the flag inside the lock means only one thread walks the library; the walk
            // itself runs outside the lock.
            catalogLoading = true;
        }
        try {
            Catalog loaded = loadCatalog();
            synchronized (catalogLock) {
                cachedCatalog = loaded;
                cachedCatalogEpoch = epoch;
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            return loaded;
        }
        catch (RuntimeException e) {
            synchronized (catalogLock) {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw e;
        }
    }

    /**
     * Like {@link #catalog()} but never waits for another thread's load: an empty result means
     * another thread is building the catalog right now. If no load is running, this call loads
     * the catalog itself. A failed load is not cached, so the next call retries.
     */
    public Optional<Catalog> catalogIfReady() {
        Catalog catalog = cachedCatalog;
        long epoch = catalogEpoch;
        if (catalog != null && cachedCatalogEpoch == epoch) return Optional.of(catalog);
        synchronized (catalogLock) {
            if (catalogLoading) return Optional.empty();
            catalogLoading = true;
        }
        try {
            Catalog loaded = loadCatalog();
            synchronized (catalogLock) {
                cachedCatalog = loaded;
                cachedCatalogEpoch = epoch;
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            return Optional.of(loaded);
        }
        catch (RuntimeException e) {
            synchronized (catalogLock) {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw e;
        }
    }

    /** Whether a catalog load is currently in progress. */
    public boolean catalogWarming() {
        // A volatile read only; the answer can be out of date by the time the caller acts on it.
        return catalogLoading;
    }

    public static void invalidateAllCatalogs() {
        // Also clears the library's indexes, so the next load sees the structures afresh.
        LegacyStructureLibrary.invalidateAllIndexes();
        catalogEpoch++;
    }

    /**
     * Counts how many of picks draws r satisfy r * (totalWeight + 1) > 1; a larger weight makes
     * each success more likely. expectedReplacementAmount reports picks * w / (w + 1) for the same
     * weight.
     */
    public static int legacyAmount(RandomSource random, double totalWeight, int picks) {
        int amount = 0;
        for (int i = 0; i < picks; i++) {
            if (random.m_188500_() * (totalWeight + 1.0) > 1.0) {
                amount++;
            }
        }
        return amount;
    }

    private void selectType(Catalog catalog, DecorationType type, Holder<Biome> biome, RandomSource random,
                            int vanillaAttempts, double baseWeight, List<SelectedDecorationAttempt> selected) {
        // Returns before any draw when the type has no vanilla attempts or a zero base weight, so
        // such a type consumes nothing from the random stream.
        if (vanillaAttempts <= 0 || baseWeight <= 0) return;
        List<WeightedEntry> entries = weightedEntries(catalog, type, biome);
        double totalWeight = entries.stream().mapToDouble(WeightedEntry::weight).sum();
        // The base weight scales the summed weights, e.g. entries summing to 4 with base weight
        // 0.5 give an effective weight of 2.
        int amount = legacyAmount(random, totalWeight * baseWeight, vanillaAttempts);
        for (int i = 0; i < amount; i++) {
            List<SelectedDecoration> candidates = new ArrayList<>(STRUCTURE_TRIES);
            for (int attempt = 0; attempt < STRUCTURE_TRIES; attempt++) {
                WeightedEntry picked = selectWeighted(entries, totalWeight, random);
                if (picked == null) break;
                // The transform is drawn before the seed, and both come after the weighted pick;
                // changing this order changes every later result.
                LegacyPlacementTransform transform = picked.entry().traits().randomTransform(random);
                candidates.add(new SelectedDecoration(
                        picked.entry().structure(),
                        picked.entry().generationInfo(),
                        random.m_188505_(),
                        transform
                ));
            }
            // Candidates stay empty only when selectWeighted finds nothing to pick, and then no
            // attempt is recorded.
            if (!candidates.isEmpty()) {
                selected.add(new SelectedDecorationAttempt(type, candidates));
            }
        }
    }

    /**
     * An entry's weight is the product of its generation, overworld-dimension and biome weights;
     * entries whose product is zero or negative are dropped.
     */
    private static List<WeightedEntry> weightedEntries(Catalog catalog, DecorationType type, Holder<Biome> biome) {
        return catalog.entries().stream()
                .filter(entry -> entry.generationInfo().type() == type)
                .map(entry -> new WeightedEntry(entry,
                        entry.generationInfo().generationWeight()
                                * entry.generationInfo().overworldDimensionWeight()
                                * entry.generationInfo().biomeWeight(biome)))
                .filter(entry -> entry.weight() > 0)
                .toList();
    }

    private Catalog loadCatalog() {
        Map<String, Entry> entries = new LinkedHashMap<>();
        int unsupported = 0;
        int failed = 0;
        // Structures that load as empty, fail their dependency expression, or carry no decoration
        // metadata are skipped without being counted; only unsupported metadata and load errors
        // raise the counters.
        for (String id : library.availableIds()) {
            LegacyConversionReport report = new LegacyConversionReport();
            try {
                LegacyStructure structure = library.load(id, report).orElse(null);
                if (structure == null) continue;
                LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
                if (!dependency.matches()) {
                    RecurrentComplex.LOGGER.debug("Skipping legacy RC decoration structure '{}' because dependency expression is not satisfied: {}", structure.id(), dependency.summary());
                    continue;
                }
                LegacyDecorationGenerationInfo generationInfo = LegacyDecorationGenerationInfo.parse(structure);
                if (!generationInfo.decorationGenerationPresent()) continue;
                if (!generationInfo.supported()) {
                    unsupported++;
                    generationInfo.warnings().forEach(warning -> RecurrentComplex.LOGGER.warn("Legacy RC decoration structure '{}' metadata: {}", structure.id(), warning));
                    continue;
                }
                // Ids are compared after normalizing, so the first structure seen under a given
                // normalized id wins and later duplicates are ignored.
                entries.putIfAbsent(normalizeId(structure.id()), new Entry(structure, generationInfo, LegacyStructureTraits.parse(structure)));
            }
            catch (IOException | LegacyStructureLoadException e) {
                failed++;
                RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC decoration structure '{}'", id, e);
            }
        }
        // Sorting by raw id, ignoring case, gives weighted selection a stable entry order
        // independent of the library's listing order.
        List<Entry> sortedEntries = entries.values().stream()
                .sorted(Comparator.comparing(entry -> entry.structure().id(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        return new Catalog(sortedEntries, unsupported, failed);
    }

    private static WeightedEntry selectWeighted(List<WeightedEntry> entries, double totalWeight, RandomSource random) {
        if (entries.isEmpty() || totalWeight <= 0) return null;
        // Walks the cumulative weights, e.g. weights [2, 3, 5] with a cursor of 4 go 4-2=2, then
        // 2-3=-1, so the second entry is chosen.
        double cursor = random.m_188500_() * totalWeight;
        for (WeightedEntry entry : entries) {
            cursor -= entry.weight();
            if (cursor <= 0) return entry;
        }
        // Reached only when rounding leaves the cursor slightly above zero after the last entry.
        return entries.get(entries.size() - 1);
    }

    static VanillaDecorationAttempts vanillaAttempts(Holder<Biome> biome, RandomSource random) {
        return new VanillaDecorationAttempts(
                vanillaTreeAttempts(biome),
                vanillaBigMushroomAttempts(biome),
                vanillaCactusAttempts(biome),
                vanillaDesertWellAttempts(biome, random),
                vanillaFossilAttempts(biome, random)
        );
    }

    /**
     * The first matching rule wins, and the feature-based estimate always acts as a lower bound on
     * the fixed minimum.
     */
    private static int vanillaTreeAttempts(Holder<Biome> biome) {
        Optional<String> path = biomePath(biome);
        int featureEstimate = treeFeatureEstimate(biome);
        if (biome.m_203656_(BiomeTags.f_207610_)) return Math.max(10, featureEstimate);
        if (path.map(value -> value.contains("dark_forest")).orElse(false)) return Math.max(10, featureEstimate);
        if (biome.m_203656_(BiomeTags.f_207609_)) return Math.max(10, featureEstimate);
        // Under this tag a biome whose path contains "flower" gets a minimum of 2 rather than 5.
        if (biome.m_203656_(BiomeTags.f_207611_)) return Math.max(path.map(value -> value.contains("flower")).orElse(false) ? 2 : 5, featureEstimate);
        if (biome.m_203656_(BiomeTags.f_215816_)) return Math.max(1, featureEstimate);
        if (path.map(value -> value.contains("meadow") || value.contains("swamp")).orElse(false)) return Math.max(1, featureEstimate);
        return featureEstimate;
    }

    private static int vanillaBigMushroomAttempts(Holder<Biome> biome) {
        return isLegacyBigMushroomBiome(biomePath(biome)) ? 1 : 0;
    }

    static boolean isLegacyBigMushroomBiome(Optional<String> biomePath) {
        return biomePath.map(value -> value.contains("mushroom")).orElse(false);
    }

    private static int vanillaCactusAttempts(Holder<Biome> biome) {
        Optional<String> path = biomePath(biome);
        if (path.map(value -> value.contains("desert")).orElse(false)) return 10;
        if (biome.m_203656_(BiomeTags.f_207607_) || featureCount(biome, "cactus") > 0) {
            return 1;
        }
        return 0;
    }

    private static int vanillaDesertWellAttempts(Holder<Biome> biome, RandomSource random) {
        Optional<String> path = biomePath(biome);
        // The && short-circuits, so the draw is taken only for desert paths; other biomes leave
        // the stream untouched.
        return path.map(value -> value.contains("desert")).orElse(false) && random.m_188503_(100) == 0 ? 1 : 0;
    }

    private static int vanillaFossilAttempts(Holder<Biome> biome, RandomSource random) {
        Optional<String> path = biomePath(biome);
        boolean eligible = path.map(value -> value.contains("desert") || value.contains("swamp")).orElse(false)
                || biome.m_203656_(BiomeTags.f_207607_);
        // Eligibility is checked first, so non-eligible biomes take no draw here; eligible ones
        // succeed when the draw returns 0 out of 64.
        return eligible && random.m_188503_(64) == 0 ? 1 : 0;
    }

    private static int treeFeatureEstimate(Holder<Biome> biome) {
        int count = featureCount(biome,
                "tree", "trees", "birch", "oak", "spruce", "pine", "jungle", "acacia", "dark_oak", "cherry", "azalea", "mangrove");
        // Buckets the raw count, e.g. 1 stays 1, 3 becomes 2, 6 becomes 5 and 9 or more becomes
        // 10.
        if (count >= 8) return 10;
        if (count >= 4) return 5;
        if (count >= 2) return 2;
        return count;
    }

    private static int featureCount(Holder<Biome> biome, String... terms) {
        int count = 0;
        for (HolderSet<PlacedFeature> step : biome.m_203334_().m_47536_().m_47818_()) {
            for (Holder<PlacedFeature> feature : step) {
                // Features without a key give an empty id, which matches none of the given terms.
                String id = feature.m_203543_().map(ResourceKey::m_135782_).map(location -> location.m_135815_().toLowerCase(Locale.ROOT)).orElse("");
                for (String term : terms) {
                    // The break counts a feature once even if several terms match, e.g. "dark_oak"
                    // also contains "oak"; a feature listed in several steps counts once per step.
                    if (id.contains(term)) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    private static List<String> featureHints(Holder<Biome> biome) {
        List<String> hints = new ArrayList<>();
        for (HolderSet<PlacedFeature> step : biome.m_203334_().m_47536_().m_47818_()) {
            for (Holder<PlacedFeature> feature : step) {
                String id = feature.m_203543_().map(ResourceKey::m_135782_).map(location -> location.m_135815_().toLowerCase(Locale.ROOT)).orElse("");
                if (id.contains("tree") || id.contains("mushroom") || id.contains("cactus") || id.contains("fossil") || id.contains("desert_well")) {
                    hints.add(id);
                }
            }
        }
        // Duplicates are removed, then the sorted list is cut to its first 12 ids.
        return hints.stream().distinct().sorted().limit(12).toList();
    }

    /**
     * With totalWeight 2, baseWeight 0.5 and 10 attempts the weighted value is 1, giving 10 * 1/2
     * = 5 expected placements.
     */
    static double expectedReplacementAmount(double totalWeight, double baseWeight, int vanillaAttempts) {
        double weighted = totalWeight * baseWeight;
        if (weighted <= 0 || vanillaAttempts <= 0) return 0;
        return vanillaAttempts * (weighted / (weighted + 1));
    }

    /**
     * Highest weight first, ties ordered by id ignoring case, at most six entries.
     */
    private static List<EntryWeight> topEntries(List<WeightedEntry> entries) {
        return entries.stream()
                .sorted(Comparator.comparingDouble(WeightedEntry::weight).reversed()
                        .thenComparing(entry -> entry.entry().structure().id(), String.CASE_INSENSITIVE_ORDER))
                .limit(6)
                .map(entry -> new EntryWeight(entry.entry().structure().id(), entry.weight()))
                .toList();
    }

    public static double baseWeight(DecorationType type) {
        return switch (type) {
            case TREE -> RCConfig.legacyDecorationTreeBaseWeight();
            case BIG_MUSHROOM -> RCConfig.legacyDecorationBigMushroomBaseWeight();
            case CACTUS -> RCConfig.legacyDecorationCactusBaseWeight();
            case DESERT_WELL -> RCConfig.legacyDecorationDesertWellBaseWeight();
            case FOSSIL -> RCConfig.legacyDecorationFossilBaseWeight();
            // A zero base weight makes selectType return early for this type.
            case UNSUPPORTED -> 0.0;
        };
    }

    private static String normalizeId(String id) {
        // E.g. " Trees\Oak " becomes "trees/oak".
        return id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static Optional<String> biomePath(Holder<Biome> biome) {
        // Empty for an unkeyed biome, which makes every name-based check in this class false.
        return biome.m_203543_().map(ResourceKey::m_135782_).map(location -> location.m_135815_().toLowerCase(Locale.ROOT));
    }

    /**
     * Entries are copied into an unmodifiable list; unsupported and failed count skipped
     * structures from the load that built it.
     */
    public record Catalog(List<Entry> entries, int unsupported, int failed) {
        public Catalog {
            entries = List.copyOf(entries);
        }
    }

    public record Entry(LegacyStructure structure, LegacyDecorationGenerationInfo generationInfo, LegacyStructureTraits traits) {
    }

    public record SelectedDecoration(LegacyStructure structure,
                                    LegacyDecorationGenerationInfo generationInfo,
                                    long seed,
                                    LegacyPlacementTransform transform) {
    }

    /**
     * One replacement placement: the candidates are alternatives in draw order, not several
     * structures to place.
     */
    public record SelectedDecorationAttempt(DecorationType type, List<SelectedDecoration> candidates) {
        public SelectedDecorationAttempt {
            candidates = List.copyOf(candidates);
        }
    }

    public record Probe(String biome, List<String> featureHints, List<TypeProbe> types) {
        public Probe {
            featureHints = List.copyOf(featureHints);
            types = List.copyOf(types);
        }
    }

    /**
     * Per-type figures as computed by probe; vanillaAttempts for desert wells and fossils come
     * from a fixed seed of 0, so they show one fixed draw rather than an average.
     */
    public record TypeProbe(DecorationType type,
                            int vanillaAttempts,
                            double baseWeight,
                            int eligibleEntries,
                            double totalWeight,
                            double expectedReplacementAmount,
                            List<EntryWeight> topEntries) {
        public TypeProbe {
            topEntries = List.copyOf(topEntries);
        }
    }

    public record EntryWeight(String structureId, double weight) {
    }

    record VanillaDecorationAttempts(int tree, int bigMushroom, int cactus, int desertWell, int fossil) {
        int attempts(DecorationType type) {
            return switch (type) {
                case TREE -> tree;
                case BIG_MUSHROOM -> bigMushroom;
                case CACTUS -> cactus;
                case DESERT_WELL -> desertWell;
                case FOSSIL -> fossil;
                // Unsupported types get no attempts, matching their zero base weight.
                case UNSUPPORTED -> 0;
            };
        }
    }

    /**
     * Pairs a catalog entry with its weight for the current biome, already known to be above zero.
     */
    private record WeightedEntry(Entry entry, double weight) {
    }
}
