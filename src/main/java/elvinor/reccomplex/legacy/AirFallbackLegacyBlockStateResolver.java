/*
 * Records every requested block as missing in the report and returns the fallback built from
 * unknownBlockFallback(), whatever the id, metadata or state.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public final class AirFallbackLegacyBlockStateResolver implements LegacyBlockStateResolver
{
    @Override
    public ResolvedBlockState resolve(String legacyBlockId, int legacyMetadata, Optional<CompoundTag> legacyState, LegacyConversionReport report)
    {
        report.recordMissingBlock(legacyBlockId, legacyMetadata, "no 1.12.2 to 1.20.1 blockstate mapping is implemented yet; using minecraft:air");
        return ResolvedBlockState.fallback(unknownBlockFallback());
    }
}
