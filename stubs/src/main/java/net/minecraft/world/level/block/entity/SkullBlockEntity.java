// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A head's owner, saved as a "SkullOwner" compound with Name and Id.
 */
public class SkullBlockEntity extends BlockEntity
{
    private GameProfile owner;

    public SkullBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.f_58931_, pos, state);
    }

    public void m_59769_(GameProfile owner)
    {
        this.owner = owner;
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        // Minecraft reads a plain owner name from "ExtraType", not from a string "SkullOwner", and
        // keeps the old owner when neither is present.
        if (tag.m_128425_("SkullOwner", 10))
            owner = NbtUtils.m_129228_(tag.m_128469_("SkullOwner"));
        else if (tag.m_128425_("SkullOwner", 8) && !tag.m_128461_("SkullOwner").isBlank())
            owner = new GameProfile(null, tag.m_128461_("SkullOwner"));
        else
            owner = null;
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        if (owner == null)
            return;
        CompoundTag profile = new CompoundTag();
        if (owner.getName() != null)
            profile.m_128359_("Name", owner.getName());
        if (owner.getId() != null)
            profile.m_128362_("Id", owner.getId());
        tag.m_128365_("SkullOwner", profile);
    }
}
