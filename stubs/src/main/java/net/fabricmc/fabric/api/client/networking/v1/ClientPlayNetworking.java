// Stand-in for Fabric's ClientPlayNetworking: the client's payload receivers and its way to send payloads to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Returns false, keeping the first handler, when the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        // Fabric throws for a type absent from its payload registry; this stub does not check.
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the server we are connected to takes this payload type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = connection();
        return connection != null && connection.canSend(type);
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = connection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        connection.send(payload);
    }

    /**
     * Stand-in hook, called by {@link ClientPacketListener#handlePayload}: runs the receiver of the payload's
     * type on the client thread. Returns false when no receiver is registered for it.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload, Minecraft client) {
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, new Context(client));
        return true;
    }

    private static ClientPacketListener connection() {
        Minecraft client = Minecraft.getInstance();
        return client == null ? null : client.getConnection();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver gets besides the payload. */
    public static final class Context {
        private final Minecraft client;

        Context(Minecraft client) {
            this.client = client;
        }

        public Minecraft client() {
            return client;
        }

        public LocalPlayer player() {
            return client.player;
        }
    }
}
