// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum PistonType implements StringRepresentable
{
    DEFAULT("normal"),
    STICKY("sticky");

    private final String name;

    PistonType(String name)
    {
        this.name = name;
    }

    @Override
    public String m_7912_()
    {
        return name;
    }
}
