/*
 * Declares the mod's Forge config schema for the legacy structure, sapling, decoration and
 * village-piece bridges, and exposes every setting through a static getter. A static block builds
 * one ForgeConfigSpec section by section: world generation with nested chunkComplements and
 * freezeDiagnostics groups, then saplings, decorations and vanilla village pieces. Each key is
 * bound to a private value handle and a public default constant. Every getter checks
 * SPEC.isLoaded() and returns the live value once the spec is loaded, otherwise the matching
 * default, so callers can read settings before the config file exists or is read.
 */
package elvinor.reccomplex;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holder with only static members. All state lives in the static final fields, each assigned
 * exactly once by the initializer below. The handles are queried on every getter call rather than
 * copied into fields here.
 */
public final class RCConfig
{
    /**
     * Each DEFAULT_ constant serves twice: as the default handed to the builder and as the
     * getter's fallback before the spec is loaded. Changing one therefore changes what a fresh
     * file holds and what early callers see.
     */
    public static final boolean DEFAULT_LEGACY_WORLDGEN_ENABLED = true;
    /**
     * Unlike the primitive defaults, this is not a compile-time constant, so it is set in textual
     * order. It must stay declared above the static block, or define would receive null. List.of()
     * gives an immutable empty list.
     */
    public static final List<String> DEFAULT_LEGACY_WORLDGEN_CANARY_STRUCTURES = List.of();
    public static final int OLD_LEGACY_WORLDGEN_RARITY_DEFAULT = 24;
    /**
     * Default 1 leaves the legacy category chance unmodified, as the key's description states. The
     * declared range below never lets it reach 0.
     */
    public static final int DEFAULT_LEGACY_WORLDGEN_RARITY = 1;
    public static final int DEFAULT_LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE = 96;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_SURFACE_DELTA = 8;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS = 96;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS = 512;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS = 64;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES = 2048;
    public static final boolean DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED = true;
    /**
     * Admission and scan limits for the chunkComplements subsection. Their ranges start at 0,
     * while the concurrent-planning limit below starts at 1.
     */
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS = 256;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK = 8;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK = 64;
    public static final int DEFAULT_LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING = 2;
    /**
     * Diagnostics are off by default. The threshold only matters when they are enabled.
     */
    public static final boolean DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED = false;
    public static final int DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS = 8000;

    public static final boolean DEFAULT_LEGACY_SAPLINGS_ENABLED = true;
    public static final double DEFAULT_LEGACY_SAPLING_TRIGGER_CHANCE = 1.0D;
    public static final double DEFAULT_LEGACY_SAPLING_BASE_WEIGHT = 0.2D;

    public static final boolean DEFAULT_LEGACY_DECORATIONS_ENABLED = true;
    public static final double DEFAULT_LEGACY_DECORATION_TREE_BASE_WEIGHT = 0.2D;
    public static final double DEFAULT_LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT = 0.2D;
    public static final double DEFAULT_LEGACY_DECORATION_CACTUS_BASE_WEIGHT = 0.2D;
    public static final double DEFAULT_LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT = 0.2D;
    public static final double DEFAULT_LEGACY_DECORATION_FOSSIL_BASE_WEIGHT = 0.2D;
    public static final int DEFAULT_LEGACY_DECORATION_MAX_PENDING_PLACEMENTS = 96;
    public static final boolean DEFAULT_LEGACY_DECORATION_VERBOSE_LOGGING = false;

    public static final boolean DEFAULT_LEGACY_VANILLA_ENABLED = true;
    public static final double DEFAULT_LEGACY_VANILLA_BASE_WEIGHT = 10.0D;
    public static final boolean DEFAULT_LEGACY_VANILLA_VERBOSE_LOGGING = false;

    /**
     * Built once at class initialization. Its isLoaded() state is the single switch that moves
     * every getter from default to file value.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Handles into the spec, each bound to a dotted path made from the pushed section names, for
     * example legacyWorldgen.chunkComplements.enabled versus legacyWorldgen.enabled.
     */
    private static final ForgeConfigSpec.BooleanValue LEGACY_WORLDGEN_ENABLED;
    /**
     * The wildcard element type matches what defineListAllowEmpty returns. The getter narrows it
     * to List<String> after normalizing.
     */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> LEGACY_WORLDGEN_CANARY_STRUCTURES;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_RARITY;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_SURFACE_DELTA;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES;
    private static final ForgeConfigSpec.BooleanValue LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING;
    private static final ForgeConfigSpec.BooleanValue LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED;
    private static final ForgeConfigSpec.IntValue LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS;

    private static final ForgeConfigSpec.BooleanValue LEGACY_SAPLINGS_ENABLED;
    private static final ForgeConfigSpec.DoubleValue LEGACY_SAPLING_TRIGGER_CHANCE;
    private static final ForgeConfigSpec.DoubleValue LEGACY_SAPLING_BASE_WEIGHT;

    private static final ForgeConfigSpec.BooleanValue LEGACY_DECORATIONS_ENABLED;
    private static final ForgeConfigSpec.DoubleValue LEGACY_DECORATION_TREE_BASE_WEIGHT;
    private static final ForgeConfigSpec.DoubleValue LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT;
    private static final ForgeConfigSpec.DoubleValue LEGACY_DECORATION_CACTUS_BASE_WEIGHT;
    private static final ForgeConfigSpec.DoubleValue LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT;
    private static final ForgeConfigSpec.DoubleValue LEGACY_DECORATION_FOSSIL_BASE_WEIGHT;
    private static final ForgeConfigSpec.IntValue LEGACY_DECORATION_MAX_PENDING_PLACEMENTS;
    private static final ForgeConfigSpec.BooleanValue LEGACY_DECORATION_VERBOSE_LOGGING;

    private static final ForgeConfigSpec.BooleanValue LEGACY_VANILLA_ENABLED;
    private static final ForgeConfigSpec.DoubleValue LEGACY_VANILLA_BASE_WEIGHT;
    private static final ForgeConfigSpec.BooleanValue LEGACY_VANILLA_VERBOSE_LOGGING;

    static
    {
        // Section nesting follows push/pop pairs. Every push must be popped before the next
        // sibling section opens, or later keys land under the wrong path in the file.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("legacyWorldgen");
        LEGACY_WORLDGEN_ENABLED = builder
                .comment("Enables the dev-only legacy RC natural worldgen bridge.")
                .define("enabled", DEFAULT_LEGACY_WORLDGEN_ENABLED);
        // An empty list is accepted. The element validator admits only non-blank Strings, so an
        // entry of "" or "  " fails validation. An entry like " foo " passes, and the getter trims
        // it.
        LEGACY_WORLDGEN_CANARY_STRUCTURES = builder
                .comment("Legacy .rcst structure ids allowed to generate through the natural worldgen bridge. Empty means all bundled supported natural structures.")
                .defineListAllowEmpty("canaryStructures", DEFAULT_LEGACY_WORLDGEN_CANARY_STRUCTURES, value -> value instanceof String string && !string.isBlank());
        // Range 1..4096 keeps this chance denominator positive. The default 1 applies no extra
        // thinning.
        LEGACY_WORLDGEN_RARITY = builder
                .comment("Extra chance denominator applied after the legacy natural category spawn chance. 1 means unmodified legacy canary chance.")
                .defineInRange("rarity", DEFAULT_LEGACY_WORLDGEN_RARITY, 1, 4096);
        LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE = builder
                .comment("Minimum horizontal distance from the world spawn before canary structures may generate.")
                .defineInRange("minSpawnDistance", DEFAULT_LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE, 0, 100000);
        LEGACY_WORLDGEN_MAX_SURFACE_DELTA = builder
                .comment("Maximum allowed height spread across a legacy surface-placement footprint before canary placement is skipped.")
                .defineInRange("maxSurfaceDelta", DEFAULT_LEGACY_WORLDGEN_MAX_SURFACE_DELTA, 0, 384);
        // Lower bound 1, unlike the decoration queue's 0, so this queue limit can never be
        // configured to zero.
        LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS = builder
                .comment("Maximum queued deferred RC worldgen placements before new RC worldgen planning is skipped until the queue catches up.")
                .defineInRange("maxPendingPlacements", DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS, 1, 4096);
        // This limit and the next two accept 0. A file can set them to zero, unlike
        // maxPendingPlacements.
        LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS = builder
                .comment("Maximum parked RC worldgen placements persisted per dimension while waiting for their chunks to load naturally.")
                .defineInRange("maxStoredPlacements", DEFAULT_LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS, 0, 16384);
        LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS = builder
                .comment("Maximum already-started phased RC worldgen placements persisted per dimension for resume after save/reload.")
                .defineInRange("maxStoredActivePlacements", DEFAULT_LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS, 0, 4096);
        LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES = builder
                .comment("Maximum planned/complement-style RC natural structure entries persisted per dimension for chunk-by-chunk completion.")
                .defineInRange("maxGenerationLedgerEntries", DEFAULT_LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES, 0, 16384);
        // Opens legacyWorldgen.chunkComplements. Its enabled key does not clash with
        // legacyWorldgen.enabled because the paths differ.
        builder.push("chunkComplements");
        LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED = builder
                .comment("Enables alpha chunk-by-chunk complementation for eligible legacy natural structures. Disable to fall back to the older all-chunks-loaded deferred path.")
                .define("enabled", DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED);
        LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS = builder
                .comment("Maximum pending server-thread ledger admission requests accepted from worldgen workers.")
                .defineInRange("maxPendingLedgerAdmissions", DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS, 0, 4096);
        // Capped at 256 per tick, well below the 4096 cap on pending admissions. At the defaults,
        // a full queue of 256 takes 32 ticks to drain at 8 per tick.
        LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK = builder
                .comment("Maximum pending ledger admission requests drained on the server thread per tick.")
                .defineInRange("maxLedgerAdmissionsPerTick", DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK, 0, 256);
        LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK = builder
                .comment("Maximum generation-ledger chunk positions scanned per server tick while looking for ready complement work.")
                .defineInRange("maxLedgerComplementScanChunksPerTick", DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK, 0, 4096);
        // Closes chunkComplements, so maxConcurrentPlanning below sits directly under
        // legacyWorldgen, not inside the subsection.
        builder.pop();
        // Range 1..32 with default 2, so the configured value is never below one.
        LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING = builder
                .comment("Maximum concurrent chunk worker callbacks allowed to perform RC worldgen planning. Extra callbacks skip RC planning until workers catch up.")
                .defineInRange("maxConcurrentPlanning", DEFAULT_LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING, 1, 32);
        // Opens legacyWorldgen.freezeDiagnostics. It reuses the key name enabled in yet another
        // path.
        builder.push("freezeDiagnostics");
        LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED = builder
                .comment("Enables optional developer diagnostics that log RC queue/planning state and selected thread stacks when the integrated server tick heartbeat stalls. Keep disabled for normal release/tester builds.")
                .define("enabled", DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED);
        // Bounded to 1000..60000 ms. The default 8000 means one dump after eight seconds without a
        // heartbeat, per the key's description.
        LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS = builder
                .comment("Milliseconds without a server tick heartbeat before RC freeze diagnostics emit one compact dump.")
                .defineInRange("thresholdMs", DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS, 1000, 60000);
        // The first pop closes freezeDiagnostics and the second closes legacyWorldgen. Dropping
        // either would nest the sapling section inside world generation.
        builder.pop();
        builder.pop();

        builder.push("legacySaplings");
        LEGACY_SAPLINGS_ENABLED = builder
                .comment("Enables the legacy RC sapling growth bridge for bundled/custom sapling generation entries.")
                .define("enabled", DEFAULT_LEGACY_SAPLINGS_ENABLED);
        // A probability in 0.0..1.0. The default 1.0 lets every growth event be considered.
        LEGACY_SAPLING_TRIGGER_CHANCE = builder
                .comment("Chance that a sapling growth event may be considered for legacy RC replacement. Matches old saplingTriggerChance semantics.")
                .defineInRange("triggerChance", DEFAULT_LEGACY_SAPLING_TRIGGER_CHANCE, 0.0D, 1.0D);
        // The default 0.2 is below the vanilla tree weight of 1 stated in the description. The
        // upper bound 100000 allows RC entries to dominate heavily.
        LEGACY_SAPLING_BASE_WEIGHT = builder
                .comment("Legacy baseSaplingSpawnWeight. Vanilla tree weight is 1; higher values make RC sapling structures win more often.")
                .defineInRange("baseWeight", DEFAULT_LEGACY_SAPLING_BASE_WEIGHT, 0.0D, 100000.0D);
        builder.pop();

        // Every decoration weight shares the range 0..100000 and the default 0.2, each measured
        // against the vanilla weight of 1 named in its description.
        builder.push("legacyDecorations");
        LEGACY_DECORATIONS_ENABLED = builder
                .comment("Enables the legacy RC decoration bridge for old tree and big mushroom decoration entries.")
                .define("enabled", DEFAULT_LEGACY_DECORATIONS_ENABLED);
        LEGACY_DECORATION_TREE_BASE_WEIGHT = builder
                .comment("Legacy baseWeight_TREE. Vanilla tree decoration weight is 1; higher values make RC decoration trees win more often.")
                .defineInRange("treeBaseWeight", DEFAULT_LEGACY_DECORATION_TREE_BASE_WEIGHT, 0.0D, 100000.0D);
        LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT = builder
                .comment("Legacy baseWeight_BIG_SHROOM. Vanilla big mushroom decoration weight is 1.")
                .defineInRange("bigMushroomBaseWeight", DEFAULT_LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT, 0.0D, 100000.0D);
        LEGACY_DECORATION_CACTUS_BASE_WEIGHT = builder
                .comment("Legacy baseWeight_CACTUS. Vanilla cactus decoration weight is 1.")
                .defineInRange("cactusBaseWeight", DEFAULT_LEGACY_DECORATION_CACTUS_BASE_WEIGHT, 0.0D, 100000.0D);
        LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT = builder
                .comment("Legacy baseWeight_DESERT_WELL. Vanilla desert well decoration weight is 1.")
                .defineInRange("desertWellBaseWeight", DEFAULT_LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT, 0.0D, 100000.0D);
        LEGACY_DECORATION_FOSSIL_BASE_WEIGHT = builder
                .comment("Legacy baseWeight_FOSSIL. Vanilla fossil decoration weight is 1.")
                .defineInRange("fossilBaseWeight", DEFAULT_LEGACY_DECORATION_FOSSIL_BASE_WEIGHT, 0.0D, 100000.0D);
        // Allows 0, unlike the world generation queue limit whose minimum is 1.
        LEGACY_DECORATION_MAX_PENDING_PLACEMENTS = builder
                .comment("Maximum queued deferred RC decoration placements before new decoration candidates are skipped until the queue catches up.")
                .defineInRange("maxPendingPlacements", DEFAULT_LEGACY_DECORATION_MAX_PENDING_PLACEMENTS, 0, 4096);
        // Off by default because, as the description notes, tree decoration can be very frequent
        // and would flood the log.
        LEGACY_DECORATION_VERBOSE_LOGGING = builder
                .comment("Logs every planned and queued legacy decoration placement. Keep false for normal testing because tree decoration can be very frequent.")
                .define("verboseLogging", DEFAULT_LEGACY_DECORATION_VERBOSE_LOGGING);
        builder.pop();

        builder.push("legacyVanilla");
        LEGACY_VANILLA_ENABLED = builder
                .comment("Enables the bounded legacy RC vanilla/village-piece bridge. This does not yet inject real 1.20 jigsaw pool pieces.")
                .define("enabled", DEFAULT_LEGACY_VANILLA_ENABLED);
        // The default 10 matches the stated vanilla average, so an RC piece starts on par with a
        // typical vanilla piece.
        LEGACY_VANILLA_BASE_WEIGHT = builder
                .comment("Legacy baseVillageSpawnWeight. Vanilla average is about 10; higher values make RC village pieces win more often.")
                .defineInRange("baseWeight", DEFAULT_LEGACY_VANILLA_BASE_WEIGHT, 0.0D, 100000.0D);
        LEGACY_VANILLA_VERBOSE_LOGGING = builder
                .comment("Logs planned and skipped legacy village-piece bridge placements.")
                .define("verboseLogging", DEFAULT_LEGACY_VANILLA_VERBOSE_LOGGING);
        builder.pop();

        // Forge's ConfigValue.get() requires a loaded spec, which is why every getter below tests
        // isLoaded() before touching a handle.
        SPEC = builder.build();
    }

    /**
     * Prevents instances. The class is used only through its static members.
     */
    private RCConfig()
    {
    }

    /**
     * Pattern for every getter below: when isLoaded() is false, it returns the DEFAULT_ constant.
     * When true, it returns the file value, which the spec has held to the declared range.
     */
    public static boolean legacyWorldgenEnabled()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_ENABLED.get() : DEFAULT_LEGACY_WORLDGEN_ENABLED;
    }

    /**
     * Normalizes the list by trimming each entry, dropping any that are blank after trimming, and
     * removing duplicates while keeping first-seen order. For example, [" a", "a ", "b"] becomes
     * ["a", "b"]. A new unmodifiable list from Stream.toList() is built on each call. An empty
     * source gives an empty result, which the key's description says stands for all bundled
     * supported natural structures.
     */
    public static List<String> legacyWorldgenCanaryStructures()
    {
        return (SPEC.isLoaded() ? LEGACY_WORLDGEN_CANARY_STRUCTURES.get() : DEFAULT_LEGACY_WORLDGEN_CANARY_STRUCTURES).stream()
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Both branches give a value of at least 1: the default is 1 and the range minimum is 1.
     */
    public static int legacyWorldgenRarity()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_RARITY.get() : DEFAULT_LEGACY_WORLDGEN_RARITY;
    }

    /**
     * Returns 96 before load. A loaded file allows 0..100000.
     */
    public static int legacyWorldgenMinSpawnDistance()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE.get() : DEFAULT_LEGACY_WORLDGEN_MIN_SPAWN_DISTANCE;
    }

    /**
     * Returns 8 before load. The range tops out at 384.
     */
    public static int legacyWorldgenMaxSurfaceDelta()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MAX_SURFACE_DELTA.get() : DEFAULT_LEGACY_WORLDGEN_MAX_SURFACE_DELTA;
    }

    public static int legacyWorldgenMaxPendingPlacements()
    {
        // At least 1 on both branches.
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS.get() : DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_PLACEMENTS;
    }

    public static int legacyWorldgenMaxStoredPlacements()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS.get() : DEFAULT_LEGACY_WORLDGEN_MAX_STORED_PLACEMENTS;
    }

    public static int legacyWorldgenMaxStoredActivePlacements()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS.get() : DEFAULT_LEGACY_WORLDGEN_MAX_STORED_ACTIVE_PLACEMENTS;
    }

    public static int legacyWorldgenMaxGenerationLedgerEntries()
    {
        // Returns 2048 before load. The range allows 0..16384.
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES.get() : DEFAULT_LEGACY_WORLDGEN_MAX_GENERATION_LEDGER_ENTRIES;
    }

    public static boolean legacyWorldgenChunkComplementsEnabled()
    {
        // Returns true before load, so the chunk-by-chunk path is selected by default.
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED.get() : DEFAULT_LEGACY_WORLDGEN_CHUNK_COMPLEMENTS_ENABLED;
    }

    public static int legacyWorldgenMaxPendingLedgerAdmissions()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS.get() : DEFAULT_LEGACY_WORLDGEN_MAX_PENDING_LEDGER_ADMISSIONS;
    }

    public static int legacyWorldgenMaxLedgerAdmissionsPerTick()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK.get() : DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_ADMISSIONS_PER_TICK;
    }

    public static int legacyWorldgenMaxLedgerComplementScanChunksPerTick()
    {
        // Same load check as the other getters, split over lines only for length.
        return SPEC.isLoaded()
                ? LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK.get()
                : DEFAULT_LEGACY_WORLDGEN_MAX_LEDGER_COMPLEMENT_SCAN_CHUNKS_PER_TICK;
    }

    public static int legacyWorldgenMaxConcurrentPlanning()
    {
        // Never below 1 from either branch: the default is 2 and the range minimum is 1.
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING.get() : DEFAULT_LEGACY_WORLDGEN_MAX_CONCURRENT_PLANNING;
    }

    public static boolean legacyWorldgenFreezeDiagnosticsEnabled()
    {
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED.get() : DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_ENABLED;
    }

    public static int legacyWorldgenFreezeDiagnosticsThresholdMs()
    {
        // Returns milliseconds. Both branches lie within 1000..60000.
        return SPEC.isLoaded() ? LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS.get() : DEFAULT_LEGACY_WORLDGEN_FREEZE_DIAGNOSTICS_THRESHOLD_MS;
    }

    public static boolean legacySaplingsEnabled()
    {
        return SPEC.isLoaded() ? LEGACY_SAPLINGS_ENABLED.get() : DEFAULT_LEGACY_SAPLINGS_ENABLED;
    }

    public static double legacySaplingTriggerChance()
    {
        // Within 0.0..1.0 on both branches. Returns 1.0 before load.
        return SPEC.isLoaded() ? LEGACY_SAPLING_TRIGGER_CHANCE.get() : DEFAULT_LEGACY_SAPLING_TRIGGER_CHANCE;
    }

    public static double legacySaplingBaseWeight()
    {
        // Returns 0.2 before load, the same value a fresh file receives.
        return SPEC.isLoaded() ? LEGACY_SAPLING_BASE_WEIGHT.get() : DEFAULT_LEGACY_SAPLING_BASE_WEIGHT;
    }

    public static boolean legacyDecorationsEnabled()
    {
        return SPEC.isLoaded() ? LEGACY_DECORATIONS_ENABLED.get() : DEFAULT_LEGACY_DECORATIONS_ENABLED;
    }

    public static double legacyDecorationTreeBaseWeight()
    {
        // This getter and the four that follow return 0.2 before load, matching their shared
        // default.
        return SPEC.isLoaded() ? LEGACY_DECORATION_TREE_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_TREE_BASE_WEIGHT;
    }

    public static double legacyDecorationBigMushroomBaseWeight()
    {
        return SPEC.isLoaded() ? LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_BIG_MUSHROOM_BASE_WEIGHT;
    }

    public static double legacyDecorationCactusBaseWeight()
    {
        return SPEC.isLoaded() ? LEGACY_DECORATION_CACTUS_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_CACTUS_BASE_WEIGHT;
    }

    public static double legacyDecorationDesertWellBaseWeight()
    {
        return SPEC.isLoaded() ? LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_DESERT_WELL_BASE_WEIGHT;
    }

    public static double legacyDecorationFossilBaseWeight()
    {
        return SPEC.isLoaded() ? LEGACY_DECORATION_FOSSIL_BASE_WEIGHT.get() : DEFAULT_LEGACY_DECORATION_FOSSIL_BASE_WEIGHT;
    }

    public static int legacyDecorationMaxPendingPlacements()
    {
        // Can return 0 once loaded, unlike legacyWorldgenMaxPendingPlacements, which never returns
        // less than 1.
        return SPEC.isLoaded() ? LEGACY_DECORATION_MAX_PENDING_PLACEMENTS.get() : DEFAULT_LEGACY_DECORATION_MAX_PENDING_PLACEMENTS;
    }

    public static boolean legacyDecorationVerboseLogging()
    {
        // Returns false before load, so verbose decoration logging stays off during early setup.
        return SPEC.isLoaded() ? LEGACY_DECORATION_VERBOSE_LOGGING.get() : DEFAULT_LEGACY_DECORATION_VERBOSE_LOGGING;
    }

    public static boolean legacyVanillaEnabled()
    {
        return SPEC.isLoaded() ? LEGACY_VANILLA_ENABLED.get() : DEFAULT_LEGACY_VANILLA_ENABLED;
    }

    public static double legacyVanillaBaseWeight()
    {
        // Returns 10.0 before load. A loaded file allows 0.0..100000.0.
        return SPEC.isLoaded() ? LEGACY_VANILLA_BASE_WEIGHT.get() : DEFAULT_LEGACY_VANILLA_BASE_WEIGHT;
    }

    public static boolean legacyVanillaVerboseLogging()
    {
        // Returns false before load, matching the default written to a fresh file.
        return SPEC.isLoaded() ? LEGACY_VANILLA_VERBOSE_LOGGING.get() : DEFAULT_LEGACY_VANILLA_VERBOSE_LOGGING;
    }
}
