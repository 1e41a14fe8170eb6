// Stand-in for the host, written from this project's callers.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block implements EntityBlock
{
    protected BaseEntityBlock(Properties properties)
    {
        super(properties);
    }
}
