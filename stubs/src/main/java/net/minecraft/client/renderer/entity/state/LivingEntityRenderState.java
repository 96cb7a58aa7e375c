// Stand-in for Minecraft's LivingEntityRenderState (with Fabric's render-state data): a living entity as drawn in one frame.
package net.minecraft.client.renderer.entity.state;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

import org.jspecify.annotations.Nullable;

public class LivingEntityRenderState {
    private final Map<RenderStateDataKey<?>, Object> data = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    public <T> void setData(RenderStateDataKey<T> key, @Nullable T value) {
        data.put(key, value);
    }
}
