// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

// Byte (7), int (11) and long (12) array tags.
class ArrayTag implements Tag
{
    final byte id;
    final Object array;

    ArrayTag(int id, Object array)
    {
        this.id = (byte) id;
        this.array = array;
    }

    public byte m_7060_()
    {
        return id;
    }

    public Tag m_6426_()
    {
        return new ArrayTag(id, switch (id)
        {
            case 7 -> ((byte[]) array).clone();
            case 11 -> ((int[]) array).clone();
            default -> ((long[]) array).clone();
        });
    }

    public String m_7916_()
    {
        // This gives Arrays.toString output, such as [1, 2]. The game writes SNBT instead, such as
        // [B;1B,2B].
        return switch (id)
        {
            case 7 -> Arrays.toString((byte[]) array);
            case 11 -> Arrays.toString((int[]) array);
            default -> Arrays.toString((long[]) array);
        };
    }

    public void m_6434_(DataOutput output) throws IOException
    {
        switch (id)
        {
            case 7 ->
            {
                output.writeInt(((byte[]) array).length);
                output.write((byte[]) array);
            }
            case 11 ->
            {
                output.writeInt(((int[]) array).length);
                for (int value : (int[]) array)
                    output.writeInt(value);
            }
            default ->
            {
                output.writeInt(((long[]) array).length);
                for (long value : (long[]) array)
                    output.writeLong(value);
            }
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ArrayTag other && other.id == id && Arrays.deepEquals(new Object[]{array}, new Object[]{other.array});
    }

    @Override
    public int hashCode()
    {
        // The game hashes the bare array. This gives 31 more, because deepHashCode adds 31 for the
        // one-element wrapper.
        return Arrays.deepHashCode(new Object[]{array});
    }

    @Override
    public String toString()
    {
        return m_7916_();
    }
}
