// Stand-in for the host, written from this project's callers.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;

// Text: getString() gives the plain text, with translation keys resolved through the lang file.
public interface Component
{
    String getString();

    // literal
    static MutableComponent m_237113_(String text)
    {
        return new MutableComponent(text, null, new Object[0]);
    }

    // translatable
    static MutableComponent m_237115_(String key)
    {
        return new MutableComponent(null, key, new Object[0]);
    }

    // translatable with arguments
    static MutableComponent m_237110_(String key, Object... args)
    {
        return new MutableComponent(null, key, args);
    }

    class Serializer
    {
        // toJson
        public static String m_130703_(Component component)
        {
            JsonObject json = new JsonObject();
            json.addProperty("text", component.getString());
            return json.toString();
        }
    }
}
