/*
 * Re-poses a humanoid model after the vanilla animation has run, using a phone pose read from the
 * render state. With no pose, or while swimming or fall-flying, the vanilla pose is kept. A use
 * value of 2 raises both arms forward to follow the head. Otherwise only the holding arm comes up,
 * the free arm's swing is damped and the head is kept pitched down.
 */
package nl.zendelia.client.mixin;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;

import nl.zendelia.client.PhoneWorld;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses the arms and head of a player who is holding a phone. */
@Mixin(HumanoidModel.class)
public class HumanoidModelMixin {
    @Shadow @Final public ModelPart head;
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;

    /**
     * Running at TAIL means these assignments overwrite whatever setupAnim computed earlier in the
     * same call.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void smartphone$phonePose(HumanoidRenderState state, CallbackInfo ci) {
        PhoneWorld.Pose pose = state.getData(PhoneWorld.POSE);
        if (pose == null || state.isVisuallySwimming || state.isFallFlying) return;
        // Any arm other than RIGHT, including a null arm, is treated as the left arm.
        boolean right = pose.arm() == HumanoidArm.RIGHT;
        ModelPart holding = right ? rightArm : leftArm;
        ModelPart other = right ? leftArm : rightArm;

        if (pose.use() == 2) {
            // Both arms raised in front, following the head's rotation.
            float x = head.xRot - 1.65F;
            rightArm.xRot = x;
            leftArm.xRot = x;
            // The base spread of -0.42 and 0.42 angles the two arms toward each other before the
            // head's yaw is added.
            rightArm.yRot = -0.42F + head.yRot;
            leftArm.yRot = 0.42F + head.yRot;
            rightArm.zRot = 0.0F;
            leftArm.zRot = 0.0F;
            return;
        }

        // Only 30% of the head pitch reaches the arm. For example, head.xRot 0.5 gives a holding
        // arm xRot of -1.05 + 0.15 = -0.90.
        float pitch = head.xRot * 0.30F;
        holding.xRot = -1.05F + pitch;
        holding.yRot = right ? -0.35F : 0.35F;
        holding.zRot = 0.0F;
        // The free arm keeps half of its vanilla swing.
        other.xRot *= 0.5F;
        // This runs after the head pitch has already been read above, so the arm uses the
        // unclamped value while the head is floored at 0.35.
        head.xRot = Math.max(head.xRot, 0.35F);
    }
}
