// Stand-in for the host, written from this project's callers.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Whom a client-bound message goes to. */
public class PacketDistributor<T>
{
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> target)
    {
        return new PacketTarget(target.get());
    }

    public record PacketTarget(Object target)
    {
    }
}
