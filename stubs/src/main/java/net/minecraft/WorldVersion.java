// Stand-in for the host, written from this project's callers.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion
{
    // getDataVersion
    DataVersion m_183476_();
}
