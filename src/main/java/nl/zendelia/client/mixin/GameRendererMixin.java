package nl.zendelia.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.GameRenderer;

import nl.zendelia.client.CameraMode;
import nl.zendelia.client.cctv.CctvView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Narrows the rendered field of view by the phone camera's and the CCTV view's zoom. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /** Both factors are 1 while their mode is off, so the game's own field of view is kept then. */
    @ModifyReturnValue(method = "getFov", at = @At("RETURN"))
    private float smartphone$zoom(float fov) {
        // The factors multiply, so both zooms stack: 70 degrees with a camera factor of 0.5 and
        // the CCTV factor at 1 renders 35.
        return fov * CameraMode.fovFactor() * CctvView.fovFactor();
    }
}
