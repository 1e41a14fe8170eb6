// Stand-in for the host, written from this project's callers.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

/** Posted before a sapling grows; a DENY result stops the tree. */
public class SaplingGrowTreeEvent extends Event
{
    private final LevelAccessor level;
    private final RandomSource randomSource;
    private final BlockPos pos;

    public SaplingGrowTreeEvent(LevelAccessor level, RandomSource randomSource, BlockPos pos)
    {
        this.level = level;
        this.randomSource = randomSource;
        this.pos = pos;
    }

    public LevelAccessor getLevel()
    {
        return level;
    }

    public RandomSource getRandomSource()
    {
        return randomSource;
    }

    public BlockPos getPos()
    {
        return pos;
    }
}
