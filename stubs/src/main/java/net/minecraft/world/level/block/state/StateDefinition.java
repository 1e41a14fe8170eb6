// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * The properties of one owner and its states. States are made when first asked for and kept, so
 * the same values always give the same state instance.
 */
public class StateDefinition<O, S>
{
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new ConcurrentHashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory)
    {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
    }

    /**
     * The state with each property at its first value.
     */
    public S m_61090_()
    {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties)
            values.put(property, property.m_6908_().iterator().next());
        return state(values);
    }

    /**
     * The one state with these values; the map must hold every property of this definition.
     */
    public S state(Map<Property<?>, Comparable<?>> values)
    {
        values.forEach((property, value) -> {
            if (!property.m_6908_().contains(value))
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        });
        return states.computeIfAbsent(Collections.unmodifiableMap(new LinkedHashMap<>(values)), key -> factory.apply(owner, key));
    }

    public static class Builder<O, S>
    {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner)
        {
            this.owner = owner;
        }

        public Builder<O, S> m_61104_(Property<?>... added)
        {
            properties.addAll(List.of(added));
            return this;
        }

        /**
         * The properties are kept in name order, as vanilla keeps them.
         */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory)
        {
            properties.sort(Comparator.comparing(Property::m_61708_));
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
