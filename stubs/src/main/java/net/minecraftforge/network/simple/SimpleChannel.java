// Stand-in for the host, written from this project's callers.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server and client share the process (single player): a message is written to bytes, read back
 * on the other side and handled there at once.
 */
public class SimpleChannel
{
    private final Map<Class<?>, MessageBuilder<?>> messages = new HashMap<>();

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction)
    {
        // The id and direction are ignored here, while Forge writes the id as each message's
        // discriminator and checks the direction.
        return new MessageBuilder<>(type);
    }

    /** Client-bound: reaches the client when the target is its player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message)
    {
        if (target.target() == Minecraft.m_91087_().serverPlayer)
        {
            deliver(message, null);
        }
    }

    /** Server-bound: handled with the client's player as the sender. */
    public <M> void sendToServer(M message)
    {
        deliver(message, Minecraft.m_91087_().serverPlayer);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, ServerPlayer sender)
    {
        MessageBuilder<M> builder = (MessageBuilder<M>) messages.get(message.getClass());
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        builder.encoder.accept(message, buffer);
        M received = builder.decoder.apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        // The handler runs at once on the calling thread, while Forge's consumerMainThread queues
        // it on the main thread.
        builder.consumer.accept(received, () -> context);
    }

    public class MessageBuilder<M>
    {
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(Class<M> type)
        {
            this.type = type;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder)
        {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder)
        {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer)
        {
            this.consumer = consumer;
            return this;
        }

        public void add()
        {
            messages.put(type, this);
        }
    }
}
