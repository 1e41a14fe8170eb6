// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings
{
    private final List<HolderSet<PlacedFeature>> features;

    /**
     * One set of placed features per generation step, in step order.
     */
    public BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features)
    {
        this.features = features;
    }

    public List<HolderSet<PlacedFeature>> m_47818_()
    {
        return features;
    }
}
