// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A sign's two sides, kept as their saved "front_text" and "back_text" compounds.
 */
public class SignBlockEntity extends BlockEntity
{
    private CompoundTag frontText = new CompoundTag();
    private CompoundTag backText = new CompoundTag();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.f_58924_, pos, state);
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        // The compounds are kept as raw, unparsed data; a missing key empties that side, where
        // Minecraft keeps the previous text.
        frontText = tag.m_128469_("front_text").m_6426_();
        backText = tag.m_128469_("back_text").m_6426_();
        waxed = tag.m_128471_("is_waxed");
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        tag.m_128365_("front_text", frontText.m_6426_());
        tag.m_128365_("back_text", backText.m_6426_());
        tag.m_128379_("is_waxed", waxed);
    }
}
