/*
 * Tracks one pending place or paste operation per player and keeps the client's preview in step
 * with it. create reads the structure's block data, computes the transformed footprint, builds a
 * ghost-block preview from a placement plan with a cap on its size, and snapshots the structure.
 * put with a ServerPlayer stores the operation and sends it, and clearAndSync removes it and sends
 * the empty state. The map lives in INSTANCE and its entry is removed on logout, which sends
 * nothing.
 */
package elvinor.reccomplex.commands;

import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementPlan;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.network.OperationPreviewSyncMessage;
import elvinor.reccomplex.network.RCNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reccomplex", bus = Mod.EventBusSubscriber.Bus.FORGE)
final class LegacyOperationPreviewManager
{
    /**
     * Upper bound on the ghost blocks sent to the client; larger plans are sampled down to this
     * count by GhostPreview.capped.
     */
    static final int GHOST_BLOCK_CAP = 4096;

    static final LegacyOperationPreviewManager INSTANCE = new LegacyOperationPreviewManager();

    private final Map<UUID, PendingOperation> operations = new ConcurrentHashMap<>();

    /**
     * Only this overload and clearAndSync send a message; the UUID overloads change only the map,
     * so their callers must call sync if the client should see the change.
     */
    void put(ServerPlayer player, PendingOperation operation)
    {
        put(player.m_20148_(), operation);
        sync(player);
    }

    void put(UUID playerId, PendingOperation operation)
    {
        operations.put(playerId, operation);
    }

    Optional<PendingOperation> get(UUID playerId)
    {
        return Optional.ofNullable(operations.get(playerId));
    }

    Optional<PendingOperation> clear(UUID playerId)
    {
        return Optional.ofNullable(operations.remove(playerId));
    }

    void clearAndSync(ServerPlayer player)
    {
        clear(player.m_20148_());
        sync(player);
    }

    OperationPreviewSyncMessage syncMessage(UUID playerId)
    {
        return get(playerId).map(PendingOperation::syncMessage).orElseGet(OperationPreviewSyncMessage::empty);
    }

    void sync(ServerPlayer player)
    {
        RCNetwork.sendOperationPreview(player, syncMessage(player.m_20148_()));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event)
    {
        // Entries are keyed by server player UUID, so other entity types are ignored; no sync is
        // sent because the player is leaving.
        if (event.getEntity() instanceof ServerPlayer player)
        {
            INSTANCE.clear(player.m_20148_());
        }
    }

    /**
     * Width and length are taken from the transform, which uses both inputs for each; height
     * passes through. blockCount is the untransformed volume, so a 3x2x5 source reports 30
     * whatever the transform.
     */
    static Dimensions transformedDimensions(int width, int height, int length, LegacyPlacementSettings settings)
    {
        return new Dimensions(
                settings.transform().outputWidth(width, length),
                height,
                settings.transform().outputLength(width, length),
                width * height * length
        );
    }

    static PendingOperation create(Type type, LegacyStructure structure, String dimension, BlockPos origin, LegacyPlacementSettings settings)
            throws LegacyStructureLoadException
    {
        // A LegacyStructureLoadException from reading is passed on by create before anything is
        // stored.
        LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
        Dimensions dimensions = transformedDimensions(blockCollection.width(), blockCollection.height(), blockCollection.length(), settings);
        GhostPreview ghostPreview = buildGhostPreview(structure, blockCollection, settings, origin, dimension, GHOST_BLOCK_CAP);
        // The pending operation gets its own LegacyStructure built from worldData().m_6426_()
        // instead of holding the caller's object.
        LegacyStructure snapshot = new LegacyStructure(
                structure.source(),
                structure.id(),
                structure.structureJson(),
                structure.worldData().m_6426_()
        );
        return new PendingOperation(type, snapshot, dimension, origin, settings, dimensions, ghostPreview);
    }

    static GhostPreview buildGhostPreview(
            LegacyStructure structure,
            LegacyBlockCollection blockCollection,
            LegacyPlacementSettings settings,
            BlockPos origin,
            String dimension,
            int cap)
    {
        LegacyConversionReport report = new LegacyConversionReport();
        LegacyPlacementPlan plan = LegacyPlacementPlan.create(
                structure,
                blockCollection,
                new VanillaLegacyBlockStateResolver(),
                settings,
                report,
                previewPlacementSeed(structure, dimension, origin)
        );

        List<OperationPreviewSyncMessage.GhostBlock> blocks = new ArrayList<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations())
        {
            // Only SET_BLOCK operations count, and those whose state reports m_60795_ are skipped.
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK || operation.state().m_60795_())
            {
                continue;
            }

            BlockPos localPos = operation.localPos();
            BlockState state = operation.state();
            // Positions and states go through the transform only when it is not the identity;
            // positions are mapped using the source collection's untransformed width and length.
            if (!settings.transform().isIdentity())
            {
                localPos = settings.transform().local(localPos, blockCollection.width(), blockCollection.length());
                state = settings.transform().blockState(state);
            }

            blocks.add(new OperationPreviewSyncMessage.GhostBlock(localPos, state, operation.fallback()));
        }

        // The cap is applied after the full list is built, so sampling sees every qualifying
        // block.
        return GhostPreview.capped(blocks, cap);
    }

    // Deterministic seed so the preview matches for the same structure, dimension and origin
    private static long previewPlacementSeed(LegacyStructure structure, String dimension, BlockPos origin)
    {
        long seed = 5927686341504552001L;
        seed ^= structure.id().hashCode() * -7046029254386353131L;
        seed ^= (dimension == null ? "" : dimension).hashCode() * -4417276706812531889L;
        seed ^= (origin == null ? BlockPos.f_121853_ : origin).m_121878_();
        return seed;
    }

    enum Type
    {
        PLACE("place"),
        PASTE("paste");

        /**
         * Sent to the client in the preview and used as the first word of describe().
         */
        private final String label;

        Type(String label)
        {
            this.label = label;
        }
    }

    record Dimensions(int width, int height, int length, int blockCount)
    {
    }

    record GhostPreview(List<OperationPreviewSyncMessage.GhostBlock> blocks, int omittedBlocks)
    {
        GhostPreview
        {
            // List.copyOf makes the list unmodifiable and a null list becomes empty; a negative
            // omitted count becomes 0.
            blocks = blocks == null ? List.of() : List.copyOf(blocks);
            omittedBlocks = Math.max(0, omittedBlocks);
        }

        static GhostPreview empty()
        {
            return new GhostPreview(List.of(), 0);
        }

        static GhostPreview capped(List<OperationPreviewSyncMessage.GhostBlock> blocks, int cap)
        {
            List<OperationPreviewSyncMessage.GhostBlock> safeBlocks = blocks == null ? List.of() : blocks;
            // A negative cap counts as 0, which keeps no blocks and reports all of them as
            // omitted.
            int safeCap = Math.max(0, cap);
            if (safeBlocks.size() <= safeCap)
            {
                return new GhostPreview(safeBlocks, 0);
            }
            if (safeCap == 0)
            {
                return new GhostPreview(List.of(), safeBlocks.size());
            }

            // Sample evenly across the whole list instead of keeping only the first blocks
            List<OperationPreviewSyncMessage.GhostBlock> sampled = new ArrayList<>(safeCap);
            for (int i = 0; i < safeCap; i++)
            {
                // Index i*size/cap spreads the picks across the list and stays below size because
                // i < cap; the long cast keeps the product from overflowing. For example, 10
                // blocks with cap 4 take indices 0, 2, 5 and 7 and report 6 omitted.
                sampled.add(safeBlocks.get((int) ((long) i * safeBlocks.size() / safeCap)));
            }
            return new GhostPreview(sampled, safeBlocks.size() - sampled.size());
        }
    }

    record PendingOperation(
            Type type,
            LegacyStructure structure,
            String dimension,
            BlockPos origin,
            LegacyPlacementSettings settings,
            Dimensions dimensions,
            GhostPreview ghostPreview
    )
    {
        /**
         * For callers without a ghost preview; it delegates to the canonical constructor with an
         * empty preview.
         */
        PendingOperation(
                Type type,
                LegacyStructure structure,
                String dimension,
                BlockPos origin,
                LegacyPlacementSettings settings,
                Dimensions dimensions)
        {
            this(type, structure, dimension, origin, settings, dimensions, GhostPreview.empty());
        }

        PendingOperation
        {
            // Missing values get defaults so syncMessage and describe can read them without null
            // checks. structure and dimensions get no default and must not be null, because both
            // methods read them.
            if (type == null)
            {
                type = Type.PLACE;
            }
            if (origin == null)
            {
                origin = BlockPos.f_121853_;
            }
            if (settings == null)
            {
                settings = LegacyPlacementSettings.compatibility();
            }
            if (dimension == null)
            {
                dimension = "";
            }
            if (ghostPreview == null)
            {
                ghostPreview = GhostPreview.empty();
            }
        }

        /**
         * Always wraps a Preview; the empty message comes only from the manager when no operation
         * is stored for the player.
         */
        OperationPreviewSyncMessage syncMessage()
        {
            return new OperationPreviewSyncMessage(Optional.of(new OperationPreviewSyncMessage.Preview(
                    type.label,
                    structure.id(),
                    settings.describe(),
                    dimension,
                    origin,
                    dimensions.width(),
                    dimensions.height(),
                    dimensions.length(),
                    dimensions.blockCount(),
                    ghostPreview.blocks(),
                    ghostPreview.omittedBlocks()
            )));
        }

        /**
         * Produces text such as "place 'id' at <pos> (3x2x5, 30 source blocks, mode=...)" for
         * chat.
         */
        String describe()
        {
            return type.label + " '" + structure.id() + "' at " + origin.m_123344_()
                    + " (" + dimensions.width() + "x" + dimensions.height() + "x" + dimensions.length()
                    + ", " + dimensions.blockCount() + " source blocks, mode=" + settings.describe() + ")";
        }
    }
}
