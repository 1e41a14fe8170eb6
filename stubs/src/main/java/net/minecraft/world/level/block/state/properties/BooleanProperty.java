// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class BooleanProperty extends Property<Boolean>
{
    // false comes first, so it is the value of a new state.
    private static final List<Boolean> VALUES = List.of(false, true);

    protected BooleanProperty(String name)
    {
        super(name);
    }

    public static BooleanProperty m_61465_(String name)
    {
        return new BooleanProperty(name);
    }

    @Override
    public Collection<Boolean> m_6908_()
    {
        return VALUES;
    }

    @Override
    public String m_6940_(Boolean value)
    {
        return value.toString();
    }
}
