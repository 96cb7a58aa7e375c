/*
 * Draws a security-camera overlay on top of the world while CctvView is active, and turns mouse
 * and key input into camera switching, steering, zoom, replay control and clip or MP4 actions. The
 * button list is rebuilt by layoutButtons before each frame is drawn and before each click is
 * handled, so hit-testing matches the row for the current replay state. Drawing and seeking share
 * the same timeline geometry helpers. While CctvMp4 is recording, the timeline, buttons and hint
 * are not drawn, and clicks, scrolls and key presses are consumed without effect. A close during
 * replay first returns to live, and a second close ends the view.
 */
package nl.zendelia.client.cctv;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

import org.lwjgl.glfw.GLFW;

/** Overlay for the CCTV view: time, camera switching, replay controls and MP4 export. */
public class CctvScreen extends Screen {
    /**
     * Day-month-year, two spaces, then time on the 24-hour clock.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy  HH:mm:ss");
    /**
     * Inset of the corner brackets from the screen edge; the timeline, button row and
     * right-aligned labels are all placed relative to it.
     */
    private static final int MARGIN = 14;

    /**
     * One clickable button in screen pixels; on marks the selected speed and switches it to
     * highlighted colors.
     */
    private record Btn(int x, int y, int w, int h, Component label, Runnable action, boolean on) {
        /**
         * Half-open test: left and top edges count, right and bottom do not.
         */
        boolean hit(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Rebuilt from scratch on every frame and every click, so entries only hold for the current
     * state.
     */
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Set when a press lands on the timeline and cleared on any release, so a drag keeps seeking
     * even off the bar.
     */
    private boolean draggingTimeline;

    public CctvScreen() {
        super(Component.translatable("smartphone.app.cctv"));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running, so the camera image keeps updating behind the
        // overlay.
        return false;
    }

    /**
     * Left empty so no background covers the world seen through the camera.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
    }

    /**
     * Cameras the arrow keys cycle through: same dimension and online, in the phone state's order;
     * empty until a camera list exists.
     */
    private List<S2C.CctvCamera> switchable() {
        List<S2C.CctvCamera> out = new ArrayList<>();
        if (ClientPhoneState.cctvCameras == null) return out;
        for (S2C.CctvCamera camera : ClientPhoneState.cctvCameras)
            if (camera.sameDim() && camera.online()) out.add(camera);
        return out;
    }

    private int timelineY() {
        // Sits 12 pixels above the button row; with height 240 the bar is at y 182 and buttons at
        // 194.
        return height - MARGIN - 44;
    }

    private int timelineX0() {
        return 22;
    }

    private int timelineX1() {
        // On a 320-wide screen the bar spans x 22 to 298.
        return width - MARGIN - 8;
    }

    private void layoutButtons() {
        buttons.clear();
        int y = height - MARGIN - 32;
        int x = 22;
        if (CctvReplay.active()) {
            // Replay row: playback controls + exit.
            x = add(x, y, Component.literal(CctvReplay.playing() ? "II" : "▶"), () -> CctvReplay.playing(!CctvReplay.playing()), false);
            // Each iteration captures its own s, so every button sets its speed and is highlighted
            // when it equals the current speed exactly.
            for (float s : new float[]{0.5F, 1.0F, 2.0F})
                x = add(x, y, Component.literal((s == 0.5F ? "½" : Integer.toString((int) s)) + "×"), () -> CctvReplay.speed(s), CctvReplay.speed() == s);
            x = add(x + 6, y, Component.translatable("smartphone.cctv.btn.live").withStyle(ChatFormatting.RED), CctvReplay::stop, false);
            x = add(x + 6, y, Component.translatable("smartphone.cctv.btn.clip"), CctvView::requestClip, false);
            add(x, y, Component.translatable("smartphone.cctv.btn.mp4"), () -> CctvMp4.start(CctvView.name()), false);
        } else {
            x = add(x, y, Component.translatable("smartphone.cctv.btn.rewind"), CctvView::requestReplay, false);
            add(x, y, Component.translatable("smartphone.cctv.btn.clip"), CctvView::requestClip, false);
        }
    }

    /**
     * Width is text width plus 6 pixels per side; returns the next x after a 4-pixel gap, so a
     * 20-pixel label gives w 32 and the next button at x + 36.
     */
    private int add(int x, int y, Component label, Runnable action, boolean on) {
        int w = font.width(label) + 12;
        buttons.add(new Btn(x, y, w, 14, label, action, on));
        return x + w + 4;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        // Nothing is drawn once the view has ended but the screen is still open.
        if (!CctvView.active()) return;
        final int w = this.width, h = this.height;
        long now = System.currentTimeMillis();
        boolean replay = CctvReplay.active(), exporting = CctvMp4.recording();

        // Vignette + scanline overlay: subtle security-cam feel.
        for (int i = 0; i < 24; i++) {
            // Alpha falls off quadratically per one-pixel ring, from 110 at the edge to 27 at ring
            // 12 (110 × 0.25) and near 0 at ring 23.
            int alpha = (int) (110 * (1 - (float) i / 24) * (1 - (float) i / 24));
            int col = alpha << 24;
            g.fill(i, i, w - i, i + 1, col);
            g.fill(i, h - i - 1, w - i, h - i, col);
            g.fill(i, i + 1, i + 1, h - i - 1, col);
            g.fill(w - i - 1, i + 1, w - i, h - i - 1, col);
        }
        // The band moves one pixel every 25 ms, from 20 above the top to 19 below the bottom, so
        // the 14-pixel band leaves the screen fully before wrapping.
        int scan = (int) ((now / 25) % (h + 40)) - 20;
        g.fill(0, scan, w, scan + 14, 0x0CFFFFFF);
        for (int y = 0; y < h; y += 3) g.fill(0, y, w, y + 1, 0x10000000);

        // Corner brackets around the viewport: makes it read as a bounded surface.
        final int c = 18, col = 0xCCFFFFFF;
        int m = MARGIN;
        g.fill(m, m, m + c, m + 1, col);
        g.fill(m, m, m + 1, m + c, col);
        g.fill(w - m - c, m, w - m, m + 1, col);
        g.fill(w - m - 1, m, w - m, m + c, col);
        g.fill(m, h - m - 1, m + c, h - m, col);
        g.fill(m, h - m - c, m + 1, h - m, col);
        g.fill(w - m - c, h - m - 1, w - m, h - m, col);
        g.fill(w - m - 1, h - m - c, w - m, h - m, col);

        // Top-left: LIVE dot or REPLAY, camera name, coordinates.
        boolean blink = (now / 600) % 2 == 0;
        // The LIVE dot is drawn only on even 600 ms intervals, so it blinks with a 1.2 s period.
        if (replay) {
            g.text(font, Component.translatable("smartphone.cctv.replay").withStyle(ChatFormatting.BOLD), 22, 23, 0xFFFFD050, true);
        } else {
            if (blink) g.fill(22, 24, 28, 30, 0xFFFF3030);
            g.text(font, Component.literal("LIVE").withStyle(ChatFormatting.BOLD), 32, 23, 0xFFFF5050, true);
        }
        g.text(font, Component.literal(CctvView.name()), 22, 36, 0xFFFFFFFF, true);
        BlockPos p = CctvView.pos();
        g.text(font, Component.literal(p.getX() + ", " + p.getY() + ", " + p.getZ()), 22, 47, 0xFFB0B0B0, true);

        // Top-right: date/time (replay shows the replayed moment), camera index, zoom.
        long shown = replay ? CctvReplay.shownWallMs() : now;
        // Uses the system time zone; during replay the time comes from the replayed moment.
        String stamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(shown), ZoneId.systemDefault()).format(TIME);
        // Right-aligned to end 8 pixels inside the right bracket, the same edge as the timeline.
        g.text(font, Component.literal(stamp), w - MARGIN - 8 - font.width(stamp), 23, 0xFFFFFFFF, true);
        var cams = switchable();
        // -1 when the viewed camera is not switchable, and then no label is drawn; the label is
        // 1-based.
        int idx = indexOf(cams);
        if (idx >= 0) {
            String camLabel = "CAM " + (idx + 1) + "/" + cams.size();
            g.text(font, Component.literal(camLabel), w - MARGIN - 8 - font.width(camLabel), 35, 0xFFB0B0B0, true);
        }
        // The threshold hides the label once zoom is back to about 1.
        if (CctvView.zoom() > 1.01F) {
            String zoomLabel = String.format(Locale.ROOT, "%.1fx", CctvView.zoom());
            g.text(font, Component.literal(zoomLabel), w - MARGIN - 8 - font.width(zoomLabel), 47, 0xFFFFD050, true);
        }

        // Returning here also skips the control hint.
        if (exporting) return; // no timeline or buttons while the MP4 encodes

        if (replay) {
            var rec = CctvReplay.recording();
            // Timeline bar: elapsed, playhead, remaining.
            int x0 = timelineX0(), x1 = timelineX1(), ty = timelineY();
            g.fill(x0, ty, x1, ty + 4, 0x80FFFFFF);
            // Playhead and lastTick are in ticks; an empty recording shows a full bar. Playhead
            // 100 of 400 gives 0.25.
            float frac = rec.lastTick() == 0 ? 1 : CctvReplay.playhead() / rec.lastTick();
            int px = x0 + Math.round((x1 - x0) * frac);
            g.fill(x0, ty, px, ty + 4, 0xFFFFD050);
            g.fill(px - 1, ty - 3, px + 2, ty + 7, 0xFFFFFFFF);
            // 20 ticks per second: 300 ticks left shows "-15.0s".
            String ago = String.format(Locale.ROOT, "-%.1fs", (rec.lastTick() - CctvReplay.playhead()) / 20f);
            g.text(font, Component.literal(ago), x1 - font.width(ago), ty - 11, 0xFFFFFFFF, true);
        }

        layoutButtons();
        for (Btn b : buttons) {
            boolean hover = b.hit(mouseX, mouseY);
            // The selected color wins over hover.
            g.fill(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), b.on() ? 0xC0FFD050 : hover ? 0xC0404040 : 0xA0000000);
            g.text(font, b.label(), b.x() + 6, b.y() + 3, b.on() ? 0xFF000000 : 0xFFFFFFFF, false);
        }
        // Bottom-right: control hint, depending on whether this camera can be steered.
        Component hint = Component.translatable(CctvView.canControl() ? "smartphone.cctv.hint.control" : "smartphone.cctv.hint.view");
        g.text(font, hint, w - MARGIN - 8 - font.width(hint), h - MARGIN - 14, 0xFFB0B0B0, true);
    }

    private int indexOf(List<S2C.CctvCamera> cams) {
        // Matches block position only; switchable already kept same-dimension cameras.
        for (int i = 0; i < cams.size(); i++) if (cams.get(i).pos().equals(CctvView.pos())) return i;
        return -1;
    }

    /**
     * Needs at least two cameras; an unlisted current camera counts as index 0, and floorMod
     * wraps, so index 0 with delta -1 of three gives 2. Only a request is sent; CctvView.start
     * moves the view when a new position arrives.
     */
    private void switchBy(int delta) {
        List<S2C.CctvCamera> cams = switchable();
        if (cams.size() < 2) return;
        int i = indexOf(cams);
        i = Math.floorMod((i < 0 ? 0 : i) + delta, cams.size());
        S2C.CctvCamera next = cams.get(i);
        ClientPlayNetworking.send(new C2S.CctvView(next.dimension(), next.pos()));
    }

    private boolean onTimeline(double mx, double my) {
        int ty = timelineY();
        // Hit area reaches 3 pixels past each end and 5 above the 4-pixel bar; only during replay.
        return CctvReplay.active() && mx >= timelineX0() - 3 && mx <= timelineX1() + 3 && my >= ty - 5 && my <= ty + 9;
    }

    private void seekTo(double mx) {
        var rec = CctvReplay.recording();
        if (rec == null) return;
        // With a bar of 22 to 298 and lastTick 400, x 160 gives 0.5 and seeks to tick 200; outside
        // positions clamp to the ends.
        double frac = (mx - timelineX0()) / (timelineX1() - timelineX0());
        CctvReplay.seek((float) (Math.max(0, Math.min(1, frac)) * rec.lastTick()));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Consumes every click while exporting.
        if (CctvMp4.recording()) return true; // frozen render: eat all input
        layoutButtons();
        // Buttons win over the timeline; the first hit runs and stops the search.
        for (Btn b : buttons) if (b.hit(event.x(), event.y())) {
            b.action().run();
            return true;
        }
        if (onTimeline(event.x(), event.y())) {
            draggingTimeline = true;
            seekTo(event.x());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingTimeline) {
            seekTo(event.x());
            return true;
        }
        // Steering only in live view with control rights.
        if (CctvView.canControl() && !CctvReplay.active()) {
            // Sensitivity scales down with zoom so fine zoom stays controllable.
            float s = 0.35F / CctvView.zoom();
            // At zoom 2 the factor is 0.175, so a 10-pixel drag turns 1.75; flushSteer(false)
            // sends at most every 100 ms.
            CctvView.steer((float) dx * s, (float) dy * s);
            CctvView.flushSteer(false);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingTimeline = false;
        // Forces the final angle out past the throttle; without control rights flushSteer does
        // nothing.
        CctvView.flushSteer(true);
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Zoom is held like the other input while an export records the frames.
        if (CctvMp4.recording()) return true;
        // Each step multiplies by 1.25 or 0.8, and CctvView.zoom clamps to 1..6: 1, 1.25, 1.5625,
        // and so on.
        CctvView.zoom(CctvView.zoom() * (scrollY > 0 ? 1.25F : 0.8F));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Consumed before super, so even Escape cannot close the screen mid-export.
        if (CctvMp4.recording()) return true;
        int key = event.key();
        // These keys act in every state; Space and L below act only during replay.
        switch (key) {
            // Fixed keys, compared directly without key mappings.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> { switchBy(-1); return true; }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> { switchBy(1); return true; }
            case GLFW.GLFW_KEY_R -> { CctvView.requestReplay(); return true; }
            case GLFW.GLFW_KEY_C -> { CctvView.requestClip(); return true; }
        }
        if (key == GLFW.GLFW_KEY_SPACE && CctvReplay.active()) { CctvReplay.playing(!CctvReplay.playing()); return true; }
        if (key == GLFW.GLFW_KEY_L && CctvReplay.active()) { CctvReplay.stop(); return true; }
        // Inventory key closes the view like Escape.
        if (minecraft.options.keyInventory.matches(event)) { onClose(); return true; }
        return super.keyPressed(event);
    }

    /**
     * During replay without export this only returns to live; otherwise the view ends, the server
     * is told and the phone reopens.
     */
    @Override
    public void onClose() {
        // Leave a running replay first, then the view itself.
        if (CctvReplay.active() && !CctvMp4.recording()) CctvReplay.stop();
        else CctvView.end(true, true, null);
    }

    @Override
    public void removed() {
        super.removed();
        // Covers the screen being closed by another path: the view ends and the server is told,
        // but the phone is not reopened.
        if (CctvView.active() && !CctvView.ending()) CctvView.end(true, false, null);
    }
}
