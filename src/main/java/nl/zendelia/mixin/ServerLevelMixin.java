package nl.zendelia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import nl.zendelia.cctv.CctvRecorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every block state change in a server level to the CCTV recorder, so replays hold it. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    /** The game calls this from setBlock with the state before and the state after. */
    @Inject(method = "onBlockStateChange", at = @At("HEAD"))
    private void smartphone$recordBlockChange(BlockPos pos, BlockState old, BlockState now, CallbackInfo ci) {
        // At the head, so the change is recorded before the game handles it. The cast through
        // Object is how a mixin reaches its target.
        CctvRecorder.blockChanged((ServerLevel) (Object) this, pos, old, now);
    }
}
