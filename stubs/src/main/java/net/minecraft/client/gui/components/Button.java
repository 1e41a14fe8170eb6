// Stand-in for the host, written from this project's callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget
{
    private final OnPress onPress;

    private Button(int x, Component message, OnPress onPress)
    {
        super(x, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress)
    {
        return new Builder(message, onPress);
    }

    /** Pressed (the launcher's click). */
    public void m_5691_()
    {
        onPress.m_93750_(this);
    }

    public interface OnPress
    {
        void m_93750_(Button button);
    }

    public static class Builder
    {
        private final Component message;
        private final OnPress onPress;
        private int x;

        private Builder(Component message, OnPress onPress)
        {
            this.message = message;
            this.onPress = onPress;
        }

        /** Position and size; only x is kept, as nothing is drawn. */
        public Builder m_252987_(int x, int y, int width, int height)
        {
            this.x = x;
            return this;
        }

        public Button m_253136_()
        {
            return new Button(x, message, onPress);
        }
    }
}
