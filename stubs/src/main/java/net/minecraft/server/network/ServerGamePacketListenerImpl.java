// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's connection; keeps the payloads it was sent.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<CustomPacketPayload> payloads = new ArrayList<>();

    /** The server is reached through the player; the parameter keeps the game's constructor shape. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Vanilla packets (sounds, particles, titles) have no effect in the stand-in. */
    public void send(Packet<?> packet) {
    }

    /** Clientbound payloads sent to this player, each already through its codec, in order. */
    public List<CustomPacketPayload> payloads() {
        return payloads;
    }
}
