/*
 * Marker block with a "type" value from 0 to 15 and a VISIBLE flag, defaulting to type 0 and
 * visible. Its shape follows VISIBLE: a small centred cube while visible, and a different value
 * from Shapes otherwise.
 */
package elvinor.reccomplex.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LegacyGenericSpaceBlock extends Block {

    public static final IntegerProperty TYPE = IntegerProperty.m_61631_("type", 0, 15);
    public static final BooleanProperty VISIBLE = BooleanProperty.m_61465_("visible");
    /**
     * Box from 5 to 11 on every axis, a 6-unit cube centred in the block.
     */
    private static final VoxelShape AUTHORING_SHAPE = Block.m_49796_(5.0, 5.0, 5.0, 11.0, 11.0, 11.0);

    public LegacyGenericSpaceBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50375_).m_60955_().m_60910_());
        m_49959_(this.f_49792_.m_61090_().m_61124_(TYPE, 0).m_61124_(VISIBLE, true));
    }

    /**
     * Both properties must be declared here because the constructor's default state sets each of
     * them.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TYPE, VISIBLE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(VISIBLE) ? AUTHORING_SHAPE : Shapes.m_83040_();
    }
}
