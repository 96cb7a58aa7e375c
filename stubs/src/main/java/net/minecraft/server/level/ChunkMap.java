// Stand-in for Minecraft's ChunkMap: decides which chunks each player is sent. The stand-in sends no chunks.
package net.minecraft.server.level;

import nl.zendelia.mixin.ChunkMapInvoker;

/** Implements the mod's invoker mixin, as the Mixin transformer makes the game class do. */
public class ChunkMap implements ChunkMapInvoker {
    /** Called when a player moved: in the game, chunk tracking follows the player. */
    public void move(ServerPlayer player) {
        updateChunkTracking(player);
    }

    /** The client mirrors every block of the level, so there is no per-player chunk set to update. */
    private void updateChunkTracking(ServerPlayer player) {
    }

    @Override
    public void smartphone$updateChunkTracking(ServerPlayer player) {
        updateChunkTracking(player);
    }
}
