/*
 * Lets code call ChunkMap's updateChunkTracking for a player by casting the ChunkMap;
 * ChunkMapMixin recentres that tracking on an active CCTV camera.
 */
package nl.zendelia.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapInvoker {

    /** Recomputes which chunks a player is tracking. */
    @Invoker("updateChunkTracking")
    void smartphone$updateChunkTracking(ServerPlayer player);
}
