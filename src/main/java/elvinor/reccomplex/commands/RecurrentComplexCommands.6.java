package elvinor.reccomplex.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.worldgen.LegacyDecorationGenerationInfo;
import elvinor.reccomplex.worldgen.LegacyDecorationStructureSelector;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.LegacyNaturalStructureSelector;
import elvinor.reccomplex.worldgen.LegacySaplingGenerationInfo;
import elvinor.reccomplex.worldgen.LegacySaplingGenerator;
import elvinor.reccomplex.worldgen.LegacySaplingStructureSelector;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Static handlers that print diagnostics for legacy deferred worldgen, sapling and decoration
 * generation. Every handler returns a count floored at 1, except decorationProbe, which always
 * returns 1.
 */
public final class RecurrentComplexCommands {

    /**
     * Prints the deferred queue, planned store, active store, generation ledger, skip counters and
     * worker status as separate lines. It then prints one line per sample from each store.
     */
    private static int worldgenQueue(CommandSourceStack source) {
        // Stats are read once, so every summary line and sample line below reports from the same
        // stats object.
        LegacyDeferredWorldgenPlacements.QueueStats stats =
                LegacyDeferredWorldgenPlacements.queueStats(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Legacy RC deferred queue: " + stats.pendingTotal() + "/" + stats.maxPendingTotal()
                + " pending, ready=" + stats.ready() + ", waiting=" + stats.waiting() + ", unknown=" + stats.unknown()
                + ", activePhased=" + stats.activePhased() + " (loaded=" + stats.activeLoaded() + ", waiting=" + stats.activeWaiting()
                + "), oldestAgeTicks=" + stats.oldestAgeTicks()
                + ", decorationCap=" + stats.pendingDecorations() + "/" + stats.maxPendingDecorations()),
                false);
        source.m_288197_(() -> Component.m_237113_("Planned store: " + stats.plannedTotal() + "/" + stats.maxPlannedTotal()
                + ", ready=" + stats.plannedReady()
                + ", waiting=" + stats.plannedWaiting()
                + ", unknown=" + stats.plannedUnknown()
                + ", oldestAgeTicks=" + stats.plannedOldestAgeTicks()
                + ", byType=" + stats.plannedByType()),
                false);
        source.m_288197_(() -> Component.m_237113_("Active store: " + stats.activeStoredTotal() + "/"
                + stats.maxActiveStoredTotal()
                + ", ready=" + stats.activeStoredReady()
                + ", waiting=" + stats.activeStoredWaiting()
                + ", unknown=" + stats.activeStoredUnknown()
                + ", oldestAgeTicks=" + stats.activeStoredOldestAgeTicks()
                + ", byType=" + stats.activeStoredByType()),
                false);
        source.m_288197_(() -> Component.m_237113_("Generation ledger: " + stats.ledgerEntries() + "/"
                + stats.maxLedgerEntries()
                + ", complementsEnabled=" + stats.chunkComplementsEnabled()
                + ", pendingAdmissions=" + stats.pendingLedgerAdmissions() + "/"
                + stats.maxPendingLedgerAdmissions()
                + ", admissionDrainLastTick=" + stats.lastLedgerAdmissionDrainCount()
                + ", readyChunks=" + stats.ledgerReadyChunks()
                + ", pendingChunks=" + stats.ledgerPendingChunks()
                + ", completedChunks=" + stats.ledgerCompletedChunks()
                + ", scanChunks=" + stats.lastLedgerComplementScanChunks() + "/"
                + stats.maxLedgerComplementScanChunksPerTick()
                + ", oldestAgeTicks=" + stats.ledgerOldestAgeTicks()
                + ", byType=" + stats.ledgerByType()),
                false);
        source.m_288197_(() -> Component.m_237113_("Pending by type: " + stats.pendingByType() + "; pressure skips: global="
                + stats.planningPressureSkipped() + ", decoration=" + stats.decorationPressureSkipped()
                + "; planned: parked=" + stats.plannedParked()
                + " (sweep=" + stats.plannedSweepParked() + ", shutdown=" + stats.plannedShutdownPersisted() + ")"
                + ", resumed=" + stats.plannedResumed()
                + ", capSkips=" + stats.plannedCapSkipped() + " " + stats.plannedCapSkippedByType()
                + ", pruned=" + stats.plannedPruned()
                + "; active persisted: planned=" + stats.activePlanned()
                + ", resumed=" + stats.activeResumed()
                + ", capSkips=" + stats.activeResumeCapSkipped()
                + ", failed=" + stats.activeResumeFailed()
                + "; ledger: planned=" + stats.ledgerPlanned()
                + ", queued=" + stats.ledgerComplementQueued()
                + ", placed=" + stats.ledgerComplementPlaced()
                + ", complete=" + stats.ledgerCompleted()
                + ", capSkips=" + stats.ledgerCapSkipped()
                + ", admissions=" + stats.ledgerAdmissionRequested()
                + ", admissionSkips=" + stats.ledgerAdmissionSkipped()
                + "; decoration stale skips=" + stats.decorationStaleSkipped()
                + "; activeWaitingEvents=" + stats.activeWaitingEvents()
                + "; unknownBounds: hydrated=" + stats.unknownBoundsHydrated()
                + ", parked=" + stats.unknownBoundsParked()
                + ", skipped=" + stats.unknownBoundsSkipped()),
                false);
        source.m_288197_(() -> Component.m_237113_("Worker planning: inFlight=" + stats.planningInFlight() + "/"
                + stats.maxPlanningInFlight()
                + ", tokenSkips=" + stats.planningInflightSkipped()
                + ", catalogWarmupSkips=" + stats.catalogWarmupSkipped()
                + "; chunkHints backlog=" + stats.touchedChunkHintBacklog()
                + ", recorded=" + stats.touchedChunkHintsRecorded()
                + ", drained=" + stats.touchedChunkHintsDrained()
                + ", overflow=" + stats.touchedChunkHintOverflow()
                + "; watchdog lastStallEpochMs=" + stats.watchdogLastStallEpochMillis()
                + ", dumps=" + stats.watchdogDumps()
                + ", lastSuppressedEpochMs=" + stats.watchdogLastSuppressedEpochMillis()
                + ", suppressed=" + stats.watchdogSuppressed()
                + ", lastPauseSuppressedEpochMs=" + stats.watchdogLastPauseSuppressedEpochMillis()
                + ", pauseSuppressed=" + stats.watchdogPauseSuppressed()
                + "; active cleanup: decorationStale=" + stats.activeDecorationStaleSkipped()
                + ", sweepInspected=" + stats.activeDecorationSweepInspections()
                + ", sweepSkipped=" + stats.activeDecorationSweepSkipped()
                + ", stopSkipped=" + stats.activeDecorationStopSkipped()
                + ", storedSkipped=" + stats.activeStoredDecorationStaleSkipped()
                + ", staleThresholdTicks=" + stats.activeDecorationStaleThresholdTicks()
                + ", longWaitWarnings=" + stats.activeLongWaitWarnings()),
                false);
        // Samples are printed after all summary lines. The prefix ("planned", "active stored",
        // "ledger", or none for the pending queue) tells which store a line came from.
        stats.samples().forEach(sample -> source.m_288197_(
                () -> Component.m_237113_("- " + formatQueueSample(sample)),
                false));
        stats.plannedSamples().forEach(sample -> source.m_288197_(
                () -> Component.m_237113_("- planned " + formatQueueSample(sample)),
                false));
        stats.activeStoredSamples().forEach(sample -> source.m_288197_(
                () -> Component.m_237113_("- active stored " + formatQueueSample(sample)),
                false));
        stats.ledgerSamples().forEach(sample -> source.m_288197_(
                () -> Component.m_237113_("- ledger " + formatQueueSample(sample)),
                false));
        // Sums all five stores, so an empty state still returns 1 rather than 0. For example, 3
        // pending + 2 planned + 0 active-stored + 4 ledger entries + 1 pending admission returns
        // 10.
        return Math.max(1, stats.pendingTotal() + stats.plannedTotal()
                + stats.activeStoredTotal() + stats.ledgerEntries()
                + stats.pendingLedgerAdmissions());
    }

    /**
     * Summarises store sizes and lists at most the first 8 recent placements. The return value
     * uses the full recent.size(), not the 8 shown.
     */
    private static int worldgenRecent(CommandSourceStack source) {
        // The recent list and queueStats are fetched by separate calls, so the two parts of the
        // summary come from different reads.
        List<LegacyDeferredWorldgenPlacements.RecentPlacement> recent =
                LegacyDeferredWorldgenPlacements.recentPlacements();
        LegacyDeferredWorldgenPlacements.QueueStats stats =
                LegacyDeferredWorldgenPlacements.queueStats(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Legacy RC deferred worldgen: " + stats.pendingTotal()
                + " pending placement(s), " + stats.plannedTotal()
                + " planned/stored placement(s), " + stats.activeStoredTotal()
                + " active-stored placement(s), " + stats.ledgerEntries()
                + " ledger entry/entries, " + recent.size() + " recent event(s)."),
                false);
        // Entries are shown in the order recentPlacements() returns them. Any beyond the eighth
        // are silently left out here, unlike the catalog commands, which print a note.
        recent.stream().limit(8).forEach(entry -> source.m_288197_(
                () -> Component.m_237113_("- " + entry.status() + " " + entry.structureId() + " in "
                        + dimensionName(entry.dimension()) + " at " + entry.origin().m_123341_() + " "
                        + entry.origin().m_123342_() + " " + entry.origin().m_123343_()
                        + (entry.transform().equals("none") ? "" : " transform=" + entry.transform())),
                false));
        return Math.max(1, recent.size());
    }

    /**
     * Builds one sample line. The active-step timings appear only when activeSteps is positive,
     * and the chunk range only when bounds are present.
     */
    private static String formatQueueSample(LegacyDeferredWorldgenPlacements.QueueSample sample) {
        LegacyDeferredWorldgenPlacements.ChunkBounds bounds = sample.chunkBounds();
        // A null chunkBounds is reported as "chunks=unknown" instead of a range.
        String boundsText = bounds == null
                ? "chunks=unknown"
                : "chunks=" + bounds.minChunkX() + ".." + bounds.maxChunkX()
                + "," + bounds.minChunkZ() + ".." + bounds.maxChunkZ();
        // A transform of exactly "none" is left out of the text. Any other value is printed as
        // "transform=...".
        return sample.state() + " " + sample.generationType() + " " + sample.structureId() + " in "
                + dimensionName(sample.dimension()) + " at " + sample.origin().m_123341_() + " "
                + sample.origin().m_123342_() + " " + sample.origin().m_123343_()
                + (sample.transform().equals("none") ? "" : " transform=" + sample.transform())
                + ", age=" + sample.ageTicks() + "t"
                + ", blocks~" + sample.estimatedBlocks()
                + (sample.activeSteps() > 0
                ? ", activeSteps=" + sample.activeSteps()
                + ", lastProgressAge=" + sample.activeLastProgressAgeTicks() + "t"
                + ", waitingAge=" + sample.activeWaitingAgeTicks() + "t"
                + ", staleAge=" + sample.activeStaleAgeTicks() + "t"
                : "")
                + ", " + boundsText;
    }

    /**
     * A null dimension key is printed as "<unknown>", so samples and recent entries without a
     * dimension still format.
     */
    private static String dimensionName(ResourceKey<Level> dimension) {
        return dimension == null ? "<unknown>" : dimension.m_135782_().toString();
    }

    /**
     * Builds a fresh natural selector on each call and counts placement-compatible entries by
     * category and by dimension.
     */
    private static int worldgenCatalog(CommandSourceStack source) {
        LegacyNaturalStructureSelector selector =
                new LegacyNaturalStructureSelector(legacyStructureLibrary());
        LegacyNaturalStructureSelector.Catalog catalog =
                selector.catalog(RCConfig.legacyWorldgenCanaryStructures());
        List<LegacyNaturalStructureSelector.Entry> entries = catalog.entries();
        Map<String, Integer> byCategory = new TreeMap<>();
        int overworld = 0;
        int nether = 0;
        int end = 0;
        for (LegacyNaturalStructureSelector.Entry entry : entries) {
            String category = entry.generationInfo().generationCategory();
            // A null or blank category is counted as "decoration". The TreeMap keeps the
            // categories in sorted order when the map is printed.
            byCategory.merge(category == null || category.isBlank() ? "decoration" : category, 1, Integer::sum);
            // The three dimension checks are independent, so one entry can count toward several
            // dimensions. The dimension totals can therefore sum to more than entries.size(). Only
            // a strictly positive weight counts, so a weight of 0.0 excludes the entry.
            if (entry.generationInfo().dimensionWeight("minecraft:overworld") > 0.0) {
                overworld++;
            }
            if (entry.generationInfo().dimensionWeight("minecraft:the_nether") > 0.0) {
                nether++;
            }
            if (entry.generationInfo().dimensionWeight("minecraft:the_end") > 0.0) {
                end++;
            }
        }
        // Effectively final copies of the loop counters, because the feedback lambda cannot
        // capture variables that the loop above still mutates.
        int overworldCount = overworld;
        int netherCount = nether;
        int endCount = end;
        source.m_288197_(() -> Component.m_237113_("Legacy RC supported natural worldgen catalog: "
                        + entries.size() + " placement-compatible structure(s), categories=" + byCategory
                        + ", dimensions={overworld=" + overworldCount
                        + ", nether=" + netherCount
                        + ", end=" + endCount + "}"
                        + ", script-expanded parent(s)=" + catalog.scriptDriven()
                        + ", unsupported placer(s)=" + catalog.unsupportedPlacement()
                        + ", failed inspection(s)=" + catalog.failed()),
                false);
        return Math.max(1, entries.size());
    }

    /**
     * Reports the sapling config and catalog size. The catalog comes from LegacySaplingGenerator
     * rather than from a selector built here.
     */
    private static int saplingStatus(CommandSourceStack source) {
        LegacySaplingStructureSelector.Catalog catalog = LegacySaplingGenerator.catalog();
        source.m_288197_(() -> Component.m_237113_("Legacy RC sapling generation: "
                        + (RCConfig.legacySaplingsEnabled() ? "enabled" : "disabled")
                        + ", triggerChance=" + RCConfig.legacySaplingTriggerChance()
                        + ", baseWeight=" + RCConfig.legacySaplingBaseWeight()
                        + ", supported structures=" + catalog.entries().size()
                        + ", unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()),
                false);
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Groups sapling entries by their combined sapling-type key, then lists at most the first 8
     * entries.
     */
    private static int saplingCatalog(CommandSourceStack source) {
        LegacySaplingStructureSelector.Catalog catalog = LegacySaplingGenerator.catalog();
        Map<String, Integer> byType = new TreeMap<>();
        for (LegacySaplingStructureSelector.Entry entry : catalog.entries()) {
            // The key is the distinct sapling types of the pattern, lowercased, sorted and joined
            // with "+". For example, slots OAK, BIRCH and OAK give "birch+oak". A pattern with no
            // slots gives "unknown".
            String key = entry.generationInfo().pattern().slots().stream()
                    .map(LegacySaplingGenerationInfo.Slot::saplingType)
                    .map(type -> type.name().toLowerCase())
                    .distinct()
                    .sorted()
                    .reduce((left, right) -> left + "+" + right)
                    .orElse("unknown");
            byType.merge(key, 1, Integer::sum);
        }

        source.m_288197_(() -> Component.m_237113_("Legacy RC sapling catalog: "
                        + catalog.entries().size() + " supported structure(s), sapling types="
                        + byType + ", unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()),
                false);
        // Transforms print as "rotatable" or "fixed", with "+mirrorable" appended when mirrorable.
        // A mirrorable but fixed entry therefore shows "fixed+mirrorable".
        catalog.entries().stream().limit(8).forEach(entry -> source.m_288197_(
                () -> Component.m_237113_("- " + entry.structure().id()
                        + " complexity=" + entry.generationInfo().complexity()
                        + " weight=" + entry.generationInfo().generationWeight()
                        + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                        + (entry.traits().mirrorable() ? "+mirrorable" : "")),
                false));
        // The note appears only with more than 8 entries. With exactly 8, all are shown and no
        // note is printed.
        if (catalog.entries().size() > 8) {
            source.m_288197_(() -> Component.m_237113_("Showing first 8 sapling entries."), false);
        }
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Combines the decoration config, the catalog from a freshly built selector, and the
     * decoration queue counters in a single line.
     */
    private static int decorationStatus(CommandSourceStack source) {
        LegacyDecorationStructureSelector selector =
                new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Catalog catalog = selector.catalog();
        LegacyDeferredWorldgenPlacements.DecorationStats stats =
                LegacyDeferredWorldgenPlacements.decorationStats();
        source.m_288197_(() -> Component.m_237113_("Legacy RC decoration generation: "
                        + (RCConfig.legacyDecorationsEnabled() ? "enabled" : "disabled")
                        + ", treeBaseWeight=" + RCConfig.legacyDecorationTreeBaseWeight()
                        + ", bigMushroomBaseWeight="
                        + RCConfig.legacyDecorationBigMushroomBaseWeight()
                        + ", cactusBaseWeight=" + RCConfig.legacyDecorationCactusBaseWeight()
                        + ", desertWellBaseWeight=" + RCConfig.legacyDecorationDesertWellBaseWeight()
                        + ", fossilBaseWeight=" + RCConfig.legacyDecorationFossilBaseWeight()
                        + ", maxPendingPlacements=" + RCConfig.legacyDecorationMaxPendingPlacements()
                        + ", effectivePendingCap=" + LegacyDeferredWorldgenPlacements.decorationQueueCapacity()
                        + ", verboseLogging=" + RCConfig.legacyDecorationVerboseLogging()
                        + ", supported structures=" + catalog.entries().size()
                        + ", unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()
                        + ", pendingDecorations=" + stats.pendingDecorations() + "/"
                        + stats.maxPendingDecorations()
                        + ", pendingTotal=" + stats.pendingTotal()
                        + ", queued=" + stats.queued()
                        + ", placed=" + stats.placed()
                        + ", rejected=" + stats.rejected()
                        + ", pressureSkipped=" + stats.pressureSkipped()
                        + ", processSkipped=" + stats.skipped()
                        + ", dropped=" + stats.dropped()
                        + ", expired=" + stats.expired()
                        + ", staleSkipped=" + stats.staleSkipped()),
                false);
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Counts decoration entries per type and lists at most the first 8.
     */
    private static int decorationCatalog(CommandSourceStack source) {
        LegacyDecorationStructureSelector selector =
                new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Catalog catalog = selector.catalog();
        Map<String, Integer> byType = new TreeMap<>();
        for (LegacyDecorationStructureSelector.Entry entry : catalog.entries()) {
            // The switch expression over the enum must list every constant, so a new
            // DecorationType fails to compile until it gets a case here. This mapping matches
            // decorationTypeName, and the two should stay in step.
            String key = switch (entry.generationInfo().type()) {
                case TREE -> "tree";
                case BIG_MUSHROOM -> "big_mushroom";
                case CACTUS -> "cactus";
                case DESERT_WELL -> "desert_well";
                case FOSSIL -> "fossil";
                case UNSUPPORTED -> "unsupported";
            };
            byType.merge(key, 1, Integer::sum);
        }

        source.m_288197_(() -> Component.m_237113_("Legacy RC decoration catalog: "
                        + catalog.entries().size() + " supported structure(s), types=" + byType
                        + ", unsupported=" + catalog.unsupported()
                        + ", failed inspection(s)=" + catalog.failed()),
                false);
        catalog.entries().stream().limit(8).forEach(entry -> source.m_288197_(
                () -> Component.m_237113_("- " + entry.structure().id()
                        + " type=" + decorationTypeName(entry.generationInfo().type())
                        + " weight=" + entry.generationInfo().generationWeight()
                        + " transforms=" + (entry.traits().rotatable() ? "rotatable" : "fixed")
                        + (entry.traits().mirrorable() ? "+mirrorable" : "")),
                false));
        // As with saplings, this note is printed only when entries were cut off by the limit of 8.
        if (catalog.entries().size() > 8) {
            source.m_288197_(() -> Component.m_237113_("Showing first 8 decoration entries."), false);
        }
        return Math.max(1, catalog.entries().size());
    }

    /**
     * Probes the biome at pos in the ServerLevel taken from the source and reports per-type
     * eligibility. It always returns 1, whatever the probe finds.
     */
    private static int decorationProbe(CommandSourceStack source, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        LegacyDecorationStructureSelector selector =
                new LegacyDecorationStructureSelector(legacyStructureLibrary());
        LegacyDecorationStructureSelector.Probe probe = selector.probe(level.m_204166_(pos));
        // The pending counts here are read directly from the queue at print time, not from a stats
        // snapshot.
        source.m_288197_(() -> Component.m_237113_("Legacy RC decoration probe at " + pos.m_123341_()
                        + " " + pos.m_123342_() + " " + pos.m_123343_()
                        + ": biome=" + probe.biome()
                        + ", pendingDecorations="
                        + LegacyDeferredWorldgenPlacements.pendingDecorationCount() + "/"
                        + LegacyDeferredWorldgenPlacements.decorationQueueCapacity()
                        + ", pendingTotal=" + LegacyDeferredWorldgenPlacements.pendingCount()),
                false);
        for (LegacyDecorationStructureSelector.TypeProbe type : probe.types()) {
            // A type is skipped only when it has neither vanilla attempts nor eligible entries.
            // Having either one is enough to print it.
            if (type.vanillaAttempts() <= 0 && type.eligibleEntries() <= 0) {
                continue;
            }
            source.m_288197_(() -> Component.m_237113_("- " + decorationTypeName(type.type())
                            + ": vanillaAttempts=" + type.vanillaAttempts()
                            + ", eligible=" + type.eligibleEntries()
                            + ", totalWeight=" + formatDouble(type.totalWeight())
                            + ", baseWeight=" + formatDouble(type.baseWeight())
                            + ", expectedRC=" + formatDouble(type.expectedReplacementAmount())),
                    false);
            // The top-eligible line is printed only when the probe returned at least one entry for
            // this type.
            if (!type.topEntries().isEmpty()) {
                source.m_288197_(() -> Component.m_237113_("  top eligible: " + type.topEntries().stream()
                                .map(entry -> entry.structureId() + "="
                                        + formatDouble(entry.weight()))
                                .collect(Collectors.joining(", "))),
                        false);
            }
        }
        // Feature hints are printed only when the probe produced some.
        if (!probe.featureHints().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Feature hints: " + probe.featureHints()), false);
        }
        return 1;
    }

    /**
     * Lowercase name for each decoration type, matching the keys used in decorationCatalog.
     */
    private static String decorationTypeName(LegacyDecorationGenerationInfo.DecorationType type) {
        return switch (type) {
            case TREE -> "tree";
            case BIG_MUSHROOM -> "big_mushroom";
            case CACTUS -> "cactus";
            case DESERT_WELL -> "desert_well";
            case FOSSIL -> "fossil";
            case UNSUPPORTED -> "unsupported";
        };
    }
}
