/*
 * Client copy of the player's two selection corners. set copies both optionals from one
 * SelectionSyncMessage, clear applies the empty message, and first() and second() return the
 * values stored last. Both fields are assigned only in set, so they always come from the same
 * message.
 */
package elvinor.reccomplex.client;

import elvinor.reccomplex.network.SelectionSyncMessage;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public final class LegacySelectionClientState
{
    private static Optional<BlockPos> first = Optional.empty();
    private static Optional<BlockPos> second = Optional.empty();

    private LegacySelectionClientState()
    {
    }

    public static void set(SelectionSyncMessage message)
    {
        first = message.first();
        second = message.second();
    }

    public static void clear()
    {
        set(SelectionSyncMessage.empty());
    }

    public static Optional<BlockPos> first()
    {
        return first;
    }

    public static Optional<BlockPos> second()
    {
        return second;
    }
}
