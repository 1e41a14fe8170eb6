// Stand-in for the host, written from this project's callers.
package net.minecraft.util;

public class Mth
{
    // ceil
    public static int m_14165_(double value)
    {
        return (int) Math.ceil(value);
    }
}
