/*
 * Asks the server to set a floating selector's range. encode and decode carry the hand before the
 * float. handle fetches the player's stack for that hand and passes the range, unclamped, to
 * FloatingBlockSelectorItem.setSelectionRange only when the stack passes the
 * RCItems.BLOCK_SELECTOR_FLOATING check.
 */
package elvinor.reccomplex.network;

import elvinor.reccomplex.item.FloatingBlockSelectorItem;
import elvinor.reccomplex.item.RCItems;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record FloatingSelectorRangeMessage(InteractionHand hand, float range)
{
    static void encode(FloatingSelectorRangeMessage message, FriendlyByteBuf buffer)
    {
        buffer.m_130068_(message.hand());
        buffer.writeFloat(message.range());
    }

    static FloatingSelectorRangeMessage decode(FriendlyByteBuf buffer)
    {
        return new FloatingSelectorRangeMessage(buffer.m_130066_(InteractionHand.class), buffer.readFloat());
    }

    static void handle(FloatingSelectorRangeMessage message, ServerPlayer player)
    {
        // A null player leaves every stack unchanged.
        if (player == null) return;

        ItemStack stack = player.m_21120_(message.hand());
        if (stack.m_150930_(RCItems.BLOCK_SELECTOR_FLOATING.get()))
            FloatingBlockSelectorItem.setSelectionRange(stack, message.range());
    }
}
