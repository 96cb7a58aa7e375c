// Stand-in for Minecraft's MultiPlayerGameMode: the player's actions that the client forwards to the server.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** The server's copy of the open menu handles the click. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.sendMenuButtonClick(containerId, buttonId);
    }
}
