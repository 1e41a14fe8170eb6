/*
 * Keeps a saved, per-level queue of worldgen placements that are planned but not yet generated,
 * keyed by placement key so each key holds at most one entry. Entries are added under a cap the
 * caller gives, and are removed one at a time or by predicate. Each change marks the data dirty so
 * the level's saved-data storage writes it back. Callers pick work through resumeCandidates, which
 * tests each entry's chunk bounds against a touched chunk and against loaded chunks, and they read
 * queue health through stats. Entries round-trip through NBT by StoredPlacement.save and load, and
 * entries whose key cannot be rebuilt are dropped when the data is read back.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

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

final class LegacyPlannedWorldgenPlacements extends SavedData
{
    /**
     * Name under which the level's saved-data storage files this data; get and getIfPresent both
     * look it up by this name.
     */
    private static final String DATA_NAME = "reccomplex_planned_worldgen";
    /**
     * Written under "version" on every save.
     */
    private static final int DATA_VERSION = 1;

    /**
     * Insertion-ordered, so the scans in resumeCandidates and stats, and the samples, see entries
     * oldest-added first. Putting an existing key again replaces its value but keeps its position.
     */
    private final Map<LegacyDeferredWorldgenPlacements.Key, StoredPlacement> placements = new LinkedHashMap<>();

    /**
     * Returns the level's instance, building an empty one with the no-arg constructor when nothing
     * is stored yet and reading stored data through load otherwise.
     */
    static LegacyPlannedWorldgenPlacements get(ServerLevel level)
    {
        return level.m_8895_().m_164861_(LegacyPlannedWorldgenPlacements::load, LegacyPlannedWorldgenPlacements::new, DATA_NAME);
    }

    /**
     * Unlike get, this passes no factory for a fresh instance, so no new queue is created for a
     * level that has none stored.
     */
    static LegacyPlannedWorldgenPlacements getIfPresent(ServerLevel level)
    {
        return level.m_8895_().m_164858_(LegacyPlannedWorldgenPlacements::load, DATA_NAME);
    }

    /**
     * Rebuilds the map from the "placements" list. Entries whose key cannot be decoded are
     * skipped, and when two entries share a key the later one's value wins.
     */
    static LegacyPlannedWorldgenPlacements load(CompoundTag tag)
    {
        LegacyPlannedWorldgenPlacements data = new LegacyPlannedWorldgenPlacements();
        ListTag placementsTag = tag.m_128437_("placements", 10);
        for (int i = 0; i < placementsTag.size(); i++)
        {
            StoredPlacement.load(placementsTag.m_128728_(i)).ifPresent(placement -> data.placements.put(placement.key(), placement));
        }
        return data;
    }

    /**
     * Writes every entry in map order under "placements", plus the version number;
     * StoredPlacement.save decides the fields of each entry.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        tag.m_128405_("version", DATA_VERSION);
        ListTag placementsTag = new ListTag();
        for (StoredPlacement placement : placements.values())
        {
            placementsTag.add(placement.save());
        }
        tag.m_128365_("placements", placementsTag);
        return tag;
    }

    /**
     * Replacing an entry whose key is already queued is allowed even at the cap; only new keys are
     * refused once the size reaches cap. Example: with cap 2 and two entries queued, re-adding one
     * of those keys returns true, while a third key returns false. A null placement, or a cap of
     * zero or less, returns false and changes nothing.
     */
    boolean add(StoredPlacement placement, int cap)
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
        m_77762_();
        return true;
    }

    /**
     * Returns true only when an entry existed, and only then marks the data for saving.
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
     * Immutable copy in queue order, so callers can iterate it while the map changes.
     */
    List<StoredPlacement> snapshot()
    {
        return List.copyOf(placements.values());
    }

    /**
     * Removes matching entries in one pass through the iterator, so the map is never changed
     * behind a running iteration. Returns them in queue order as an immutable list, and marks the
     * data dirty only if something was removed.
     */
    List<StoredPlacement> removeIf(Predicate<StoredPlacement> predicate)
    {
        if (predicate == null || placements.isEmpty())
        {
            return List.of();
        }
        List<StoredPlacement> removed = new ArrayList<>();
        var iterator = placements.entrySet().iterator();
        while (iterator.hasNext())
        {
            StoredPlacement placement = iterator.next().getValue();
            if (predicate.test(placement))
            {
                removed.add(placement);
                iterator.remove();
            }
        }
        if (!removed.isEmpty())
        {
            m_77762_();
        }
        return List.copyOf(removed);
    }

    // Placements without known chunk bounds are only returned when includeUnknown is set.
    List<StoredPlacement> resumeCandidates(MinecraftServer server, ServerLevel level, int limit, ChunkPos touchedChunk, boolean includeUnknown)
    {
        // A limit of zero or less, or an empty queue, returns nothing without checking any chunk
        // state.
        if (limit <= 0 || placements.isEmpty())
        {
            return List.of();
        }
        List<StoredPlacement> ready = new ArrayList<>();
        for (StoredPlacement placement : placements.values())
        {
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = placement.chunkBounds();
            // Entries with unknown bounds bypass both the touched-chunk filter and the
            // loaded-chunk check.
            if (bounds == null)
            {
                if (includeUnknown && ready.size() < limit)
                {
                    ready.add(placement);
                }
                continue;
            }
            // With a touched chunk given, only entries whose bounds include it are considered; a
            // null touched chunk lets every bounded entry through.
            if (touchedChunk != null)
            {
                if (!contains(bounds, touchedChunk.f_45578_, touchedChunk.f_45579_))
                {
                    continue;
                }
            }
            // Entries for which chunksLoaded reports false are passed over and stay queued.
            if (LegacyDeferredWorldgenPlacements.chunksLoaded(server, placement.key().dimension(), bounds))
            {
                ready.add(placement);
            }
            // The scan stops at the first limit matches in queue order, so the sort below only
            // orders those matches, not the whole queue. Example: limit 2 with ready entries of
            // 900, 50 and 10 estimated blocks queued in that order returns 50 then 900, and the
            // 10-block entry is never reached.
            if (ready.size() >= limit)
            {
                break;
            }
        }
        // Smallest estimated block count first.
        ready.sort(Comparator.comparingInt(StoredPlacement::estimatedBlocks));
        return ready.size() > limit ? ready.subList(0, limit) : ready;
    }

    /**
     * Sorts each entry into unknown (no bounds), ready or waiting, using the same chunksLoaded
     * test as resumeCandidates, so total always equals ready + waiting + unknown. Samples are the
     * first sampleLimit entries in queue order; a sampleLimit of zero or less gives none.
     */
    Stats stats(MinecraftServer server, int sampleLimit)
    {
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        // Stays 0 for an empty queue; otherwise it becomes the largest ageTicks.
        int oldestAge = 0;
        Map<String, Integer> byType = new LinkedHashMap<>();
        List<LegacyDeferredWorldgenPlacements.QueueSample> samples = new ArrayList<>();
        for (StoredPlacement placement : placements.values())
        {
            oldestAge = Math.max(oldestAge, placement.ageTicks());
            // Counts are keyed by display name, so generation types that share a display name are
            // counted together.
            byType.merge(LegacyGenerationTypes.displayName(placement.key().generationType()), 1, Integer::sum);
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = placement.chunkBounds();
            String state;
            if (bounds == null)
            {
                unknown++;
                state = "unknown";
            }
            else if (LegacyDeferredWorldgenPlacements.chunksLoaded(server, placement.key().dimension(), bounds))
            {
                ready++;
                state = "ready";
            }
            else
            {
                waiting++;
                state = "waiting";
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
                        0,
                        -1,
                        0,
                        0));
            }
        }
        // Map.copyOf makes byType immutable but does not keep the insertion order of the counts.
        return new Stats(placements.size(), ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Inclusive on all four edges: bounds from chunk 0 to 2 on X contain chunk X 2 but not chunk X
     * 3.
     */
    private static boolean contains(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int chunkX, int chunkZ)
    {
        return chunkX >= bounds.minChunkX()
                && chunkX <= bounds.maxChunkX()
                && chunkZ >= bounds.minChunkZ()
                && chunkZ <= bounds.maxChunkZ();
    }

    /**
     * One queued entry: its key, the estimated block count that orders resume candidates, chunk
     * bounds that may be null for unknown, and an age in ticks.
     */
    record StoredPlacement(LegacyDeferredWorldgenPlacements.Key key, int estimatedBlocks, LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds, int ageTicks)
    {
        StoredPlacement
        {
            // Negative counts and ages are clamped to 0, including values read back by load; for
            // example, an estimatedBlocks of -5 becomes 0.
            estimatedBlocks = Math.max(0, estimatedBlocks);
            ageTicks = Math.max(0, ageTicks);
        }

        static StoredPlacement from(LegacyDeferredWorldgenPlacements.Key key, int estimatedBlocks, LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds, int ageTicks)
        {
            return new StoredPlacement(key, estimatedBlocks, chunkBounds, ageTicks);
        }

        CompoundTag save()
        {
            CompoundTag tag = new CompoundTag();
            saveKey(tag, key);
            tag.m_128405_("estimatedBlocks", estimatedBlocks);
            tag.m_128405_("ageTicks", ageTicks);
            // Bounds are written only when known; load reads their absence back as null, which
            // keeps the entry in the unknown state.
            if (chunkBounds != null)
            {
                saveChunkBounds(tag, chunkBounds);
            }
            return tag;
        }

        /**
         * Returns empty when the key cannot be rebuilt, which makes the outer load drop the entry.
         */
        static Optional<StoredPlacement> load(CompoundTag tag)
        {
            Optional<LegacyDeferredWorldgenPlacements.Key> key = loadKey(tag);
            if (key.isEmpty())
            {
                return Optional.empty();
            }
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = tag.m_128425_("chunkBounds", 10) ? loadChunkBounds(tag.m_128469_("chunkBounds")) : null;
            return Optional.of(new StoredPlacement(
                    key.get(),
                    tag.m_128451_("estimatedBlocks"),
                    bounds,
                    tag.m_128451_("ageTicks")));
        }

        /**
         * Writes the key's fields flat into the entry's own tag, next to estimatedBlocks and
         * ageTicks.
         */
        private static void saveKey(CompoundTag tag, LegacyDeferredWorldgenPlacements.Key key)
        {
            // A null dimension is left out; loadKey turns a missing or blank dimension back into
            // null.
            if (key.dimension() != null)
            {
                tag.m_128359_("dimension", key.dimension().m_135782_().toString());
            }
            tag.m_128359_("structureId", key.structureId());
            tag.m_128365_("origin", saveBlockPos(key.origin()));
            // Stores the enum constant name; loadTransform also accepts the serialized name.
            tag.m_128359_("transform", key.transform().name());
            tag.m_128359_("generationType", key.generationType());
            tag.m_128405_("scriptDepth", key.scriptDepth());
            tag.m_128356_("scriptSeed", key.scriptSeed());
            ListTag variablesTag = new ListTag();
            // Sorted so that the same set of variables always writes the same list.
            key.variables().stream().sorted().forEach(variable -> variablesTag.add(StringTag.m_129297_(variable)));
            tag.m_128365_("variables", variablesTag);
            ListTag targetFramesTag = new ListTag();
            for (LegacyDeferredWorldgenPlacements.TransformFrame frame : key.targetFrames())
            {
                CompoundTag frameTag = new CompoundTag();
                frameTag.m_128365_("origin", saveBlockPos(frame.origin()));
                frameTag.m_128405_("width", frame.width());
                frameTag.m_128405_("length", frame.length());
                frameTag.m_128359_("transform", frame.transform().name());
                targetFramesTag.add(frameTag);
            }
            tag.m_128365_("targetFrames", targetFramesTag);
            // Complement chunk coordinates are written only for complement tasks; on load, a
            // missing coordinate becomes null in the key.
            if (key.complementTask())
            {
                tag.m_128405_("complementChunkX", key.complementChunkX());
                tag.m_128405_("complementChunkZ", key.complementChunkZ());
            }
        }

        /**
         * Drops the whole key, and with it the entry, when the dimension text does not parse, when
         * structureId is blank, or when origin is missing.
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
            ListTag variablesTag = tag.m_128437_("variables", 8);
            // Blank variable strings are discarded, and duplicates collapse because the values are
            // collected into a set.
            Set<String> variables = variablesTag.stream()
                    .map(Tag::m_7916_)
                    .filter(value -> !value.isBlank())
                    .collect(Collectors.toUnmodifiableSet());
            List<LegacyDeferredWorldgenPlacements.TransformFrame> targetFrames = new ArrayList<>();
            ListTag targetFramesTag = tag.m_128437_("targetFrames", 10);
            for (int i = 0; i < targetFramesTag.size(); i++)
            {
                CompoundTag frameTag = targetFramesTag.m_128728_(i);
                // A frame without an origin is skipped on its own; the remaining frames keep their
                // order.
                if (!frameTag.m_128425_("origin", 10))
                {
                    continue;
                }
                targetFrames.add(new LegacyDeferredWorldgenPlacements.TransformFrame(
                        loadBlockPos(frameTag.m_128469_("origin")),
                        frameTag.m_128451_("width"),
                        frameTag.m_128451_("length"),
                        loadTransform(frameTag.m_128461_("transform"))));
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
                    targetFrames,
                    tag.m_128425_("complementChunkX", 99) ? tag.m_128451_("complementChunkX") : null,
                    tag.m_128425_("complementChunkZ", 99) ? tag.m_128451_("complementChunkZ") : null));
        }

        private static CompoundTag saveBlockPos(BlockPos pos)
        {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("x", pos.m_123341_());
            tag.m_128405_("y", pos.m_123342_());
            tag.m_128405_("z", pos.m_123343_());
            return tag;
        }

        private static BlockPos loadBlockPos(CompoundTag tag)
        {
            return new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        }

        private static void saveChunkBounds(CompoundTag tag, LegacyDeferredWorldgenPlacements.ChunkBounds bounds)
        {
            CompoundTag boundsTag = new CompoundTag();
            boundsTag.m_128405_("minChunkX", bounds.minChunkX());
            boundsTag.m_128405_("minChunkZ", bounds.minChunkZ());
            boundsTag.m_128405_("maxChunkX", bounds.maxChunkX());
            boundsTag.m_128405_("maxChunkZ", bounds.maxChunkZ());
            tag.m_128365_("chunkBounds", boundsTag);
        }

        private static LegacyDeferredWorldgenPlacements.ChunkBounds loadChunkBounds(CompoundTag tag)
        {
            return new LegacyDeferredWorldgenPlacements.ChunkBounds(
                    tag.m_128451_("minChunkX"),
                    tag.m_128451_("minChunkZ"),
                    tag.m_128451_("maxChunkX"),
                    tag.m_128451_("maxChunkZ"));
        }

        // Accepts both the enum constant name and the serialized name; falls back to NONE.
        private static LegacyPlacementTransform loadTransform(String value)
        {
            if (value == null || value.isBlank())
            {
                return LegacyPlacementTransform.NONE;
            }
            // Checks constants in declaration order and returns the first that matches either
            // spelling.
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
         * Builds a level key under the "minecraft:dimension" registry. The cast through
         * ResourceKey<?> lets the created registry key be used as a Registry<Level> key, which is
         * why unchecked warnings are suppressed.
         */
        @SuppressWarnings("unchecked")
        private static ResourceKey<Level> dimensionKey(ResourceLocation location)
        {
            ResourceKey<net.minecraft.core.Registry<Level>> registry = (ResourceKey<net.minecraft.core.Registry<Level>>) (ResourceKey<?>) ResourceKey.m_135788_(ResourceLocation.m_135820_("minecraft:dimension"));
            return ResourceKey.m_135785_(registry, location);
        }
    }

    /**
     * Summary produced by stats: counts for each state, the largest entry age, counts per display
     * name and a bounded list of samples.
     */
    record Stats(int total, int ready, int waiting, int unknown, int oldestAgeTicks, Map<String, Integer> byType, List<LegacyDeferredWorldgenPlacements.QueueSample> samples)
    {
    }
}
