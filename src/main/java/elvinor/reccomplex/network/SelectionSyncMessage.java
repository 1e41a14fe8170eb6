/*
 * Sends two block positions, first and second, from server to client, and either may be unset.
 * Each is written as a presence boolean followed by the position when present, first before
 * second, and decode reads them back in that order.
 */
package elvinor.reccomplex.network;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

public record SelectionSyncMessage(Optional<BlockPos> first, Optional<BlockPos> second) {
    public SelectionSyncMessage {
        // Null Optionals become empty ones, so encode never receives null.
        first = first == null ? Optional.empty() : first;
        second = second == null ? Optional.empty() : second;
    }

    public static SelectionSyncMessage empty() {
        return new SelectionSyncMessage(Optional.empty(), Optional.empty());
    }

    static void encode(SelectionSyncMessage message, FriendlyByteBuf buffer) {
        writeOptionalBlockPos(buffer, message.first());
        writeOptionalBlockPos(buffer, message.second());
    }

    static SelectionSyncMessage decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the first read fills first and the second
        // fills second, mirroring encode. For example, with only second set the buffer holds
        // false, true, then the position.
        return new SelectionSyncMessage(readOptionalBlockPos(buffer), readOptionalBlockPos(buffer));
    }

    private static void writeOptionalBlockPos(FriendlyByteBuf buffer, Optional<BlockPos> pos) {
        buffer.writeBoolean(pos.isPresent());
        pos.ifPresent(buffer::m_130064_);
    }

    private static Optional<BlockPos> readOptionalBlockPos(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? Optional.of(buffer.m_130135_()) : Optional.empty();
    }
}
