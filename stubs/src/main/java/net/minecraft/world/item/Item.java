// Stand-in for the host, written from this project's callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class Item
{
    /**
     * The item of each block, filled by BlockItem.
     */
    public static final Map<Block, Item> f_41373_ = new HashMap<>();

    final int maxDamage;

    public Item(Item.Properties properties)
    {
        this.maxDamage = properties.maxDamage;
    }

    /**
     * Right-click on a block.
     */
    public InteractionResult m_6225_(UseOnContext context)
    {
        return InteractionResult.PASS;
    }

    /**
     * Right-click in the air.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand)
    {
        // This stub always passes, while Minecraft's item starts eating when the item is edible.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag)
    {
    }

    @Override
    public String toString()
    {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    public static class Properties
    {
        private int maxDamage;

        /**
         * The stand-in does not limit stack sizes.
         */
        public Properties m_41487_(int maxStackSize)
        {
            return this;
        }

        public Properties m_41503_(int maxDamage)
        {
            // Minecraft also forces the stack size to one here, but this stub only stores the
            // durability.
            this.maxDamage = maxDamage;
            return this;
        }
    }
}
