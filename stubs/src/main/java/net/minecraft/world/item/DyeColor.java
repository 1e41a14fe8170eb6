// Stand-in for the host, written from this project's callers.
package net.minecraft.world.item;

import java.util.Locale;

/**
 * The sixteen colours; the ordinal is the colour id (white 0 … black 15).
 */
public enum DyeColor
{
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK;

    /**
     * The colour with this id; an id out of range gives white.
     */
    public static DyeColor m_41053_(int id)
    {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    public String m_41065_()
    {
        return name().toLowerCase(Locale.ROOT);
    }
}
