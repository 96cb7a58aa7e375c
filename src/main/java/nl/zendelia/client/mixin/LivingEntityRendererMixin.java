package nl.zendelia.client.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import nl.zendelia.client.PhoneWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Puts the phone pose into the render state, where {@link HumanoidModelMixin} reads it. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {

    /** Set on every extraction, since the game reuses render states; null means no pose. */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL"))
    private void smartphone$phonePose(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
        // At the tail, so vanilla extraction is done first. A null pose still gets written, which
        // clears a pose left from the last entity that used this state.
        state.setData(PhoneWorld.POSE, PhoneWorld.poseFor(entity));
    }
}
