// Stand-in for the host, written from this project's callers.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An item, a count and an optional tag; saved as {id, Count, tag}.
 */
public final class ItemStack
{
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item)
    {
        this(item, 1);
    }

    /**
     * Unlike Minecraft, which writes Damage 0 into a new tag when it builds a stack of a
     * damageable item, this stub leaves the tag null.
     */
    public ItemStack(Item item, int count)
    {
        this.item = item;
        this.count = count;
    }

    /**
     * Reads a saved stack; an unknown id gives the empty stack.
     */
    public static ItemStack m_41712_(CompoundTag saved)
    {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null)
            return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10))
            stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    /**
     * Minecraft gives air for any empty stack; this stub gives the item even when the count is
     * zero or less, and gives air only for a null item.
     */
    public Item m_41720_()
    {
        return item == null ? Items.f_41852_ : item;
    }

    public void m_41764_(int count)
    {
        this.count = count;
    }

    public boolean m_41619_()
    {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean m_150930_(Item other)
    {
        return m_41720_() == other;
    }

    public CompoundTag m_41739_(CompoundTag saved)
    {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        saved.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        saved.m_128344_("Count", (byte) count);
        if (tag != null)
            saved.m_128365_("tag", tag.m_6426_());
        return saved;
    }

    public boolean m_41782_()
    {
        return tag != null;
    }

    public CompoundTag m_41783_()
    {
        return tag;
    }

    public CompoundTag m_41784_()
    {
        if (tag == null)
            tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag tag)
    {
        this.tag = tag;
    }

    /**
     * Unlike Minecraft, an empty stack here can still count as damageable.
     */
    public boolean m_41763_()
    {
        return m_41720_().maxDamage > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public void m_41721_(int damage)
    {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public ItemStack m_41714_(Component name)
    {
        CompoundTag display = m_41784_().m_128469_("display");
        display.m_128359_("Name", Component.Serializer.m_130703_(name));
        tag.m_128365_("display", display);
        return this;
    }

    public void m_41663_(Enchantment enchantment, int level)
    {
        ListTag enchantments = m_41784_().m_128437_("Enchantments", 10);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", enchantment.id());
        entry.m_128376_("lvl", (short) level);
        enchantments.add(entry);
        tag.m_128365_("Enchantments", enchantments);
    }

    public ItemStack m_41777_()
    {
        if (m_41619_())
            return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null)
            copy.tag = tag.m_6426_();
        return copy;
    }

    @Override
    public String toString()
    {
        return count + " " + m_41720_();
    }
}
