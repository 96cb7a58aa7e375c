// Stand-in for Minecraft's HumanoidRenderState (with Fabric's render-state data): a humanoid's pose for one frame.
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

import org.jspecify.annotations.Nullable;

public class HumanoidRenderState {
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    public <T> void setData(RenderStateDataKey<T> key, @Nullable T value) {
        data.put(key, value);
    }
}
