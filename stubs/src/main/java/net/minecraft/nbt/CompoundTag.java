// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

// Getters give 0, "", or an empty tag when the key is missing or holds another type.
public class CompoundTag implements Tag
{
    /**
     * A LinkedHashMap keeps insertion order, so writing and printing follow that order. The game's
     * compound uses a HashMap, whose order is not defined.
     */
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag tag)
    {
        return tags.put(key, tag);
    }

    public void m_128344_(String key, byte value)
    {
        tags.put(key, new NumericTag(1, value));
    }

    public void m_128376_(String key, short value)
    {
        tags.put(key, new NumericTag(2, value));
    }

    public void m_128405_(String key, int value)
    {
        tags.put(key, new NumericTag(3, value));
    }

    public void m_128356_(String key, long value)
    {
        tags.put(key, new NumericTag(4, value));
    }

    public void m_128350_(String key, float value)
    {
        tags.put(key, FloatTag.m_128566_(value));
    }

    public void m_128347_(String key, double value)
    {
        tags.put(key, DoubleTag.m_128500_(value));
    }

    public void m_128379_(String key, boolean value)
    {
        m_128344_(key, (byte) (value ? 1 : 0));
    }

    public void m_128359_(String key, String value)
    {
        tags.put(key, StringTag.m_129297_(value));
    }

    public void m_128382_(String key, byte[] value)
    {
        tags.put(key, new ArrayTag(7, value));
    }

    public void m_128385_(String key, int[] value)
    {
        tags.put(key, new IntArrayTag(value));
    }

    // putUUID: four ints, most significant first
    public void m_128362_(String key, UUID uuid)
    {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        m_128385_(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean m_128403_(String key)
    {
        return tags.get(key) instanceof ArrayTag tag && tag.id == 11 && ((int[]) tag.array).length == 4;
    }

    public UUID m_128342_(String key)
    {
        // With more than four ints, this builds the UUID from the first four. The game throws
        // IllegalArgumentException unless there are exactly four. With fewer than four, this fails
        // on the array index.
        int[] v = m_128465_(key);
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    // getTagType: 0 when missing
    public byte m_128435_(String key)
    {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    // contains(key, type); type 99 matches any number
    public boolean m_128425_(String key, int type)
    {
        int actual = m_128435_(key);
        return actual == type || type == 99 && actual >= 1 && actual <= 6;
    }

    public boolean m_128441_(String key)
    {
        return tags.containsKey(key);
    }

    private Number number(String key)
    {
        return tags.get(key) instanceof NumericTag tag ? tag.value : 0;
    }

    public byte m_128445_(String key)
    {
        return number(key).byteValue();
    }

    public short m_128448_(String key)
    {
        return number(key).shortValue();
    }

    public int m_128451_(String key)
    {
        return number(key).intValue();
    }

    public long m_128454_(String key)
    {
        return number(key).longValue();
    }

    public float m_128457_(String key)
    {
        return number(key).floatValue();
    }

    public double m_128459_(String key)
    {
        return number(key).doubleValue();
    }

    public boolean m_128471_(String key)
    {
        return m_128445_(key) != 0;
    }

    public String m_128461_(String key)
    {
        return tags.get(key) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    public byte[] m_128463_(String key)
    {
        return m_128425_(key, 7) ? (byte[]) ((ArrayTag) tags.get(key)).array : new byte[0];
    }

    public int[] m_128465_(String key)
    {
        return m_128425_(key, 11) ? (int[]) ((ArrayTag) tags.get(key)).array : new int[0];
    }

    public CompoundTag m_128469_(String key)
    {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    // getList(key, elementType): empty when the list holds another type
    public ListTag m_128437_(String key, int type)
    {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType == type))
            return list;
        return new ListTag();
    }

    // merge: copies the other's entries in; compounds are merged deeply
    public CompoundTag m_128391_(CompoundTag other)
    {
        other.tags.forEach((key, tag) ->
        {
            if (tag instanceof CompoundTag compound && tags.get(key) instanceof CompoundTag own)
                own.m_128391_(compound);
            else
                tags.put(key, tag.m_6426_());
        });
        return this;
    }

    public Set<String> m_128431_()
    {
        return tags.keySet();
    }

    public boolean m_128456_()
    {
        return tags.isEmpty();
    }

    public void m_128473_(String key)
    {
        tags.remove(key);
    }

    public byte m_7060_()
    {
        return 10;
    }

    public CompoundTag m_6426_()
    {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    public String m_7916_()
    {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }

    public void m_6434_(DataOutput output) throws IOException
    {
        for (Map.Entry<String, Tag> entry : tags.entrySet())
        {
            output.writeByte(entry.getValue().m_7060_());
            output.writeUTF(entry.getKey());
            entry.getValue().m_6434_(output);
        }
        output.writeByte(0);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CompoundTag other && other.tags.equals(tags);
    }

    @Override
    public int hashCode()
    {
        return tags.hashCode();
    }

    @Override
    public String toString()
    {
        return m_7916_();
    }
}
