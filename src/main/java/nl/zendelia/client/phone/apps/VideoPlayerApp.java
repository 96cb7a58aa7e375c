/*
 * Plays a cached video by working out its position from wall-clock time and showing the matching
 * frame on every draw. A click on the picture pauses or resumes it. The fields playing, startedAt
 * and pausedAt together define that position, and togglePlay converts between them so playback
 * resumes where it stopped. Own videos also get share and two-step delete buttons. Every video
 * gets an mp4 export whose callback writes a status message that is shown on the next rebuild.
 */
package nl.zendelia.client.phone.apps;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.VideoCache;
import nl.zendelia.client.VideoRecorder;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;

/** Plays a recorded video with play/pause and mp4 export; own videos can also be
 *  shared with contacts or deleted. */
public class VideoPlayerApp extends PhoneApp {

    private final long video;
    private final boolean own;
    /**
     * Playback starts at once and startedAt is taken at construction, so the clock runs from when
     * the app was created, even while the video is still loading.
     */
    private boolean playing = true;
    private boolean confirmDelete;
    private long startedAt = System.currentTimeMillis();
    /**
     * Position in seconds at the moment of pausing; position() returns it while paused.
     */
    private float pausedAt;
    /**
     * Kept across rebuilds, so a share or export message stays until another replaces it.
     */
    private String status;

    public VideoPlayerApp(long video, boolean own) { this.video = video; this.own = own; }

    @Override public String id() { return "photos"; }

    /**
     * Loops by taking elapsed time modulo the length, e.g. a 10-second video 23.5 seconds after
     * start gives 3.5. A length of zero or less gives 0.
     */
    private float position(VideoCache.Video v) {
        if (!playing) return pausedAt;
        float len = v.seconds();
        return len <= 0 ? 0 : ((System.currentTimeMillis() - startedAt) / 1000f) % len;
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.translatable("smartphone.videos.video"), null);
        // The canvas is 8 pixels taller than the picture to make room for the progress bar at vh +
        // 3 to vh + 5.
        int vh = w / 2; // 2:1 aspect
        col.addChild(new UiKit.Canvas(w, vh + 8, (g, x, y, cw, ch, hov, mx, my) -> {
            // Looked up on every draw, so the placeholder gives way to the video as soon as the
            // cache has it, without a rebuild.
            VideoCache.Video v = VideoCache.get(video);
            if (v == null) {
                UiKit.roundRect(g, x, y, cw, vh, 8, UiKit.SURFACE_2);
                UiKit.textCentered(g, Component.translatable("smartphone.photos.loading"), x + cw / 2, y + vh / 2 - 4, UiKit.TEXT_3);
                return;
            }
            float pos = position(v);
            // Frame index is position times fps, e.g. 3.5 seconds at 20 fps gives frame 70.
            v.show((int) (pos * v.fps));
            // Stretches the whole frame, v.width by v.height, into the cw by vh area.
            g.blit(RenderPipelines.GUI_TEXTURED, v.texture(), x, y, 0, 0,
                    cw, vh, v.width, v.height, v.width, v.height);
            UiKit.cornerMask(g, x, y, cw, vh, 8, UiKit.BG);
            // Play/pause badge.
            if (!playing || hov) {
                UiKit.circle(g, x + cw / 2, y + vh / 2, 10, 0x99000000);
                if (playing) { // pause glyph
                    g.fill(x + cw / 2 - 4, y + vh / 2 - 4, x + cw / 2 - 1, y + vh / 2 + 5, 0xFFFFFFFF);
                    g.fill(x + cw / 2 + 1, y + vh / 2 - 4, x + cw / 2 + 4, y + vh / 2 + 5, 0xFFFFFFFF);
                } else { // play glyph
                    UiKit.playIcon(g, x + cw / 2 + 1, y + vh / 2, 10, 0xFFFFFFFF);
                }
            }
            // Progress bar.
            float frac = v.seconds() <= 0 ? 0 : pos / v.seconds();
            g.fill(x, y + vh + 3, x + cw, y + vh + 5, UiKit.SURFACE_3);
            // Fill width is cw times the played fraction, e.g. 3.5 of 10 seconds on a 100-pixel
            // bar gives 35.
            g.fill(x, y + vh + 3, x + (int) (cw * frac), y + vh + 5, UiKit.BLUE);
        }).onClick(this::togglePlay));

        VideoCache.Video vm = VideoCache.get(video);
        if (vm != null) {
            // Rounded seconds print as 0:SS, e.g. 7.4 seconds gives "0:07". The label appears only
            // if the video was cached when build ran.
            col.addChild(new UiKit.Label(Component.literal(String.format(Locale.ROOT,
                    "0:%02d · %d fps", Math.round(vm.seconds()), vm.fps)), UiKit.TEXT_2, w).scale(0.8f));
        }

        // Two buttons side by side with the 4-pixel spacing between them.
        int bw = (w - 4) / 2;
        if (own) {
            LinearLayout actions = LinearLayout.horizontal().spacing(4);
            actions.addChild(new UiKit.Button(bw, 18, Component.translatable("smartphone.photos.share"),
                    UiKit.Style.FILLED, UiKit.BLUE, () -> phone.open(new ContactPickerApp(
                    Component.translatable("smartphone.photos.share_with"), true, null, (conv, name) -> {
                        ClientPlayNetworking.send(new C2S.ShareVideo(conv, video));
                        status = Component.translatable("smartphone.photos.shared", name).getString();
                        phone.refresh();
                    }))));
            // Two-step delete: the first tap sets confirmDelete and rebuilds with a filled confirm
            // button, and the second sends VideoDelete and leaves the app.
            actions.addChild(new UiKit.Button(bw, 18, Component.translatable(confirmDelete
                    ? "smartphone.photos.delete_confirm" : "smartphone.photos.delete"),
                    confirmDelete ? UiKit.Style.FILLED : UiKit.Style.TINTED, UiKit.RED, () -> {
                if (!confirmDelete) { confirmDelete = true; phone.refresh(); return; }
                ClientPlayNetworking.send(new C2S.VideoDelete(video));
                phone.back();
            }));
            col.addChild(actions);
        }
        col.addChild(new UiKit.Button(w, 18, Component.translatable("smartphone.videos.save"),
                UiKit.Style.TINTED, UiKit.GREEN, () -> {
            VideoCache.Video vv = VideoCache.get(video);
            // Export does nothing while the video is not cached.
            if (vv == null) return;
            status = Component.translatable("smartphone.videos.saving").getString();
            phone.refresh();
            VideoRecorder.exportMp4(vv, path -> {
                // A null path means the export failed; otherwise only the file name is shown.
                status = path == null ? Component.translatable("smartphone.videos.save_failed").getString()
                        : Component.translatable("smartphone.videos.saved", path.getFileName().toString()).getString();
                if (phone != null) phone.refresh();
            });
        }));
        if (status != null) col.addChild(new UiKit.Label(Component.literal(status), UiKit.GREEN, w).scale(0.8f));
    }

    /**
     * Does nothing until the video is cached. Pausing freezes the current position. Resuming moves
     * startedAt back by pausedAt, e.g. paused at 3.5 gives now minus 3500 ms, so position()
     * continues from there.
     */
    private void togglePlay() {
        VideoCache.Video v = VideoCache.get(video);
        if (v == null) return;
        if (playing) {
            pausedAt = position(v);
            playing = false;
        } else {
            startedAt = System.currentTimeMillis() - (long) (pausedAt * 1000);
            playing = true;
        }
        UiKit.click();
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // Rebuilds on PHOTO updates so parts fixed at build time, such as the length label,
        // re-read VideoCache.
        if (update == PhoneScreen.Update.PHOTO) phone.refresh();
    }
}
