// Stand-in for the host, written from this project's callers.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo
{
    IModFile getFile();
}
