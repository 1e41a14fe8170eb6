/*
 * Contract for turning a legacy block id, its metadata and optional block NBT into a modern state,
 * recording problems in the report. ResolvedBlockState flags whether the result is a fallback
 * rather than a conversion.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface LegacyBlockStateResolver
{
    ResolvedBlockState resolve(String legacyId, int metadata, Optional<CompoundTag> blockNbt, LegacyConversionReport report);

    default BlockState unknownBlockFallback()
    {
        return Blocks.f_50016_.m_49966_();
    }

    record ResolvedBlockState(BlockState state, boolean fallback)
    {
        /**
         * converted sets fallback to false and fallback sets it to true.
         */
        public static ResolvedBlockState converted(BlockState state)
        {
            return new ResolvedBlockState(state, false);
        }

        public static ResolvedBlockState fallback(BlockState state)
        {
            return new ResolvedBlockState(state, true);
        }
    }
}
