// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum Half implements StringRepresentable
{
    TOP,
    BOTTOM;

    @Override
    public String m_7912_()
    {
        return name().toLowerCase(Locale.ROOT);
    }
}
