// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum BedPart implements StringRepresentable
{
    HEAD("head"),
    FOOT("foot");

    private final String name;

    BedPart(String name)
    {
        this.name = name;
    }

    @Override
    public String m_7912_()
    {
        return name;
    }
}
