// Stand-in for the host, written from this project's callers.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen
{
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /** Launcher hook: whether a Ctrl key is held. */
    public static boolean controlDown;

    protected Screen(Component title)
    {
        this.f_96539_ = title;
    }

    // hasControlDown
    public static boolean m_96637_()
    {
        return controlDown;
    }

    public Component m_96636_()
    {
        return f_96539_;
    }

    /** Opened at a size: drops the widgets and lays the screen out again. */
    public void m_6575_(Minecraft minecraft, int width, int height)
    {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    /** Adds the screen's widgets. */
    protected void m_7856_()
    {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget)
    {
        widgets.add(widget);
        return widget;
    }

    protected void m_169413_()
    {
        widgets.clear();
    }

    /** Launcher hook: the widgets in the order added. */
    public List<AbstractWidget> widgets()
    {
        return widgets;
    }

    /** Widgets are not drawn: the launcher lists them itself. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
    }

    public void m_280273_(GuiGraphics graphics)
    {
    }

    /** Escape (256) closes the screen. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers)
    {
        if (keyCode == 256)
        {
            f_96541_.m_91152_(null);
            return true;
        }
        return false;
    }
}
