// Stand-in for the host, written from this project's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Nothing is rendered; the text drawn is recorded in order. */
public class GuiGraphics
{
    private final List<String> drawn = new ArrayList<>();

    /** Returns the x after the text. */
    public int m_280430_(Font font, Component text, int x, int y, int color)
    {
        String string = text.getString();
        drawn.add(string);
        return x + font.m_92895_(string);
    }

    /** Launcher hook: the text drawn so far. */
    public List<String> drawn()
    {
        return drawn;
    }
}
