/*
 * Fetches photos by id from the server on demand and holds the decoded images as registered
 * dynamic textures. get() returns a cached photo or sends a throttled request and returns null, so
 * callers poll it until receive() has decoded the JPEG, registered the texture and stored it. The
 * cache is access-ordered and capped, releasing the least recently used texture on overflow;
 * clear() releases everything and forgets pending requests.
 */
package nl.zendelia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import nl.zendelia.ZendeLia;
import nl.zendelia.network.C2S;

/**
 * Client-side photos: asks missing ones from the server and keeps them in a dynamic
 * texture. Entries are never invalidated.
 */
public final class PhotoCache {

    private PhotoCache() {
    }

    private static final int MAX = 48;

    public record Photo(Identifier texture, int width, int height) {
    }

    /**
     * Access order (third argument true) makes get() move a hit to the end, so the iterator's
     * first entry is the least recently used one.
     */
    private static final LinkedHashMap<Long, Photo> CACHE = new LinkedHashMap<>(16, 0.75f, true);
    private static final Set<Long> REQUESTED = new HashSet<>();
    private static final Map<Long, Long> REQUEST_TIME = new HashMap<>();

    /** The photo if it has arrived; otherwise requests it (at most once per 5s). */
    public static Photo get(long id) {
        // Ids of zero or below never trigger a request.
        if (id <= 0) {
            return null;
        }
        Photo p = CACHE.get(id);
        if (p != null) {
            return p;
        }
        long now = System.currentTimeMillis();
        // A repeat request goes out only once 5000 ms have passed; the time is recorded even when
        // the channel cannot send, so that attempt also counts.
        if (!REQUESTED.contains(id) || now - REQUEST_TIME.getOrDefault(id, 0L) > 5000) {
            REQUESTED.add(id);
            REQUEST_TIME.put(id, now);
            if (ClientPlayNetworking.canSend(C2S.PhotoRequest.ID)) {
                ClientPlayNetworking.send(new C2S.PhotoRequest(id));
            }
        }
        return null;
    }

    public static void receive(long id, byte[] jpeg) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (img == null) {
                return;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            NativeImage ni = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Forces the alpha byte to 0xFF so the texture is opaque whatever getRGB
                    // reports for alpha.
                    ni.setPixel(x, y, 0xFF000000 | img.getRGB(x, y));
                }
            }
            Identifier tex = ZendeLia.id("dynamic/photo_" + id);
            Minecraft.getInstance().getTextureManager()
                    .register(tex, new DynamicTexture(() -> "Phone photo " + id, ni));
            CACHE.put(id, new Photo(tex, w, h));
            REQUESTED.remove(id);
            // Drop the least recently used photos from memory.
            while (CACHE.size() > MAX) {
                // With MAX 48, storing a 49th photo releases exactly one texture, the eldest.
                var eldest = CACHE.entrySet().iterator().next();
                Minecraft.getInstance().getTextureManager().release(eldest.getValue().texture());
                CACHE.remove(eldest.getKey());
            }
        } catch (Exception e) {
            // Failures are only logged; the id stays in REQUESTED, so get() asks again after the 5
            // s throttle.
            ZendeLia.LOGGER.warn("Could not decode photo {}", id, e);
        }
    }

    public static void clear() {
        // Release all textures before forgetting them.
        for (Photo p : CACHE.values()) {
            Minecraft.getInstance().getTextureManager().release(p.texture());
        }
        CACHE.clear();
        REQUESTED.clear();
        REQUEST_TIME.clear();
    }
}
