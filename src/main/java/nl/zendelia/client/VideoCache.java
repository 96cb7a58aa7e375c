/*
 * Fetches recordings and their thumbnails from the server by id and keeps them in two
 * access-ordered caches, up to three videos and forty thumbnails, releasing the least recently
 * used texture when either overflows. get() and thumb() return what is cached or send a request
 * throttled per id and kind, and receive() fills the caches when data arrives, also for locally
 * made data via putLocal. A video keeps its frames as JPEG byte arrays parsed by decode() and owns
 * one texture that show() overwrites with the chosen frame; clear() releases all textures and
 * request timestamps.
 */
package nl.zendelia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import nl.zendelia.ZendeLia;
import nl.zendelia.network.C2S;

/**
 * Client-side video recordings: asks missing ones (and thumbnails) from the server and keeps
 * a small number in memory. Stored frames stay as raw JPEG bytes and are decoded into a
 * single dynamic texture when shown — scrubbing therefore costs little.
 */
public final class VideoCache {

    private VideoCache() {
    }

    private static final int MAX_VIDEOS = 3;
    private static final int MAX_THUMBS = 40;

    public static final class Video {
        public final long id;
        public final int width;
        public final int height;
        public final int fps;
        /**
         * jpegFrames() hands out this same list, not a copy, so changes made through it alter
         * playback.
         */
        final List<byte[]> frames;
        private final Identifier texture;
        private DynamicTexture dynamic;
        /**
         * Index of the frame currently in the texture; -1 means none yet.
         */
        private int shown = -1;

        Video(long id, int width, int height, int fps, List<byte[]> frames) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.frames = frames;
            this.texture = ZendeLia.id("dynamic/video_" + id);
        }

        public int frameCount() {
            return frames.size();
        }

        public List<byte[]> jpegFrames() {
            return frames;
        }

        public float seconds() {
            // decode() guarantees fps of at least 1, so 90 frames at 30 fps gives 3.0 s with no
            // division by zero.
            return frames.size() / (float) fps;
        }

        public Identifier texture() {
            return texture;
        }

        /** Decodes and shows a frame. Does nothing if the frame was decoded already. */
        public void show(int i) {
            // Out-of-range indices clamp to the first or last frame; decode() rejects empty frame
            // lists, so the result is a valid index.
            i = Math.max(0, Math.min(frames.size() - 1, i));
            // Skips work only while the texture exists; after release() it is null, so the same
            // frame is decoded again.
            if (i == shown && dynamic != null) {
                return;
            }
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(frames.get(i)));
                if (img == null) {
                    return;
                }
                if (dynamic == null) {
                    // Created lazily on the first shown frame and sized from the header, not from
                    // the JPEG.
                    dynamic = new DynamicTexture(() -> "Phone video " + id, new NativeImage(width, height, false));
                    Minecraft.getInstance().getTextureManager().register(texture, dynamic);
                }
                NativeImage px = dynamic.getPixels();
                if (px == null) {
                    return;
                }
                // Copies only the area both share, so a frame larger than the header size is
                // cropped.
                int w = Math.min(width, img.getWidth());
                int h = Math.min(height, img.getHeight());
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        px.setPixel(x, y, 0xFF000000 | img.getRGB(x, y));
                    }
                }
                // Pixels change in memory first; upload() pushes them to the GPU texture, and
                // shown is updated only after that succeeds.
                dynamic.upload();
                shown = i;
            } catch (Exception e) {
                ZendeLia.LOGGER.warn("Could not decode video frame", e);
            }
        }

        void release() {
            if (dynamic != null) {
                // A texture is registered only once dynamic exists, so a video never shown has
                // nothing to release.
                Minecraft.getInstance().getTextureManager().release(texture);
            }
            dynamic = null;
        }
    }

    public record Thumb(Identifier texture, int width, int height) {
    }

    /**
     * Access-ordered: get() moves a hit to the end, so eviction from the iterator's head drops the
     * least recently used entry.
     */
    private static final LinkedHashMap<Long, Video> VIDEOS = new LinkedHashMap<>(4, 0.75f, true);
    private static final LinkedHashMap<Long, Thumb> THUMBS = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys join the id with t or v, so a video and its thumbnail are throttled independently; id
     * 42 gives 42t and 42v.
     */
    private static final Map<String, Long> ASKED = new HashMap<>();

    private static void ask(long id, boolean thumb) {
        String key = id + (thumb ? "t" : "v");
        long now = System.currentTimeMillis();
        // Within 5000 ms of the last ask nothing is sent; the timestamp is stored even when the
        // channel cannot send, so that attempt also counts.
        if (now - ASKED.getOrDefault(key, 0L) < 5000) {
            return;
        }
        ASKED.put(key, now);
        if (ClientPlayNetworking.canSend(C2S.VideoRequest.ID)) {
            ClientPlayNetworking.send(new C2S.VideoRequest(id, thumb));
        }
    }

    /** The video if present; otherwise asks for it. */
    public static Video get(long id) {
        if (id <= 0) {
            return null;
        }
        Video v = VIDEOS.get(id);
        if (v == null) {
            ask(id, false);
        }
        return v;
    }

    /** The thumbnail if present; otherwise asks for it. */
    public static Thumb thumb(long id) {
        if (id <= 0) {
            return null;
        }
        Thumb t = THUMBS.get(id);
        if (t == null) {
            ask(id, true);
        }
        return t;
    }

    /** Puts video data straight into the cache without asking the server. */
    public static void putLocal(long id, byte[] data) {
        // Goes through the same parsing and eviction as server data, so local data must use the
        // same container layout.
        receive(id, false, data);
    }

    public static void receive(long id, boolean thumb, byte[] data) {
        try {
            if (thumb) {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img == null) {
                    return;
                }
                NativeImage ni = new NativeImage(img.getWidth(), img.getHeight(), false);
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        ni.setPixel(x, y, 0xFF000000 | img.getRGB(x, y));
                    }
                }
                Identifier tex = ZendeLia.id("dynamic/video_thumb_" + id);
                Minecraft.getInstance().getTextureManager()
                        .register(tex, new DynamicTexture(() -> "Video thumb " + id, ni));
                THUMBS.put(id, new Thumb(tex, img.getWidth(), img.getHeight()));
                while (THUMBS.size() > MAX_THUMBS) {
                    var e = THUMBS.entrySet().iterator().next();
                    Minecraft.getInstance().getTextureManager().release(e.getValue().texture());
                    THUMBS.remove(e.getKey());
                }
                return;
            }
            Video v = decode(id, data);
            if (v == null) {
                return;
            }
            // Replacing an id releases the previous video's texture so it is not left registered.
            Video old = VIDEOS.put(id, v);
            if (old != null) {
                old.release();
            }
            // With MAX_VIDEOS 3, a fourth video evicts the head of the access order, never the one
            // just put, which sits at the end.
            while (VIDEOS.size() > MAX_VIDEOS) {
                var e = VIDEOS.entrySet().iterator().next();
                e.getValue().release();
                VIDEOS.remove(e.getKey());
            }
        } catch (Exception e) {
            // Failures are only logged; nothing is cached for the id, so a later get() or thumb()
            // asks again after the 5 s throttle.
            ZendeLia.LOGGER.warn("Could not read video {}", id, e);
        }
    }

    /** Parses the video container (header plus length-prefixed JPEG frames) into a video. */
    static Video decode(long id, byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        // Five big-endian ints form the 20-byte header: magic, width, height, fps and frame count;
        // shorter data is rejected before any read.
        if (data.length < 20 || b.getInt() != 0x53505631 /* "SPV1" */) {
            return null;
        }
        int w = b.getInt();
        int h = b.getInt();
        int fps = b.getInt();
        int n = b.getInt();
        // Each frame needs at least a 4-byte length, so capacity is bounded by the bytes left: n =
        // 1000000 with 400 bytes remaining reserves 100 slots, and a negative n reserves none.
        List<byte[]> frames = new ArrayList<>(Math.max(0, Math.min(n, b.remaining() / 4)));
        for (int i = 0; i < n && b.remaining() >= 4; i++) {
            int len = b.getInt();
            // A zero, negative or overrunning length stops parsing and keeps the frames read so
            // far, so a truncated container still plays its intact prefix.
            if (len <= 0 || len > b.remaining()) {
                break;
            }
            byte[] f = new byte[len];
            b.get(f);
            frames.add(f);
        }
        // Rejects data with no usable frames or a non-positive size; an fps below 1 is raised to 1
        // instead.
        if (frames.isEmpty() || w <= 0 || h <= 0) {
            return null;
        }
        return new Video(id, w, h, Math.max(1, fps), frames);
    }

    public static void clear() {
        for (Video v : VIDEOS.values()) {
            v.release();
        }
        VIDEOS.clear();
        for (Thumb t : THUMBS.values()) {
            Minecraft.getInstance().getTextureManager().release(t.texture());
        }
        THUMBS.clear();
        ASKED.clear();
    }
}
