// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: a joining connection before play starts.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;

public class ServerConfigurationPacketListenerImpl {
    private final boolean moddedClient;
    private Component refusal;

    /** A modded client has this build of the mod, so it can receive every registered clientbound type. */
    public ServerConfigurationPacketListenerImpl(boolean moddedClient) {
        this.moddedClient = moddedClient;
    }

    public boolean isModdedClient() {
        return moddedClient;
    }

    /**
     * Only records the reason; the game closes the connection.
     */
    public void disconnect(Component reason) {
        refusal = reason;
    }

    /** The reason the connection was refused, or null while it may go on to play. */
    public Component refusal() {
        return refusal;
    }
}
