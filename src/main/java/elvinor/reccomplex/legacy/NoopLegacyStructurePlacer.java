/*
 * Stands in as a structure placer that never places anything. Every call records an unresolved
 * note in the report and returns a not-implemented result.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;

public final class NoopLegacyStructurePlacer implements LegacyStructurePlacer
{
    @Override
    public PlacementResult place(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin, LegacyPlacementSettings settings, LegacyConversionReport report)
    {
        report.recordUnresolvedNbt(structure.id(), "manual legacy placement is disabled for this placer");
        return PlacementResult.notImplemented();
    }
}
