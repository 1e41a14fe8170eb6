// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends CrossCollisionBlock
{
    public IronBarsBlock(Properties properties)
    {
        super(properties);
    }

    /**
     * Whether bars connect to the neighbour: to other bars and walls, and to any sturdy face.
     */
    public final boolean m_54217_(BlockState neighborState, boolean sturdyFace)
    {
        return sturdyFace || neighborState.m_60734_() instanceof IronBarsBlock || neighborState.m_60734_() instanceof WallBlock;
    }
}
