// Stand-in for the host, written from this project's callers.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

// "x y z"; "~" or "~n" is relative to the source's position.
public class BlockPosArgument implements ArgumentType<Coordinates>
{
    // blockPos
    public static BlockPosArgument m_118239_()
    {
        return new BlockPosArgument();
    }

    // getBlockPos
    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name)
    {
        return context.getArgument(name, Coordinates.class).m_119568_(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++)
        {
            if (i > 0)
            {
                if (!reader.canRead() || reader.peek() != ' ')
                {
                    reader.setCursor(start);
                    throw reader.error("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            if (!reader.canRead())
                throw reader.error("Expected integer");
            // A '^' (local coordinates) is not recognised here, so it fails as "Expected integer".
            // The game parses '^' coordinates relative to the source's facing.
            relative[i] = reader.peek() == '~';
            if (relative[i])
            {
                reader.skip();
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
            }
            else
                values[i] = reader.readInt();
        }
        return source ->
        {
            Vec3 origin = source.m_81371_();
            return BlockPos.m_274446_(new Vec3(
                    relative[0] ? origin.f_82479_ + values[0] : values[0],
                    relative[1] ? origin.f_82480_ + values[1] : values[1],
                    relative[2] ? origin.f_82481_ + values[2] : values[2]));
        };
    }
}
