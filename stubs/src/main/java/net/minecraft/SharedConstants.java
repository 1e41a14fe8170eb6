// Stand-in for the host, written from this project's callers.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants
{
    private static final WorldVersion VERSION = () -> new DataVersion(3465);

    // getCurrentVersion: 1.20.1
    public static WorldVersion m_183709_()
    {
        return VERSION;
    }
}
