/*
 * Handles three client events that share only the selection and preview state classes. A
 * mouse-wheel handler rescales a held floating selector and sends the result to the server. A HUD
 * pass draws up to two text lines, one for the selection and one for the pending preview. A logout
 * handler clears both states so the next world starts blank.
 */
package elvinor.reccomplex.client;

import elvinor.reccomplex.item.FloatingBlockSelectorItem;
import elvinor.reccomplex.item.RCItems;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.network.FloatingSelectorRangeMessage;
import elvinor.reccomplex.network.OperationPreviewSyncMessage;
import elvinor.reccomplex.network.RCNetwork;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the authoring tools: Ctrl + mouse wheel sets the floating selector's range, the
 * HUD shows the synced selection and pending preview, and both are dropped on leaving the world.
 */
@Mod.EventBusSubscriber(modid = "reccomplex", value = Dist.CLIENT)
public final class RCClientEvents
{
    private RCClientEvents()
    {
    }

    /**
     * The client stack changes at once and the server's follows through the message. The scroll is
     * cancelled so the hotbar slot stays.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event)
    {
        ItemStack stack = Minecraft.m_91087_().f_91074_.m_21120_(InteractionHand.MAIN_HAND);
        // Any other scroll, or a scroll without the modifier the class comment names, is left
        // uncancelled and reaches normal hotbar handling.
        if (Screen.m_96637_() && stack.m_150930_(RCItems.BLOCK_SELECTOR_FLOATING.get()))
        {
            // The message carries the resulting range rather than the wheel delta, so the server
            // sets the same number instead of applying the step a second time.
            float range = FloatingBlockSelectorItem.adjustSelectionRange(stack, event.getScrollDelta());
            RCNetwork.sendFloatingSelectorRange(new FloatingSelectorRangeMessage(InteractionHand.MAIN_HAND, range));
            event.setCanceled(true);
        }
    }

    /**
     * The text starts four pixels from the top-left corner. The preview line moves down by one row
     * only when the selection line was drawn.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event)
    {
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        Optional<BlockPos> first = LegacySelectionClientState.first();
        Optional<BlockPos> second = LegacySelectionClientState.second();
        int y = 4;
        if (first.isPresent() || second.isPresent())
        {
            String size = "";
            // A single set corner still gets a line, with the other shown as "unset", but the size
            // is left out because it needs both corners.
            if (first.isPresent() && second.isPresent())
            {
                LegacySelection selection = new LegacySelection(first.get(), second.get());
                size = ", size " + selection.width() + "x" + selection.height() + "x" + selection.length();
            }
            graphics.m_280430_(font, Component.m_237113_("RC selection: pos1 " + first.map(BlockPos::m_123344_).orElse("unset")
                    + ", pos2 " + second.map(BlockPos::m_123344_).orElse("unset") + size), 4, y, 0xFFFFFF);
            // Twelve pixels is one text row. Without a selection, the preview is drawn at y = 4.
            y += 12;
        }
        Optional<OperationPreviewSyncMessage.Preview> preview = LegacyOperationPreviewClientState.preview();
        if (preview.isPresent())
        {
            OperationPreviewSyncMessage.Preview value = preview.get();
            // The ghost summary is appended only when non-empty, so no dangling comma appears. The
            // orange colour sets it apart from the white selection line.
            graphics.m_280430_(font, Component.m_237113_("RC preview: " + value.label() + " at " + value.origin().m_123344_()
                    + ", size " + value.dimensions() + (value.ghostSummary().isEmpty() ? "" : ", " + value.ghostSummary())), 4, y, 0xFFB070);
        }
    }

    /**
     * Both states live on the client only, so without this a selection from one server would still
     * show after joining another.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        LegacySelectionClientState.clear();
        LegacyOperationPreviewClientState.clear();
    }
}
