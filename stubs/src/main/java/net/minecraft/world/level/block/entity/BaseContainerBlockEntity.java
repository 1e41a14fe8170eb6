// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity with item slots, saved as vanilla does: an "Items" list of the non-empty stacks,
 * each with its "Slot" byte, plus an optional "CustomName".
 */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container
{
    private final ItemStack[] items;
    private String customName;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size)
    {
        super(type, pos, state);
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_()
    {
        return items.length;
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        // Unlike Minecraft, this stub keeps "CustomName" as the raw saved string rather than
        // parsing it as a JSON text component, and never reads or writes the "Lock" key.
        customName = tag.m_128425_("CustomName", 8) ? tag.m_128461_("CustomName") : null;
        Arrays.fill(items, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.length)
                items[slot] = ItemStack.m_41712_(entry);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++)
        {
            if (items[slot].m_41619_())
                continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128344_("Slot", (byte) slot);
            list.add(items[slot].m_41739_(entry));
        }
        tag.m_128365_("Items", list);
        if (customName != null)
            tag.m_128359_("CustomName", customName);
    }
}
