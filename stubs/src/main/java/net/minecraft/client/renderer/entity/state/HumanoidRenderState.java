// Stand-in for Minecraft's HumanoidRenderState (with Fabric's render-state data): a humanoid's pose for one frame.
package net.minecraft.client.renderer.entity.state;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

import org.jspecify.annotations.Nullable;

public class HumanoidRenderState {
    public boolean isFallFlying;
    public boolean isVisuallySwimming;

    /** Nothing attaches data to render states in the stand-in. */
    public <T> @Nullable T getData(RenderStateDataKey<T> key) {
        return null;
    }
}
