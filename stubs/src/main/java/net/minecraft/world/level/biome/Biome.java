// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/**
 * A biome's climate and features; its id and tags are on its registry holder.
 */
public class Biome
{
    private final float temperature;
    private final BiomeGenerationSettings generationSettings;

    public Biome(float temperature, BiomeGenerationSettings generationSettings)
    {
        this.temperature = temperature;
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings m_47536_()
    {
        return generationSettings;
    }

    /**
     * Cold enough for snow: the temperature, lowered by 0.05 for every 40 blocks above y 80, is
     * below 0.15.
     */
    public boolean m_198904_(BlockPos pos)
    {
        float heightCooling = Math.max(0, pos.m_123342_() - 80) * 0.05F / 40.0F;
        return temperature - heightCooling < 0.15F;
    }
}
