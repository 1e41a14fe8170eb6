// Stand-in for the host, written from this project's callers.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * The mods are those named in the META-INF/mods.toml files on the classpath, each file's root
 * holding that mod's resources, plus the host itself (minecraft, forge).
 */
public class ModList
{
    private static ModList instance;

    private final Map<String, Path> modRoots = new HashMap<>();

    private ModList()
    {
        try
        {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/mods.toml")))
            {
                Path root = Path.of(url.toURI()).getParent().getParent();
                try (InputStream in = url.openStream())
                {
                    List<Config> mods = TomlFormat.instance().createParser().parse(in).get("mods");
                    for (Config mod : mods)
                    {
                        modRoots.put(mod.get("modId"), root);
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (URISyntaxException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized ModList get()
    {
        if (instance == null)
        {
            instance = new ModList();
        }
        return instance;
    }

    public boolean isLoaded(String modId)
    {
        return modId.equals("minecraft") || modId.equals("forge") || modRoots.containsKey(modId);
    }

    /** Null for a mod that is not loaded. */
    public IModFileInfo getModFileById(String modId)
    {
        Path root = modRoots.get(modId);
        return root == null ? null : () -> names -> root.resolve(String.join("/", names));
    }
}
