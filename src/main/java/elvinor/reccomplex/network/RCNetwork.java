/*
 * Sets up one Forge SimpleChannel, registers eight message types on it with fixed ids and
 * directions, and provides the send helpers and receiving handlers for them. register has to run
 * before messages are sent or received, because only registered classes can be encoded and
 * decoded; repeat calls return immediately. Server-to-client sends target one ServerPlayer,
 * client-to-server sends go to the connected server, and every handler runs on the receiving
 * side's main thread. Browser messages go to client hooks on the client, and to
 * LegacyBrowserNetworkHandler together with the sending player on the server.
 */
package elvinor.reccomplex.network;

import elvinor.reccomplex.client.LegacyOperationPreviewClientState;
import elvinor.reccomplex.client.LegacySelectionClientState;
import elvinor.reccomplex.client.RCBrowserClientHooks;
import elvinor.reccomplex.commands.LegacyBrowserNetworkHandler;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RCNetwork {
    /**
     * The channel accepts a peer only when the peer reports a version string equal to this one. If
     * ids or wire formats change and this string stays the same, builds that disagree can still
     * connect and misread each other's packets.
     */
    private static final String PROTOCOL_VERSION = "9";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("reccomplex", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );
    /**
     * Set only after all eight messages are added, so a second register call does not add the same
     * ids again.
     */
    private static boolean registered;

    private RCNetwork() {}

    public static void register() {
        if (registered) return;

        // Ids 0 to 7 identify each message on the wire and must match on client and server.
        // consumerMainThread runs the handler on the main game thread, so handlers can touch game
        // state directly.
        CHANNEL.messageBuilder(SelectionSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(SelectionSyncMessage::encode)
            .decoder(SelectionSyncMessage::decode)
            .consumerMainThread((message, context) -> LegacySelectionClientState.set(message))
            .add();
        // Client-to-server message; its handler takes the sending player from the context.
        CHANNEL.messageBuilder(FloatingSelectorRangeMessage.class, 1, NetworkDirection.PLAY_TO_SERVER)
            .encoder(FloatingSelectorRangeMessage::encode)
            .decoder(FloatingSelectorRangeMessage::decode)
            .consumerMainThread(RCNetwork::handleFloatingSelectorRange)
            .add();
        // Like the selection message, the received preview is handed to the client state holder's
        // set method.
        CHANNEL.messageBuilder(OperationPreviewSyncMessage.class, 2, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(OperationPreviewSyncMessage::encode)
            .decoder(OperationPreviewSyncMessage::decode)
            .consumerMainThread((message, context) -> LegacyOperationPreviewClientState.set(message))
            .add();
        CHANNEL.messageBuilder(BrowserOpenMessage.class, 3, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(BrowserOpenMessage::encode)
            .decoder(BrowserOpenMessage::decode)
            .consumerMainThread(RCNetwork::handleBrowserOpen)
            .add();
        CHANNEL.messageBuilder(BrowserRequestMessage.class, 4, NetworkDirection.PLAY_TO_SERVER)
            .encoder(BrowserRequestMessage::encode)
            .decoder(BrowserRequestMessage::decode)
            .consumerMainThread(RCNetwork::handleBrowserRequest)
            .add();
        CHANNEL.messageBuilder(BrowserResponseMessage.class, 5, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(BrowserResponseMessage::encode)
            .decoder(BrowserResponseMessage::decode)
            .consumerMainThread(RCNetwork::handleBrowserResponse)
            .add();
        CHANNEL.messageBuilder(BrowserActionMessage.class, 6, NetworkDirection.PLAY_TO_SERVER)
            .encoder(BrowserActionMessage::encode)
            .decoder(BrowserActionMessage::decode)
            .consumerMainThread(RCNetwork::handleBrowserAction)
            .add();
        CHANNEL.messageBuilder(BrowserStatusMessage.class, 7, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(BrowserStatusMessage::encode)
            .decoder(BrowserStatusMessage::decode)
            .consumerMainThread(RCNetwork::handleBrowserStatus)
            .add();

        registered = true;
    }

    public static void sendSelection(ServerPlayer player, SelectionSyncMessage message) {
        // PacketDistributor.PLAYER delivers the message only to this player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendOperationPreview(ServerPlayer player, OperationPreviewSyncMessage message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendFloatingSelectorRange(FloatingSelectorRangeMessage message) {
        // sendToServer goes through the client's own connection, so this is for use on the client
        // side.
        CHANNEL.sendToServer(message);
    }

    public static void sendOpenBrowser(ServerPlayer player) {
        // The message is built with no arguments; on arrival the client runs
        // RCBrowserClientHooks.openBrowser.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BrowserOpenMessage());
    }

    public static void sendBrowserRequest(BrowserRequestMessage message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendBrowserResponse(ServerPlayer player, BrowserResponseMessage message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendBrowserAction(BrowserActionMessage message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendBrowserStatus(ServerPlayer player, BrowserStatusMessage message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    private static void handleFloatingSelectorRange(FloatingSelectorRangeMessage message, Supplier<NetworkEvent.Context> context) {
        // For client-to-server messages getSender gives the player whose connection delivered the
        // packet, and the handler acts for that player.
        FloatingSelectorRangeMessage.handle(message, context.get().getSender());
    }

    private static void handleBrowserRequest(BrowserRequestMessage message, Supplier<NetworkEvent.Context> context) {
        LegacyBrowserNetworkHandler.handleRequest(message, context.get().getSender());
    }

    private static void handleBrowserOpen(BrowserOpenMessage message, Supplier<NetworkEvent.Context> context) {
        // DistExecutor runs the inner lambda only on the client distribution, so a dedicated
        // server never calls into RCBrowserClientHooks. The nested supplier keeps that reference
        // out of the outer lambda.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RCBrowserClientHooks.openBrowser());
    }

    private static void handleBrowserResponse(BrowserResponseMessage message, Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RCBrowserClientHooks.handleResponse(message));
    }

    private static void handleBrowserAction(BrowserActionMessage message, Supplier<NetworkEvent.Context> context) {
        // Actions, like browser requests, are resolved on the server against the sending player.
        LegacyBrowserNetworkHandler.handleAction(message, context.get().getSender());
    }

    private static void handleBrowserStatus(BrowserStatusMessage message, Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RCBrowserClientHooks.handleStatus(message));
    }
}
