// Stand-in for Fabric's ClientConfigurationNetworking: receivers for payloads the server sends while the client is configured.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> RECEIVERS =
            new ConcurrentHashMap<>();

    private ClientConfigurationNetworking() {
    }

    /**
     * Returns false, keeping the first handler, when the type already has one. The stand-in's
     * configuration phase sends the client nothing, so the handlers never run.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                ConfigurationPayloadHandler<T> handler) {
        // Fabric throws for a type absent from its payload registry; not here.
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver gets besides the payload. */
    public static final class Context {
        private Context() {
        }
    }
}
