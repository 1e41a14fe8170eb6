// Stand-in for the host, written from this project's callers.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public interface Coordinates
{
    // getBlockPos
    BlockPos m_119568_(CommandSourceStack source);
}
