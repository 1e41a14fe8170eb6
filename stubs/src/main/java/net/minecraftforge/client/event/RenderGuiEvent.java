// Stand-in for the host, written from this project's callers.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

/** Posted around the drawing of the HUD; listeners draw into its graphics. */
public abstract class RenderGuiEvent extends Event
{
    private final GuiGraphics guiGraphics;

    protected RenderGuiEvent(GuiGraphics guiGraphics)
    {
        this.guiGraphics = guiGraphics;
    }

    public GuiGraphics getGuiGraphics()
    {
        return guiGraphics;
    }

    /** After the vanilla HUD is drawn. */
    public static class Post extends RenderGuiEvent
    {
        public Post(GuiGraphics guiGraphics)
        {
            super(guiGraphics);
        }
    }
}
