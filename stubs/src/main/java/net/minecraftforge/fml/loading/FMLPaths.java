// Stand-in for the host, written from this project's callers.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths
{
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Path.of("run");

    /** Launcher hook: the game folder (the config folder is its config/). */
    public static void setGameDir(Path dir)
    {
        gameDir = dir;
    }

    public Path get()
    {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
