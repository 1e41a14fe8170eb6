/*
 * Item that records a position as selection point 1 or 2 through LegacyAuthoringTools, acting only
 * for a server player. m_6225_ chooses the point with selectionPoint and passes the context's
 * m_8083_ position to select, which checks edit permission before changing anything and then
 * reports the result. select and selectionPoint are protected so FloatingBlockSelectorItem reuses
 * them with a computed position.
 */
package elvinor.reccomplex.item;

import elvinor.reccomplex.commands.LegacyAuthoringTools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class BlockSelectorItem extends Item {
    public BlockSelectorItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // When the level's f_46443_ flag is set this returns SUCCESS without touching the
        // selection.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (context.m_43723_() instanceof ServerPlayer player) {
            return select(player, selectionPoint(player), context.m_8083_());
        }
        return InteractionResult.PASS;
    }

    /**
     * Returns FAIL with a chat message when canEditSelection refuses, leaving the selection
     * unchanged; otherwise sends the set message and then the status, in that order.
     */
    protected InteractionResult select(ServerPlayer player, int point, BlockPos pos) {
        if (!LegacyAuthoringTools.canEditSelection(player)) {
            player.m_213846_(Component.m_237113_("You do not have permission to edit RC selections."));
            return InteractionResult.FAIL;
        }
        LegacyAuthoringTools.SelectionUpdate update = LegacyAuthoringTools.setSelectionPoint(player, point, pos);
        player.m_213846_(update.setMessage());
        player.m_213846_(update.status());
        return InteractionResult.SUCCESS;
    }

    /**
     * Point 2 when m_6144_ holds for the player, otherwise point 1.
     */
    protected static int selectionPoint(Player player) {
        return player.m_6144_() ? 2 : 1;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.reccomplex.block_selector.tooltip.1"));
        tooltip.add(Component.m_237115_("item.reccomplex.block_selector.tooltip.2"));
    }
}
