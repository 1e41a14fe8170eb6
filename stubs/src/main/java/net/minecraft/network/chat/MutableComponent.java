// Stand-in for the host, written from this project's callers.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

// A literal text or a translation key with arguments.
public class MutableComponent implements Component
{
    private static Map<String, String> language;

    private final String text;
    private final String key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args)
    {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString()
    {
        if (key == null)
            return text;
        String pattern = language().getOrDefault(key, key);
        Object[] strings = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            strings[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        try
        {
            return String.format(pattern, strings);
        }
        catch (IllegalFormatException e)
        {
            return pattern;
        }
    }

    // The mod's en_us.json, read once from the classpath.
    private static synchronized Map<String, String> language()
    {
        if (language == null)
        {
            language = new HashMap<>();
            // Only the mod's own en_us.json is read, so the game's own keys come back unresolved,
            // while Minecraft's server language also holds the game's en_us strings.
            try (InputStream input = MutableComponent.class.getResourceAsStream("/assets/reccomplex/lang/en_us.json"))
            {
                if (input != null)
                    language = new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
            }
            catch (Exception ignored)
            {
            }
        }
        return language;
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
