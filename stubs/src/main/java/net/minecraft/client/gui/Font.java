// Stand-in for the host, written from this project's callers.
package net.minecraft.client.gui;

/** Every character is 6 px wide, as most are in the game's font. */
public class Font
{
    public int m_92895_(String text)
    {
        return text.length() * 6;
    }
}
