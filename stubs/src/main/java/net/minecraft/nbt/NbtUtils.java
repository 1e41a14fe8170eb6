// Stand-in for the host, written from this project's callers.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;

public final class NbtUtils
{
    // readGameProfile: "Name" and "Id"; null when neither is there
    public static GameProfile m_129228_(CompoundTag tag)
    {
        String name = tag.m_128425_("Name", 8) ? tag.m_128461_("Name") : null;
        java.util.UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : null;
        return name == null && id == null ? null : new GameProfile(id, name);
    }
}
