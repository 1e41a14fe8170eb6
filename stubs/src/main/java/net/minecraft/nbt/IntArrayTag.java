// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

public class IntArrayTag extends ArrayTag
{
    public IntArrayTag(int[] values)
    {
        super(11, values);
    }
}
