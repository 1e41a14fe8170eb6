// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Minecraft's binary NBT: a named root compound, plain or gzip-compressed.
public class NbtIo
{
    // readCompressed
    public static CompoundTag m_128939_(InputStream input) throws IOException
    {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))))
        {
            return m_128928_(data);
        }
    }

    // writeCompressed
    public static void m_128947_(CompoundTag tag, OutputStream output) throws IOException
    {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output))))
        {
            m_128941_(tag, data);
        }
    }

    // read
    public static CompoundTag m_128928_(DataInput input) throws IOException
    {
        if (input.readByte() != 10)
            throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        return (CompoundTag) readPayload(10, input);
    }

    // write
    public static void m_128941_(CompoundTag tag, DataOutput output) throws IOException
    {
        output.writeByte(10);
        output.writeUTF("");
        tag.m_6434_(output);
    }

    /**
     * Nested lists and compounds are read to any depth here, while Minecraft's reader throws a
     * RuntimeException once nesting goes past 512.
     */
    private static Tag readPayload(int id, DataInput input) throws IOException
    {
        switch (id)
        {
            case 1: return new NumericTag(1, input.readByte());
            case 2: return new NumericTag(2, input.readShort());
            case 3: return new NumericTag(3, input.readInt());
            case 4: return new NumericTag(4, input.readLong());
            case 5: return FloatTag.m_128566_(input.readFloat());
            case 6: return DoubleTag.m_128500_(input.readDouble());
            case 7:
            {
                byte[] bytes = new byte[input.readInt()];
                input.readFully(bytes);
                return new ArrayTag(7, bytes);
            }
            case 8: return StringTag.m_129297_(input.readUTF());
            case 9:
            {
                byte type = input.readByte();
                int size = input.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++)
                    list.add(readPayload(type, input));
                list.elementType = type;
                return list;
            }
            case 10:
            {
                CompoundTag compound = new CompoundTag();
                for (byte type = input.readByte(); type != 0; type = input.readByte())
                {
                    String key = input.readUTF();
                    compound.tags.put(key, readPayload(type, input));
                }
                return compound;
            }
            case 11:
            {
                int[] ints = new int[input.readInt()];
                for (int i = 0; i < ints.length; i++)
                    ints[i] = input.readInt();
                return new IntArrayTag(ints);
            }
            case 12:
            {
                long[] longs = new long[input.readInt()];
                for (int i = 0; i < longs.length; i++)
                    longs[i] = input.readLong();
                return new ArrayTag(12, longs);
            }
            default: throw new IOException("Invalid tag id " + id);
        }
    }
}
