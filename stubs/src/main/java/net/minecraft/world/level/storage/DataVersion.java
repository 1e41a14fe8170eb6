// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.storage;

public class DataVersion
{
    private final int version;

    public DataVersion(int version)
    {
        this.version = version;
    }

    // getVersion
    public int m_193006_()
    {
        return version;
    }
}
