// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Takes no skull type, unlike the real constructor, which takes one along with the properties.
 */
public class SkullBlock extends BaseEntityBlock
{
    public static final IntegerProperty f_56314_ = BlockStateProperties.f_61390_;

    public SkullBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_56314_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        return new SkullBlockEntity(pos, state);
    }
}
