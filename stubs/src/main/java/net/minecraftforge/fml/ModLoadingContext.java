// Stand-in for the host, written from this project's callers.
package net.minecraftforge.fml;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext
{
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();
    private String activeModId;

    public static ModLoadingContext get()
    {
        return INSTANCE;
    }

    /** Launcher hook: constructs a @Mod class, which registers its parts from its constructor. */
    public Object constructMod(Class<?> modClass) throws ReflectiveOperationException
    {
        activeModId = modClass.getAnnotation(Mod.class).value();
        try
        {
            return modClass.getDeclaredConstructor().newInstance();
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof RuntimeException runtime)
            {
                throw runtime;
            }
            throw e;
        }
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec)
    {
        configs.add(new ModConfig(type, spec, activeModId));
    }

    /** Launcher hook: writes each registered config file with its defaults if absent, then reads it. */
    public void loadConfigs()
    {
        for (ModConfig config : configs)
        {
            config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        }
    }
}
