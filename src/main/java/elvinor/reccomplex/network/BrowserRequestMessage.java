/*
 * Holds a tab, filter text, page number and selected id, and writes them to and reads them from a
 * FriendlyByteBuf in that fixed order. The compact constructor sets a null tab to STRUCTURES,
 * turns null strings into trimmed empty ones and raises the page to at least 1.
 */
package elvinor.reccomplex.network;

import net.minecraft.network.FriendlyByteBuf;

public record BrowserRequestMessage(BrowserRequestMessage.Tab tab, String filter, int page, String selectedId)
{
    public enum Tab
    {
        STRUCTURES,
        SCHEMATICS,
        AUTHORING
    }

    public BrowserRequestMessage
    {
        tab = tab == null ? Tab.STRUCTURES : tab;
        filter = clean(filter);
        page = Math.max(1, page);
        selectedId = clean(selectedId);
    }

    static void encode(BrowserRequestMessage message, FriendlyByteBuf buffer)
    {
        buffer.m_130068_(message.tab());
        buffer.m_130070_(message.filter());
        buffer.m_130130_(message.page());
        buffer.m_130070_(message.selectedId());
    }

    /**
     * Reads in encode's order and rebuilds through the compact constructor, so a received page of
     * 0 still becomes 1.
     */
    static BrowserRequestMessage decode(FriendlyByteBuf buffer)
    {
        return new BrowserRequestMessage(
                buffer.m_130066_(Tab.class),
                buffer.m_130277_(),
                buffer.m_130242_(),
                buffer.m_130277_()
        );
    }

    private static String clean(String value)
    {
        return value == null ? "" : value.trim();
    }
}
