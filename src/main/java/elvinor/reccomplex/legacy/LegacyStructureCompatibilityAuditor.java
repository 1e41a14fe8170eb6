/*
 * Scans legacy RCST structures and tallies how many block positions, block entities, entities and
 * item stacks they hold, and which of them the resolvers cannot map. The structures come from a
 * directory tree, a structure library or in-memory lists. Every public entry point starts a fresh
 * Builder and sends each structure through auditStructure, which checks the block collection, then
 * block entities, then entities, all writing into one LegacyConversionReport for that structure.
 * Item checks for both block entities and entities go through auditItemStack. Load errors become
 * Failure records instead of stopping the scan, and the Builder sums everything into an immutable
 * Result whose helpers rank warnings.
 */
package elvinor.reccomplex.legacy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Bulk compatibility scanner. It loads/converts all requested RCST structures and
 * tallies resolver gaps without placing blocks into a world.
 */
public final class LegacyStructureCompatibilityAuditor {
    private final ZipLegacyStructureLoader loader;
    private final LegacyBlockStateResolver blockStateResolver;
    private final LegacyItemResolver itemResolver;
    private final LegacyEntityResolver entityResolver;
    /**
     * Built in the constructor from the same itemResolver, so reading item ids and detecting
     * generation markers use the resolver that resolves ordinary items.
     */
    private final LegacyInventoryGenerationHandler inventoryGenerationHandler;

    public LegacyStructureCompatibilityAuditor() {
        this(new ZipLegacyStructureLoader(), new VanillaLegacyBlockStateResolver(), new DirectLegacyItemResolver(), new DirectLegacyEntityResolver());
    }

    public LegacyStructureCompatibilityAuditor(ZipLegacyStructureLoader loader, LegacyBlockStateResolver blockStateResolver, LegacyItemResolver itemResolver, LegacyEntityResolver entityResolver) {
        this.loader = Objects.requireNonNull(loader, "loader");
        this.blockStateResolver = Objects.requireNonNull(blockStateResolver, "blockStateResolver");
        this.itemResolver = Objects.requireNonNull(itemResolver, "itemResolver");
        this.entityResolver = Objects.requireNonNull(entityResolver, "entityResolver");
        this.inventoryGenerationHandler = new LegacyInventoryGenerationHandler(new LegacyInventoryGeneratorLibrary(), itemResolver);
    }

    /**
     * Walks root recursively and keeps regular files whose name ends in .rcst in any case, so
     * "A.RCST" is included. Sorting makes the audit order repeatable for a given tree. An
     * IOException from the walk itself propagates, but per-file errors become failures.
     * try-with-resources closes the walk stream.
     */
    public Result audit(Path root) throws IOException {
        Builder builder = new Builder();
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> paths = stream
                    .filter(path -> Files.isRegularFile(path))
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".rcst"))
                    .sorted()
                    .toList();
            for (Path path : paths) {
                auditPath(path, builder);
            }
        }
        return builder.build();
    }

    /**
     * A null or blank filter audits every id. Otherwise the trimmed filter is matched as a
     * case-insensitive substring: " Tower " becomes "tower" and matches "ruins/TowerA".
     */
    public Result audit(LegacyStructureLibrary library, String filter) {
        String normalizedFilter = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        Builder builder = new Builder();
        for (String id : library.availableIds()) {
            if (!normalizedFilter.isBlank() && !id.toLowerCase(Locale.ROOT).contains(normalizedFilter)) {
                continue;
            }
            auditLibraryId(library, id, builder);
        }
        return builder.build();
    }

    /**
     * An unknown id yields a Result with one failure and no structure results, rather than an
     * exception.
     */
    public Result auditOne(LegacyStructureLibrary library, String id) {
        Builder builder = new Builder();
        auditLibraryId(library, id, builder);
        return builder.build();
    }

    /**
     * Returns the single StructureResult recorded by auditStructure, or a zero-count result marked
     * as not loaded if the builder holds none.
     */
    public StructureResult audit(LegacyStructure structure) {
        Builder builder = new Builder();
        auditStructure(structure, builder);
        return builder.structureResults().isEmpty()
                ? new StructureResult(structure.id(), false, 0, 0, 0, 0, 0, 0, 0, List.of())
                : builder.structureResults().get(0);
    }

    /**
     * No per-structure catch is used here, so a RuntimeException escaping auditStructure ends the
     * whole batch instead of becoming a Failure.
     */
    public Result auditStructures(List<LegacyStructure> structures) {
        Builder builder = new Builder();
        for (LegacyStructure structure : structures) {
            auditStructure(structure, builder);
        }
        return builder.build();
    }

    /**
     * The report passed to load is discarded; only the report built inside auditStructure reaches
     * the totals. safeMessage keeps failures readable when an exception has no message.
     */
    private void auditLibraryId(LegacyStructureLibrary library, String id, Builder builder) {
        try {
            Optional<LegacyStructure> structure = library.load(id, new LegacyConversionReport());
            if (structure.isEmpty()) {
                builder.failed(id, "structure id was not found");
                return;
            }
            auditStructure(structure.get(), builder);
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            builder.failed(id, safeMessage(e));
        }
    }

    private void auditPath(Path path, Builder builder) {
        try {
            LegacyStructure structure = loader.load(path, new LegacyConversionReport());
            auditStructure(structure, builder);
        } catch (IOException | LegacyStructureLoadException | RuntimeException e) {
            // Passes the raw message; when it is null or blank, Builder.failed substitutes
            // "unknown load failure". The source is the file path string.
            builder.failed(path.toString(), e.getMessage());
        }
    }

    /**
     * One report per structure collects entries from all three sections. If the block collection
     * cannot be decoded, blockPositions stays 0 and an unresolved-NBT entry is added, but block
     * entities and entities are still audited and the structure still counts as loaded.
     */
    private void auditStructure(LegacyStructure structure, Builder builder) {
        LegacyConversionReport report = new LegacyConversionReport();
        int blockPositions = 0;
        int blockEntities = 0;
        int entities = 0;
        int itemStacks = 0;
        int inventoryMarkers = 0;
        int specialMarkers = 0;
        int rcActionMarkers = 0;

        try {
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            blockPositions = blockCollection.size();
            BlockCollectionAudit blockAudit = auditBlockCollection(blockCollection, report);
            rcActionMarkers += blockAudit.rcActionMarkers();
        } catch (LegacyStructureLoadException e) {
            report.recordUnresolvedNbt(structure.id(), "blockCollection could not be decoded during compatibility audit: " + e.getMessage());
        }

        BlockEntityAudit blockEntityAudit = auditBlockEntities(structure, report);
        blockEntities = blockEntityAudit.count();
        itemStacks += blockEntityAudit.itemStacks();
        inventoryMarkers += blockEntityAudit.inventoryMarkers();
        specialMarkers += blockEntityAudit.specialMarkers();

        EntityAudit entityAudit = auditEntities(structure, report);
        entities = entityAudit.count();
        itemStacks += entityAudit.itemStacks();
        inventoryMarkers += entityAudit.inventoryMarkers();
        specialMarkers += entityAudit.specialMarkers();

        builder.succeeded(new StructureResult(structure.id(), true, blockPositions, blockEntities, entities, itemStacks, inventoryMarkers, specialMarkers, rcActionMarkers, report.entries()));
        // Records the same report entries that were stored in the StructureResult, so the global
        // kind and id tallies match the per-structure entries.
        builder.record(report);
    }

    /**
     * Checks each position against the internal block policy first. Positions the policy decides
     * are never resolved, and only SKIP_INTERNAL decisions count as rc action markers. The
     * remaining positions are deduplicated by id, metadata and state text, so 500 positions
     * sharing one block, metadata and state cause a single resolve call.
     */
    private BlockCollectionAudit auditBlockCollection(LegacyBlockCollection blockCollection, LegacyConversionReport report) {
        Set<BlockStateKey> seen = new LinkedHashSet<>();
        int rcActionMarkers = 0;
        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            Optional<LegacyRcInternalBlockPolicy.Decision> internalDecision = LegacyRcInternalBlockPolicy.decide(mapping.blockId(), metadata, LegacyPlacementSettings.compatibility(), report, false);
            if (internalDecision.isPresent()) {
                if (internalDecision.get().action() == LegacyRcInternalBlockPolicy.Action.SKIP_INTERNAL) {
                    rcActionMarkers++;
                }
                continue;
            }
            // An absent state is keyed as the empty string.
            BlockStateKey key = new BlockStateKey(mapping.blockId(), metadata, mapping.state().map(CompoundTag::toString).orElse(""));
            if (!seen.add(key)) {
                continue;
            }
            // A resolver exception becomes an unresolved block-state entry, so one bad mapping
            // does not stop the rest of the collection.
            try {
                blockStateResolver.resolve(mapping.blockId(), metadata, mapping.state(), report);
            } catch (RuntimeException e) {
                report.recordUnresolvedBlockState(mapping.blockId(), metadata, "compatibility audit resolver failed safely: " + safeMessage(e));
            }
        }
        return new BlockCollectionAudit(rcActionMarkers);
    }

    /**
     * count is the size of the whole tileEntities list, which includes static and internal entries
     * and entries without Items. Only the remaining entries have their Items audited, with
     * emptyCompoundsAreSlots false, so an empty compound there is not skipped as a slot.
     */
    private BlockEntityAudit auditBlockEntities(LegacyStructure structure, LegacyConversionReport report) {
        if (!structure.worldData().m_128425_("tileEntities", 9)) {
            return new BlockEntityAudit(0, 0, 0, 0);
        }
        int itemStacks = 0;
        int inventoryMarkers = 0;
        int specialMarkers = 0;
        ListTag tileEntities = structure.worldData().m_128437_("tileEntities", 10);
        for (int i = 0; i < tileEntities.size(); i++) {
            CompoundTag blockEntity = tileEntities.m_128728_(i);
            String id = blockEntity.m_128461_("id");
            if (LegacyBlockEntityImporter.isStaticLegacyBlockEntityId(id) || LegacyBlockEntityImporter.isRcInternalBlockEntityId(id) || !blockEntity.m_128425_("Items", 9)) {
                continue;
            }
            ItemAudit itemAudit = auditItemList(blockEntity.m_128437_("Items", 10), report, false);
            itemStacks += itemAudit.itemStacks();
            inventoryMarkers += itemAudit.inventoryMarkers();
            specialMarkers += itemAudit.specialMarkers();
        }
        return new BlockEntityAudit(tileEntities.size(), itemStacks, inventoryMarkers, specialMarkers);
    }

    /**
     * Every listed entity is counted. An entity with a blank id gets a missing-entity entry and is
     * not resolved, but its item fields are still audited.
     */
    private EntityAudit auditEntities(LegacyStructure structure, LegacyConversionReport report) {
        if (!structure.worldData().m_128425_("entities", 9)) {
            return new EntityAudit(0, 0, 0, 0);
        }
        int itemStacks = 0;
        int inventoryMarkers = 0;
        int specialMarkers = 0;
        ListTag entities = structure.worldData().m_128437_("entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.m_128728_(i);
            String id = entity.m_128461_("id");
            if (id.isBlank()) {
                report.recordMissingEntity("<empty>", "legacy entity tag has no id; skipping entity");
            } else {
                try {
                    entityResolver.resolve(id, Optional.of(entity), report);
                } catch (RuntimeException e) {
                    report.recordMissingEntity(id, "compatibility audit resolver failed safely: " + safeMessage(e));
                }
            }
            // Item and DisplayTile are single compounds audited as one stack each, with empty
            // compounds not treated as slots.
            for (String key : List.of("Item", "DisplayTile")) {
                if (entity.m_128425_(key, 10)) {
                    ItemAudit itemAudit = auditItemStack(entity.m_128469_(key), report, false);
                    itemStacks += itemAudit.itemStacks();
                    inventoryMarkers += itemAudit.inventoryMarkers();
                    specialMarkers += itemAudit.specialMarkers();
                }
            }
            // In these lists an empty compound counts as an empty slot and adds nothing, unlike
            // block-entity Items lists.
            for (String key : List.of("HandItems", "ArmorItems", "Equipment")) {
                if (entity.m_128425_(key, 9)) {
                    ItemAudit itemAudit = auditItemList(entity.m_128437_(key, 10), report, true);
                    itemStacks += itemAudit.itemStacks();
                    inventoryMarkers += itemAudit.inventoryMarkers();
                    specialMarkers += itemAudit.specialMarkers();
                }
            }
        }
        return new EntityAudit(entities.size(), itemStacks, inventoryMarkers, specialMarkers);
    }

    /**
     * Sums the per-element audits. emptyCompoundsAreSlots is passed unchanged to each element.
     */
    private ItemAudit auditItemList(ListTag items, LegacyConversionReport report, boolean emptyCompoundsAreSlots) {
        int itemStacks = 0;
        int inventoryMarkers = 0;
        int specialMarkers = 0;
        for (int i = 0; i < items.size(); i++) {
            ItemAudit itemAudit = auditItemStack(items.m_128728_(i), report, emptyCompoundsAreSlots);
            itemStacks += itemAudit.itemStacks();
            inventoryMarkers += itemAudit.inventoryMarkers();
            specialMarkers += itemAudit.specialMarkers();
        }
        return new ItemAudit(itemStacks, inventoryMarkers, specialMarkers);
    }

    /**
     * Classification order matters: empty slot (counts nothing), missing id (1 stack plus a
     * missing-item entry), generation marker (1 stack, 1 inventory marker, not resolved), special
     * item (1 stack, 1 special marker, not resolved), then normal resolution. Every input that is
     * not an empty slot counts as exactly one stack.
     */
    private ItemAudit auditItemStack(CompoundTag legacyItem, LegacyConversionReport report, boolean emptyCompoundIsSlot) {
        if (emptyCompoundIsSlot && legacyItem.m_128456_()) {
            return new ItemAudit(0, 0, 0);
        }
        Optional<String> legacyId = inventoryGenerationHandler.legacyItemId(legacyItem);
        if (legacyId.isEmpty()) {
            report.recordMissingItem("<empty>", "legacy item stack has no id; skipping item");
            return new ItemAudit(1, 0, 0);
        }
        if (inventoryGenerationHandler.isGenerationMarker(legacyItem)) {
            return new ItemAudit(1, 1, 0);
        }
        if (LegacySpecialItemGenerator.supports(legacyId.get())) {
            return new ItemAudit(1, 0, 1);
        }
        // 99 matches any numeric tag type
        int damage = legacyItem.m_128425_("Damage", 99) ? (int) legacyItem.m_128448_("Damage") : 0;
        Optional<CompoundTag> tag = legacyItem.m_128425_("tag", 10) ? Optional.of(legacyItem.m_128469_("tag")) : Optional.empty();
        try {
            itemResolver.resolve(legacyId.get(), damage, tag, report);
        } catch (RuntimeException e) {
            report.recordMissingItem(legacyId.get(), "compatibility audit resolver failed safely: " + safeMessage(e));
        }
        return new ItemAudit(1, 0, 0);
    }

    /**
     * Falls back to the exception's simple class name, so an exception with a null message reports
     * as "NullPointerException".
     */
    private static String safeMessage(Exception e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    public record Result(int structures,
                         int failedStructures,
                         int blockPositions,
                         int blockEntities,
                         int entities,
                         int itemStacks,
                         int inventoryGenerationMarkers,
                         int specialItemMarkers,
                         int rcActionMarkers,
                         Map<LegacyConversionReport.Kind, Integer> reportCounts,
                         Map<String, Integer> reportIds,
                         List<StructureResult> structureResults,
                         List<Failure> failures) {
        /**
         * Copies make the record immutable even when it is built directly rather than by
         * Builder.build. The copy methods also reject null keys, values and elements.
         */
        public Result {
            reportCounts = Map.copyOf(reportCounts);
            reportIds = Map.copyOf(reportIds);
            structureResults = List.copyOf(structureResults);
            failures = List.copyOf(failures);
        }

        public int reportCount(LegacyConversionReport.Kind kind) {
            return reportCounts.getOrDefault(kind, 0);
        }

        /**
         * Counts from the stored per-structure entries filtered by shouldWarn, not from
         * reportCounts. Failed structures add nothing.
         */
        public int warningReportCount() {
            return structureResults.stream()
                    .flatMap(result -> result.reportEntries().stream())
                    .filter(LegacyConversionReport::shouldWarn)
                    .mapToInt(entry -> 1)
                    .sum();
        }

        public int quietReservedReportCount() {
            return structureResults.stream()
                    .flatMap(result -> result.reportEntries().stream())
                    .filter(LegacyConversionReport::isQuietReservedInternalMarker)
                    .mapToInt(entry -> 1)
                    .sum();
        }

        public Map<LegacyConversionReport.Kind, Integer> warningReportCounts() {
            Map<LegacyConversionReport.Kind, Integer> counts = new EnumMap<>(LegacyConversionReport.Kind.class);
            structureResults.stream()
                    .flatMap(result -> result.reportEntries().stream())
                    .filter(LegacyConversionReport::shouldWarn)
                    .forEach(entry -> counts.merge(entry.kind(), 1, Integer::sum));
            return Map.copyOf(counts);
        }

        /**
         * Keys use the same "kind id" format as reportIds but count only warning entries, ranked
         * by top.
         */
        public List<Count> topWarningReportIds(int limit) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            structureResults.stream()
                    .flatMap(result -> result.reportEntries().stream())
                    .filter(LegacyConversionReport::shouldWarn)
                    .forEach(entry -> counts.merge(entry.kind() + " " + entry.id(), 1, Integer::sum));
            return top(counts, limit);
        }

        /**
         * Structures with no warnings are left out. If two results share an id, the later count
         * replaces the earlier one.
         */
        public List<Count> topAffectedStructures(int limit) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (StructureResult result : structureResults) {
                int warnings = (int) result.reportEntries().stream()
                        .filter(LegacyConversionReport::shouldWarn)
                        .count();
                if (warnings > 0) {
                    counts.put(result.id(), warnings);
                }
            }
            return top(counts, limit);
        }

        /**
         * Keeps structures with any report entry, whether or not it warns.
         */
        public List<StructureResult> withReports() {
            return structureResults.stream()
                    .filter(result -> !result.reportEntries().isEmpty())
                    .toList();
        }
    }

    public record StructureResult(String id,
                                  boolean loaded,
                                  int blockPositions,
                                  int blockEntities,
                                  int entities,
                                  int itemStacks,
                                  int inventoryGenerationMarkers,
                                  int specialItemMarkers,
                                  int rcActionMarkers,
                                  List<LegacyConversionReport.Entry> reportEntries) {
        public StructureResult {
            reportEntries = List.copyOf(reportEntries);
        }
    }

    public record Failure(String source, String reason) {
    }

    public record Count(String key, int count) {
        @Override
        public String toString() {
            return key + "=" + count;
        }
    }

    /**
     * Mutable accumulator owned by a single audit call. structures counts only successes, while
     * the failed count comes from failures.size() at build time.
     */
    private static final class Builder {
        private final List<StructureResult> structureResults = new ArrayList<>();
        private final List<Failure> failures = new ArrayList<>();
        private final Map<LegacyConversionReport.Kind, Integer> reportCounts = new EnumMap<>(LegacyConversionReport.Kind.class);
        private final Map<String, Integer> reportIds = new LinkedHashMap<>();
        private int structures;
        private int blockPositions;
        private int blockEntities;
        private int entities;
        private int itemStacks;
        private int inventoryGenerationMarkers;
        private int specialItemMarkers;
        private int rcActionMarkers;

        private void succeeded(StructureResult result) {
            structureResults.add(result);
            structures++;
            blockPositions += result.blockPositions();
            blockEntities += result.blockEntities();
            entities += result.entities();
            itemStacks += result.itemStacks();
            inventoryGenerationMarkers += result.inventoryGenerationMarkers();
            specialItemMarkers += result.specialItemMarkers();
            rcActionMarkers += result.rcActionMarkers();
        }

        private void failed(String source, String reason) {
            // A null or blank reason is replaced so every Failure carries text.
            failures.add(new Failure(source, reason == null || reason.isBlank() ? "unknown load failure" : reason));
        }

        private void record(LegacyConversionReport report) {
            for (LegacyConversionReport.Entry entry : report.entries()) {
                reportCounts.merge(entry.kind(), 1, Integer::sum);
                // The key is the kind, a space, then the entry id. Insertion order follows first
                // appearance.
                reportIds.merge(entry.kind() + " " + entry.id(), 1, Integer::sum);
            }
        }

        /**
         * Returns the live list. audit(LegacyStructure) reads its first element.
         */
        private List<StructureResult> structureResults() {
            return structureResults;
        }

        private Result build() {
            return new Result(structures,
                    failures.size(),
                    blockPositions,
                    blockEntities,
                    entities,
                    itemStacks,
                    inventoryGenerationMarkers,
                    specialItemMarkers,
                    rcActionMarkers,
                    Map.copyOf(reportCounts),
                    Map.copyOf(reportIds),
                    List.copyOf(structureResults),
                    List.copyOf(failures));
        }
    }

    /**
     * Sorts by count descending, then key ascending, and clamps a negative limit to 0, which
     * returns an empty list. {a=2, b=5, c=2} with limit 2 gives [b=5, a=2].
     */
    private static List<Count> top(Map<String, Integer> counts, int limit) {
        return counts.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue).reversed().thenComparing(Map.Entry::getKey))
                .limit(Math.max(0, limit))
                .map(entry -> new Count(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Record equality on these three fields drives the deduplication in auditBlockCollection.
     */
    private record BlockStateKey(String id, int metadata, String state) {
    }

    private record BlockCollectionAudit(int rcActionMarkers) {
    }

    private record BlockEntityAudit(int count, int itemStacks, int inventoryMarkers, int specialMarkers) {
    }

    private record EntityAudit(int count, int itemStacks, int inventoryMarkers, int specialMarkers) {
    }

    private record ItemAudit(int itemStacks, int inventoryMarkers, int specialMarkers) {
    }
}
