/*
 * Carries a success flag and a status text that is trimmed and never null; encode writes the flag
 * before the text and decode reads them back in that order.
 */
package elvinor.reccomplex.network;

import net.minecraft.network.FriendlyByteBuf;

public record BrowserStatusMessage(boolean success, String text)
{
    public BrowserStatusMessage
    {
        text = text == null ? "" : text.trim();
    }

    static void encode(BrowserStatusMessage message, FriendlyByteBuf buffer)
    {
        buffer.writeBoolean(message.success());
        buffer.m_130070_(message.text());
    }

    static BrowserStatusMessage decode(FriendlyByteBuf buffer)
    {
        return new BrowserStatusMessage(buffer.readBoolean(), buffer.m_130277_());
    }
}
