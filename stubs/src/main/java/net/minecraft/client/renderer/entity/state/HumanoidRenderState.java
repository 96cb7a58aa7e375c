// Stand-in for Minecraft's HumanoidRenderState: a humanoid's pose for one frame.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
}
