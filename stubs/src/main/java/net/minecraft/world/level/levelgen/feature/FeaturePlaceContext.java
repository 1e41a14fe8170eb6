// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Only level and origin; the game's context also holds config, random and generator.
 */
public class FeaturePlaceContext<FC extends FeatureConfiguration>
{
    private final WorldGenLevel level;
    private final BlockPos origin;

    public FeaturePlaceContext(WorldGenLevel level, BlockPos origin)
    {
        this.level = level;
        this.origin = origin;
    }

    public WorldGenLevel m_159774_()
    {
        return level;
    }

    public BlockPos m_159777_()
    {
        return origin;
    }
}
