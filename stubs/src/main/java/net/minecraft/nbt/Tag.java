// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

// Ids: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte array, 8 string, 9 list,
// 10 compound, 11 int array, 12 long array.
public interface Tag
{
    // getId
    byte m_7060_();

    // copy
    Tag m_6426_();

    // getAsString
    String m_7916_();

    // write: the payload in Minecraft's binary format
    void m_6434_(DataOutput output) throws IOException;
}
