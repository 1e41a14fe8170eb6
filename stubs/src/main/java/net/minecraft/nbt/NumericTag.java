// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

// Byte, short, int, long, float and double tags, told apart by their id.
public class NumericTag implements Tag
{
    final byte id;
    final Number value;

    NumericTag(int id, Number value)
    {
        this.id = (byte) id;
        this.value = value;
    }

    public byte m_7060_()
    {
        return id;
    }

    public Tag m_6426_()
    {
        return this;
    }

    public String m_7916_()
    {
        return value + switch (id)
        {
            case 1 -> "b";
            case 2 -> "s";
            case 4 -> "L";
            case 5 -> "f";
            case 6 -> "d";
            default -> "";
        };
    }

    public void m_6434_(DataOutput output) throws IOException
    {
        switch (id)
        {
            case 1 -> output.writeByte(value.byteValue());
            case 2 -> output.writeShort(value.shortValue());
            case 3 -> output.writeInt(value.intValue());
            case 4 -> output.writeLong(value.longValue());
            case 5 -> output.writeFloat(value.floatValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Float and double values compare with Number.equals here, so NaN equals NaN and 0.0
        // differs from -0.0, while Minecraft's tags compare the values with ==.
        return o instanceof NumericTag other && other.id == id && other.value.equals(value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return m_7916_();
    }
}
