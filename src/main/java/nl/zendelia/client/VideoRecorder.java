package nl.zendelia.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.hud.Notifications;
import nl.zendelia.network.C2S;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

/**
 * One handheld camera video at a time. A fabric world-render hook grabs a
 * frame every tenth of a second and shrinks it; the JPEG compression and the
 * container packing happen on a background thread. Up to 15 seconds are kept.
 */
public final class VideoRecorder {

    public static final int FPS = 10;
    public static final int MAX_SECONDS = 15;

    public static final int WIDTH = 256;
    public static final int HEIGHT = 128;
    private static final float JPEG_QUALITY = 0.62f;

    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Smartphone-Video");
                t.setDaemon(true);
                return t;
            });

    private static boolean recording;
    private static long startedAt;
    private static long nextFrameAt;
    private static final List<byte[]> FRAMES = new ArrayList<>();
    /**
     * What part of the view to keep, as 0..1 corners.
     */
    private static float fx0, fy0, fx1 = 1f, fy1 = 1f;

    /**
     * The last finished video, waiting for the server copy to be confirmed.
     */
    private static byte[] pending;

    private VideoRecorder() {
    }

    public static void init() {
        LevelRenderEvents.END_MAIN.register(VideoRecorder::capture);
    }

    public static boolean recording() {
        return recording;
    }

    public static float seconds() {
        return recording ? (System.currentTimeMillis() - startedAt) / 1000f : 0f;
    }

    public static void start(float x0, float y0, float x1, float y1) {
        if (recording) {
            return;
        }
        fx0 = x0;
        fy0 = y0;
        fx1 = x1;
        fy1 = y1;
        synchronized (FRAMES) {
            FRAMES.clear();
        }
        recording = true;
        startedAt = System.currentTimeMillis();
        nextFrameAt = startedAt;
    }

    /**
     * Called from the client tick to enforce the time limit.
     */
    public static void tick() {
        if (recording && System.currentTimeMillis() - startedAt >= MAX_SECONDS * 1000L) {
            stop();
        }
    }

    private static void capture(LevelRenderContext context) {
        if (!recording) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextFrameAt) {
            return;
        }
        // Advances by one frame period, 100 ms at 10 FPS, but never falls more than 50 ms behind
        // now, so after a stall frames are not fired back to back to catch up.
        nextFrameAt = Math.max(nextFrameAt + 1000 / FPS, now - 50);

        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        // Largest exact downscale factor that keeps the screenshot at least twice the video width.
        int down = 1;
        // Only factors that divide both sides exactly are taken. A 1920x1080 target gives down 3,
        // a 640x360 grab; 4 is not taken because 1920 / 4 = 480 is less than twice the video width.
        while (target.width / (down + 1) >= WIDTH * 2 && target.width % (down + 1) == 0
                && target.height % (down + 1) == 0) {
            down++;
        }
        try {
            // The callback may run later; the pixel reduction is done here and only the JPEG step
            // goes to the worker, so the native image is closed before the worker sees the frame.
            Screenshot.takeScreenshot(target, down, image -> {
                BufferedImage small;
                try (image) {
                    small = shrink(image);
                }
                WORKER.execute(() -> {
                    try {
                        byte[] jpeg = jpeg(small, JPEG_QUALITY);
                        synchronized (FRAMES) {
                            // Caps the list at 150 frames (15 s x 10 FPS). Frames still queued on
                            // the worker after this are dropped, not stored.
                            if (FRAMES.size() < MAX_SECONDS * FPS) {
                                FRAMES.add(jpeg);
                            }
                        }
                    } catch (Exception ex) {
                        ZendeLia.LOGGER.warn("Video frame failed", ex);
                    }
                });
            });
        } catch (Exception e) {
            ZendeLia.LOGGER.warn("Video frame failed", e);
        }
    }

    /**
     * Cuts the chosen area out of a full frame and shrinks it to exactly WIDTH x HEIGHT.
     */
    private static BufferedImage shrink(NativeImage src) {
        // Corner fractions are taken as given; the min against the remaining size keeps the crop
        // inside the source, and the max keeps it at least one pixel.
        int ox = (int) (src.getWidth() * fx0);
        int oy = (int) (src.getHeight() * fy0);
        int sw = Math.max(1, Math.min(src.getWidth() - ox, (int) (src.getWidth() * (fx1 - fx0))));
        int sh = Math.max(1, Math.min(src.getHeight() - oy, (int) (src.getHeight() * (fy1 - fy0))));
        BufferedImage out = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        // Average over source blocks so zooming out does not turn into noise.
        float sx = sw / (float) WIDTH;
        float sy = sh / (float) HEIGHT;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int x0 = (int) (x * sx);
                // Each output pixel covers at least one source pixel, so n is never zero in the
                // average below when upscaling a crop smaller than 256x128.
                int x1 = Math.max(x0 + 1, (int) ((x + 1) * sx));
                int y0 = (int) (y * sy);
                int y1 = Math.max(y0 + 1, (int) ((y + 1) * sy));
                long r = 0, g = 0, b = 0, n = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int xx = x0; xx < x1; xx++) {
                        int argb = src.getPixel(ox + xx, oy + yy);
                        r += (argb >> 16) & 0xFF;
                        g += (argb >> 8) & 0xFF;
                        b += argb & 0xFF;
                        n++;
                    }
                }
                out.setRGB(x, y, (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n));
            }
        }
        return out;
    }

    public static void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        Minecraft mc = Minecraft.getInstance();
        // Runs on the worker after all queued frame encodes, so every frame taken before stop is
        // in the list when it is copied.
        WORKER.execute(() -> {
            List<byte[]> frames;
            synchronized (FRAMES) {
                frames = new ArrayList<>(FRAMES);
                FRAMES.clear();
            }
            // Fewer than three frames produce neither an upload nor an MP4, and pending keeps its
            // old value.
            if (frames.size() < 3) {
                return;
            }
            // Thin out the sequence if it would not fit the network limit.
            byte[] data = pack(frames, FPS);
            int fps = FPS;
            // Each pass halves the rate and keeps frames at the matching spacing, so the duration
            // stays about the same: 150 frames at 10 FPS become 75 at 5, then 30 at 2, then 15 at
            // 1. At 1 FPS a pass can only drop every other frame.
            while (data.length > C2S.MAX_VIDEO_BYTES && frames.size() > 3) {
                int next = Math.max(1, fps / 2);
                double step = next < fps ? fps / (double) next : 2;
                List<byte[]> half = new ArrayList<>();
                for (double i = 0; i < frames.size(); i += step) {
                    half.add(frames.get((int) i));
                }
                frames = half;
                fps = next;
                data = pack(frames, fps);
            }
            byte[] packed = data;
            // Also keep a real MP4 next to the screenshots for the player.
            Path mp4 = saveMp4(mc, frames, fps);
            // Back on the client thread so pending and the network send are touched only from
            // there; stored reads pending on the same thread.
            mc.execute(() -> {
                pending = packed;
                if (ClientPlayNetworking.canSend(C2S.VideoUpload.ID)) {
                    ClientPlayNetworking.send(new C2S.VideoUpload(packed));
                }
                if (mp4 != null) {
                    Notifications.post("camera", Component.translatable("smartphone.camera.video_saved"),
                            Component.literal(mp4.getFileName().toString()), false);
                }
            });
        });
    }

    /**
     * The server confirmed the stored id - keep the video under the same key.
     */
    public static void stored(long id) {
        // The pending bytes are cleared even when none were waiting, so a later confirm cannot
        // attach an old video.
        if (pending != null) {
            VideoCache.putLocal(id, pending);
        }
        pending = null;
    }

    // -- container --------------------------------------------------------

    static byte[] pack(List<byte[]> frames, int fps) {
        // Header is five ints: tag, width, height, fps, frame count. Each frame adds a 4-byte
        // length before its JPEG bytes.
        int size = 4 + 4 + 4 + 4 + 4;
        for (byte[] f : frames) {
            size += 4 + f.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(0x53505631 /* "SPV1" */).putInt(WIDTH).putInt(HEIGHT).putInt(fps).putInt(frames.size());
        for (byte[] f : frames) {
            b.putInt(f.length).put(f);
        }
        return b.array();
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws Exception {
        // Takes the first registered JPEG writer; the writer is disposed even if encoding fails.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    // -- MP4 export -------------------------------------------------------

    /**
     * Encodes the frames to MP4 into the screenshots folder, so it can be opened and shared.
     */
    public static Path saveMp4(Minecraft mc, List<byte[]> frames, int fps) {
        SeekableByteChannel out = null;
        try {
            Path dir = mc.gameDirectory.toPath().resolve("screenshots").resolve("smartphone");
            Files.createDirectories(dir);
            Path file = dir.resolve("video-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS"))
                    + ".mp4");
            // The file name has millisecond resolution, so two saves in the same second keep
            // their own files. finish() closes the channel; a failure before it closes it below.
            out = NIOUtils.writableChannel(file.toFile());
            SequenceEncoder enc = SequenceEncoder.createWithFps(out, Rational.R(fps, 1));
            for (byte[] f : frames) {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(f));
                // Frames that ImageIO cannot decode are skipped, so the MP4 may be shorter than
                // the frame list.
                if (img == null) {
                    continue;
                }
                // H.264 wants even dimensions.
                int w = img.getWidth() & ~1;
                int h = img.getHeight() & ~1;
                Picture pic = Picture.create(w, h, ColorSpace.RGB);
                byte[] d = pic.getPlaneData(0);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int rgb = img.getRGB(x, y);
                        int o = (y * w + x) * 3;
                        // The picture planes hold signed bytes centered on zero, so each 0..255
                        // channel is shifted down by 128.
                        d[o] = (byte) (((rgb >> 16) & 0xFF) - 128);
                        d[o + 1] = (byte) (((rgb >> 8) & 0xFF) - 128);
                        d[o + 2] = (byte) ((rgb & 0xFF) - 128);
                    }
                }
                enc.encodeNativeFrame(pic);
            }
            enc.finish();
            return file;
        } catch (Exception e) {
            NIOUtils.closeQuietly(out);
            ZendeLia.LOGGER.warn("Could not save the video as MP4", e);
            return null;
        }
    }

    /**
     * Encodes an already decoded video to MP4 on the background thread.
     */
    public static void exportMp4(VideoCache.Video v, Consumer<Path> done) {
        Minecraft mc = Minecraft.getInstance();
        // Copied on the calling thread so the worker encodes a fixed list.
        List<byte[]> frames = new ArrayList<>(v.jpegFrames());
        WORKER.execute(() -> {
            Path p = saveMp4(mc, frames, v.fps);
            mc.execute(() -> done.accept(p));
        });
    }
}
