/*
 * Exports the active replay to an MP4 file by playing it from tick 0 at normal speed and capturing
 * one screenshot per client tick. tick must be called once per tick: it grabs the main render
 * target, possibly downscaled, converts it to an RGB picture and hands it to a single daemon
 * worker that encodes frames in submission order. The encoder, worker, output path and counters
 * are static, so only one export can run at a time, and a null encoder means idle. finish queues
 * the encoder's finish on the same worker behind all pending frames, then shuts the worker down.
 */
package nl.zendelia.client.cctv;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.hud.Notifications;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

public final class CctvMp4 {

    /**
     * Null when no export is running; screenshot callbacks check it to decide whether to keep
     * their image.
     */
    private static SequenceEncoder encoder;
    private static ExecutorService worker;
    private static Path file;
    /**
     * frames counts captured ticks and totalFrames the ticks the replay spans; both drive progress
     * and the stop condition.
     */
    private static int frames, totalFrames;
    /**
     * Set on the worker thread and read by later worker tasks, including the finish task.
     */
    private static volatile boolean failed;
    /**
     * Fixed by the first frame, so every frame of the video has the same size.
     */
    private static int width, height;

    private CctvMp4() {}

    public static boolean recording() {
        return encoder != null;
    }

    /**
     * Example: 50 of 201 frames gives about 0.25; before any export, totalFrames is 0 and the
     * result is 0 instead of a division by zero.
     */
    public static float progress() {
        return totalFrames == 0 ? 0F : Math.min(1F, frames / (float) totalFrames);
    }

    public static void start(String camera) {
        if (encoder != null || !CctvReplay.active()) return;
        try {
            Path dir = CctvClips.dir().resolve("videos");
            Files.createDirectories(dir);
            String stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            file = dir.resolve(camera.replaceAll("[^A-Za-z0-9_\\-]+", "_") + "_" + stamp + ".mp4");
            // 20 frames per second matches 20 ticks per second, so one captured tick per frame
            // plays back in real time.
            encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(file.toFile()), Rational.R(20, 1));
        } catch (Exception e) {
            ZendeLia.LOGGER.error("Could not start MP4 export", e);
            encoder = null;
            return;
        }
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Smartphone-MP4");
            t.setDaemon(true);
            return t;
        });
        frames = 0;
        failed = false;
        width = height = 0;
        // One frame per tick from tick 0 through the last tick, e.g. a last tick of 200 gives 201
        // frames.
        totalFrames = CctvReplay.recording().lastTick() + 1;
        CctvReplay.seek(0);
        CctvReplay.speed(1F);
        CctvReplay.playing(true);
    }

    public static void tick(Minecraft mc) {
        if (encoder == null) return;
        if (!CctvReplay.active()) {
            finish(mc);
            return;
        }
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        // Pick a whole-number downscale that brings the width to about 960 pixels.
        int down = 1;
        // Only divisors of both sides are tried. Example: 1920x1080 stops at 2, giving 960x540,
        // while an odd width such as 1365 keeps 1.
        while (target.width / down > 960 && target.width % (down + 1) == 0 && target.height % (down + 1) == 0) {
            // The loop stops at the first factor that does not divide both sides, e.g. 2560x1440
            // stays at 2 (1280x720) because 3 does not divide 2560.
            down++;
        }
        if (target.width % down != 0 || target.height % down != 0) {
            down = 1;
        }
        Screenshot.takeScreenshot(target, down, image -> {
            // Read once, so an export finished before this callback runs drops its image instead
            // of encoding it.
            SequenceEncoder enc = encoder;
            if (enc == null) {
                image.close();
                return;
            }
            // Converting here lets the native image be closed at once, so only the plain picture
            // reaches the worker thread.
            Picture pic = toPicture(image);
            image.close();
            worker.execute(() -> {
                // After one failure, the remaining frames are skipped because the video is already
                // unusable.
                if (failed) return;
                try {
                    enc.encodeNativeFrame(pic);
                } catch (Exception e) {
                    failed = true;
                    ZendeLia.LOGGER.error("MP4 frame failed", e);
                }
            });
        });
        frames++;
        // Ends when playback stops (paused or at the end) or once every expected frame has been
        // captured.
        if (!CctvReplay.playing() || frames >= totalFrames) finish(mc);
    }

    /** Converts a screenshot to an RGB picture cropped to even dimensions. */
    private static Picture toPicture(NativeImage image) {
        if (width == 0) {
            // Clearing the lowest bit rounds down to an even size, e.g. 1281x721 becomes 1280x720.
            width = image.getWidth() & ~1;
            height = image.getHeight() & ~1;
        }
        // A later screenshot of a different size is cropped, or fills only part of the picture, so
        // the video keeps the first size.
        int w = Math.min(width, image.getWidth() & ~1);
        int h = Math.min(height, image.getHeight() & ~1);
        Picture pic = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = pic.getPlaneData(0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getPixel(x, y);
                // Three bytes per pixel in row order, with the fixed width as the row stride.
                int o = (y * width + x) * 3;
                // JCodec stores 8-bit sample values minus 128.
                data[o] = (byte) (((argb >> 16) & 0xFF) - 128);
                data[o + 1] = (byte) (((argb >> 8) & 0xFF) - 128);
                data[o + 2] = (byte) ((argb & 0xFF) - 128);
            }
        }
        return pic;
    }

    private static void finish(Minecraft mc) {
        SequenceEncoder enc = encoder;
        // Cleared first, so tick and any screenshot callbacks still pending stop adding frames.
        encoder = null;
        if (enc == null) return;
        // Kept locally, because a new start can replace the static file and worker before this
        // task runs.
        Path out = file;
        ExecutorService pool = worker;
        pool.execute(() -> {
            try {
                enc.finish();
                // A frame that failed to encode leaves a broken video, which is not reported as saved.
                if (failed) throw new IOException("a frame could not be encoded");
                ZendeLia.LOGGER.info("CCTV video saved to {}", out);
                // Runs on the worker thread, so the notification is handed back to the client
                // thread with mc.execute.
                mc.execute(() -> Notifications.post("cctv", Component.translatable("smartphone.app.cctv"),
                        Component.translatable("smartphone.cctv.mp4_saved", out.getFileName().toString()), false));
            } catch (Exception e) {
                ZendeLia.LOGGER.error("MP4 export failed", e);
            }
        });
        // Shutdown still runs the queued frames and the finish task, then lets the thread end.
        pool.shutdown();
    }
}
