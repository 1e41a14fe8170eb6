// Stand-in for the host, written from this project's callers.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A right-click of a held item on a block.
 */
public class UseOnContext
{
    private final Level level;
    private final Player player;
    private final ItemStack itemStack;
    private final BlockPos clickedPos;

    /**
     * Unlike Minecraft's context, this stub keeps no hand, clicked face or hit point.
     */
    public UseOnContext(Level level, Player player, ItemStack itemStack, BlockPos clickedPos)
    {
        this.level = level;
        this.player = player;
        this.itemStack = itemStack;
        this.clickedPos = clickedPos;
    }

    public Level m_43725_()
    {
        return level;
    }

    public Player m_43723_()
    {
        return player;
    }

    public ItemStack m_43722_()
    {
        return itemStack;
    }

    public BlockPos m_8083_()
    {
        return clickedPos;
    }
}
