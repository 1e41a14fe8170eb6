// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// A list of tags of one type; the type is taken from the first element added.
public class ListTag extends java.util.AbstractList<Tag> implements Tag
{
    private final List<Tag> list = new ArrayList<>();
    byte elementType;

    public CompoundTag m_128728_(int index)
    {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public double m_128772_(int index)
    {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag && tag.id == 6 ? tag.value.doubleValue() : 0.0D;
    }

    public float m_128775_(int index)
    {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag && tag.id == 5 ? tag.value.floatValue() : 0.0F;
    }

    public String m_128778_(int index)
    {
        return index >= 0 && index < size() ? get(index).m_7916_() : "";
    }

    @Override
    public Tag get(int index)
    {
        return list.get(index);
    }

    @Override
    public int size()
    {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag)
    {
        // No element-type check here, unlike Minecraft's ListTag, whose set throws
        // UnsupportedOperationException when the tag's type differs from the list's, so this stub
        // lets a list hold mixed types.
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag)
    {
        if (list.isEmpty())
            elementType = tag.m_7060_();
        else if (tag.m_7060_() != elementType)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + elementType);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index)
    {
        return list.remove(index);
    }

    public byte m_7060_()
    {
        return 9;
    }

    public Tag m_6426_()
    {
        ListTag copy = new ListTag();
        for (Tag tag : list)
            copy.add(tag.m_6426_());
        copy.elementType = elementType;
        return copy;
    }

    public String m_7916_()
    {
        return list.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
    }

    public void m_6434_(DataOutput output) throws IOException
    {
        output.writeByte(list.isEmpty() ? 0 : elementType);
        output.writeInt(list.size());
        for (Tag tag : list)
            tag.m_6434_(output);
    }

    @Override
    public String toString()
    {
        return m_7916_();
    }
}
