// Stand-in for Fabric's ClientConfigurationNetworking: receivers for payloads the server sends while the client is configured.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> RECEIVERS =
            new ConcurrentHashMap<>();

    private ClientConfigurationNetworking() {
    }

    /** Returns false, keeping the first handler, when the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                ConfigurationPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The configuration types this client can receive; the server's canSend checks against these. */
    public static Set<CustomPacketPayload.Type<?>> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Stand-in hook: the host hands a decoded configuration payload to its receiver; false if there is none. */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload, Minecraft client) {
        ConfigurationPayloadHandler<CustomPacketPayload> handler =
                (ConfigurationPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, new Context(client));
        return true;
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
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
    }
}
