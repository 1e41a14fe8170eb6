// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction>
{
    protected DirectionProperty(String name, List<Direction> values)
    {
        super(name, values);
    }

    public static DirectionProperty create(String name, Predicate<Direction> filter)
    {
        return new DirectionProperty(name, Stream.of(Direction.values()).filter(filter).toList());
    }
}
