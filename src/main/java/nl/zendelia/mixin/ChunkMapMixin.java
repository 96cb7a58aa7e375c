package nl.zendelia.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import nl.zendelia.cctv.CctvService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While a player has a CCTV session in their current level, chunk tracking is centred
 * on the camera's chunk instead of the player's, and the player's view distance is
 * capped to the camera's view radius.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {

    @ModifyExpressionValue(method = "updateChunkTracking", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;chunkPosition()Lnet/minecraft/world/level/ChunkPos;"))
    private ChunkPos smartphone$cctvCenter(ChunkPos original, @Local(argsOnly = true) ServerPlayer player) {
        CctvService.Session session = CctvService.session(player);
        // The camera chunk is used only when the session is in the player's current level;
        // otherwise the player's own chunk is kept.
        return session != null && session.level() == player.level() ? session.chunk() : original;
    }

    @ModifyReturnValue(method = "getPlayerViewDistance", at = @At("RETURN"))
    private int smartphone$cctvDistance(int original, @Local(argsOnly = true) ServerPlayer player) {
        // Only lowers the distance, never raises it; any session counts, unlike the centre check,
        // which also compares levels.
        return CctvService.session(player) == null ? original : Math.min(original, CctvService.viewRadius());
    }
}
