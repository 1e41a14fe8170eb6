// Stand-in for the host, written from this project's callers.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile
{
    /** The path of a resource inside the mod's file (it need not exist). */
    Path findResource(String... pathName);
}
