// Stand-in for Fabric's ServerConfigurationNetworking: what a joining client can receive during configuration.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private ServerConfigurationNetworking() {
    }

    /** A client with this build of the mod declares every registered type; a vanilla client declares none. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.isModdedClient() && PayloadTypeRegistry.clientboundConfiguration().has(type);
    }
}
