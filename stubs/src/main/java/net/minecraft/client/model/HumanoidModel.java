// Stand-in for Minecraft's HumanoidModel: the head and arms the mod's mixin poses after setupAnim.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel {
    public final ModelPart head = new ModelPart();
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();

    /** Poses the parts for one frame; the stand-in has no vanilla animation, so the parts keep their rotation. */
    public void setupAnim(HumanoidRenderState state) {
    }
}
