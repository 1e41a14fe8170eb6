/*
 * Block backed by a LegacyScriptBlockEntity that holds one legacy script. On the server, a
 * neighbour change is passed to that entity with a fixed delay. The callback that takes a
 * ServerLevel and a RandomSource then runs the entity's redstone trigger.
 */
package elvinor.reccomplex.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyScriptBlock extends BaseEntityBlock {

    /**
     * Delay handed to LegacyScriptBlockEntity.onNeighborChanged, which passes it to the level
     * together with this block.
     */
    private static final int LEGACY_REDSTONE_DELAY_TICKS = 4;

    public LegacyScriptBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60999_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LegacyScriptBlockEntity(pos, state);
    }

    /**
     * BaseEntityBlock defaults to an invisible render shape, so MODEL is returned to have the
     * block's model drawn.
     */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        // Client levels and positions without a script entity are ignored.
        if (level instanceof ServerLevel serverLevel && level.m_7702_(pos) instanceof LegacyScriptBlockEntity script) {
            script.onNeighborChanged(serverLevel, LEGACY_REDSTONE_DELAY_TICKS);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.m_7702_(pos) instanceof LegacyScriptBlockEntity script) {
            script.executeScheduledRedstoneTrigger(level);
        }
    }
}
