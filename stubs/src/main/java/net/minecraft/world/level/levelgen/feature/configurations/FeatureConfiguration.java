// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration
{
}
