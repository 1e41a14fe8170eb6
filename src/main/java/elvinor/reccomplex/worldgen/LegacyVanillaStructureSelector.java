/*
 * Picks legacy structures to place inside vanilla villages during world generation, and keeps
 * per-village counts so each village receives a bounded number of them. A catalog of eligible
 * legacy structures is loaded lazily from the library, cached per instance, and reloaded once the
 * static epoch moves. For each chunk, selection checks the surface biome and looks for an
 * overlapping village start. It then filters catalog entries by biome, rolls against a chance
 * derived from summed weights, and reserves a slot in that village's ledger. Callers then either
 * confirm the placement, which charges budget and checks footprint spacing, or release the
 * reservation. Ledgers are static, shared by all instances under one lock, and capped at 512
 * villages.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class LegacyVanillaStructureSelector {
    /**
     * XORed into the world seed before the per-chunk seed is derived, so this selector draws from
     * its own stream instead of the plain world-seed chunk stream.
     */
    private static final long SELECTION_SEED = 0x52435F56494C4C41L;
    /**
     * Offset added to the legacy weight in legacySelectionChance: a legacy total of w gives w / (w
     * + 10), so a total of 10 gives 0.5 and 30 gives 0.75.
     */
    private static final double LEGACY_AVERAGE_VANILLA_PIECE_WEIGHT = 10.0D;
    private static final int DEFAULT_LEGACY_VILLAGE_SIZE = 0;
    /**
     * Budget limit is 3.0 plus 0.75 per village size step; size 2 gives 3.0 + 1.5 = 4.5.
     */
    private static final double BASE_LEGACY_VILLAGE_BUDGET = 3.0D;
    private static final double LEGACY_VILLAGE_SIZE_BUDGET_STEP = 0.75D;
    /**
     * In blocks, added on every side of a new footprint before it is tested against confirmed
     * footprints, so pieces need a gap of more than six blocks.
     */
    private static final int VILLAGE_FOOTPRINT_MARGIN = 6;
    /**
     * Guards VILLAGE_LEDGERS and the maps inside every ledger; VillageLedger itself does no
     * locking.
     */
    private static final Object VILLAGE_LEDGER_LOCK = new Object();
    /**
     * Once exceeded, the oldest-inserted ledger is dropped, and later release or confirm calls for
     * that village find no ledger.
     */
    private static final int MAX_TRACKED_VILLAGES = 512;
    /**
     * Insertion-ordered so the first key in iteration is the oldest village, which eviction in
     * ledger() relies on.
     */
    private static final Map<VillageKey, VillageLedger> VILLAGE_LEDGERS = new LinkedHashMap<>();

    private final LegacyStructureLibrary library;
    private final Object catalogLock = new Object();

    /**
     * Paired with cachedCatalogEpoch: the cache is valid only while that recorded epoch equals the
     * static catalogEpoch.
     */
    private volatile Catalog cachedCatalog;
    private volatile long cachedCatalogEpoch = -1L;
    /**
     * True while one thread runs loadCatalog; other callers of catalog() wait on catalogLock until
     * it is cleared.
     */
    private volatile boolean catalogLoading;
    private static volatile long catalogEpoch;

    public LegacyVanillaStructureSelector(LegacyStructureLibrary library) {
        this.library = library;
    }

    /**
     * Fast path reads the cache without locking. Otherwise it waits for any running load,
     * rechecks, and claims the load. loadCatalog runs outside the lock so waiters are not holding
     * it. The epoch is captured before loading, so an invalidation during the load leaves the
     * result stale and the next call reloads.
     */
    public Catalog catalog() {
        Catalog catalog = cachedCatalog;
        long epoch = catalogEpoch;
        if (catalog != null && cachedCatalogEpoch == epoch)
            return catalog;

        synchronized (catalogLock) {
            // Looped because notifyAll fires on both success and failure. An interrupt ends the
            // wait with the flag restored, and the thread goes on to the recheck and its own load.
            while (catalogLoading) {
                try {
                    catalogLock.wait();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            catalog = cachedCatalog;
            epoch = catalogEpoch;
            if (catalog != null && cachedCatalogEpoch == epoch)
                return catalog;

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
        } catch (RuntimeException exception) {
            synchronized (catalogLock) {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw exception;
        }
    }

    /**
     * Never waits on another thread: returns empty only while someone else is loading. Otherwise
     * this thread loads the catalog itself, synchronously, on the same terms as catalog().
     */
    public Optional<Catalog> catalogIfReady() {
        Catalog catalog = cachedCatalog;
        long epoch = catalogEpoch;
        if (catalog != null && cachedCatalogEpoch == epoch)
            return Optional.of(catalog);

        synchronized (catalogLock) {
            if (catalogLoading)
                return Optional.empty();

            catalogLoading = true;
            epoch = catalogEpoch;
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
        } catch (RuntimeException exception) {
            synchronized (catalogLock) {
                catalogLoading = false;
                catalogLock.notifyAll();
            }
            throw exception;
        }
    }

    /**
     * Blocks until a catalog is available, so it can stall generation while the catalog loads.
     */
    public List<SelectedVillagePiece> select(WorldGenLevel level, int chunkX, int chunkZ, double baseWeight) {
        return selectFromCatalog(catalog(), level, chunkX, chunkZ, baseWeight);
    }

    /**
     * An empty Optional means the catalog is still loading elsewhere, which is distinct from an
     * empty list, meaning nothing was chosen.
     */
    public Optional<List<SelectedVillagePiece>> selectIfReady(WorldGenLevel level, int chunkX, int chunkZ, double baseWeight) {
        return catalogIfReady().map(catalog -> selectFromCatalog(catalog, level, chunkX, chunkZ, baseWeight));
    }

    /**
     * Returns an empty list for a non-positive base weight, a non-village biome, or no village
     * start in the chunk, checked in that order before any random draw.
     */
    private List<SelectedVillagePiece> selectFromCatalog(Catalog catalog, WorldGenLevel level, int chunkX, int chunkZ, double baseWeight) {
        if (baseWeight <= 0.0D)
            return List.of();

        BlockPos center = chunkCenter(chunkX, chunkZ);
        // Moves the chunk-centre sample up to the WORLD_SURFACE_WG height, clamped below by
        // level.m_141937_(), so the biome is read at the surface.
        center = new BlockPos(center.m_123341_(), Math.max(level.m_141937_(), level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, center.m_123341_(), center.m_123343_())), center.m_123343_());
        Holder<Biome> biome = level.m_204166_(center);
        if (!isVillageBiome(biome))
            return List.of();

        Optional<VillageContext> village = villageContext(level, chunkX, chunkZ);
        if (village.isEmpty()) {
            return List.of();
        }

        List<Entry> eligible = catalog.entries().stream()
                .filter(entry -> entry.generationInfo().biomeAllowed(biome))
                .toList();
        // Seeded from world seed and chunk coordinates, so the same chunk replays the same rolls;
        // ledger state can still change the outcome.
        RandomSource random = RandomSource.m_216335_(LegacyNaturalGenerationSelector.chunkSeed(level.m_7328_() ^ SELECTION_SEED, chunkX, chunkZ));
        return selectFromVillage(level.m_7328_(), village.get(), eligible, baseWeight, random).map(List::of).orElseGet(List::of);
    }

    /**
     * Unsynchronized read of the volatile flag; reports only whether a load is in progress right
     * now.
     */
    public boolean catalogWarming() {
        return catalogLoading;
    }

    /**
     * totalWeight sums raw generation weights, not rounded legacy weights, and no village data is
     * attached.
     */
    public Probe probe(Holder<Biome> biome) {
        List<Entry> eligible = catalog().entries().stream()
                .filter(entry -> entry.generationInfo().biomeAllowed(biome))
                .toList();

        double totalWeight = eligible.stream().mapToDouble(entry -> entry.generationInfo().generationWeight()).sum();
        return new Probe(biomePath(biome).orElse("unknown"), eligible, totalWeight, Optional.empty());
    }

    /**
     * Resolving the village here goes through ledger(), so probing can create a ledger and fix
     * caps for that village just as selection would.
     */
    public Probe probe(ServerLevel level, BlockPos pos, double baseWeight) {
        Holder<Biome> biome = level.m_204166_(pos);
        List<Entry> eligible = catalog().entries().stream()
                .filter(entry -> entry.generationInfo().biomeAllowed(biome))
                .toList();
        double totalWeight = eligible.stream().mapToDouble(entry -> entry.generationInfo().generationWeight()).sum();
        Optional<VillageProbe> village = villageContext(level, pos)
                .map(context -> villageProbe(level.m_7328_(), context, eligible, baseWeight));
        return new Probe(biomePath(biome).orElse("unknown"), eligible, totalWeight, village);
    }

    /**
     * Example: total 2.5 with base 4 gives legacy weight floor(10.0 + 0.5) = 10, then chance 10 /
     * (10 + 10) = 0.5.
     */
    public static double replacementChance(double totalWeight, double baseWeight) {
        return legacySelectionChance(legacyWeight(totalWeight, baseWeight));
    }

    /**
     * Rounds half up: 1.3 × 2 = 2.6 becomes 3, while 0.2 × 1 = 0.2 becomes 0 and the entry drops
     * out of selection.
     */
    public static int legacyWeight(double generationWeight, double baseWeight) {
        if (generationWeight <= 0.0D || baseWeight <= 0.0D)
            return 0;

        return Math.max(0, (int) Math.floor(generationWeight * baseWeight + 0.5D));
    }

    /**
     * Approaches but never reaches 1; zero or negative totals give 0.
     */
    public static double legacySelectionChance(int totalLegacyWeight) {
        return totalLegacyWeight <= 0 ? 0.0D : totalLegacyWeight / (totalLegacyWeight + LEGACY_AVERAGE_VANILLA_PIECE_WEIGHT);
    }

    public static int legacyVillageSizeFromModernPieceCount(int modernPieceCount) {
        return DEFAULT_LEGACY_VILLAGE_SIZE;
    }

    /**
     * Negative sizes count as 0, so the limit is never below 3.0.
     */
    public static double villageBudgetLimit(int legacyVillageSize) {
        return BASE_LEGACY_VILLAGE_BUDGET + Math.max(0, legacyVillageSize) * LEGACY_VILLAGE_SIZE_BUDGET_STEP;
    }

    /**
     * Cost is the larger of the transformed footprint area over 192 and the block count over 1400,
     * floored at 1.0. Example: a 16 × 24 output footprint gives 384 / 192 = 2.0, and 2000 blocks
     * give about 1.43, so the cost is 2.0.
     */
    public static double villageBudgetCost(int width, int length, int blocks, LegacyPlacementTransform transform) {
        int outputWidth = transform.outputWidth(width, length);
        int outputLength = transform.outputLength(width, length);
        double footprintCost = (double) outputWidth * outputLength / 192.0D;
        double blockCost = Math.max(0, blocks) / 1400.0D;
        return Math.max(1.0D, Math.max(footprintCost, blockCost));
    }

    /**
     * Min and max are each a base plus size times a scaled term, swapped if inverted. A value is
     * drawn uniformly from [min, max) and rounded half up, never below 0. Example: min 1, max 3 at
     * size 0 draws from [1, 3), giving caps 1, 2 or 3.
     */
    public static int villageSpawnLimit(LegacyVanillaGenerationInfo generationInfo, int villageSize, RandomSource random) {
        double min = generationInfo.minBaseLimit() + villageSize * generationInfo.minScaledLimit();
        double max = generationInfo.maxBaseLimit() + villageSize * generationInfo.maxScaledLimit();
        if (max < min) {
            double swap = min;
            min = max;
            max = swap;
        }

        double value = max <= min ? min : random.m_188500_() * (max - min) + min;
        return Math.max(0, (int) Math.floor(value + 0.5D));
    }

    /**
     * Drops any confirmation for the reservation and decrements its usage count; does nothing if
     * the village's ledger has been evicted.
     */
    public void release(SelectedVillagePiece selected) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = VILLAGE_LEDGERS.get(selected.villageKey());
            if (ledger != null)
                ledger.release(selected.entry(), selected.reservationId());
        }
    }

    /**
     * False if the ledger was evicted, the piece's cost exceeds the remaining budget, or its
     * footprint comes within the margin of a confirmed piece.
     */
    public boolean confirmPlacement(SelectedVillagePiece selected, BlockPos origin, LegacyBlockCollection blockCollection) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = VILLAGE_LEDGERS.get(selected.villageKey());
            return ledger != null && ledger.confirm(
                    selected.entry(),
                    selected.reservationId(),
                    VillageFootprint.from(origin, blockCollection.width(), blockCollection.length(), selected.transform()),
                    villageBudgetCost(blockCollection.width(), blockCollection.length(), blockCollection.size(), selected.transform()));
        }
    }

    /**
     * Keeps every candidate transform allowed by the traits that turns legacyFront into
     * targetFront, then picks one uniformly; empty when none fits.
     */
    public static Optional<LegacyPlacementTransform> frontTransform(Direction legacyFront, Direction targetFront, LegacyStructureTraits traits, RandomSource random) {
        List<LegacyPlacementTransform> matches = new ArrayList<>();
        for (LegacyPlacementTransform transform : LegacyPlacementTransform.candidates(traits.rotatable(), traits.mirrorable())) {
            if (transform.direction(legacyFront) == targetFront)
                matches.add(transform);
        }

        return matches.isEmpty() ? Optional.empty() : Optional.of(matches.get(random.m_188503_(matches.size())));
    }

    /**
     * Clears library indexes and bumps the shared epoch, so every selector instance treats its
     * cached catalog as stale on next access.
     */
    public static void invalidateAllCatalogs() {
        LegacyStructureLibrary.invalidateAllIndexes();
        catalogEpoch++;
    }

    /**
     * Per id, skips structures that fail to load, have an unmet dependency expression, or lack
     * vanilla generation data. Unsupported metadata is counted and its warnings are logged. IO and
     * load failures are counted and logged without stopping the scan.
     */
    private Catalog loadCatalog() {
        Map<String, Entry> entries = new LinkedHashMap<>();
        int unsupported = 0;
        int failed = 0;

        for (String id : library.availableIds()) {
            LegacyConversionReport report = new LegacyConversionReport();
            try {
                LegacyStructure structure = library.load(id, report).orElse(null);
                if (structure == null)
                    continue;

                LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
                if (!dependency.matches()) {
                    RecurrentComplex.LOGGER.debug("Skipping legacy RC village structure '{}' because dependency expression is not satisfied: {}", structure.id(), dependency.summary());
                    continue;
                }

                LegacyVanillaGenerationInfo generationInfo = LegacyVanillaGenerationInfo.parse(structure);
                if (!generationInfo.vanillaGenerationPresent())
                    continue;

                if (!generationInfo.supported()) {
                    unsupported++;
                    generationInfo.warnings().forEach(warning ->
                            RecurrentComplex.LOGGER.warn("Legacy RC vanilla structure '{}' metadata: {}", structure.id(), warning));
                    continue;
                }

                // putIfAbsent on the normalized id means ids differing only in case, outer
                // whitespace or slash direction collapse to the first one read.
                entries.putIfAbsent(normalizeId(structure.id()), new Entry(structure, generationInfo, LegacyStructureTraits.parse(structure)));
            } catch (IOException | LegacyStructureLoadException exception) {
                failed++;
                RecurrentComplex.LOGGER.warn("Failed to inspect legacy RC vanilla structure '{}'", id, exception);
            }
        }

        // Sorted case-insensitively by raw id so the order does not depend on library iteration.
        List<Entry> sortedEntries = entries.values().stream()
                .sorted(Comparator.comparing(entry -> entry.structure().id(), String.CASE_INSENSITIVE_ORDER))
                .toList();

        return new Catalog(sortedEntries, unsupported, failed);
    }

    /**
     * Example: " Houses\Well " becomes "houses/well".
     */
    private static String normalizeId(String id) {
        return id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Walks a cursor down through the weights. Example: weights 3, 5, 2 with total 10 and a draw
     * of 0.62 give cursor 6.2, then 3.2, then -1.8, so the second entry wins. The last-entry
     * fallback covers a cursor left positive by rounding; null on empty input.
     */
    private static WeightedEntry selectWeighted(List<WeightedEntry> entries, double totalWeight, RandomSource random) {
        if (entries.isEmpty() || totalWeight <= 0.0D)
            return null;

        double cursor = random.m_188500_() * totalWeight;
        for (WeightedEntry entry : entries) {
            cursor -= entry.weight();
            if (cursor <= 0.0D)
                return entry;
        }

        return entries.get(entries.size() - 1);
    }

    /**
     * Runs entirely under the ledger lock so counts read, the roll and the reservation stay
     * consistent across generation threads.
     */
    private static Optional<SelectedVillagePiece> selectFromVillage(long worldSeed, VillageContext village, List<Entry> eligible, double baseWeight, RandomSource random) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = ledger(worldSeed, village);
            List<WeightedEntry> entries = availableWeightedEntries(eligible, ledger, baseWeight);
            // Weights come from legacyWeight, so the int cast is exact.
            int totalWeight = entries.stream().mapToInt(entry -> (int) entry.weight()).sum();
            double chance = legacySelectionChance(totalWeight);
            // One roll decides whether any piece is placed at all; selectWeighted then uses a
            // second draw to decide which.
            if (chance <= 0.0D || random.m_188500_() >= chance)
                return Optional.empty();

            WeightedEntry picked = selectWeighted(entries, totalWeight, random);
            if (picked == null)
                return Optional.empty();

            Direction targetFront = randomHorizontalDirection(random);
            LegacyPlacementTransform transform = frontTransform(picked.entry().generationInfo().front(), targetFront, picked.entry().traits(), random).orElse(null);
            long reservationId = random.m_188505_();
            // The transform is checked before reserving, so no cap slot is consumed when no
            // orientation fits.
            if (transform == null || !ledger.reserve(picked.entry(), reservationId))
                return Optional.empty();

            // cap and used are read after the reservation, so usedAfterSelection already counts
            // this piece.
            return Optional.of(new SelectedVillagePiece(
                    picked.entry(),
                    reservationId,
                    transform,
                    targetFront,
                    village.key(),
                    village.modernPieceCount(),
                    village.legacyVillageSize(),
                    ledger.cap(picked.entry()),
                    ledger.used(picked.entry())));
        }
    }

    /**
     * Keeps entries with positive legacy weight and remaining cap. The budget test does not depend
     * on the entry, so it keeps all or none; calling remaining also fixes the entry's cap in the
     * ledger.
     */
    private static List<WeightedEntry> availableWeightedEntries(List<Entry> eligible, VillageLedger ledger, double baseWeight) {
        return eligible.stream()
                .map(entry -> new WeightedEntry(entry, legacyWeight(entry.generationInfo().generationWeight(), baseWeight)))
                .filter(entry -> entry.weight() > 0.0D)
                .filter(entry -> ledger.remaining(entry.entry()) > 0)
                .filter(entry -> ledger.hasBudgetForAnotherPiece())
                .toList();
    }

    /**
     * Lists entries with positive weight or cap, most remaining first, then by id. The total
     * weight counts only entries with slots left, so the reported chance reflects what is still
     * selectable.
     */
    private static VillageProbe villageProbe(long worldSeed, VillageContext village, List<Entry> eligible, double baseWeight) {
        synchronized (VILLAGE_LEDGER_LOCK) {
            VillageLedger ledger = ledger(worldSeed, village);
            List<EntryLimit> limits = eligible.stream()
                    .map(entry -> new EntryLimit(
                            entry.structure().id(),
                            legacyWeight(entry.generationInfo().generationWeight(), baseWeight),
                            ledger.cap(entry),
                            ledger.used(entry),
                            ledger.remaining(entry)))
                    .filter(limit -> limit.legacyWeight() > 0 || limit.cap() > 0)
                    .sorted(Comparator.comparingInt(EntryLimit::remaining).reversed()
                            .thenComparing(EntryLimit::structureId, String.CASE_INSENSITIVE_ORDER))
                    .toList();

            int totalLegacyWeight = limits.stream()
                    .filter(limit -> limit.remaining() > 0)
                    .mapToInt(EntryLimit::legacyWeight)
                    .sum();
            int availableEntries = (int) limits.stream()
                    .filter(limit -> limit.remaining() > 0 && limit.legacyWeight() > 0)
                    .count();

            return new VillageProbe(village.modernPieceCount(), village.legacyVillageSize(), availableEntries, totalLegacyWeight,
                    legacySelectionChance(totalLegacyWeight), ledger.budgetLimit(), ledger.usedBudget(), ledger.remainingBudget(), ledger.confirmedPieces(), limits);
        }
    }

    /**
     * Caller must hold VILLAGE_LEDGER_LOCK. Eviction runs after insertion, and with 513 keys the
     * first is never the one just added.
     */
    private static VillageLedger ledger(long worldSeed, VillageContext village) {
        VillageLedger ledger = VILLAGE_LEDGERS.computeIfAbsent(village.key(), key -> new VillageLedger(key, village.legacyVillageSize(), worldSeed));
        if (VILLAGE_LEDGERS.size() > MAX_TRACKED_VILLAGES) {
            // Evict the oldest tracked village
            VILLAGE_LEDGERS.remove(VILLAGE_LEDGERS.keySet().iterator().next());
        }
        return ledger;
    }

    /**
     * Lowercased path of the biome's key; empty for an unkeyed holder, which probes report as
     * "unknown".
     */
    private static Optional<String> biomePath(Holder<Biome> biome) {
        return biome.m_203543_().map(ResourceKey::m_135782_).map(location -> location.m_135815_().toLowerCase(Locale.ROOT));
    }

    /**
     * True if the biome carries any of these five tags.
     */
    private static boolean isVillageBiome(Holder<Biome> biome) {
        return biome.m_203656_(BiomeTags.f_207590_)
                || biome.m_203656_(BiomeTags.f_207591_)
                || biome.m_203656_(BiomeTags.f_207592_)
                || biome.m_203656_(BiomeTags.f_207593_)
                || biome.m_203656_(BiomeTags.f_207594_);
    }

    /**
     * Samples the chunk centre and four points one block in from the corners; the first valid
     * start found wins. Runtime exceptions from the structure queries are logged at debug level
     * and read as no village.
     */
    private static Optional<VillageContext> villageContext(WorldGenLevel level, int chunkX, int chunkZ) {
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        int[][] samples = new int[][]{
                {minX + 8, minZ + 8},
                {minX + 1, minZ + 1},
                {minX + 14, minZ + 1},
                {minX + 1, minZ + 14},
                {minX + 14, minZ + 14}
        };

        try {
            for (int[] sample : samples) {
                int y = Math.max(level.m_141937_(), level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, sample[0], sample[1]));
                StructureStart start = level.m_6018_().m_215010_().m_220491_(new BlockPos(sample[0], y, sample[1]), StructureTags.f_215889_);
                // Skips null, the shared StructureStart.f_73561_ instance, and starts whose
                // m_73603_() is false.
                if (start != null && start != StructureStart.f_73561_ && start.m_73603_())
                    return Optional.of(villageContext(level.m_6018_().m_46472_(), start));
            }
        } catch (RuntimeException exception) {
            RecurrentComplex.LOGGER.debug("Could not query vanilla village structure pieces for chunk {}, {}", chunkX, chunkZ, exception);
        }

        return Optional.empty();
    }

    /**
     * Used by probes: tries the exact position first, then its chunk's centre and corners at
     * WORLD_SURFACE height. floorDiv keeps negative coordinates in the right chunk, so x = -1 maps
     * to chunk -1.
     */
    private static Optional<VillageContext> villageContext(ServerLevel level, BlockPos pos) {
        int chunkX = Math.floorDiv(pos.m_123341_(), 16);
        int chunkZ = Math.floorDiv(pos.m_123343_(), 16);
        int[][] samples = new int[][]{
                {pos.m_123341_(), pos.m_123343_()},
                {chunkX * 16 + 8, chunkZ * 16 + 8},
                {chunkX * 16 + 1, chunkZ * 16 + 1},
                {chunkX * 16 + 14, chunkZ * 16 + 1},
                {chunkX * 16 + 1, chunkZ * 16 + 14},
                {chunkX * 16 + 14, chunkZ * 16 + 14}
        };

        try {
            StructureStart exactStart = level.m_215010_().m_220491_(pos, StructureTags.f_215889_);
            if (exactStart != null && exactStart != StructureStart.f_73561_ && exactStart.m_73603_())
                return Optional.of(villageContext(level.m_46472_(), exactStart));

            for (int[] sample : samples) {
                int y = Math.max(level.m_141937_(), level.m_6924_(Heightmap.Types.WORLD_SURFACE, sample[0], sample[1]));
                StructureStart start = level.m_215010_().m_220491_(new BlockPos(sample[0], y, sample[1]), StructureTags.f_215889_);
                if (start != null && start != StructureStart.f_73561_ && start.m_73603_())
                    return Optional.of(villageContext(level.m_46472_(), start));
            }
        } catch (RuntimeException exception) {
            RecurrentComplex.LOGGER.debug("Could not query vanilla village structure pieces near {}", pos.m_123344_(), exception);
        }

        return Optional.empty();
    }

    /**
     * The key is the dimension id plus the start's six bounding-box coordinates, so any sample
     * hitting the same start reaches the same ledger.
     */
    private static VillageContext villageContext(ResourceKey<Level> dimension, StructureStart start) {
        BoundingBox bounds = start.m_73601_();
        VillageKey key = new VillageKey(
                dimension.m_135782_().toString(),
                bounds.m_162395_(),
                bounds.m_162396_(),
                bounds.m_162398_(),
                bounds.m_162399_(),
                bounds.m_162400_(),
                bounds.m_162401_());
        // At least 1, even if the start reports no pieces.
        int modernPieceCount = Math.max(1, start.m_73602_().size());
        return new VillageContext(key, modernPieceCount, legacyVillageSizeFromModernPieceCount(modernPieceCount));
    }

    /**
     * Uniform over the four horizontal directions.
     */
    private static Direction randomHorizontalDirection(RandomSource random) {
        return switch (random.m_188503_(4)) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            default -> Direction.WEST;
        };
    }

    private static BlockPos chunkCenter(int chunkX, int chunkZ) {
        return new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8);
    }

    public record Entry(
            LegacyStructure structure,
            LegacyVanillaGenerationInfo generationInfo,
            LegacyStructureTraits traits) {
    }

    /**
     * List.copyOf makes the entries unmodifiable and rejects null elements.
     */
    public record Catalog(List<Entry> entries, int unsupported, int failed) {
        public Catalog {
            entries = List.copyOf(entries);
        }
    }

    /**
     * seed() returns reservationId, so the piece's random seed is also its ledger reservation
     * handle.
     */
    public record SelectedVillagePiece(
            Entry entry,
            long reservationId,
            LegacyPlacementTransform transform,
            Direction targetFront,
            VillageKey villageKey,
            int modernPieceCount,
            int legacyVillageSize,
            int cap,
            int usedAfterSelection) {
        public long seed() {
            return reservationId;
        }
    }

    public record Probe(String biome, List<Entry> eligibleEntries, double totalWeight, Optional<VillageProbe> village) {
        /**
         * A null village is normalized to empty so consumers can always call Optional methods.
         */
        public Probe {
            eligibleEntries = List.copyOf(eligibleEntries);
            village = village == null ? Optional.empty() : village;
        }
    }

    record VillageKey(String dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    record VillageContext(VillageKey key, int modernPieceCount, int legacyVillageSize) {
    }

    public record VillageProbe(
            int modernPieceCount,
            int legacyVillageSize,
            int availableEntries,
            int totalLegacyWeight,
            double selectionChance,
            double budgetLimit,
            double usedBudget,
            double remainingBudget,
            int confirmedPieces,
            List<EntryLimit> limits) {
        public VillageProbe {
            limits = List.copyOf(limits);
        }
    }

    public record EntryLimit(String structureId, int legacyWeight, int cap, int used, int remaining) {
    }

    /**
     * Caps are computed lazily per entry key, and used counts reservations per entry key.
     * confirmed maps reservation ids to placed pieces. Cap slots are taken at reservation, but
     * budget is charged only by confirmed pieces.
     */
    static final class VillageLedger {
        private final VillageKey key;
        private final int legacyVillageSize;
        private final long worldSeed;
        private final Map<String, Integer> caps = new HashMap<>();
        private final Map<String, Integer> used = new HashMap<>();
        private final Map<Long, ConfirmedPiece> confirmed = new HashMap<>();

        VillageLedger(VillageKey key, int legacyVillageSize, long worldSeed) {
            this.key = key;
            this.legacyVillageSize = Math.max(0, legacyVillageSize);
            this.worldSeed = worldSeed;
        }

        /**
         * Cached per entry key. The seed mixes the world seed with the village key hash and entry
         * key hash, so repeated calls and different call orders agree on the cap.
         */
        int cap(Entry entry) {
            return caps.computeIfAbsent(entryKey(entry), ignored -> villageSpawnLimit(
                    entry.generationInfo(),
                    legacyVillageSize,
                    RandomSource.m_216335_(mix64(worldSeed ^ ((long) key.hashCode() * 0x9E3779B97F4A7C15L) ^ ((long) entryKey(entry).hashCode() * 0xC2B2AE3D27D4EB4FL)))));
        }

        int used(Entry entry) {
            return used.getOrDefault(entryKey(entry), 0);
        }

        int remaining(Entry entry) {
            return Math.max(0, cap(entry) - used(entry));
        }

        double budgetLimit() {
            return villageBudgetLimit(legacyVillageSize);
        }

        double usedBudget() {
            return confirmed.values().stream().mapToDouble(ConfirmedPiece::budgetCost).sum();
        }

        double remainingBudget() {
            return Math.max(0.0D, budgetLimit() - usedBudget());
        }

        int confirmedPieces() {
            return confirmed.size();
        }

        /**
         * Uses 1.0 because villageBudgetCost never returns less. Example: limit 3.0 with 2.0
         * confirmed leaves 1.0 and allows more; 2.5 confirmed leaves 0.5 and blocks.
         */
        boolean hasBudgetForAnotherPiece() {
            return remainingBudget() >= 1.0D;
        }

        /**
         * Takes a cap slot at once; budget is only checked here, not charged.
         */
        boolean reserve(Entry entry, long reservationId) {
            if (remaining(entry) <= 0)
                return false;

            if (!hasBudgetForAnotherPiece())
                return false;

            used.merge(entryKey(entry), 1, Integer::sum);
            return true;
        }

        /**
         * Repeat confirms of one id return true. A false result leaves the reserved slot counted
         * until release. Example: a confirmed piece spans x 0–9; a new piece at x 16 expands to 10
         * and clears it, while x 15 expands to 9 and overlaps if z also overlaps.
         */
        boolean confirm(Entry entry, long reservationId, VillageFootprint footprint, double budgetCost) {
            if (confirmed.containsKey(reservationId)) {
                return true;
            }
            if (budgetCost > remainingBudget())
                return false;

            for (ConfirmedPiece piece : confirmed.values()) {
                if (piece.footprint().intersects(footprint.expand(VILLAGE_FOOTPRINT_MARGIN)))
                    return false;
            }
            confirmed.put(reservationId, new ConfirmedPiece(entryKey(entry), footprint, budgetCost));
            return true;
        }

        /**
         * Removing the confirmation returns its budget. The count is decremented, and the key is
         * dropped at one or below, so an unmatched release cannot go negative.
         */
        void release(Entry entry, long reservationId) {
            confirmed.remove(reservationId);
            String key = entryKey(entry);
            int count = used.getOrDefault(key, 0);
            if (count <= 1) {
                used.remove(key);
            } else {
                used.put(key, count - 1);
            }
        }
    }

    /**
     * Inclusive x/z rectangle; height is not considered.
     */
    record VillageFootprint(int minX, int minZ, int maxX, int maxZ) {
        static VillageFootprint from(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
            int outputWidth = transform.outputWidth(width, length);
            int outputLength = transform.outputLength(width, length);
            // Inclusive max is origin plus size minus 1: width 5 at x 10 spans 10–14.
            return new VillageFootprint(origin.m_123341_(), origin.m_123343_(), origin.m_123341_() + outputWidth - 1, origin.m_123343_() + outputLength - 1);
        }

        VillageFootprint expand(int margin) {
            return new VillageFootprint(minX - margin, minZ - margin, maxX + margin, maxZ + margin);
        }

        /**
         * Inclusive comparisons, so rectangles sharing an edge block count as overlapping.
         */
        boolean intersects(VillageFootprint other) {
            return minX <= other.maxX
                    && maxX >= other.minX
                    && minZ <= other.maxZ
                    && maxZ >= other.minZ;
        }
    }

    private record ConfirmedPiece(String entryKey, VillageFootprint footprint, double budgetCost) {
    }

    private record WeightedEntry(Entry entry, double weight) {
    }

    /**
     * Joins the normalized structure id and generation info id with '#', so one structure with two
     * generation ids gets separate caps and counts.
     */
    private static String entryKey(Entry entry) {
        return normalizeId(entry.structure().id()) + "#" + normalizeId(entry.generationInfo().id());
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit across the result, so
     * nearby seeds yield unrelated random streams.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value = value ^ (value >>> 31);
        return value;
    }
}
