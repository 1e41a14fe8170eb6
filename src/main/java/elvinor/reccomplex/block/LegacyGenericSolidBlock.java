/*
 * Plain solid block that carries a "type" state value from 0 to 15, which defaults to 0.
 */
package elvinor.reccomplex.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class LegacyGenericSolidBlock extends Block {

    public static final IntegerProperty TYPE = IntegerProperty.m_61631_("type", 0, 15);

    public LegacyGenericSolidBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50375_));
        m_49959_(this.f_49792_.m_61090_().m_61124_(TYPE, 0));
    }

    /**
     * TYPE has to be declared here for the default state set in the constructor to carry a value
     * for it.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TYPE);
    }
}
