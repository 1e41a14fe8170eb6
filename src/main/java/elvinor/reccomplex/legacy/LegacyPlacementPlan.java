/*
 * Turns a legacy structure's block collection into an ordered list of local placement operations
 * and a tally of their kinds. The six-argument create visits each collection index once and takes
 * the first path that applies: a replace rule in compatibility mode, an internal-block policy
 * decision, preserved plain air, or a resolved block state with optional property rewrites.
 * Resolved states are cached per distinct key for the length of one create call. Unsupported
 * replace and property rules are reported before the walk. Summary is computed once from the
 * finished list, and Operation.target later maps each local position onto a world origin.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A local block plan for a {@link LegacyStructure}.
 *
 * Operations keep the legacy local coordinates, block ids and metadata next to the resolved placement decision.
 */
public final class LegacyPlacementPlan {
    /**
     * One entry per collection index, in index order, because every loop iteration adds exactly
     * one operation.
     */
    private final List<Operation> operations;
    private final Summary summary;

    private LegacyPlacementPlan(List<Operation> operations, Summary summary) {
        // List.copyOf gives an unmodifiable list and rejects null elements, so operations() can
        // hand out the field directly.
        this.operations = List.copyOf(operations);
        this.summary = summary;
    }

    /**
     * Passes placement seed 0 to the replace rules, so callers of this overload all use the same
     * seed.
     */
    public static LegacyPlacementPlan create(
            LegacyStructure structure,
            LegacyBlockCollection blockCollection,
            LegacyBlockStateResolver blockStateResolver,
            LegacyPlacementSettings settings,
            LegacyConversionReport report
    ) {
        return create(structure, blockCollection, blockStateResolver, settings, report, 0L);
    }

    /**
     * Branch order matters: a replacement wins over internal-block handling, which wins over air
     * preservation. For example, an internal marker block that a replace rule matches is placed as
     * the destination block and never reaches the internal policy.
     */
    public static LegacyPlacementPlan create(
            LegacyStructure structure,
            LegacyBlockCollection blockCollection,
            LegacyBlockStateResolver blockStateResolver,
            LegacyPlacementSettings settings,
            LegacyConversionReport report,
            long placementSeed
    ) {
        // Keyed by id, metadata and the entry's stored properties, so the resolver and its report
        // entries run once per distinct state; entries without properties share one resolution per
        // id and metadata. Replacement destinations share this cache.
        Map<BlockKey, LegacyBlockStateResolver.ResolvedBlockState> resolvedStates = new HashMap<>();
        // Counts every distinct source state, including entries that are later replaced, handled
        // as internal or kept as world air.
        Set<BlockKey> uniqueLegacyStates = new HashSet<>();
        // Presized to the collection, since each index yields exactly one operation.
        List<Operation> operations = new ArrayList<>(blockCollection.size());
        LegacyTransformerSemantics transformerSemantics = LegacyTransformerSemantics.parse(structure);
        LegacyReplaceTransformer.Rules replaceRules = LegacyReplaceTransformer.parse(structure, report);
        LegacyPropertyReplaceTransformer.Rules propertyRules = LegacyPropertyReplaceTransformer.parse(structure, report);
        Set<BlockPos> scriptMarkerBlockEntities = scriptMarkerBlockEntityPositions(structure);
        // Unsupported rules are reported once per create call, whether or not any block in the
        // structure would match them.
        replaceRules.rules().stream()
                .filter(rule -> !rule.supported())
                .forEach(rule -> report.recordUnresolvedNbt("replace:" + structure.id(), rule.unsupportedReason()));
        propertyRules.rules().stream()
                .filter(rule -> !rule.supported())
                .forEach(rule -> report.recordUnresolvedNbt("propertyReplace:" + structure.id(), rule.unsupportedReason()));

        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            // 10 is the NBT compound tag type
            BlockKey key = new BlockKey(mapping.blockId(), metadata,
                    mapping.state().filter(state -> state.m_128425_("properties", 10)).map(state -> state.m_128469_("properties")));
            uniqueLegacyStates.add(key);
            // Local coordinates are taken from the collection unchanged; the origin offset is only
            // added later by Operation.target.
            BlockPos localPos = new BlockPos(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i));

            // Replace rules apply only in COMPATIBILITY mode, so RAW mode always falls through to
            // the internal policy.
            Optional<LegacyReplaceTransformer.Destination> replacement = settings.mode() == LegacyPlacementSettings.Mode.COMPATIBILITY
                    ? replaceRules.replacementFor(mapping.blockId(), metadata, localPos, placementSeed)
                    : Optional.empty();
            if (replacement.isPresent()) {
                LegacyReplaceTransformer.Destination destination = replacement.get();
                // The destination key has no properties, so it shares a cache entry with any
                // source block of the same id and metadata that has no stored properties.
                BlockKey replacementKey = new BlockKey(destination.blockId(), destination.metadata(), Optional.empty());
                LegacyBlockStateResolver.ResolvedBlockState resolved = resolvedStates.computeIfAbsent(replacementKey,
                        ignored -> blockStateResolver.resolve(destination.blockId(), destination.metadata(), Optional.empty(), report));
                // Property rules are matched on the source id and metadata, not the destination's.
                BlockState state = propertyRules.apply(mapping.blockId(), metadata, resolved.state());
                operations.add(Operation.setBlock(localPos, destination.blockId(), destination.metadata(), state, resolved.fallback()));
                continue;
            }

            // The final argument is false when the internal-block or script block-entity set holds
            // this exact local position, which is compared directly against the tile entity's
            // stored x, y and z.
            Optional<LegacyRcInternalBlockPolicy.Decision> internalDecision = LegacyRcInternalBlockPolicy.decide(
                    mapping.blockId(), metadata, settings, report, !scriptMarkerBlockEntities.contains(localPos));
            if (internalDecision.isPresent()) {
                operations.add(Operation.internal(localPos, mapping.blockId(), metadata, internalDecision.get()));
                continue;
            }

            // Only ids that normalize to "air" or "minecraft:air" count here, so an id such as
            // "mod:air" goes on to be resolved.
            if (transformerSemantics.preservesPlainAir(settings) && isLegacyAir(mapping.blockId())) {
                operations.add(Operation.preserveWorld(localPos, mapping.blockId(), metadata));
                continue;
            }

            // A legacy double plant's upper half takes its variant from the lower half below it.
            int stateMetadata = isUpperDoublePlant(blockCollection, i, mapping, metadata) ? 8 | blockCollection.metadataAt(i - blockCollection.width()) & 7 : metadata;
            // The cache key uses the derived metadata, so upper halves over different lower
            // variants resolve separately. The operation still records the original metadata.
            LegacyBlockStateResolver.ResolvedBlockState resolved = resolvedStates.computeIfAbsent(new BlockKey(key.id(), stateMetadata, key.properties()),
                    ignored -> blockStateResolver.resolve(mapping.blockId(), stateMetadata, mapping.state(), report));
            // Outside COMPATIBILITY mode the resolver's state is used unchanged.
            BlockState state = settings.mode() == LegacyPlacementSettings.Mode.COMPATIBILITY
                    ? propertyRules.apply(mapping.blockId(), metadata, resolved.state())
                    : resolved.state();
            operations.add(Operation.setBlock(localPos, mapping.blockId(), metadata, state, resolved.fallback()));
        }

        return new LegacyPlacementPlan(operations, Summary.from(operations, uniqueLegacyStates.size()));
    }

    public List<Operation> operations() {
        return operations;
    }

    public Summary summary() {
        return summary;
    }

    /**
     * SET_BLOCK comes from both the replacement path and the normal resolution path.
     * PRESERVE_WORLD comes from plain air or from an internal decision. The remaining kinds come
     * only from the internal-block policy.
     */
    public enum OperationKind {
        SET_BLOCK,
        SET_INTERNAL_AIR,
        CLEAR_TO_AIR,
        PRESERVE_WORLD,
        NATURAL_FILL,
        SKIP_INTERNAL
    }

    /**
     * state is null for every kind except SET_BLOCK and SET_INTERNAL_AIR. fallback is false except
     * on SET_BLOCK, where it is copied from the resolver.
     */
    public record Operation(
            OperationKind kind,
            BlockPos localPos,
            String legacyBlockId,
            int metadata,
            BlockState state,
            boolean fallback
    ) {
        private static Operation setBlock(BlockPos localPos, String legacyBlockId, int metadata, BlockState state, boolean fallback) {
            return new Operation(OperationKind.SET_BLOCK, localPos, legacyBlockId, metadata, state, fallback);
        }

        private static Operation preserveWorld(BlockPos localPos, String legacyBlockId, int metadata) {
            return new Operation(OperationKind.PRESERVE_WORLD, localPos, legacyBlockId, metadata, null, false);
        }

        private static Operation internal(BlockPos localPos, String legacyBlockId, int metadata, LegacyRcInternalBlockPolicy.Decision decision) {
            // The switch expression has no default, so it stops compiling if the decision's action
            // enum gains a constant that is not mapped here.
            OperationKind kind = switch (decision.action()) {
                case SET_AIR_RAW -> OperationKind.SET_INTERNAL_AIR;
                case CLEAR_TO_AIR -> OperationKind.CLEAR_TO_AIR;
                case PRESERVE_WORLD -> OperationKind.PRESERVE_WORLD;
                case NATURAL_FILL -> OperationKind.NATURAL_FILL;
                case SKIP_INTERNAL -> OperationKind.SKIP_INTERNAL;
            };
            // Only raw internal air carries a concrete state; the other placeholders are resolved at placement time.
            BlockState state = kind == OperationKind.SET_INTERNAL_AIR ? Blocks.f_50016_.m_49966_() : null;
            return new Operation(kind, localPos, legacyBlockId, metadata, state, false);
        }

        /**
         * Adds localPos to origin without rotation; any transform has to be applied to the plan's
         * positions or origin elsewhere.
         */
        public BlockPos target(BlockPos origin) {
            return origin.m_121955_(localPos);
        }
    }

    /**
     * uniqueLegacyStates comes from the plan's key set, and every other count comes from the
     * operation list.
     */
    public record Summary(
            int setBlocks,
            int setAirBlocks,
            int fallbackBlocks,
            int rawInternalAirBlocks,
            int airClearingPlaceholders,
            int preservedPlaceholders,
            int naturalFillPlaceholders,
            int skippedInternalMarkers,
            int uniqueLegacyStates
    ) {
        /**
         * Counts are mutually exclusive per operation kind, except fallbackBlocks. A fallback air
         * block therefore counts in both setAirBlocks and fallbackBlocks.
         */
        private static Summary from(List<Operation> operations, int uniqueLegacyStates) {
            int setBlocks = 0;
            int setAirBlocks = 0;
            int fallbackBlocks = 0;
            int rawInternalAirBlocks = 0;
            int airClearingPlaceholders = 0;
            int preservedPlaceholders = 0;
            int naturalFillPlaceholders = 0;
            int skippedInternalMarkers = 0;
            for (Operation operation : operations) {
                switch (operation.kind()) {
                    case SET_BLOCK -> {
                        if (operation.state().m_60795_()) {
                            setAirBlocks++;
                        } else {
                            setBlocks++;
                        }
                        if (operation.fallback()) {
                            fallbackBlocks++;
                        }
                    }
                    case SET_INTERNAL_AIR -> rawInternalAirBlocks++;
                    case CLEAR_TO_AIR -> airClearingPlaceholders++;
                    case PRESERVE_WORLD -> preservedPlaceholders++;
                    case NATURAL_FILL -> naturalFillPlaceholders++;
                    case SKIP_INTERNAL -> skippedInternalMarkers++;
                }
            }
            return new Summary(
                    setBlocks,
                    setAirBlocks,
                    fallbackBlocks,
                    rawInternalAirBlocks,
                    airClearingPlaceholders,
                    preservedPlaceholders,
                    naturalFillPlaceholders,
                    skippedInternalMarkers,
                    uniqueLegacyStates
            );
        }

        /**
         * Excludes SET_BLOCK and SKIP_INTERNAL but includes raw internal air. For example, 2 raw
         * air, 1 clear, 3 preserved and 0 natural fill give 6.
         */
        public int placeholderOperations() {
            return rawInternalAirBlocks + airClearingPlaceholders + preservedPlaceholders + naturalFillPlaceholders;
        }
    }

    private static boolean isLegacyAir(String legacyBlockId) {
        return isLegacyBlock(legacyBlockId, "air");
    }

    private static boolean isLegacyBlock(String legacyBlockId, String name) {
        // Both sides are trimmed and lower-cased, so " Minecraft:AIR " matches "air". A null id
        // becomes "" and never matches.
        return name.equals(normalize(legacyBlockId)) || ("minecraft:" + name).equals(normalize(legacyBlockId));
    }

    private static boolean isUpperDoublePlant(LegacyBlockCollection blockCollection, int index,
                                              LegacyBlockCollection.LegacyBlockMappingEntry mapping, int metadata) {
        // Requires the upper-half bit 8, y above 0 so that index - width stays in range, and a
        // double_plant both here and at the entry width positions earlier, which the code takes as
        // the block below.
        return (metadata & 8) != 0 && blockCollection.y(index) > 0
                && isLegacyBlock(mapping.blockId(), "double_plant")
                && isLegacyBlock(blockCollection.mappingAt(index - blockCollection.width()).blockId(), "double_plant");
    }

    /**
     * Collects positions of tile entities that are internal block entities or carry a supported
     * script; duplicate coordinates collapse into one entry. Without a tileEntities list, an empty
     * immutable set is returned.
     */
    static Set<BlockPos> scriptMarkerBlockEntityPositions(LegacyStructure structure) {
        // 9 = list tag, 10 = compound tag
        if (!structure.worldData().m_128425_("tileEntities", 9)) {
            return Set.of();
        }
        Set<BlockPos> positions = new HashSet<>();
        // Read as a list of compounds, so each element is treated as a block-entity compound with
        // id, x, y and z.
        ListTag tileEntities = structure.worldData().m_128437_("tileEntities", 10);
        for (int i = 0; i < tileEntities.size(); i++) {
            CompoundTag blockEntity = tileEntities.m_128728_(i);
            if (LegacyBlockEntityImporter.isRcInternalBlockEntityId(blockEntity.m_128461_("id"))
                    || LegacyWorldScriptParser.hasSupportedScript(blockEntity)) {
                positions.add(new BlockPos(
                        blockEntity.m_128451_("x"),
                        blockEntity.m_128451_("y"),
                        blockEntity.m_128451_("z")
                ));
            }
        }
        return positions;
    }

    /**
     * Null maps to "" so callers can compare without a null check.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Record equality on id, metadata and the stored properties is what both the cache
     * and the unique-state count rely on.
     */
    private record BlockKey(String id, int metadata, Optional<CompoundTag> properties) {
    }
}
