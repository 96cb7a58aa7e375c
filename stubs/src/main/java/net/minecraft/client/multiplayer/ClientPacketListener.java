// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server, with the player list it was sent.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final ServerConnection server;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(ServerConnection server) {
        this.server = server;
    }

    public boolean canSend(CustomPacketPayload.Type<?> type) {
        return server.canReceive(type);
    }

    public void send(CustomPacketPayload payload) {
        server.send(payload);
    }

    /** The client clicked a button of its open menu. */
    public void sendMenuButtonClick(int containerId, int buttonId) {
        server.clickMenuButton(containerId, buttonId);
    }

    /** The client closed its open menu. */
    public void sendContainerClose(int containerId) {
        server.closeContainer(containerId);
    }

    /** A decoded payload from the server, handed to its registered receiver; false if the client has none. */
    public boolean handlePayload(CustomPacketPayload payload) {
        return ClientPlayNetworking.receive(payload, Minecraft.getInstance());
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    /** The server told the client that a player joined. */
    public void addPlayer(GameProfile profile) {
        players.put(profile.id(), new PlayerInfo(profile));
    }

    /** What the client sends to the server; the host implements it (encoding payloads on the way). */
    public interface ServerConnection {
        /** Whether the server announced that it takes this payload type. */
        boolean canReceive(CustomPacketPayload.Type<?> type);

        void send(CustomPacketPayload payload);

        void clickMenuButton(int containerId, int buttonId);

        void closeContainer(int containerId);
    }
}
