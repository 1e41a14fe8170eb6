// Stand-in for the host, written from this project's callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;

// Minecraft's packet encodings over a netty buffer.
public class FriendlyByteBuf
{
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source)
    {
        this.source = source;
    }

    public boolean readBoolean()
    {
        return source.readBoolean();
    }

    public void writeBoolean(boolean value)
    {
        source.writeBoolean(value);
    }

    public float readFloat()
    {
        return source.readFloat();
    }

    public void writeFloat(float value)
    {
        source.writeFloat(value);
    }

    // writeVarInt: 7 bits a byte, high bit set while more follow
    public FriendlyByteBuf m_130130_(int value)
    {
        while ((value & ~0x7F) != 0)
        {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    // readVarInt
    public int m_130242_()
    {
        int value = 0;
        for (int shift = 0; ; shift += 7)
        {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return value;
            if (shift >= 28)
                throw new RuntimeException("VarInt too big");
        }
    }

    // writeVarLong
    public FriendlyByteBuf m_130103_(long value)
    {
        while ((value & ~0x7FL) != 0)
        {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    // readVarLong
    public long m_130258_()
    {
        long value = 0;
        for (int shift = 0; ; shift += 7)
        {
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return value;
            if (shift >= 63)
                throw new RuntimeException("VarLong too big");
        }
    }

    // writeUtf: byte length as a VarInt, then UTF-8
    public FriendlyByteBuf m_130070_(String value)
    {
        // No length check here, while Minecraft's writeUtf throws an EncoderException for a string
        // over 32767 chars.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    // readUtf
    public String m_130277_()
    {
        // Neither the byte length nor the text is capped here, while Minecraft's readUtf throws a
        // DecoderException past 32767 chars or past three bytes per char of encoded length.
        byte[] bytes = new byte[m_130242_()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf m_130064_(BlockPos pos)
    {
        source.writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_()
    {
        return BlockPos.m_122022_(source.readLong());
    }

    // writeEnum: by ordinal
    public FriendlyByteBuf m_130068_(Enum<?> value)
    {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type)
    {
        return type.getEnumConstants()[m_130242_()];
    }

    // writeCollection: the size, then each element
    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer)
    {
        m_130130_(values.size());
        for (T value : values)
            writer.accept(this, value);
    }

    // readList
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader)
    {
        int size = m_130242_();
        List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            values.add(reader.apply(this));
        return values;
    }
}
