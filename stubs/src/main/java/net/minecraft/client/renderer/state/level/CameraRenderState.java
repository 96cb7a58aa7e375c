// Stand-in for Minecraft's CameraRenderState: the camera for one frame; the mod's renderers only pass it along.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
