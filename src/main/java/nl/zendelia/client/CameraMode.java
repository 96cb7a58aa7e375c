package nl.zendelia.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.phone.apps.PhotosApp;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.registry.ModItems;

import org.lwjgl.glfw.GLFW;

/**
 * The camera mode: a phone-shaped viewfinder drawn over the live world, with scroll
 * zoom, photo and video modes and a flash toggle.
 */
public final class CameraMode {
    public static final Identifier HUD_ID = ZendeLia.id("camera_viewfinder");

    private static final float MIN_ZOOM = 1f, MAX_ZOOM = 8f;

    private static boolean active;
    private static boolean videoMode;
    private static boolean vWasDown, fWasDown;
    private static float zoom = 1f;
    private static float shownZoom = 1f;
    private static long flashAt;
    private static long enteredAt;
    /** Photos taken (or videos finished) this session. */
    private static int photosTaken;

    private CameraMode() {
    }

    public static boolean active() {
        return active;
    }

    public static void enter() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        active = true;
        shownZoom = zoom = 1f;
        photosTaken = 0;
        enteredAt = System.currentTimeMillis();
        // Close any screen so the viewfinder is drawn.
        mc.gui.setScreen(null);
        if (ClientPlayNetworking.canSend(C2S.Gallery.ID)) {
            ClientPlayNetworking.send(new C2S.Gallery(0));
        }
    }

    /** Closes the camera and reopens the phone, on the photos app when something
     *  was captured this session. */
    public static void exitToPhone() {
        Minecraft mc = Minecraft.getInstance();
        // Read before stop(), which does not reset the counter but ends the session.
        boolean showPhotos = photosTaken > 0;
        stop();
        PhoneScreen screen = PhoneScreen.reopen();
        if (showPhotos) screen.open(new PhotosApp(false));
        mc.gui.setScreen(screen);
    }

    public static boolean videoMode() {
        return videoMode;
    }

    public static void stop() {
        if (VideoRecorder.recording()) VideoRecorder.stop();
        active = false;
        shownZoom = zoom = 1f;
    }

    /** The shutter: a photo, or in video mode the start/stop of a recording. Ignored
     *  during the first 300 ms after entering the camera. */
    public static void shutter() {
        // The 300 ms guard keeps the click that opened the camera from also firing the shutter.
        if (!active || CameraCapture.busy() || System.currentTimeMillis() - enteredAt < 300) return;
        Minecraft mc = Minecraft.getInstance();
        float[] r = viewfinderFraction(mc);
        if (videoMode) {
            if (VideoRecorder.recording()) {
                VideoRecorder.stop();
                // Only a finished video counts, so a recording started and abandoned does not
                // switch the phone to the photos app.
                photosTaken++;
            } else {
                VideoRecorder.start(r[0], r[1], r[2], r[3]);
            }
            return;
        }
        CameraCapture.startCropped(r[0], r[1], r[2], r[3]);
        // Counted when the capture is started, before it is known to have succeeded.
        photosTaken++;
    }

    static void photoTaken() {
        flashAt = System.currentTimeMillis();
        // With the flash on, the server is told about it.
        if (ClientConfig.get().cameraFlash && ClientPlayNetworking.canSend(C2S.Flash.ID)) {
            ClientPlayNetworking.send(C2S.Flash.INSTANCE);
        }
    }

    public static void scroll(double amount) {
        if (amount == 0) return;
        // Each scroll step multiplies by 1.25 or 0.8, which undo each other, clamped to 1x..8x.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * (amount > 0 ? 1.25f : 0.8f)));
    }

    /** Multiplier for the camera FOV: zooming in means a narrower view. */
    public static float fovFactor() {
        return active ? 1f / shownZoom : 1f;
    }

    public static void tick(Minecraft mc) {
        if (!active) return;
        // The shown zoom eases 35% of the way to the target each tick, so the FOV changes
        // smoothly.
        shownZoom += (zoom - shownZoom) * 0.35f;
        if (mc.player == null || mc.level == null) {
            stop();
            return;
        }
        // Without a phone in the inventory the camera closes.
        if (!hasPhone(mc)) {
            stop();
            return;
        }
        VideoRecorder.tick();
        // Keys are only polled while no screen is open, so typing in a screen does not switch
        // modes.
        if (mc.gui.screen() == null) {
            // Poll the arrow keys directly: left/right pick photo or video, up toggles the flash.
            boolean left = InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT);
            boolean right = InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT);
            boolean v = left || right;
            // Right selects video, left selects photo.
            if (v && !vWasDown && !VideoRecorder.recording() && videoMode != right) {
                videoMode = right;
                UiKit.click();
            }
            boolean f = InputConstants.isKeyDown(GLFW.GLFW_KEY_UP);
            // The flash only toggles in photo mode, matching the readout drawn only in photo mode.
            if (f && !fWasDown && !videoMode) {
                ClientConfig.get().cameraFlash = !ClientConfig.get().cameraFlash;
                ClientConfig.save();
                UiKit.click();
            }
            vWasDown = v;
            fWasDown = f;
        }
        // The pause menu sends the player back to the phone; any other screen just
        // closes the camera.
        Screen screen = mc.gui.screen();
        if (screen instanceof PauseScreen) {
            exitToPhone();
        } else if (screen != null && !CameraCapture.busy()) {
            stop();
        }
    }

    private static boolean hasPhone(Minecraft mc) {
        Inventory inv = mc.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(ModItems.SMARTPHONE)) return true;
        }
        return false;
    }

    /** The one place the viewfinder rectangle is defined, in GUI-scaled pixels:
     *  x, y, width, height. */
    private static int[] viewfinder(int sw, int sh) {
        // Keeps a 2:1 window no wider than 78% of the screen and no taller than the screen minus
        // 40 px; on 480x270, w = min(374, 460) = 374 and h = 187.
        int w = Math.min((int) (sw * 0.78f), (sh - 40) * 2);
        int h = (int) (w / 2f);
        // Centred, shifted 6 px up to leave room for the hint below the frame.
        return new int[]{(sw - w) / 2, (sh - h) / 2 - 6, w, h};
    }

    /** The viewfinder rectangle as fractions of the window: left, top, right, bottom. */
    private static float[] viewfinderFraction(Minecraft mc) {
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int[] v = viewfinder(sw, sh);
        // The same rectangle as drawn, so the photo crop matches the viewfinder at any GUI scale.
        return new float[]{
            (float) v[0] / sw, (float) v[1] / sh,
            (float) (v[0] + v[2]) / sw, (float) (v[1] + v[3]) / sh
        };
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // Only drawn while no screen is open.
        if (mc.gui.screen() != null) return;
        int sw = g.guiWidth(), sh = g.guiHeight();
        int[] v = viewfinder(sw, sh);
        int x = v[0], y = v[1], w = v[2], h = v[3];
        int bezel = 7;
        // The colour of the phone's case.
        int caseColor = caseColor(mc);
        // Dark margins with the viewfinder cut out (top, bottom, sides)...
        g.fill(0, 0, sw, y - bezel, 0x44000000);
        g.fill(0, y + h + bezel, sw, sh, 0x44000000);
        g.fill(0, y - bezel, x - bezel, y + h + bezel, 0x44000000);
        g.fill(x + w + bezel, y - bezel, sw, y + h + bezel, 0x44000000);
        // ...framed by the phone case: a rounded rectangle with a hole punched out of the middle.
        int fx = x - bezel, fy = y - bezel, fw = w + 2 * bezel, fh = h + 2 * bezel;
        int r = 14; // corner radius
        // Drawn one row at a time; inside the corner rows the inset follows a circle of radius r,
        // so the frame corners are rounded.
        for (int row = 0; row < fh; row++) {
            int inset = 0;
            if (row < r || row >= fh - r) {
                double dy = row < r ? (r - row - 0.5) : (row - (fh - r) + 0.5);
                inset = (int) Math.round(r - Math.sqrt(Math.max(0, r * r - dy * dy)));
            }
            int ry = fy + row;
            // Rows beside the window fill only the left and right bezel, leaving the window itself
            // clear.
            if (ry >= y && ry < y + h) {
                g.fill(fx + inset, ry, x, ry + 1, caseColor);
                g.fill(x + w, ry, fx + fw - inset, ry + 1, caseColor);
            } else {
                g.fill(fx + inset, ry, fx + fw - inset, ry + 1, caseColor);
            }
        }
        // Round the window's own corners.
        UiKit.cornerMask(g, x, y, w, h, 9, caseColor);
        // A side key on the frame and the notch pill inside the left edge.
        g.fill(fx - 1, fy + 30, fx, fy + 52, UiKit.shade(caseColor, 0.7f));
        UiKit.roundRect(g, x + 3, y + h / 2 - 16, 8, 32, 4, 0xFF000000);
        // Rule of thirds.
        for (int i = 1; i < 3; i++) {
            g.fill(x + w * i / 3, y, x + w * i / 3 + 1, y + h, 0x30FFFFFF);
            g.fill(x, y + h * i / 3, x + w, y + h * i / 3 + 1, 0x30FFFFFF);
        }
        // The focus brackets.
        int cx = x + w / 2, cy = y + h / 2, b = 14, l = 5;
        int bc = 0xDDFFD60A;
        g.fill(cx - b, cy - b, cx - b + l, cy - b + 1, bc);
        g.fill(cx - b, cy - b, cx - b + 1, cy - b + l, bc);
        g.fill(cx + b - l, cy - b, cx + b, cy - b + 1, bc);
        g.fill(cx + b - 1, cy - b, cx + b, cy - b + l, bc);
        g.fill(cx - b, cy + b - 1, cx - b + l, cy + b, bc);
        g.fill(cx - b, cy + b - l, cx - b + 1, cy + b, bc);
        g.fill(cx + b - l, cy + b - 1, cx + b, cy + b, bc);
        g.fill(cx + b - 1, cy + b - l, cx + b, cy + b, bc);
        // The shutter ring: red in video mode, while recording it becomes the stop square.
        UiKit.circle(g, x + w - 18, cy, 11, 0xFFFFFFFF);
        UiKit.circle(g, x + w - 18, cy, 9, 0xFF000000);
        if (!videoMode) {
            UiKit.circle(g, x + w - 18, cy, 8, 0xFFFFFFFF);
        } else if (!VideoRecorder.recording()) {
            UiKit.circle(g, x + w - 18, cy, 8, 0xFFFF3B30);
        } else {
            UiKit.roundRect(g, x + w - 23, cy - 5, 10, 10, 2, 0xFFFF3B30);
        }
        // The zoom readout, centred at the bottom of the window.
        String z = String.format(Locale.ROOT, "%.1f×", shownZoom);
        int zw = mc.font.width(z) + 8;
        UiKit.roundRect(g, cx - zw / 2, y + h - 18, zw, 12, 6, 0x88000000);
        g.text(mc.font, z, cx - zw / 2 + 4, y + h - 16, 0xFFFFD60A, false);
        // The timer pill while recording: a blinking dot and the running length against the cap.
        if (VideoRecorder.recording()) {
            float s = VideoRecorder.seconds();
            String t = String.format(Locale.ROOT, "%d:%02d / 0:%02d",
                (int) s / 60, (int) s % 60, VideoRecorder.MAX_SECONDS);
            int tw = mc.font.width(t) + 18;
            UiKit.roundRect(g, cx - tw / 2, y + 4, tw, 12, 6, 0xCCFF3B30);
            if (System.currentTimeMillis() / 500 % 2 == 0) {
                UiKit.circle(g, cx - tw / 2 + 7, y + 10, 2, 0xFFFFFFFF);
            }
            g.text(mc.font, t, cx - tw / 2 + 13, y + 6, 0xFFFFFFFF, false);
        } else {
            // Mode selector: the current mode is highlighted.
            Component photo = Component.translatable("smartphone.camera.photo");
            Component video = Component.translatable("smartphone.camera.video");
            int gap = 10;
            int pw = mc.font.width(photo), vw = mc.font.width(video);
            int lx = cx - (pw + gap + vw) / 2;
            g.text(mc.font, photo, lx, y + 5, videoMode ? 0xAAFFFFFF : 0xFFFFD60A, true);
            g.text(mc.font, video, lx + pw + gap, y + 5, videoMode ? 0xFFFFD60A : 0xAAFFFFFF, true);
            // The flash state, photo mode only.
            if (!videoMode) {
                String fl = "⚡ " + Component.translatable(ClientConfig.get().cameraFlash
                    ? "smartphone.camera.flash_on" : "smartphone.camera.flash_off").getString();
                g.text(mc.font, fl, x + 16, y + 5, ClientConfig.get().cameraFlash ? 0xFFFFD60A : 0xAAFFFFFF, true);
            }
        }
        // Thumbnail of the latest photo, bottom left.
        long last = ClientPhoneState.photos.isEmpty() ? 0 : ClientPhoneState.photos.get(0);
        PhotoCache.Photo p = last == 0 ? null : PhotoCache.get(last);
        if (p != null) {
            int s = 22;
            int side = Math.min(p.width(), p.height());
            g.blit(RenderPipelines.GUI_TEXTURED, p.texture(), x + 16, y + h - s - 6,
                (p.width() - side) / 2f, (p.height() - side) / 2f, s, s, side, side, p.width(), p.height());
        }
        // The shutter's white out, fading over a quarter of a second.
        long age = System.currentTimeMillis() - flashAt;
        if (age < 250) {
            // The alpha falls from 200 to 0 over 250 ms, over the viewfinder only.
            g.fill(x, y, x + w, y + h, ((int) (200 * (1f - age / 250f))) << 24 | 0xFFFFFF);
        }
        Component hint = Component.translatable("smartphone.camera.hint");
        g.text(mc.font, hint, (sw - mc.font.width(hint)) / 2, fy + fh + 6, 0xFFFFFFFF, true);
    }

    /** The colour of the phone in the main hand, else of the first one in the inventory;
     *  graphite when it is not dyed. */
    private static int caseColor(Minecraft mc) {
        Inventory inv = mc.player.getInventory();
        ItemStack stack = mc.player.getMainHandItem();
        if (!stack.is(ModItems.SMARTPHONE)) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(ModItems.SMARTPHONE)) { stack = inv.getItem(i); break; }
            }
        }
        DyedItemColor dye = stack.get(DataComponents.DYED_COLOR);
        // The dye colour has no alpha, so full opacity is added.
        return dye == null ? PhoneScreen.DEFAULT_CASE : 0xFF000000 | dye.rgb();
    }
}
