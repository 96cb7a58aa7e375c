package nl.zendelia.mixin;

import java.util.Set;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.parkour.ParkourService;

import org.spongepowered.asm.mixin.Mixin;

/** Tells parkour about a player's teleport, so that a foreign one can cancel a running run. */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {

    /**
     * Wraps the whole teleport, so the target is where the player ended up, also when /tp passed
     * relative coordinates as offsets.
     */
    @WrapMethod(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z")
    private boolean smartphone$teleport(ServerLevel level, double x, double y, double z, Set<?> relative,
                                        float yRot, float xRot, boolean resetCamera, Operation<Boolean> original) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // Read before the teleport, so it is the position the player left.
        Vec3 from = player.position();
        // Runs the teleport itself with the arguments unchanged.
        boolean moved = original.call(level, x, y, z, relative, yRot, xRot, resetCamera);
        // Runs even when the teleport fails; then from and the new position may be the same.
        ParkourService.onTeleport(player, from, player.position());
        return moved;
    }
}
