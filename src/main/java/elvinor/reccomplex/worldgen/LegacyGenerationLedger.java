/*
 * Keeps a persistent per-level record of deferred structure placements. Each placement is keyed by
 * its root key, covers a rectangle of chunks and tracks which of those chunks have finished their
 * complement step. Callers register entries with add, ask readyComplementCandidates for loaded
 * chunks that still need work, and report each finished chunk through markCompleted, which drops
 * the entry once every chunk is counted. Entries are written to and rebuilt from NBT tags field by
 * field. The stats method summarizes the same map for reporting.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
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
 * Entries live in a LinkedHashMap, so iteration, saving and sampling all follow the order entries
 * were first put in, and a reload keeps the saved order.
 */
final class LegacyGenerationLedger extends SavedData {
    private static final String DATA_NAME = "reccomplex_generation_ledger";
    private static final int DATA_VERSION = 1;

    /**
     * Maps a root key to its entry; complement keys are reduced with rootKey before any lookup, so
     * one entry stands for the whole placement.
     */
    private final Map<LegacyDeferredWorldgenPlacements.Key, Entry> entries = new LinkedHashMap<>();

    /**
     * Round-robin position, held as an index into a snapshot of the entry list plus a row-major
     * chunk offset inside that entry. Neither field is written by the save method, so a freshly
     * loaded ledger starts scanning at the first entry's first chunk.
     */
    private transient int scanEntryCursor;
    private transient int scanChunkOffset;

    /**
     * Supplies the no-argument constructor alongside the loader, unlike getIfPresent, which passes
     * only the loader.
     */
    static LegacyGenerationLedger get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                LegacyGenerationLedger::load,
                LegacyGenerationLedger::new,
                DATA_NAME
        );
    }

    static LegacyGenerationLedger getIfPresent(ServerLevel level) {
        return level.m_8895_().m_164858_(LegacyGenerationLedger::load, DATA_NAME);
    }

    /**
     * Reads each compound in the "entries" list. Entries whose key or chunk bounds cannot be read
     * are dropped, and a later entry with the same key replaces an earlier one while keeping the
     * first one's position.
     */
    static LegacyGenerationLedger load(CompoundTag tag) {
        LegacyGenerationLedger ledger = new LegacyGenerationLedger();
        ListTag list = tag.m_128437_("entries", 10);
        for (int i = 0; i < list.size(); i++) {
            Entry.load(list.m_128728_(i)).ifPresent(entry -> ledger.entries.put(entry.key(), entry));
        }
        return ledger;
    }

    /**
     * Writes the version number, then every entry in map order; the scan cursor is not part of the
     * tag.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("version", DATA_VERSION);

        ListTag list = new ListTag();
        for (Entry entry : entries.values()) {
            list.add(entry.save());
        }
        tag.m_128365_("entries", list);

        return tag;
    }

    /**
     * Accepts root or complement keys alike, since the lookup uses the root form.
     */
    boolean contains(LegacyDeferredWorldgenPlacements.Key key) {
        return entries.containsKey(key.rootKey());
    }

    /**
     * Returns false and leaves the map unchanged for a null entry, a cap of zero or less, a root
     * key already present, or a map already holding cap entries; with cap 3 and three entries
     * stored, a fourth distinct key is refused. Only a successful insert calls m_77762_.
     */
    boolean add(Entry entry, int cap) {
        if (entry == null || cap <= 0) {
            return false;
        }
        LegacyDeferredWorldgenPlacements.Key key = entry.key().rootKey();
        if (entries.containsKey(key)) {
            return false;
        }
        if (entries.size() >= cap) {
            return false;
        }
        entries.put(key, entry.withKey(key));
        m_77762_();
        return true;
    }

    /**
     * Only complement-task keys count; a root key, or a key whose root entry is gone, returns
     * missing. The chunk is packed into a long and added to the entry's completed set, so marking
     * the same chunk twice adds nothing. With a 2 by 2 bounds, the fourth distinct chunk removes
     * the entry and returns completedAll.
     */
    Completion markCompleted(LegacyDeferredWorldgenPlacements.Key complementKey) {
        if (complementKey == null || !complementKey.complementTask()) {
            return Completion.missing();
        }
        LegacyDeferredWorldgenPlacements.Key rootKey = complementKey.rootKey();
        Entry entry = entries.get(rootKey);
        if (entry == null) {
            return Completion.missing();
        }
        long chunk = ChunkPos.m_45589_(complementKey.complementChunkX(), complementKey.complementChunkZ());
        if (entry.completedChunks().add(chunk)) {
            m_77762_();
        }
        if (entry.completedChunks().size() >= entry.chunkBounds().chunkCount()) {
            entries.remove(rootKey);
            m_77762_();
            return Completion.completedAll(entry);
        }
        return Completion.completedChunk(entry);
    }

    /**
     * Works in one of two modes. With a touched chunk, only that chunk is tested against each
     * entry, and each entry examined costs one unit of scanBudget. Without one, a round-robin walk
     * over every entry's chunks runs instead. A zero limit, a zero budget or an empty ledger
     * returns an empty result without moving the cursor.
     */
    ComplementCandidates readyComplementCandidates(MinecraftServer server,
                                                   ServerLevel level,
                                                   int limit,
                                                   ChunkPos touchedChunk,
                                                   int scanBudget) {
        if (limit <= 0 || scanBudget <= 0 || entries.isEmpty()) {
            return new ComplementCandidates(List.of(), 0);
        }

        List<ComplementCandidate> candidates = new ArrayList<>();
        int inspected = 0;

        for (Entry entry : entries.values()) {
            LegacyDeferredWorldgenPlacements.ChunkBounds bounds = entry.chunkBounds();
            // The null check sits inside the loop, so with no touched chunk the loop exits before
            // counting anything and control falls through to the round-robin scan.
            if (touchedChunk == null) {
                break;
            }
            inspected++;
            // A candidate needs the touched chunk inside the entry's bounds, not yet completed and
            // currently loaded.
            if (contains(bounds, touchedChunk.f_45578_, touchedChunk.f_45579_)
                    && !entry.completed(touchedChunk.f_45578_, touchedChunk.f_45579_)
                    && LegacyDeferredWorldgenPlacements.chunkLoaded(level, touchedChunk.f_45578_, touchedChunk.f_45579_)) {
                candidates.add(new ComplementCandidate(entry, touchedChunk.f_45578_, touchedChunk.f_45579_));
                // After a match the loop stops at limit or budget; otherwise continue moves on,
                // since the budget test has already been made here.
                if (candidates.size() >= limit || inspected >= scanBudget) {
                    break;
                }
                continue;
            }
            if (inspected >= scanBudget) {
                break;
            }
        }

        if (touchedChunk != null) {
            return new ComplementCandidates(List.copyOf(candidates), inspected);
        }

        // Round-robin scan across all entries, resuming where the previous call stopped
        List<Entry> entryList = new ArrayList<>(entries.values());
        // The list is a snapshot, so the cursor indexes positions rather than entries; if entries
        // were removed since the last call, the same index may land on a different entry, and the
        // wrap below keeps it in range.
        int entryCount = entryList.size();
        // totalChunks bounds visited, so one call looks at each chunk position at most once even
        // when budget and limit would allow more.
        int totalChunks = entryList.stream()
                .mapToInt(entry -> entry.chunkBounds().chunkCount())
                .sum();
        int visited = 0;

        // With entries of 4 and 2 chunks, budget 3 and the cursor at 0,0, the first call visits
        // entry 0 at offsets 0, 1 and 2 and leaves the offset at 3. The next call visits entry 0
        // offset 3, then entry 1 offsets 0 and 1, and leaves the cursor back on entry 0.
        while (visited < totalChunks && inspected < scanBudget && candidates.size() < limit && entryCount > 0) {
            if (scanEntryCursor >= entryCount) {
                scanEntryCursor = 0;
            }
            Entry entry = entryList.get(scanEntryCursor);
            int chunkCount = entry.chunkBounds().chunkCount();
            // Resets an offset left past the end, which happens when the entry now at this index
            // has fewer chunks; this step is not counted as a visit.
            if (scanChunkOffset >= chunkCount) {
                scanChunkOffset = 0;
                scanEntryCursor = (scanEntryCursor + 1) % entryCount;
                continue;
            }

            int chunkX = chunkXAt(entry.chunkBounds(), scanChunkOffset);
            int chunkZ = chunkZAt(entry.chunkBounds(), scanChunkOffset);
            // The cursor advances before the chunk is tested, so the next call resumes after this
            // chunk whether or not it becomes a candidate.
            scanChunkOffset++;
            if (scanChunkOffset >= chunkCount) {
                scanChunkOffset = 0;
                scanEntryCursor = (scanEntryCursor + 1) % entryCount;
            }

            // Completed and unloaded chunks still use up budget and count as visited.
            inspected++;
            visited++;
            if (entry.completed(chunkX, chunkZ)
                    || !LegacyDeferredWorldgenPlacements.chunkLoaded(level, chunkX, chunkZ)) {
                continue;
            }
            candidates.add(new ComplementCandidate(entry, chunkX, chunkZ));
        }

        return new ComplementCandidates(List.copyOf(candidates), inspected);
    }

    /**
     * Offsets run row by row through the bounds: x cycles across the width, and z advances once
     * per full row. With x from 10 to 12 (width 3) and minimum z 5, offset 4 gives x 11 and z 6.
     */
    private static int chunkXAt(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int offset) {
        int width = bounds.maxChunkX() - bounds.minChunkX() + 1;
        return bounds.minChunkX() + Math.floorMod(offset, width);
    }

    /**
     * Divides by the x width, not the z depth, to match the row order of chunkXAt.
     */
    private static int chunkZAt(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int offset) {
        int width = bounds.maxChunkX() - bounds.minChunkX() + 1;
        return bounds.minChunkZ() + Math.floorDiv(offset, width);
    }

    /**
     * Walks every entry once, and readyChunks tests every chunk in each entry's bounds, so the
     * cost grows with the total bounded area. Pending counts are clamped at zero per entry, byType
     * counts entries per display name, and only the first sampleLimit entries in map order are
     * sampled.
     */
    Stats stats(MinecraftServer server, int sampleLimit) {
        int completedChunks = 0;
        int pendingChunks = 0;
        int readyChunks = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new LinkedHashMap<>();
        List<LegacyDeferredWorldgenPlacements.QueueSample> samples = new ArrayList<>();

        for (Entry entry : entries.values()) {
            completedChunks += entry.completedChunks().size();
            int entryPending = entry.chunkBounds().chunkCount() - entry.completedChunks().size();
            pendingChunks += Math.max(0, entryPending);
            oldestAge = Math.max(oldestAge, entry.ageTicks());
            byType.merge(LegacyGenerationTypes.displayName(entry.key().generationType()), 1, Integer::sum);

            int entryReady = readyChunks(server, entry);
            readyChunks += entryReady;
            // An entry is labelled ready when at least one of its chunks is loaded and not yet
            // completed.
            String state = entryReady > 0 ? "ledger-ready" : "ledger-waiting";
            if (samples.size() < sampleLimit) {
                samples.add(new LegacyDeferredWorldgenPlacements.QueueSample(
                        entry.key().structureId(),
                        entry.key().dimension(),
                        entry.key().origin(),
                        entry.key().transform().serializedName(),
                        LegacyGenerationTypes.displayName(entry.key().generationType()),
                        entry.ageTicks(),
                        entry.estimatedBlocks(),
                        entry.chunkBounds(),
                        state,
                        0,
                        -1,
                        0,
                        0
                ));
            }
        }

        return new Stats(
                entries.size(),
                completedChunks,
                pendingChunks,
                readyChunks,
                oldestAge,
                Map.copyOf(byType),
                List.copyOf(samples)
        );
    }

    /**
     * Looks up the entry's own dimension through the server instead of using a caller's level; a
     * null server, a null dimension or a failed lookup gives zero. Loops with z outer and x inner
     * over the inclusive bounds.
     */
    private int readyChunks(MinecraftServer server, Entry entry) {
        if (server == null || entry.key().dimension() == null) {
            return 0;
        }

        ServerLevel level = server.m_129880_(entry.key().dimension());
        if (level == null) {
            return 0;
        }

        int ready = 0;
        LegacyDeferredWorldgenPlacements.ChunkBounds bounds = entry.chunkBounds();
        for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
            for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
                if (!entry.completed(chunkX, chunkZ)
                        && LegacyDeferredWorldgenPlacements.chunkLoaded(level, chunkX, chunkZ)) {
                    ready++;
                }
            }
        }

        return ready;
    }

    /**
     * Inclusive at both ends of each axis.
     */
    private static boolean contains(LegacyDeferredWorldgenPlacements.ChunkBounds bounds, int chunkX, int chunkZ) {
        return chunkX >= bounds.minChunkX()
                && chunkX <= bounds.maxChunkX()
                && chunkZ >= bounds.minChunkZ()
                && chunkZ <= bounds.maxChunkZ();
    }

    /**
     * Names one chunk of one entry; complementKey builds the per-chunk key that markCompleted
     * expects back.
     */
    record ComplementCandidate(Entry entry, int chunkX, int chunkZ) {
        LegacyDeferredWorldgenPlacements.Key complementKey() {
            return entry.key().complementChunk(chunkX, chunkZ);
        }
    }

    record ComplementCandidates(List<ComplementCandidate> candidates, int inspectedChunks) {
    }

    /**
     * found is false only for missing(), which also carries a null entry; allComplete is true only
     * when markCompleted removed the entry.
     */
    record Completion(boolean found, boolean allComplete, Entry entry) {
        static Completion missing() {
            return new Completion(false, false, null);
        }

        static Completion completedChunk(Entry entry) {
            return new Completion(true, false, entry);
        }

        static Completion completedAll(Entry entry) {
            return new Completion(true, true, entry);
        }
    }

    /**
     * The completedChunks set is mutable and handed out by its accessor, so markCompleted changes
     * entry state by adding to it directly.
     */
    record Entry(LegacyDeferredWorldgenPlacements.Key key,
                 int estimatedBlocks,
                 LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
                 int ageTicks,
                 Set<Long> completedChunks) {
        /**
         * Normalizes every entry. The key is reduced to its root form (a null key throws),
         * negative counts become zero, and the completed set is copied into a new LinkedHashSet,
         * so the Set.of() passed by from() can still be added to and no caller's set is shared.
         * withKey therefore gives the new entry its own copy.
         */
        Entry {
            key = key.rootKey();
            estimatedBlocks = Math.max(0, estimatedBlocks);
            ageTicks = Math.max(0, ageTicks);
            completedChunks = completedChunks == null ? new LinkedHashSet<>() : new LinkedHashSet<>(completedChunks);
        }

        /**
         * New entries start at age zero with no chunks completed.
         */
        static Entry from(LegacyDeferredWorldgenPlacements.Key key,
                          int estimatedBlocks,
                          LegacyDeferredWorldgenPlacements.ChunkBounds bounds) {
            return new Entry(key, estimatedBlocks, bounds, 0, Set.of());
        }

        Entry withKey(LegacyDeferredWorldgenPlacements.Key key) {
            return new Entry(key, estimatedBlocks, chunkBounds, ageTicks, completedChunks);
        }

        boolean completed(int chunkX, int chunkZ) {
            return completedChunks.contains(ChunkPos.m_45589_(chunkX, chunkZ));
        }

        /**
         * Completed chunks are written as separate x and z fields in sorted packed order, so the
         * same set always produces the same tag.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            saveKey(tag, key);
            tag.m_128405_("estimatedBlocks", estimatedBlocks);
            tag.m_128405_("ageTicks", ageTicks);
            saveChunkBounds(tag, chunkBounds);

            ListTag completed = new ListTag();
            completedChunks.stream().sorted().forEach(packed -> {
                CompoundTag chunk = new CompoundTag();
                chunk.m_128405_("x", ChunkPos.m_45592_(packed));
                chunk.m_128405_("z", ChunkPos.m_45602_(packed));
                completed.add(chunk);
            });
            tag.m_128365_("completedChunks", completed);

            return tag;
        }

        /**
         * Returns empty when the key cannot be read or there is no chunkBounds compound. Completed
         * chunks are re-packed from their x and z fields, and any duplicates collapse in the set.
         */
        static Optional<Entry> load(CompoundTag tag) {
            Optional<LegacyDeferredWorldgenPlacements.Key> key = loadKey(tag);
            if (key.isEmpty() || !tag.m_128425_("chunkBounds", 10)) {
                return Optional.empty();
            }

            LinkedHashSet<Long> completed = new LinkedHashSet<>();
            ListTag completedTag = tag.m_128437_("completedChunks", 10);
            for (int i = 0; i < completedTag.size(); i++) {
                CompoundTag chunk = completedTag.m_128728_(i);
                completed.add(ChunkPos.m_45589_(chunk.m_128451_("x"), chunk.m_128451_("z")));
            }

            return Optional.of(new Entry(
                    key.get(),
                    tag.m_128451_("estimatedBlocks"),
                    loadChunkBounds(tag.m_128469_("chunkBounds")),
                    tag.m_128451_("ageTicks"),
                    completed
            ));
        }
    }

    /**
     * The dimension is written only when present, and loadKey turns its absence back into a null
     * dimension. Transforms are stored by enum name, which loadTransform reads back with valueOf.
     * Variables are sorted so the output is stable, while frames keep their list order.
     */
    private static void saveKey(CompoundTag tag, LegacyDeferredWorldgenPlacements.Key key) {
        if (key.dimension() != null) {
            tag.m_128359_("dimension", key.dimension().m_135782_().toString());
        }
        tag.m_128359_("structureId", key.structureId());
        tag.m_128365_("origin", saveBlockPos(key.origin()));
        tag.m_128359_("transform", key.transform().name());
        tag.m_128359_("generationType", key.generationType());
        tag.m_128405_("scriptDepth", key.scriptDepth());
        tag.m_128356_("scriptSeed", key.scriptSeed());

        ListTag variables = new ListTag();
        key.variables().stream().sorted().forEach(variable -> variables.add(StringTag.m_129297_(variable)));
        tag.m_128365_("variables", variables);

        ListTag frames = new ListTag();
        for (LegacyDeferredWorldgenPlacements.TransformFrame frame : key.targetFrames()) {
            CompoundTag frameTag = new CompoundTag();
            frameTag.m_128365_("origin", saveBlockPos(frame.origin()));
            frameTag.m_128405_("width", frame.width());
            frameTag.m_128405_("length", frame.length());
            frameTag.m_128359_("transform", frame.transform().name());
            frames.add(frameTag);
        }
        tag.m_128365_("targetFrames", frames);
    }

    /**
     * A dimension string whose parse returns null rejects the whole key, while a missing or blank
     * one leaves dimension null. A blank structureId or a missing origin also rejects the key.
     * Blank variable strings are dropped, and frames without an origin compound are skipped
     * instead of failing the key.
     */
    private static Optional<LegacyDeferredWorldgenPlacements.Key> loadKey(CompoundTag tag) {
        ResourceKey<Level> dimension = null;
        if (tag.m_128425_("dimension", 8) && !tag.m_128461_("dimension").isBlank()) {
            ResourceLocation location = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
            if (location == null) {
                return Optional.empty();
            }
            dimension = ResourceKey.m_135785_(Registries.f_256858_, location);
        }

        String structureId = tag.m_128461_("structureId");
        if (structureId.isBlank() || !tag.m_128425_("origin", 10)) {
            return Optional.empty();
        }

        ListTag variablesTag = tag.m_128437_("variables", 8);
        Set<String> variables = variablesTag.stream()
                .map(Tag::m_7916_)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toUnmodifiableSet());
        List<LegacyDeferredWorldgenPlacements.TransformFrame> frames = new ArrayList<>();
        ListTag framesTag = tag.m_128437_("targetFrames", 10);
        for (int i = 0; i < framesTag.size(); i++) {
            CompoundTag frameTag = framesTag.m_128728_(i);
            if (frameTag.m_128425_("origin", 10)) {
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
                frames
        ));
    }

    /**
     * Stores the three coordinates as separate ints under the names loadBlockPos reads back.
     */
    private static CompoundTag saveBlockPos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        return tag;
    }

    private static BlockPos loadBlockPos(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
    }

    /**
     * Nests the bounds under "chunkBounds", the compound Entry.load requires before it accepts an
     * entry.
     */
    private static void saveChunkBounds(CompoundTag tag, LegacyDeferredWorldgenPlacements.ChunkBounds bounds) {
        CompoundTag boundsTag = new CompoundTag();
        boundsTag.m_128405_("minChunkX", bounds.minChunkX());
        boundsTag.m_128405_("minChunkZ", bounds.minChunkZ());
        boundsTag.m_128405_("maxChunkX", bounds.maxChunkX());
        boundsTag.m_128405_("maxChunkZ", bounds.maxChunkZ());
        tag.m_128365_("chunkBounds", boundsTag);
    }

    private static LegacyDeferredWorldgenPlacements.ChunkBounds loadChunkBounds(CompoundTag tag) {
        return new LegacyDeferredWorldgenPlacements.ChunkBounds(
                tag.m_128451_("minChunkX"),
                tag.m_128451_("minChunkZ"),
                tag.m_128451_("maxChunkX"),
                tag.m_128451_("maxChunkZ")
        );
    }

    /**
     * Null, blank or unrecognized names fall back to NONE instead of throwing, so a bad transform
     * never drops an entry.
     */
    private static LegacyPlacementTransform loadTransform(String value) {
        if (value == null || value.isBlank()) {
            return LegacyPlacementTransform.NONE;
        }
        try {
            return LegacyPlacementTransform.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return LegacyPlacementTransform.NONE;
        }
    }

    /**
     * readyChunks counts loaded, uncompleted chunks across all entries, and oldestAgeTicks is the
     * largest entry age, or zero when the ledger is empty.
     */
    record Stats(int entries,
                 int completedChunks,
                 int pendingChunks,
                 int readyChunks,
                 int oldestAgeTicks,
                 Map<String, Integer> byType,
                 List<LegacyDeferredWorldgenPlacements.QueueSample> samples) {
    }
}
