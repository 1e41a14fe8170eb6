/*
 * Stores in-progress worldgen structure placements in per-level saved data and decides which of
 * them may resume. The map holds one StoredActivePlacement per deferred-placement key, in
 * insertion order. add, remove and removeIf change the map and flag the data dirty, while
 * snapshot, resumeCandidates and stats only read it. Saving writes each record as a compound in
 * the "placements" list, and loading rebuilds them, dropping records whose key or snapshot cannot
 * be read. The private helpers come in matching save and load pairs for keys, block positions,
 * chunk bounds, phased snapshots, ruins data and report entries, and they write positions sorted
 * so the saved output does not depend on set or map order.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One instance exists per ServerLevel, because get and getIfPresent look it up in that level's
 * data storage under DATA_NAME.
 */
final class LegacyActiveWorldgenPlacements extends SavedData
{
    /**
     * This is the storage name for both lookups and the save. Renaming it would leave data saved
     * under the old name unread.
     */
    private static final String DATA_NAME = "reccomplex_active_worldgen";
    private static final int DATA_VERSION = 1;

    /**
     * Insertion order decides the scan order for removeIf, resumeCandidates and the stats samples,
     * and also the order of records in the save. Putting an existing key again replaces its value
     * but keeps its original position.
     */
    private final Map<LegacyDeferredWorldgenPlacements.Key, StoredActivePlacement> placements = new LinkedHashMap<>();

    /**
     * Passes the constructor as a factory as well as the loader, so a fresh empty instance is
     * created when the level has no stored data yet.
     */
    static LegacyActiveWorldgenPlacements get(ServerLevel level)
    {
        return level.m_8895_().m_164861_(
                LegacyActiveWorldgenPlacements::load,
                LegacyActiveWorldgenPlacements::new,
                DATA_NAME
        );
    }

    /**
     * Passes only the loader and no factory, so nothing new is created here. Callers must handle
     * the case where the level has no stored instance.
     */
    static LegacyActiveWorldgenPlacements getIfPresent(ServerLevel level)
    {
        return level.m_8895_().m_164858_(
                LegacyActiveWorldgenPlacements::load,
                DATA_NAME
        );
    }

    /**
     * Decodes each list entry separately. An entry whose key or snapshot is unusable is skipped
     * and does not abort the load. If two entries share a key, the later one replaces the earlier.
     */
    static LegacyActiveWorldgenPlacements load(CompoundTag tag)
    {
        LegacyActiveWorldgenPlacements data = new LegacyActiveWorldgenPlacements();
        // The type id limits the read to compound entries. A missing list yields an empty ListTag,
        // so the loop does not run and the result is empty data.
        ListTag list = tag.m_128437_("placements", 10);
        for (int i = 0; i < list.size(); i++)
        {
            StoredActivePlacement.load(list.m_128728_(i))
                    .ifPresent(placement -> data.placements.put(placement.key(), placement));
        }
        return data;
    }

    /**
     * Writes the records in map order. The version field is written alongside them but is not
     * consulted when loading.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        tag.m_128405_("version", DATA_VERSION);
        ListTag list = new ListTag();
        for (StoredActivePlacement placement : placements.values())
        {
            list.add(placement.save());
        }
        tag.m_128365_("placements", list);
        return tag;
    }

    /**
     * Enforces a capacity only for new keys. For example, with cap 3 and three stored placements,
     * a new key is refused, but an already stored key is still replaced and returns true. A null
     * placement or a cap of zero or less is always refused.
     */
    boolean add(StoredActivePlacement placement, int cap)
    {
        if (placement == null || cap <= 0)
        {
            return false;
        }
        if (!placements.containsKey(placement.key()) && placements.size() >= cap)
        {
            return false;
        }
        placements.put(placement.key(), placement);
        // The data must be flagged dirty after every change, or the change would not be written
        // when the level saves.
        m_77762_();
        return true;
    }

    /**
     * Returns false and leaves the dirty flag alone when the key was not stored.
     */
    boolean remove(LegacyDeferredWorldgenPlacements.Key key)
    {
        if (placements.remove(key) != null)
        {
            m_77762_();
            return true;
        }
        return false;
    }

    int count()
    {
        return placements.size();
    }

    /**
     * The returned list is an immutable copy, so callers can iterate it while the map is changed
     * through add or remove.
     */
    List<StoredActivePlacement> snapshot()
    {
        return List.copyOf(placements.values());
    }

    /**
     * Removes at most limit matching placements, scanning in insertion order. For example, with
     * limit 2 and five matches, only the first two matches are removed and returned. A null
     * predicate, a limit of zero or less, or an empty map returns an empty list without touching
     * the map.
     */
    List<StoredActivePlacement> removeIf(Predicate<StoredActivePlacement> predicate, int limit)
    {
        if (predicate == null || limit <= 0 || placements.isEmpty())
        {
            return List.of();
        }

        List<StoredActivePlacement> removed = new ArrayList<>();
        // Removing through the entry iterator lets entries be deleted during the traversal.
        // Removing directly from the map inside the loop would fail the iteration.
        var iterator = placements.entrySet().iterator();
        while (iterator.hasNext() && removed.size() < limit)
        {
            StoredActivePlacement placement = iterator.next().getValue();
            if (!predicate.test(placement))
            {
                continue;
            }
            removed.add(placement);
            iterator.remove();
        }
        // Flags the data dirty only when something was removed, so a scan with no matches does not
        // cause a save.
        if (!removed.isEmpty())
        {
            m_77762_();
        }
        return List.copyOf(removed);
    }

    /**
     * Collects placements whose chunk bounds are all loaded according to chunksLoaded. When
     * touchedChunk is given, a placement must also contain that chunk. The scan stops at the first
     * limit ready placements in insertion order, and only those are then sorted by
     * estimatedBlocks. For example, with limit 2 and placements A(500), C(100), D(50) all ready,
     * the result is C then A, and D is never examined. The map itself is not modified.
     */
    List<StoredActivePlacement> resumeCandidates(MinecraftServer server, ServerLevel level, int limit, ChunkPos touchedChunk)
    {
        if (limit <= 0 || placements.isEmpty())
        {
            return List.of();
        }

        List<StoredActivePlacement> ready = new ArrayList<>();
        for (StoredActivePlacement placement : placements.values())
        {
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = placement.chunkBounds();
            // Placements without bounds are never candidates. A null touchedChunk disables the
            // chunk filter, because the condition groups as bounds == null OR (touchedChunk given
            // AND chunk outside).
            if (bounds == null || touchedChunk != null && !contains(bounds, touchedChunk.f_45578_, touchedChunk.f_45579_))
            {
                continue;
            }
            if (LegacyDeferredWorldgenPlacements.chunksLoaded(server, placement.key().dimension(), bounds))
            {
                ready.add(placement);
            }
            // The count is checked after every placement, so the loop ends as soon as limit ready
            // entries have been gathered.
            if (ready.size() >= limit)
            {
                break;
            }
        }
        // Smaller estimated placements come first, but only among the ones already gathered.
        ready.sort(java.util.Comparator.comparingInt(StoredActivePlacement::estimatedBlocks));
        return ready.size() > limit ? ready.subList(0, limit) : ready;
    }

    /**
     * Classifies each placement by its stored bounds. A placement with no bounds counts as
     * unknown, one whose bound chunks are all loaded counts as ready, and any other counts as
     * waiting, so total equals ready plus waiting plus unknown. oldestAgeTicks starts at 0 and
     * takes the largest ageTicks seen. Samples are taken from the first sampleLimit placements in
     * map order, and a sampleLimit of zero or less gives none.
     */
    Stats stats(MinecraftServer server, int sampleLimit)
    {
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new LinkedHashMap<>();
        List<LegacyDeferredWorldgenPlacements.QueueSample> samples = new ArrayList<>();
        for (StoredActivePlacement placement : placements.values())
        {
            oldestAge = Math.max(oldestAge, placement.ageTicks());
            // Counts are grouped by display name, not by the raw generation type string.
            byType.merge(LegacyGenerationTypes.displayName(placement.key().generationType()), 1, Integer::sum);

            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = placement.chunkBounds();
            String state;
            if (bounds == null)
            {
                unknown++;
                state = "active-stored-unknown";
            }
            else if (LegacyDeferredWorldgenPlacements.chunksLoaded(server, placement.key().dimension(), bounds))
            {
                ready++;
                state = "active-stored-ready";
            }
            else
            {
                waiting++;
                state = "active-stored-waiting";
            }

            if (samples.size() < sampleLimit)
            {
                samples.add(new LegacyDeferredWorldgenPlacements.QueueSample(
                        placement.key().structureId(),
                        placement.key().dimension(),
                        placement.key().origin(),
                        placement.key().transform().serializedName(),
                        LegacyGenerationTypes.displayName(placement.key().generationType()),
                        placement.ageTicks(),
                        placement.estimatedBlocks(),
                        bounds,
                        state,
                        placement.activeSteps(),
                        placement.activeLastProgressAgeTicks(),
                        placement.activeWaitingAgeTicks(),
                        LegacyDeferredWorldgenPlacements.effectiveActiveStaleAgeTicks(
                                placement.activeWaitingAgeTicks(),
                                placement.activeLastProgressAgeTicks())
                ));
            }
        }
        // Map.copyOf gives an unmodifiable map with unspecified iteration order, so the byType
        // counts lose the order in which types were first seen.
        return new Stats(placements.size(), ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * The bounds are inclusive on all four sides. For example, for minChunkX 2 and maxChunkX 4,
     * chunk x 4 is inside and chunk x 5 is not.
     */
    private static boolean contains(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int chunkX, int chunkZ)
    {
        return chunkX >= bounds.minChunkX()
                && chunkX <= bounds.maxChunkX()
                && chunkZ >= bounds.minChunkZ()
                && chunkZ <= bounds.maxChunkZ();
    }

    record Stats(
            int total,
            int ready,
            int waiting,
            int unknown,
            int oldestAgeTicks,
            Map<String, Integer> byType,
            List<LegacyDeferredWorldgenPlacements.QueueSample> samples
    )
    {
    }

    /**
     * Holds one in-progress placement: its key, bounds and age counters, plus the phased placement
     * snapshot needed to continue it.
     */
    record StoredActivePlacement(
            LegacyDeferredWorldgenPlacements.Key key,
            int estimatedBlocks,
            LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
            int ageTicks,
            boolean activeScriptExpansion,
            int activeAgeTicks,
            int activeLastProgressAgeTicks,
            int activeWaitingAgeTicks,
            int activeSteps,
            PhasedLegacyStructurePlacement.Snapshot snapshot
    )
    {
        /**
         * This constructor runs for from, load and any direct construction, so loaded values are
         * normalised too. Negative counts and ages become 0. activeLastProgressAgeTicks instead
         * maps any negative value to -1, so that field keeps a single negative value distinct from
         * 0 (for example, -5 becomes -1 and 0 stays 0).
         */
        StoredActivePlacement
        {
            estimatedBlocks = Math.max(0, estimatedBlocks);
            ageTicks = Math.max(0, ageTicks);
            activeAgeTicks = Math.max(0, activeAgeTicks);
            activeLastProgressAgeTicks = activeLastProgressAgeTicks < 0 ? -1 : activeLastProgressAgeTicks;
            activeWaitingAgeTicks = Math.max(0, activeWaitingAgeTicks);
            activeSteps = Math.max(0, activeSteps);
        }

        /**
         * A direct pass-through to the canonical constructor, so it applies the same clamping.
         */
        static StoredActivePlacement from(
                LegacyDeferredWorldgenPlacements.Key key,
                int estimatedBlocks,
                LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
                int ageTicks,
                boolean activeScriptExpansion,
                int activeAgeTicks,
                int activeLastProgressAgeTicks,
                int activeWaitingAgeTicks,
                int activeSteps,
                PhasedLegacyStructurePlacement.Snapshot snapshot
        )
        {
            return new StoredActivePlacement(
                    key,
                    estimatedBlocks,
                    chunkBounds,
                    ageTicks,
                    activeScriptExpansion,
                    activeAgeTicks,
                    activeLastProgressAgeTicks,
                    activeWaitingAgeTicks,
                    activeSteps,
                    snapshot
            );
        }

        /**
         * chunkBounds is written only when present, and load reads its absence back as null, which
         * makes the placement unknown in stats. The snapshot compound is always written, and load
         * requires it.
         */
        CompoundTag save()
        {
            CompoundTag tag = new CompoundTag();
            saveKey(tag, key);
            tag.m_128405_("estimatedBlocks", estimatedBlocks);
            tag.m_128405_("ageTicks", ageTicks);
            tag.m_128379_("activeScriptExpansion", activeScriptExpansion);
            tag.m_128405_("activeAgeTicks", activeAgeTicks);
            tag.m_128405_("activeLastProgressAgeTicks", activeLastProgressAgeTicks);
            tag.m_128405_("activeWaitingAgeTicks", activeWaitingAgeTicks);
            tag.m_128405_("activeSteps", activeSteps);
            if (chunkBounds != null)
            {
                saveChunkBounds(tag, chunkBounds);
            }
            tag.m_128365_("snapshot", saveSnapshot(snapshot));
            return tag;
        }

        /**
         * Returns empty when the key cannot be rebuilt or the snapshot compound is missing.
         * Numeric fields that are absent read as 0. A missing activeLastProgressAgeTicks therefore
         * comes back as 0, not -1.
         */
        static Optional<StoredActivePlacement> load(CompoundTag tag)
        {
            Optional<LegacyDeferredWorldgenPlacements.Key> key = loadKey(tag);
            if (key.isEmpty() || !tag.m_128425_("snapshot", 10))
            {
                return Optional.empty();
            }
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = tag.m_128425_("chunkBounds", 10)
                    ? loadChunkBounds(tag.m_128469_("chunkBounds"))
                    : null;
            return Optional.of(new StoredActivePlacement(
                    key.get(),
                    tag.m_128451_("estimatedBlocks"),
                    bounds,
                    tag.m_128451_("ageTicks"),
                    tag.m_128471_("activeScriptExpansion"),
                    tag.m_128451_("activeAgeTicks"),
                    tag.m_128451_("activeLastProgressAgeTicks"),
                    tag.m_128451_("activeWaitingAgeTicks"),
                    tag.m_128451_("activeSteps"),
                    loadSnapshot(tag.m_128469_("snapshot"))
            ));
        }
    }

    /**
     * A null snapshot is saved as an empty compound. Loading that compound produces a Snapshot
     * built from default field values, not null.
     */
    private static CompoundTag saveSnapshot(PhasedLegacyStructurePlacement.Snapshot snapshot)
    {
        CompoundTag tag = new CompoundTag();
        if (snapshot == null)
        {
            return tag;
        }
        tag.m_128359_("stage", snapshot.stage());
        tag.m_128405_("operationIndex", snapshot.operationIndex());
        tag.m_128405_("steps", snapshot.steps());
        tag.m_128405_("blocksPlaced", snapshot.blocksPlaced());
        tag.m_128405_("airBlocksPlaced", snapshot.airBlocksPlaced());
        tag.m_128405_("missingBlocksReplaced", snapshot.missingBlocksReplaced());
        tag.m_128405_("blocksSkipped", snapshot.blocksSkipped());
        tag.m_128405_("placeholdersPreserved", snapshot.placeholdersPreserved());
        tag.m_128405_("airCleared", snapshot.airCleared());
        tag.m_128405_("naturalBlocksFilled", snapshot.naturalBlocksFilled());
        tag.m_128405_("internalMarkersSkipped", snapshot.internalMarkersSkipped());
        // Ruins data is optional. loadSnapshot turns a missing ruins compound back into null.
        if (snapshot.ruins() != null)
        {
            tag.m_128365_("ruins", saveRuins(snapshot.ruins()));
        }
        tag.m_128405_("blockEntitiesApplied", snapshot.blockEntitiesApplied());
        tag.m_128405_("blockEntitiesSkipped", snapshot.blockEntitiesSkipped());
        tag.m_128405_("entitiesPlaced", snapshot.entitiesPlaced());
        tag.m_128405_("entitiesMissingSkipped", snapshot.entitiesMissingSkipped());
        tag.m_128405_("entitiesCorruptedSkipped", snapshot.entitiesCorruptedSkipped());
        // The skipped positions are saved in sorted order through savePositions, which writes an
        // empty list for a null set.
        tag.m_128365_("skippedBlockEntities", savePositions(snapshot.skippedBlockEntities()));
        tag.m_128365_("reportEntries", saveReportEntries(snapshot.reportEntries()));
        return tag;
    }

    /**
     * Must read the same field names that saveSnapshot writes. A renamed key on either side would
     * silently load as a default value.
     */
    private static PhasedLegacyStructurePlacement.Snapshot loadSnapshot(CompoundTag tag)
    {
        PhasedLegacyStructurePlacement.RuinsSnapshot ruins = tag.m_128425_("ruins", 10)
                ? loadRuins(tag.m_128469_("ruins"))
                : null;
        return new PhasedLegacyStructurePlacement.Snapshot(
                tag.m_128461_("stage"),
                tag.m_128451_("operationIndex"),
                tag.m_128451_("steps"),
                tag.m_128451_("blocksPlaced"),
                tag.m_128451_("airBlocksPlaced"),
                tag.m_128451_("missingBlocksReplaced"),
                tag.m_128451_("blocksSkipped"),
                tag.m_128451_("placeholdersPreserved"),
                tag.m_128451_("airCleared"),
                tag.m_128451_("naturalBlocksFilled"),
                tag.m_128451_("internalMarkersSkipped"),
                ruins,
                tag.m_128451_("blockEntitiesApplied"),
                tag.m_128451_("blockEntitiesSkipped"),
                tag.m_128451_("entitiesPlaced"),
                tag.m_128451_("entitiesMissingSkipped"),
                tag.m_128451_("entitiesCorruptedSkipped"),
                loadPositions(tag.m_128437_("skippedBlockEntities", 10)),
                loadReportEntries(tag.m_128437_("reportEntries", 10))
        );
    }

    /**
     * The caller must pass non-null ruins, and the relocation map is read without a null check.
     * Relocations are sorted by source position so the same map always saves in the same order.
     */
    private static CompoundTag saveRuins(PhasedLegacyStructurePlacement.RuinsSnapshot ruins)
    {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("skippedBlocks", ruins.skippedBlocks());
        tag.m_128405_("fallingBlocks", ruins.fallingBlocks());
        tag.m_128405_("fallenBlocks", ruins.fallenBlocks());
        tag.m_128405_("fallSkipped", ruins.fallSkipped());
        tag.m_128405_("erodedBlocks", ruins.erodedBlocks());
        tag.m_128405_("decorationsPlaced", ruins.decorationsPlaced());
        tag.m_128405_("unsupportedAttachmentsRemoved", ruins.unsupportedAttachmentsRemoved());
        tag.m_128365_("unsupportedAttachmentBlocks", savePositions(ruins.unsupportedAttachmentBlocks()));
        ListTag relocated = new ListTag();
        ruins.relocatedBlockEntityTargets().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(LegacyActiveWorldgenPlacements::compareBlockPos))
                .forEach(entry ->
                {
                    CompoundTag relocation = new CompoundTag();
                    relocation.m_128365_("from", saveBlockPos(entry.getKey()));
                    relocation.m_128365_("to", saveBlockPos(entry.getValue()));
                    relocated.add(relocation);
                });
        tag.m_128365_("relocatedBlockEntityTargets", relocated);
        return tag;
    }

    /**
     * Relocation entries missing either the from or the to position are dropped. A repeated source
     * position keeps the last target. The LinkedHashMap keeps the sorted order from the save.
     */
    private static PhasedLegacyStructurePlacement.RuinsSnapshot loadRuins(CompoundTag tag)
    {
        Map<BlockPos, BlockPos> relocated = new LinkedHashMap<>();
        ListTag relocatedTag = tag.m_128437_("relocatedBlockEntityTargets", 10);
        for (int i = 0; i < relocatedTag.size(); i++)
        {
            CompoundTag entry = relocatedTag.m_128728_(i);
            if (entry.m_128425_("from", 10) && entry.m_128425_("to", 10))
            {
                relocated.put(loadBlockPos(entry.m_128469_("from")), loadBlockPos(entry.m_128469_("to")));
            }
        }
        return new PhasedLegacyStructurePlacement.RuinsSnapshot(
                tag.m_128451_("skippedBlocks"),
                tag.m_128451_("fallingBlocks"),
                tag.m_128451_("fallenBlocks"),
                tag.m_128451_("fallSkipped"),
                tag.m_128451_("erodedBlocks"),
                tag.m_128451_("decorationsPlaced"),
                tag.m_128451_("unsupportedAttachmentsRemoved"),
                loadPositions(tag.m_128437_("unsupportedAttachmentBlocks", 10)),
                relocated
        );
    }

    /**
     * Stores the kind by its enum constant name, so loadReportEntries can resolve it with valueOf.
     * A null list saves as an empty list.
     */
    private static ListTag saveReportEntries(List<LegacyConversionReport.Entry> entries)
    {
        ListTag list = new ListTag();
        if (entries == null)
        {
            return list;
        }
        for (LegacyConversionReport.Entry entry : entries)
        {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("kind", entry.kind().name());
            tag.m_128359_("id", entry.id());
            tag.m_128359_("details", entry.details());
            list.add(tag);
        }
        return list;
    }

    /**
     * Returns an immutable list. Entries are kept in their saved order, and those with an
     * unrecognised kind are dropped.
     */
    private static List<LegacyConversionReport.Entry> loadReportEntries(ListTag list)
    {
        List<LegacyConversionReport.Entry> entries = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag tag = list.m_128728_(i);
            try
            {
                // valueOf matches the exact constant name, so renaming a Kind constant would drop
                // all entries saved under the old name.
                entries.add(new LegacyConversionReport.Entry(
                        LegacyConversionReport.Kind.valueOf(tag.m_128461_("kind")),
                        tag.m_128461_("id"),
                        tag.m_128461_("details")
                ));
            }
            catch (IllegalArgumentException ignored)
            {
                // Skip entries whose kind is not a known enum value.
            }
        }
        return List.copyOf(entries);
    }

    /**
     * Positions are written in compareBlockPos order, so the output is the same whatever order the
     * set iterates in.
     */
    private static ListTag savePositions(java.util.Set<BlockPos> positions)
    {
        ListTag list = new ListTag();
        if (positions == null)
        {
            return list;
        }
        positions.stream()
                .sorted(LegacyActiveWorldgenPlacements::compareBlockPos)
                .forEach(pos -> list.add(saveBlockPos(pos)));
        return list;
    }

    /**
     * Duplicate positions collapse to one. Set.copyOf returns an unmodifiable set with unspecified
     * iteration order, so the sorted order from the save is not kept in memory.
     */
    private static java.util.Set<BlockPos> loadPositions(ListTag list)
    {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++)
        {
            positions.add(loadBlockPos(list.m_128728_(i)));
        }
        return java.util.Set.copyOf(positions);
    }

    /**
     * Orders by y first, then x, then z. For example, (5, 64, 1) sorts before (0, 70, 0) because
     * 64 is less than 70, whatever the x values are.
     */
    private static int compareBlockPos(BlockPos left, BlockPos right)
    {
        int y = Integer.compare(left.m_123342_(), right.m_123342_());
        if (y != 0)
        {
            return y;
        }
        int x = Integer.compare(left.m_123341_(), right.m_123341_());
        if (x != 0)
        {
            return x;
        }
        return Integer.compare(left.m_123343_(), right.m_123343_());
    }

    /**
     * The dimension is omitted when null. Variables are sorted so equal sets save identically.
     * Complement chunk coordinates are written only when complementTask is true. The transform is
     * stored by enum name, which loadTransform accepts.
     */
    private static void saveKey(CompoundTag tag, LegacyDeferredWorldgenPlacements.Key key)
    {
        if (key.dimension() != null)
        {
            tag.m_128359_("dimension", key.dimension().m_135782_().toString());
        }
        tag.m_128359_("structureId", key.structureId());
        tag.m_128365_("origin", saveBlockPos(key.origin()));
        tag.m_128359_("transform", key.transform().name());
        tag.m_128359_("generationType", key.generationType());
        tag.m_128405_("scriptDepth", key.scriptDepth());
        tag.m_128356_("scriptSeed", key.scriptSeed());
        ListTag variables = new ListTag();
        key.variables().stream()
                .sorted()
                .forEach(variable -> variables.add(StringTag.m_129297_(variable)));
        tag.m_128365_("variables", variables);
        ListTag frames = new ListTag();
        for (LegacyDeferredWorldgenPlacements.TransformFrame frame : key.targetFrames())
        {
            CompoundTag frameTag = new CompoundTag();
            frameTag.m_128365_("origin", saveBlockPos(frame.origin()));
            frameTag.m_128405_("width", frame.width());
            frameTag.m_128405_("length", frame.length());
            frameTag.m_128359_("transform", frame.transform().name());
            frames.add(frameTag);
        }
        tag.m_128365_("targetFrames", frames);
        if (key.complementTask())
        {
            tag.m_128405_("complementChunkX", key.complementChunkX());
            tag.m_128405_("complementChunkZ", key.complementChunkZ());
        }
    }

    /**
     * The key is rejected when the dimension string does not parse, the structureId is blank, or
     * the origin compound is missing. An absent or blank dimension is allowed and gives a null
     * dimension.
     */
    private static Optional<LegacyDeferredWorldgenPlacements.Key> loadKey(CompoundTag tag)
    {
        ResourceKey<Level> dimension = null;
        if (tag.m_128425_("dimension", 8) && !tag.m_128461_("dimension").isBlank())
        {
            ResourceLocation location = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
            if (location == null)
            {
                return Optional.empty();
            }
            dimension = dimensionKey(location);
        }
        String structureId = tag.m_128461_("structureId");
        if (structureId.isBlank() || !tag.m_128425_("origin", 10))
        {
            return Optional.empty();
        }
        // Blank variable strings are filtered out. The result is an unmodifiable set, so duplicate
        // saved values collapse.
        ListTag variablesTag = tag.m_128437_("variables", 8);
        Set<String> variables = variablesTag.stream()
                .map(Tag::m_7916_)
                .filter(value -> !value.isBlank())
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        List<LegacyDeferredWorldgenPlacements.TransformFrame> frames = new ArrayList<>();
        ListTag framesTag = tag.m_128437_("targetFrames", 10);
        for (int i = 0; i < framesTag.size(); i++)
        {
            CompoundTag frameTag = framesTag.m_128728_(i);
            // A frame without an origin compound is skipped, while missing width or length read as
            // 0.
            if (frameTag.m_128425_("origin", 10))
            {
                frames.add(new LegacyDeferredWorldgenPlacements.TransformFrame(
                        loadBlockPos(frameTag.m_128469_("origin")),
                        frameTag.m_128451_("width"),
                        frameTag.m_128451_("length"),
                        loadTransform(frameTag.m_128461_("transform"))
                ));
            }
        }
        return Optional.of(new LegacyDeferredWorldgenPlacements.Key(
                dimension,
                structureId,
                loadBlockPos(tag.m_128469_("origin")),
                loadTransform(tag.m_128461_("transform")),
                tag.m_128461_("generationType"),
                tag.m_128451_("scriptDepth"),
                tag.m_128454_("scriptSeed"),
                variables,
                frames,
                tag.m_128425_("complementChunkX", 99) ? Integer.valueOf(tag.m_128451_("complementChunkX")) : null,
                tag.m_128425_("complementChunkZ", 99) ? Integer.valueOf(tag.m_128451_("complementChunkZ")) : null
        ));
    }

    /**
     * Stores the three integer coordinates under x, y and z, the names loadBlockPos reads.
     */
    private static CompoundTag saveBlockPos(BlockPos pos)
    {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    /**
     * Missing coordinates read as 0, so an empty compound loads as the position (0, 0, 0).
     */
    private static BlockPos loadBlockPos(CompoundTag tag)
    {
        return new BlockPos(
                tag.m_128451_("x"),
                tag.m_128451_("y"),
                tag.m_128451_("z")
        );
    }

    /**
     * Nests the bounds under "chunkBounds" in the placement tag. StoredActivePlacement.load checks
     * for that compound before calling loadChunkBounds.
     */
    private static void saveChunkBounds(CompoundTag tag, LegacyDeferredWorldgenPlacements.ChunkBounds bounds)
    {
        CompoundTag boundsTag = new CompoundTag();
        boundsTag.m_128405_("minChunkX", bounds.minChunkX());
        boundsTag.m_128405_("minChunkZ", bounds.minChunkZ());
        boundsTag.m_128405_("maxChunkX", bounds.maxChunkX());
        boundsTag.m_128405_("maxChunkZ", bounds.maxChunkZ());
        tag.m_128365_("chunkBounds", boundsTag);
    }

    /**
     * Arguments follow the order min X, min Z, max X, max Z, the same order saveChunkBounds uses
     * for the field names.
     */
    private static LegacyDeferredWorldgenPlacements.ChunkBounds loadChunkBounds(CompoundTag tag)
    {
        return new LegacyDeferredWorldgenPlacements.ChunkBounds(
                tag.m_128451_("minChunkX"),
                tag.m_128451_("minChunkZ"),
                tag.m_128451_("maxChunkX"),
                tag.m_128451_("maxChunkZ")
        );
    }

    /**
     * Accepts either the enum constant name, which saveKey writes, or the serialized name. A null,
     * blank or unrecognised value falls back to NONE without any error.
     */
    private static LegacyPlacementTransform loadTransform(String value)
    {
        if (value == null || value.isBlank())
        {
            return LegacyPlacementTransform.NONE;
        }
        for (LegacyPlacementTransform transform : LegacyPlacementTransform.values())
        {
            if (transform.name().equals(value) || transform.serializedName().equals(value))
            {
                return transform;
            }
        }
        return LegacyPlacementTransform.NONE;
    }

    /**
     * Builds a key in the dimension registry from the parsed location. It does not check whether
     * that dimension exists on the server.
     */
    private static ResourceKey<Level> dimensionKey(ResourceLocation location)
    {
        ResourceKey<net.minecraft.core.Registry<Level>> registry = ResourceKey.m_135788_(
                ResourceLocation.m_135820_("minecraft:dimension")
        );
        return ResourceKey.m_135785_(registry, location);
    }
}
