// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T>
{
    private final List<T> values;

    /**
     * Empty values or two values with one name are accepted here; the game's EnumProperty throws
     * IllegalArgumentException for both.
     */
    protected EnumProperty(String name, List<T> values)
    {
        super(name);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61587_(String name, Class<T> type)
    {
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, T... values)
    {
        return new EnumProperty<>(name, List.of(values));
    }

    @Override
    public Collection<T> m_6908_()
    {
        return values;
    }

    @Override
    public String m_6940_(T value)
    {
        return value.m_7912_();
    }
}
