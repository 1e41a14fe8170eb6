/*
 * Carries an optional operation preview from server to client: a header of strings, an origin,
 * size and count fields, and a list of ghost blocks, each a position, an int block-state id and a
 * fallback flag. encode writes a presence flag and then, only when a preview exists, every field
 * in a fixed order that decode reads back in exactly the same order, so a change on one side must
 * be mirrored on the other. Both nested records normalise their inputs in compact constructors, so
 * null strings, null positions and negative numbers never reach their fields.
 */
package elvinor.reccomplex.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record OperationPreviewSyncMessage(Optional<OperationPreviewSyncMessage.Preview> preview) {
    public OperationPreviewSyncMessage {
        // A null Optional is turned into an empty one, so encode can call isPresent without a null
        // check.
        preview = preview == null ? Optional.empty() : preview;
    }

    public static OperationPreviewSyncMessage empty() {
        return new OperationPreviewSyncMessage(Optional.empty());
    }

    static void encode(OperationPreviewSyncMessage message, FriendlyByteBuf buffer) {
        // An absent preview costs a single false boolean; a present one writes true and then the
        // header and the ghost list.
        buffer.writeBoolean(message.preview().isPresent());
        message.preview().ifPresent(preview -> {
            buffer.m_130070_(preview.operationType());
            buffer.m_130070_(preview.label());
            buffer.m_130070_(preview.mode());
            buffer.m_130070_(preview.dimension());
            buffer.m_130064_(preview.origin());
            buffer.m_130130_(preview.width());
            buffer.m_130130_(preview.height());
            buffer.m_130130_(preview.length());
            buffer.m_130130_(preview.blockCount());
            // omittedGhostBlocks goes on the wire before the ghost list even though it is the last
            // record component, and decode depends on this order.
            buffer.m_130130_(preview.omittedGhostBlocks());
            // The element count precedes the elements so decode knows how many position, id and
            // flag triples to read.
            buffer.m_130130_(preview.ghostBlocks().size());
            for (GhostBlock ghostBlock : preview.ghostBlocks()) {
                buffer.m_130064_(ghostBlock.localPos());
                buffer.m_130130_(ghostBlock.stateId());
                buffer.writeBoolean(ghostBlock.fallback());
            }
        });
    }

    /**
     * Java evaluates constructor arguments left to right, and the List.of() placeholder reads
     * nothing, so the last argument reads omittedGhostBlocks directly after blockCount. That
     * matches encode: four strings, a position, then five ints.
     */
    static OperationPreviewSyncMessage decode(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return empty();
        }
        // Header fields are read in wire order; the ghost blocks follow and are attached afterwards.
        Preview preview = new Preview(
            buffer.m_130277_(),
            buffer.m_130277_(),
            buffer.m_130277_(),
            buffer.m_130277_(),
            buffer.m_130135_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            List.of(),
            buffer.m_130242_()
        );
        // A count of 3 means three triples follow. A negative count makes the ArrayList
        // constructor throw.
        int ghostCount = buffer.m_130242_();
        ArrayList<GhostBlock> ghostBlocks = new ArrayList<>(ghostCount);
        for (int i = 0; i < ghostCount; i++) {
            ghostBlocks.add(new GhostBlock(buffer.m_130135_(), buffer.m_130242_(), buffer.readBoolean()));
        }
        // Records cannot be changed after construction, so a second Preview is built from the
        // first one's header with the decoded list attached. Its compact constructor then copies
        // that list through List.copyOf.
        return new OperationPreviewSyncMessage(Optional.of(new Preview(
            preview.operationType(),
            preview.label(),
            preview.mode(),
            preview.dimension(),
            preview.origin(),
            preview.width(),
            preview.height(),
            preview.length(),
            preview.blockCount(),
            ghostBlocks,
            preview.omittedGhostBlocks()
        )));
    }

    /**
     * ghostBlocks may hold only some of the available blocks, and omittedGhostBlocks counts the
     * rest; ghostSummary adds the two to get the total.
     */
    public record Preview(
        String operationType,
        String label,
        String mode,
        String dimension,
        BlockPos origin,
        int width,
        int height,
        int length,
        int blockCount,
        List<GhostBlock> ghostBlocks,
        int omittedGhostBlocks
    ) {
        /**
         * Header-only form with no ghost blocks and zero omitted.
         */
        public Preview(
            String operationType,
            String label,
            String mode,
            String dimension,
            BlockPos origin,
            int width,
            int height,
            int length,
            int blockCount
        ) {
            this(operationType, label, mode, dimension, origin, width, height, length, blockCount, List.of(), 0);
        }

        /**
         * Null strings become empty strings and a null origin becomes BlockPos.f_121853_. Negative
         * sizes and counts are clamped to 0, so a width of -2 is stored as 0. The ghost list is
         * copied into an unmodifiable list, and List.copyOf throws if an element is null.
         */
        public Preview {
            operationType = operationType == null ? "" : operationType;
            label = label == null ? "" : label;
            mode = mode == null ? "" : mode;
            dimension = dimension == null ? "" : dimension;
            if (origin == null) {
                origin = BlockPos.f_121853_;
            }
            width = Math.max(0, width);
            height = Math.max(0, height);
            length = Math.max(0, length);
            blockCount = Math.max(0, blockCount);
            ghostBlocks = ghostBlocks == null ? List.of() : List.copyOf(ghostBlocks);
            omittedGhostBlocks = Math.max(0, omittedGhostBlocks);
        }

        /**
         * Example: width 3, height 4 and length 5 give "3x4x5".
         */
        public String dimensions() {
            return width + "x" + height + "x" + length;
        }

        /**
         * With nothing to report this returns an empty string. For example, 4 ghosts and 0 omitted
         * give "4 ghost block(s)". 3 ghosts and 2 omitted give "partial ghost 3/5 block(s)", where
         * the denominator is sent plus omitted.
         */
        public String ghostSummary() {
            if (ghostBlocks.isEmpty() && omittedGhostBlocks == 0) {
                return "";
            }
            if (omittedGhostBlocks == 0) {
                return ghostBlocks.size() + " ghost block(s)";
            }
            return "partial ghost " + ghostBlocks.size() + "/" + (ghostBlocks.size() + omittedGhostBlocks) + " block(s)";
        }
    }

    /**
     * The block state is kept as an int id so it can be written to the buffer directly; fallback
     * is carried only as a flag.
     */
    public record GhostBlock(BlockPos localPos, int stateId, boolean fallback) {
        public GhostBlock {
            if (localPos == null) {
                localPos = BlockPos.f_121853_;
            }
            // Negative ids are clamped to 0, the same value a null BlockState maps to in the other
            // constructor.
            stateId = Math.max(0, stateId);
        }

        /**
         * Converts the state to its int id through Block.m_49956_; state() turns the id back into
         * a state through Block.m_49803_.
         */
        public GhostBlock(BlockPos localPos, BlockState state, boolean fallback) {
            this(localPos, state == null ? 0 : Block.m_49956_(state), fallback);
        }

        public BlockState state() {
            return Block.m_49803_(stateId);
        }
    }
}
