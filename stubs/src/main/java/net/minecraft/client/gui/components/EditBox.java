// Stand-in for the host, written from this project's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A text field; its responder hears every change of value. */
public class EditBox extends AbstractWidget
{
    /** The game's default length limit. */
    private static final int MAX_LENGTH = 32;

    private String value = "";
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message)
    {
        super(x, message);
    }

    public String m_94155_()
    {
        return value;
    }

    /** Sets the text (cut to the length limit); the launcher's typing goes through here. */
    public void m_94144_(String text)
    {
        value = text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;
        if (responder != null)
        {
            responder.accept(value);
        }
    }

    public void m_94151_(Consumer<String> responder)
    {
        this.responder = responder;
    }
}
