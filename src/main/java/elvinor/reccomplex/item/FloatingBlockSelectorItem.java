/*
 * Variant of the block selector whose target is computed by
 * LegacyAuthoringTools.floatingSelectionPosition from the player's m_20299_ point, m_20154_ vector
 * and a range stored on the stack, instead of the context position, and which also selects from
 * m_7203_, where there is no block context. The range is a float under FloatingSelectorRange.TAG;
 * every read and write passes through FloatingSelectorRange.clamp, and adjustSelectionRange
 * applies scroll input in SCROLL_STEP increments. Both use paths call the inherited select, so
 * permission checks and messages match the plain selector.
 */
package elvinor.reccomplex.item;

import elvinor.reccomplex.commands.LegacyAuthoringTools;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FloatingBlockSelectorItem extends BlockSelectorItem {
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (context.m_43723_() instanceof ServerPlayer player) {
            return select(player, selectionPoint(player), target(player, context.m_43722_()));
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return select(serverPlayer, selectionPoint(serverPlayer), target(serverPlayer, stack)) == InteractionResult.FAIL
                    ? InteractionResultHolder.m_19100_(stack)
                    : InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Overload for callers without a stack; it passes ItemStack.f_41583_ to the stack-based
     * version.
     */
    public static BlockPos target(Player player) {
        return target(player, ItemStack.f_41583_);
    }

    public static BlockPos target(Player player, ItemStack stack) {
        Vec3 eye = player.m_20299_(1.0f);
        return LegacyAuthoringTools.floatingSelectionPosition(eye, player.m_20154_(), getSelectionRange(stack));
    }

    /**
     * Re-clamps on read, so a stored NaN becomes 2.0 and a stored 55.0 becomes 40.0; any other
     * stack reads as DEFAULT.
     */
    public static float getSelectionRange(ItemStack stack) {
        if (!stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_(FloatingSelectorRange.TAG)) {
            return FloatingSelectorRange.clamp(stack.m_41783_().m_128457_(FloatingSelectorRange.TAG));
        }
        return FloatingSelectorRange.DEFAULT;
    }

    /**
     * Writes the clamped range into the stack's tag; does nothing when m_41619_ is true.
     */
    public static void setSelectionRange(ItemStack stack, float range) {
        if (!stack.m_41619_()) {
            stack.m_41784_().m_128350_(FloatingSelectorRange.TAG, FloatingSelectorRange.clamp(range));
        }
    }

    /**
     * Example: a stored 2.0 with scrollDelta 3 gives 2.0 + 3 * 0.5 = 3.5; scrollDelta -10 gives
     * -3.0, clamped to 0.0. Returns the clamped value even when setSelectionRange skipped the
     * write.
     */
    public static float adjustSelectionRange(ItemStack stack, double scrollDelta) {
        float range = FloatingSelectorRange.clamp(getSelectionRange(stack) + (float) scrollDelta * FloatingSelectorRange.SCROLL_STEP);
        setSelectionRange(stack, range);
        return range;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Locale.ROOT keeps a dot as the decimal separator, so 3.5 shows as "3.5" in every locale.
        tooltip.add(Component.m_237110_(
                "item.reccomplex.block_selector_floating.range",
                String.format(Locale.ROOT, "%.1f", getSelectionRange(stack))
        ));
        tooltip.add(Component.m_237115_("item.reccomplex.block_selector_floating.tooltip.1"));
        tooltip.add(Component.m_237115_("item.reccomplex.block_selector_floating.tooltip.2"));
        tooltip.add(Component.m_237115_("item.reccomplex.block_selector_floating.tooltip.3"));
        // Reuses the plain selector's second tooltip key.
        tooltip.add(Component.m_237115_("item.reccomplex.block_selector.tooltip.2"));
    }
}
