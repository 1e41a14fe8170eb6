// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BannerBlock extends BaseEntityBlock
{
    public static final IntegerProperty f_49007_ = BlockStateProperties.f_61390_;
    private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);

    /**
     * Here the colour lives only in the static map; Minecraft's banner also keeps it on the block,
     * with a getter this stub lacks.
     */
    public BannerBlock(DyeColor color, Properties properties)
    {
        super(properties);
        BY_COLOR.put(color, this);
    }

    /**
     * The standing banner of the given colour.
     */
    public static Block m_49014_(DyeColor color)
    {
        return BY_COLOR.getOrDefault(color, Blocks.f_50414_);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(f_49007_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state)
    {
        return new BannerBlockEntity(pos, state);
    }
}
