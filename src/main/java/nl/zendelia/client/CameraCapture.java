package nl.zendelia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.network.C2S;
import nl.zendelia.registry.ModSounds;

/**
 * Takes photos: hides the HUD for a few frames, takes a screenshot, crops and
 * downscales it, encodes it as JPEG, keeps a local copy and uploads it.
 */
public final class CameraCapture {
    /** Maximum width and height of a stored photo. */
    private static final int MAX_SIDE = 320;

    private CameraCapture() {
    }

    private static int countdown = -1;
    private static boolean hudWasHidden;
    /** The part of the view to keep, as fractions of the window. The default is the
     *  whole screen. */
    private static float cx0, cy0, cx1 = 1f, cy1 = 1f;
    private static boolean fromCameraMode;

    public static boolean busy() {
        return countdown >= 0;
    }

    /** A full-screen photo; the phone reopens afterwards. */
    public static void start() {
        Minecraft mc = Minecraft.getInstance();
        if (busy()) return;
        fromCameraMode = false;
        cx0 = cy0 = 0;
        cx1 = cy1 = 1;
        hudWasHidden = mc.gui.hud.isHidden();
        if (!hudWasHidden) {
            mc.gui.hud.toggle();
        }
        mc.gui.setScreen(null);
        // Give the HUD a few frames to vanish, then take the shot.
        countdown = Math.max(3, Math.min(40, (int) Math.ceil(60.0 / Math.max(1, mc.getFps())) + 2));
    }

    /** A camera-mode photo: the HUD disappears briefly and the shot is cut down
     *  to the given patch of the view (fractions), e.g. the viewfinder. */
    public static void startCropped(float x0, float y0, float x1, float y1) {
        Minecraft mc = Minecraft.getInstance();
        if (busy()) return;
        fromCameraMode = true;
        cx0 = x0;
        cy0 = y0;
        cx1 = x1;
        cy1 = y1;
        hudWasHidden = mc.gui.hud.isHidden();
        if (!hudWasHidden) {
            mc.gui.hud.toggle();
        }
        // A shorter wait than start(), because no screen has to close; clamped to 2..40 ticks.
        countdown = Math.max(2, Math.min(40, (int) Math.ceil(40.0 / Math.max(1, mc.getFps())) + 1));
    }

    public static void tick(Minecraft mc) {
        if (countdown < 0) return;
        // Counts down once per tick; the shot fires on the tick it reaches zero, and -1 marks the
        // capture as idle again.
        if (--countdown > 0) return;
        countdown = -1;
        try {
            // Screenshot.takeScreenshot hands over the pixels of the rendered frame;
            // cropped photos cut their patch out of that image.
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
                // The try-with-resources closes the native image even when encoding throws.
                try (NativeImage resource = image) {
                    byte[] jpeg = encode(image, cx0, cy0, cx1, cy1);
                    mc.execute(() -> finish(mc, jpeg));
                } catch (Exception ex) {
                    ZendeLia.LOGGER.warn("Photo failed", ex);
                    mc.execute(() -> finish(mc, null));
                }
            });
        } catch (Exception e) {
            ZendeLia.LOGGER.warn("Photo failed", e);
            // A screenshot that could not even start still restores the HUD and reopens the phone,
            // with no photo.
            finish(mc, null);
        }
    }

    private static void finish(Minecraft mc, byte[] jpeg) {
        // The HUD is only toggled back if it was visible before the shot and is still hidden, so a
        // player's own hidden HUD stays hidden.
        if (!hudWasHidden && mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }
        mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.SHUTTER, 1.0f, 0.8f));
        if (jpeg != null) saveLocalCopy(mc, jpeg);
        // Uploading needs both a photo and a server that accepts the upload channel; the local
        // copy is saved either way.
        if (jpeg != null && ClientPlayNetworking.canSend(C2S.PhotoUpload.ID)) {
            ClientPlayNetworking.send(new C2S.PhotoUpload(jpeg));
        }
        if (fromCameraMode) {
            // The camera mode stays open.
            if (jpeg != null) CameraMode.photoTaken();
            return;
        }
        // Reopen the phone; it goes to the photos app only when a photo was taken.
        PhoneScreen.pendingOpenPhotos = jpeg != null;
        // The phone only reopens if the player is still in a world and nothing else has claimed
        // the screen meanwhile.
        if (mc.player != null && mc.gui.screen() == null) {
            mc.gui.setScreen(PhoneScreen.reopen());
        }
    }

    /** Mirrors every photo to the screenshots folder, like the vanilla screenshot key. */
    private static void saveLocalCopy(Minecraft mc, byte[] jpeg) {
        try {
            Path dir = mc.gameDirectory.toPath().resolve("screenshots").resolve("smartphone");
            Files.createDirectories(dir);
            // The name has millisecond resolution, so two photos within the same second both stay.
            String name = "photo-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date()) + ".jpg";
            Files.write(dir.resolve(name), jpeg);
        } catch (Exception e) {
            ZendeLia.LOGGER.warn("Could not save the photo locally", e);
        }
    }

    /** Crops a view fraction, box-filters it down to at most {@link #MAX_SIDE} pixels
     *  on each side and encodes it as JPEG of at most 60000 bytes. */
    static byte[] encode(NativeImage src, float fx0, float fy0, float fx1, float fy1) throws Exception {
        // The origin is clamped to zero and the size to what is left of the source, so fractions
        // slightly outside 0..1 still stay inside the image.
        int ox = Math.max(0, (int) (src.getWidth() * fx0));
        int oy = Math.max(0, (int) (src.getHeight() * fy0));
        int sw = Math.max(1, Math.min(src.getWidth() - ox, (int) (src.getWidth() * (fx1 - fx0))));
        int sh = Math.max(1, Math.min(src.getHeight() - oy, (int) (src.getHeight() * (fy1 - fy0))));
        int w = Math.min(MAX_SIDE, sw);
        // The height keeps the crop's aspect ratio; for example a 1280x640 crop becomes 320x160.
        int h = Math.max(1, Math.round(sh * ((float) w / sw)));
        // Cap the height as well, for crops taller than wide.
        if (h > MAX_SIDE) {
            h = MAX_SIDE;
            w = Math.max(1, Math.round(sw * ((float) h / sh)));
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Box filter that samples every second source pixel in each direction.
        float fx = (float) sw / w;
        float fy = (float) sh / h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each output pixel covers the source span [x0, x1) of at least one pixel, so n is
                // never zero in the division below.
                int x0 = (int) (x * fx), x1 = Math.max(x0 + 1, (int) ((x + 1) * fx));
                int y0 = (int) (y * fy), y1 = Math.max(y0 + 1, (int) ((y + 1) * fy));
                long r = 0, g = 0, b = 0, n = 0;
                for (int yy = y0; yy < y1; yy += 2) {
                    for (int xx = x0; xx < x1; xx += 2) {
                        int argb = src.getPixel(ox + xx, oy + yy);
                        r += (argb >> 16) & 0xFF;
                        g += (argb >> 8) & 0xFF;
                        b += argb & 0xFF;
                        n++;
                    }
                }
                out.setRGB(x, y, (int) ((r / n) << 16 | (g / n) << 8 | (b / n)));
            }
        }
        // Quality steps down 0.82, 0.70, 0.58, 0.46, 0.34 until the JPEG fits in 60000 bytes; if
        // none fits, the photo fails.
        for (float q = 0.82f; q >= 0.3f; q -= 0.12f) {
            byte[] data = jpeg(out, q);
            if (data.length <= C2S.MAX_PHOTO_BYTES) return data;
        }
        throw new IllegalStateException("Photo too large");
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws Exception {
        var writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        var bytes = new ByteArrayOutputStream();
        // Always release the writer, also when writing fails.
        try (var out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            var param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }
}
