// Stand-in for Minecraft's Screenshot: reads a frame buffer back into an image; nothing is drawn here, so the image is blank.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public final class Screenshot {

    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        takeScreenshot(target, 1, callback);
    }

    /** Hands the callback an image of the target's size divided by {@code downscale}; the callback owns (closes) it. */
    public static void takeScreenshot(RenderTarget target, int downscale, Consumer<NativeImage> callback) {
        // Blank image given at once; the game copies the frame.
        callback.accept(new NativeImage(target.width / downscale, target.height / downscale, true));
    }
}
