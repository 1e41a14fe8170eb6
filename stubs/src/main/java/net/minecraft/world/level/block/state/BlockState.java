// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.material.FluidState;

/**
 * A block with a value for each of its properties. States are canonical: the block's
 * StateDefinition hands out one instance per set of values, so == and equals agree.
 */
public class BlockState
{
    private static final FluidState NO_FLUID = new FluidState(true);
    private static final FluidState FLUID = new FluidState(false);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values)
    {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_()
    {
        return owner;
    }

    public Collection<Property<?>> m_61147_()
    {
        return values.keySet();
    }

    public boolean m_61138_(Property<?> property)
    {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property)
    {
        Comparable<?> value = values.get(property);
        if (value == null)
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value)
    {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return owner.m_49965_().state(next);
    }

    public boolean m_60713_(Block block)
    {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag)
    {
        return owner.f_60439_.tags.contains(tag.f_203868_().toString());
    }

    public boolean m_60795_()
    {
        return owner.f_60439_.air;
    }

    public boolean m_247087_()
    {
        return owner.f_60439_.replaceable;
    }

    public FluidState m_60819_()
    {
        // Only the block's liquid flag decides here, so a waterlogged state has no fluid, unlike
        // Minecraft. Every liquid shares one fluid state with no kind or level.
        return owner.f_60439_.liquid ? FLUID : NO_FLUID;
    }

    /**
     * Solid enough to stand on: it has collision and is neither liquid nor replaceable.
     */
    public boolean m_280555_()
    {
        return owner.f_60439_.hasCollision && !owner.f_60439_.replaceable;
    }

    public boolean m_280296_()
    {
        return owner != Blocks.f_50033_ && m_280555_();
    }

    public boolean m_60815_()
    {
        return owner.f_60439_.canOcclude;
    }

    /**
     * Full blocks have every face sturdy; partial ones (slabs, stairs, fences, plants…) none.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction direction)
    {
        // Direction, position and level are ignored, so all faces of a state give one answer;
        // Minecraft tests the given face of the block's shape.
        return owner.f_60439_.fullShape;
    }

    /**
     * The stand-in's blocks need no support, so every state can stay where it is.
     */
    public boolean m_60710_(BlockGetter level, BlockPos pos)
    {
        return true;
    }

    public BlockState m_60728_(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos)
    {
        return owner.m_7417_(this, direction, neighborState, level, pos, neighborPos);
    }

    public int m_60746_(BlockGetter level, BlockPos pos, Direction direction)
    {
        return owner.m_6378_(this, level, pos, direction);
    }

    /**
     * Turns facings, axes, the 16-step rotation, rail shapes and the north/east/south/west
     * connections.
     */
    public BlockState m_60717_(Rotation rotation)
    {
        boolean swapAxes = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        // Minecraft passes rotation and mirroring to the block's own rotate and mirror methods,
        // whose defaults return the state unchanged. Here one generic rule transforms every
        // block's state.
        return turned(rotation::m_55954_, swapAxes, value -> rotation.m_55949_(value, 16), false);
    }

    /**
     * Mirrors the same values as m_60717_, and swaps a door's hinge side.
     */
    public BlockState m_60715_(Mirror mirror)
    {
        return turned(mirror::m_54848_, false, value -> mirror.m_54843_(value, 16), mirror != Mirror.NONE);
    }

    private BlockState turned(UnaryOperator<Direction> turn, boolean swapAxes, UnaryOperator<Integer> turnRotation, boolean swapHinge)
    {
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>();
        values.forEach((property, value) -> {
            if (value instanceof Direction direction)
                value = turn.apply(direction);
            else if (value instanceof Direction.Axis axis && swapAxes && axis != Direction.Axis.Y)
                value = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            else if (value instanceof RailShape shape)
                value = turnedRail(shape, turn);
            else if (value instanceof DoorHingeSide hinge && swapHinge)
                value = hinge == DoorHingeSide.LEFT ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT;
            else if (property instanceof IntegerProperty && property.m_61708_().equals("rotation"))
                value = turnRotation.apply((Integer) value);
            next.put(property, value);
        });
        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            Property<?> from = sideProperty(side);
            Property<?> to = sideProperty(turn.apply(side));
            if (from != null && to != null)
                next.put(to, values.get(from));
        }
        return owner.m_49965_().state(next);
    }

    private Property<?> sideProperty(Direction side)
    {
        String name = side.name().toLowerCase(Locale.ROOT);
        return values.keySet().stream().filter(property -> property.m_61708_().equals(name)).findFirst().orElse(null);
    }

    /**
     * A rail shape names its ends (NORTH_EAST) or the side it rises to (ASCENDING_WEST); the ends
     * are turned and the shape with the turned ends is looked up.
     */
    private static RailShape turnedRail(RailShape shape, UnaryOperator<Direction> turn)
    {
        String[] parts = shape.name().split("_");
        Direction first = turn.apply(Direction.valueOf(parts[1]));
        if (parts[0].equals("ASCENDING"))
            return RailShape.valueOf("ASCENDING_" + first.name());
        Direction second = turn.apply(Direction.valueOf(parts[0]));
        for (RailShape candidate : RailShape.values())
            if (candidate.name().equals(first.name() + "_" + second.name()) || candidate.name().equals(second.name() + "_" + first.name()))
                return candidate;
        return shape;
    }

    @Override
    public String toString()
    {
        if (values.isEmpty())
            return owner.toString();
        return owner + values.entrySet().stream()
                .map(entry -> entry.getKey().m_61708_() + "=" + valueName(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value)
    {
        return property.m_6940_((T) value);
    }
}
