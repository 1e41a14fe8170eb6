// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * A feature placed once at the origin it is given (no placement modifiers). Vanilla features the
 * stand-in does not build have none and place nothing.
 */
public class PlacedFeature
{
    private final Feature<?> feature;

    public PlacedFeature(Feature<?> feature)
    {
        this.feature = feature;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean m_226357_(WorldGenLevel level, BlockPos origin)
    {
        return feature != null && ((Feature) feature).m_142674_(new FeaturePlaceContext<>(level, origin));
    }
}
