// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

/**
 * The configuration of a feature that takes none.
 */
public class NoneFeatureConfiguration implements FeatureConfiguration
{
    // CODEC: the stand-in reads no configuration, so the codec only names the type
    public static final Codec<NoneFeatureConfiguration> f_67815_ = new Codec<>()
    {
    };
}
