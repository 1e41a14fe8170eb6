/*
 * Placement contract in which both default overloads lead to the abstract target-based place. The
 * shorter overload adds compatibility settings, and the other wraps the level as a server target,
 * so implementers write only the abstract method. PlacementResult holds the per-category counts of
 * a placement.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface LegacyStructurePlacer {
    default PlacementResult place(LegacyStructure structure, ServerLevel level, BlockPos origin, LegacyConversionReport report) {
        return place(structure, level, origin, LegacyPlacementSettings.compatibility(), report);
    }

    default PlacementResult place(LegacyStructure structure, ServerLevel level, BlockPos origin, LegacyPlacementSettings settings, LegacyConversionReport report) {
        return place(structure, LegacyPlacementTarget.server(level), origin, settings, report);
    }

    PlacementResult place(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin, LegacyPlacementSettings settings, LegacyConversionReport report);

    record PlacementResult(int blocksPlaced, int airBlocksPlaced, int missingBlocksReplaced, int blocksSkipped,
                           int blockEntitiesApplied, int blockEntitiesSkipped, int entitiesPlaced,
                           int entitiesSkipped, int corruptedEntitiesSkipped, int placeholdersPreserved,
                           int airCleared, int naturalBlocksFilled, int internalMarkersSkipped,
                           int ruinedBlocksSkipped,
                           int ruinsFallingBlocks, int ruinsFallenBlocks, int ruinsFallSkipped,
                           int ruinsErodedBlocks, int ruinsDecorationsPlaced, int ruinsAttachmentsRemoved) {
        /**
         * Adds each counter field by field, so the results of several placements combine into one
         * total.
         */
        public PlacementResult plus(PlacementResult other) {
            return new PlacementResult(blocksPlaced + other.blocksPlaced, airBlocksPlaced + other.airBlocksPlaced, missingBlocksReplaced + other.missingBlocksReplaced,
                    blocksSkipped + other.blocksSkipped, blockEntitiesApplied + other.blockEntitiesApplied, blockEntitiesSkipped + other.blockEntitiesSkipped,
                    entitiesPlaced + other.entitiesPlaced, entitiesSkipped + other.entitiesSkipped,
                    corruptedEntitiesSkipped + other.corruptedEntitiesSkipped, placeholdersPreserved + other.placeholdersPreserved,
                    airCleared + other.airCleared, naturalBlocksFilled + other.naturalBlocksFilled, internalMarkersSkipped + other.internalMarkersSkipped,
                    ruinedBlocksSkipped + other.ruinedBlocksSkipped, ruinsFallingBlocks + other.ruinsFallingBlocks,
                    ruinsFallenBlocks + other.ruinsFallenBlocks, ruinsFallSkipped + other.ruinsFallSkipped,
                    ruinsErodedBlocks + other.ruinsErodedBlocks, ruinsDecorationsPlaced + other.ruinsDecorationsPlaced,
                    ruinsAttachmentsRemoved + other.ruinsAttachmentsRemoved);
        }

        /**
         * All twenty counters are zero, which also makes this the neutral value for plus.
         */
        public static PlacementResult notImplemented() {
            return new PlacementResult(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }
}
