// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.material;

/**
 * The fluid in a block: water and lava blocks hold one, every other block holds none.
 */
public class FluidState
{
    private final boolean empty;

    public FluidState(boolean empty)
    {
        this.empty = empty;
    }

    public boolean m_76178_()
    {
        return empty;
    }
}
