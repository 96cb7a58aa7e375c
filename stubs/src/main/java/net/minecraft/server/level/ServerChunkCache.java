// Stand-in for Minecraft's ServerChunkCache: loaded chunks of a server level and the tickets that keep them loaded.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    /** One ticket: its type, centre chunk and radius in chunks. */
    private record Ticket(TicketType type, ChunkPos pos, int radius) {}

    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Set<Ticket> tickets = new HashSet<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap();
    }

    /** The chunk if it is loaded right now, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.chunkNow(x, z);
    }

    /** Adds a ticket and loads the chunks within {@code radius} of its centre. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunk(pos.x() + dx, pos.z() + dz);
            }
        }
    }

    /** Chunks stay loaded after their ticket goes: the stand-in never unloads chunks. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    /** Stand-in hook for tests: whether such a ticket is held. */
    public boolean hasTicket(TicketType type, ChunkPos pos, int radius) {
        return tickets.contains(new Ticket(type, pos, radius));
    }
}
