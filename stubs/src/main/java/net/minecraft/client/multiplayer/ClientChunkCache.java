// Stand-in for Minecraft's ClientChunkCache: which chunks the client has been sent.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunkLoaded(chunkX, chunkZ);
    }
}
