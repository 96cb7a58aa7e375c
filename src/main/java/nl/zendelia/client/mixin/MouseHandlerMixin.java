package nl.zendelia.client.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import nl.zendelia.client.CameraMode;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In camera mode, with no screen open, the mouse works the camera instead of the hand and the hotbar. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    /** A left click is the shutter and goes no further: no attack, no block breaking. */
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void smartphone$shutter(long window, MouseButtonInfo button, int action, CallbackInfo ci) {
        // Only the left button is taken, and only with no screen open; other buttons pass through.
        if (button.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && CameraMode.active()
                && Minecraft.getInstance().gui.screen() == null) {
            // Only a press fires the shutter, but the release is cancelled too, so the game never
            // sees half a click.
            if (action == GLFW.GLFW_PRESS) CameraMode.shutter();
            ci.cancel();
        }
    }

    /** The wheel zooms the camera and leaves the hotbar slot alone. */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void smartphone$zoom(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (CameraMode.active() && Minecraft.getInstance().gui.screen() == null) {
            // Only the vertical wheel offset zooms; the horizontal one is dropped with the cancel.
            CameraMode.scroll(yOffset);
            ci.cancel();
        }
    }
}
