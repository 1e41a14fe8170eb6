// Stand-in for the host, written from this project's callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Entity
{
    private final GameProfile gameProfile;
    // The stand-in's player has one hand, the main hand.
    private ItemStack mainHandItem = ItemStack.f_41583_;

    protected Player(Level level, GameProfile gameProfile)
    {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        m_20084_(gameProfile.getId());
    }

    // getGameProfile
    public GameProfile m_36316_()
    {
        return gameProfile;
    }

    // getItemInHand
    public ItemStack m_21120_(InteractionHand hand)
    {
        return mainHandItem;
    }

    // setItemInHand
    public void m_21008_(InteractionHand hand, ItemStack stack)
    {
        mainHandItem = stack;
    }

    // getEyePosition: eyes at 1.62 standing, 1.27 crouching
    public Vec3 m_20299_(float partialTicks)
    {
        return new Vec3(m_20185_(), m_20186_() + (m_6144_() ? 1.27D : 1.62D), m_20189_());
    }
}
