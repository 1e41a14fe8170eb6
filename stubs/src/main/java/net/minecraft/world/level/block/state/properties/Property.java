// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * A named state property with a fixed set of values. Properties with the same kind, name and
 * values are equal, so a block may be asked with an equal copy of its own property.
 */
public abstract class Property<T extends Comparable<T>>
{
    private final String name;

    protected Property(String name)
    {
        this.name = name;
    }

    public String m_61708_()
    {
        return name;
    }

    public abstract Collection<T> m_6908_();

    public abstract String m_6940_(T value);

    public Optional<T> m_6215_(String value)
    {
        return m_6908_().stream().filter(candidate -> m_6940_(candidate).equals(value)).findFirst();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Property<?> property && property.getClass() == getClass()
                && property.name.equals(name) && property.m_6908_().equals(m_6908_());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), name, m_6908_());
    }

    @Override
    public String toString()
    {
        return name;
    }
}
