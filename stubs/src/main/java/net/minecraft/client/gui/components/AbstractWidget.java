// Stand-in for the host, written from this project's callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget
{
    private final int x;
    private final Component message;
    /** An inactive widget ignores clicks. */
    public boolean f_93623_ = true;
    private boolean focused;

    protected AbstractWidget(int x, Component message)
    {
        this.x = x;
        this.message = message;
    }

    public int m_252754_()
    {
        return x;
    }

    public Component m_6035_()
    {
        return message;
    }

    /** Nothing hovers over a widget here, so its tooltip is not kept. */
    public void m_257544_(Tooltip tooltip)
    {
    }

    public boolean m_93696_()
    {
        return focused;
    }

    public void m_93692_(boolean focused)
    {
        this.focused = focused;
    }
}
