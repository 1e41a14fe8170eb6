// Stand-in for the host, written from this project's callers.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor
{
    /** The launcher runs the client and the server in one process, like single player. */
    private static final Dist DIST = Dist.CLIENT;

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun)
    {
        if (dist == DIST)
        {
            toRun.get().run();
        }
    }
}
