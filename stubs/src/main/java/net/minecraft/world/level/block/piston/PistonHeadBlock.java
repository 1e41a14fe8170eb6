// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.PistonType;

public class PistonHeadBlock extends Block
{
    public static final EnumProperty<PistonType> f_60235_ = EnumProperty.m_61587_("type", PistonType.class);

    public PistonHeadBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        // Minecraft also adds a "short" property, which this stub lacks.
        builder.m_61104_(BlockStateProperties.f_61372_, f_60235_);
    }
}
