// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A banner's patterns and name; its base colour comes from its block.
 */
public class BannerBlockEntity extends BlockEntity
{
    private ListTag patterns;
    private String customName;

    public BannerBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.f_58935_, pos, state);
    }

    /**
     * Takes the patterns and name of a banner item (its BlockEntityTag and display name); the
     * colour is the block's.
     */
    public void m_58489_(ItemStack stack, DyeColor color)
    {
        CompoundTag tag = stack.m_41783_();
        CompoundTag blockEntityTag = tag == null ? new CompoundTag() : tag.m_128469_("BlockEntityTag");
        patterns = blockEntityTag.m_128425_("Patterns", 9) ? (ListTag) blockEntityTag.m_128437_("Patterns", 10).m_6426_() : null;
        CompoundTag display = tag == null ? new CompoundTag() : tag.m_128469_("display");
        customName = display.m_128425_("Name", 8) ? display.m_128461_("Name") : null;
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        customName = tag.m_128425_("CustomName", 8) ? tag.m_128461_("CustomName") : null;
        patterns = tag.m_128425_("Patterns", 9) ? (ListTag) tag.m_128437_("Patterns", 10).m_6426_() : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        if (patterns != null)
            tag.m_128365_("Patterns", patterns.m_6426_());
        if (customName != null)
            tag.m_128359_("CustomName", customName);
    }
}
