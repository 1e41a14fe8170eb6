/*
 * An empty message: encode writes nothing to the buffer, and decode reads nothing and returns a
 * new instance.
 */
package elvinor.reccomplex.network;

import net.minecraft.network.FriendlyByteBuf;

public record BrowserOpenMessage()
{
    static void encode(BrowserOpenMessage message, FriendlyByteBuf buffer)
    {
    }

    static BrowserOpenMessage decode(FriendlyByteBuf buffer)
    {
        return new BrowserOpenMessage();
    }
}
