// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag
{
    private DoubleTag(double value)
    {
        super(6, value);
    }

    // valueOf
    public static DoubleTag m_128500_(double value)
    {
        return new DoubleTag(value);
    }
}
