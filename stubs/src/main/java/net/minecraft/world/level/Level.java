// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only the client-side flag, which the real Level constructor sets among many other
 * arguments.
 */
public abstract class Level implements LevelAccessor
{
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    // isClientSide
    public final boolean f_46443_;

    protected Level(boolean isClientSide)
    {
        this.f_46443_ = isClientSide;
    }
}
