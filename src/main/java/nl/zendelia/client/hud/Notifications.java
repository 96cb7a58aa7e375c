package nl.zendelia.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.ClientConfig;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.phone.apps.HomeApp;
import nl.zendelia.client.ui.PhoneFont;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModSounds;

import org.jspecify.annotations.Nullable;

/**
 * The phone's notifications. A posted note goes into the history of the Notification Center and
 * pops up as a banner on the open phone, or else as a toast on the HUD, with the sound and
 * vibration the client settings ask for.
 */
public final class Notifications {
    /**
     * The id under which render is registered as a HUD layer.
     */
    public static final Identifier HUD_ID = ZendeLia.id("notifications");

    /** One notification; {@code link} builds the app a tap opens, or is null for the source app. */
    public record Note(String app, Component title, Component body, long time,
                       @Nullable Supplier<PhoneApp> link) {}

    /** Past notes, newest first, as the Notification Center lists them. */
    public static final List<Note> HISTORY = new ArrayList<>();

    /** Older notes are dropped past this count, so a long session does not grow the list forever. */
    private static final int MAX_HISTORY = 50;

    /**
     * A toast stays up 4000 ms from the time of its note.
     */
    private static final long TOAST_MS = 4000;
    private static final int TOAST_W = 160, TOAST_H = 30;

    /** The note shown on the HUD, or null; a newer note replaces it. */
    private static Note toast;
    /**
     * Time of the shown note, in System.currentTimeMillis terms.
     */
    private static long toastAt;

    private Notifications() {}

    /** Posts a note that opens its source app when tapped. */
    public static void post(String app, Component title, Component body, boolean urgent) {
        // No link, so a tap opens the note's source app.
        post(app, title, body, urgent, null);
    }

    /** Posts a note pushed by the server. */
    public static void post(S2C.Notify notify) {
        // Notes from the server are never urgent.
        post(notify.app(), notify.title(), notify.body(), false);
    }

    /**
     * Posts a note. Urgent notes (alarms, emergency alerts) ring with the alarm and get through
     * do-not-disturb and switched-off popups.
     */
    public static void post(String app, Component title, Component body, boolean urgent,
                            @Nullable Supplier<PhoneApp> link) {
        ClientConfig cfg = ClientConfig.get();
        Note note = new Note(app, title, body, System.currentTimeMillis(), link);
        // The newest note goes in front.
        HISTORY.add(0, note);
        // Every post adds one note, so dropping the oldest keeps the list at 50 at most.
        if (HISTORY.size() > MAX_HISTORY) HISTORY.removeLast();

        // Do not disturb mutes sound and vibration, but the note still pops up and is kept.
        boolean muted = cfg.doNotDisturb && !urgent;
        // Vibration needs the setting on and the note not muted.
        boolean vibrate = cfg.vibrate && !muted;
        // Urgent notes pop up even with popups switched off.
        if (cfg.popups || urgent) {
            // With previews off a message pops up without its text; the history keeps the text, as
            // the Notification Center is read inside the phone.
            Note shown = cfg.previews || !"messages".equals(app) ? note
                    : new Note(app, title, Component.translatableWithFallback(
                            "smartphone.notify.preview_hidden", "New message"), note.time(), link);
            // With the phone on screen the note is a banner and the HUD toast is left as it is.
            if (PhoneScreen.visible() instanceof PhoneScreen phone) {
                phone.banner(shown, vibrate);
            } else {
                // A newer toast replaces the shown one and restarts its timer.
                toast = shown;
                toastAt = note.time();
            }
        }
        // A muted note makes no sound and does not vibrate.
        if (!muted) play(app, urgent, vibrate, cfg);
    }

    private static void play(String app, boolean urgent, boolean vibrate, ClientConfig cfg) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        if (urgent) {
            // The alarm rings even with the ringtone switched off: it is the point of the note.
            sounds.play(SimpleSoundInstance.forUI(ModSounds.ALARM, 1.0f, 1.0f));
        } else if (cfg.ringtone) {
            // Messages ring with the chosen ringtone; every other app has the one notify sound.
            sounds.play(SimpleSoundInstance.forUI("messages".equals(app)
                    ? ModSounds.ringtone(cfg.ringtoneName) : ModSounds.NOTIFY, 1.0f, 0.9f));
        }
        if (vibrate) sounds.play(SimpleSoundInstance.forUI(ModSounds.VIBRATE, 1.0f, 0.8f));
    }

    /** The icon of the app a note belongs to; apps without a home-screen icon use the settings one. */
    public static Identifier icon(String app) {
        // Ids with no home-screen icon, also unknown ones, get the settings icon.
        String id = HomeApp.appIds().contains(app) ? app : "settings";
        return ZendeLia.id("textures/gui/app/" + id + ".png");
    }

    /** Draws the HUD toast in the top-right corner while no phone is on screen. */
    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (toast == null) return;
        long age = System.currentTimeMillis() - toastAt;
        // After 4000 ms the toast is cleared, so it does not come back.
        if (age > TOAST_MS) {
            toast = null;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // An open phone shows its own banners, and a hidden HUD (F1, the CCTV view) stays empty.
        if (PhoneScreen.visible() != null || mc.gui.hud.isHidden()) return;
        // Slides down over the first 200 ms and back up over the last 200 ms, like the banner.
        float t = Math.min(easeOut(age / 200f), easeOut((TOAST_MS - age) / 200f));
        int x = g.guiWidth() - TOAST_W - 6;
        // At t = 0 the toast sits at y 6 - 38 = -32, above the screen; at t = 1 it sits at y 6.
        int y = 6 + (int) ((t - 1) * (TOAST_H + 8));
        // The toast is a piece of the phone, so it is drawn in the phone's font.
        PhoneFont.push();
        // The font is popped even if drawing throws, so the phone font does not leak into the rest
        // of the HUD.
        try {
            UiKit.roundRect(g, x, y, TOAST_W, TOAST_H, 9, UiKit.withAlpha(UiKit.SURFACE_2, 0xF2));
            g.blit(RenderPipelines.GUI_TEXTURED, icon(toast.app()),
                    x + 6, y + 6, 0, 0, 18, 18, 64, 64, 64, 64);
            // The text width leaves room for the icon on the left.
            g.text(mc.font, UiKit.ellipsize(toast.title().getString(), TOAST_W - 36),
                    x + 29, y + 5, UiKit.TEXT, false);
            g.text(mc.font, UiKit.ellipsize(toast.body().getString(), TOAST_W - 36),
                    x + 29, y + 16, UiKit.TEXT_2, false);
        } finally {
            PhoneFont.pop();
        }
    }

    private static float easeOut(float t) {
        // Inputs are clamped to 0..1; easeOut(0) = 0, easeOut(1) = 1, easeOut(0.5) = 0.875.
        t = Math.max(0, Math.min(1, t));
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /**
     * A small arrow centred on {@code (cx, cy)}. An angle of 0 points up and positive angles turn it
     * clockwise, in radians, so "up" reads as straight ahead.
     */
    public static void drawArrow(GuiGraphicsExtractor g, int cx, int cy, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        int color = UiKit.TEXT;
        // Each pixel centre is turned back into the upright arrow and tested there; the pixels
        // inside are filled as horizontal runs, one fill per run.
        for (int j = -7; j <= 7; j++) {
            int runStart = Integer.MIN_VALUE;
            // The column runs one past the last pixel and tests nothing there, so a run touching
            // the right edge is still filled.
            for (int i = -7; i <= 8; i++) {
                boolean inside = false;
                if (i <= 7) {
                    double x = i + 0.5, y = j + 0.5;
                    // The pixel is turned by the negative angle into the upright arrow's frame;
                    // with screen y pointing down, positive angles turn clockwise.
                    inside = insideArrow(x * cos + y * sin, -x * sin + y * cos);
                }
                if (inside && runStart == Integer.MIN_VALUE) {
                    runStart = i;
                } else if (!inside && runStart != Integer.MIN_VALUE) {
                    // The run ends before column i, since fill excludes its right edge.
                    g.fill(cx + runStart, cy + j, cx + i, cy + j + 1, color);
                    runStart = Integer.MIN_VALUE;
                }
            }
        }
    }

    /** The upright arrow: a head from the tip at y -6 to a 9-wide base at y -1, on a 3-wide shaft. */
    private static boolean insideArrow(double x, double y) {
        // The head's half width grows linearly, from 0 at the tip to 4.5 at y -1.
        if (y >= -6 && y <= -1) return Math.abs(x) <= 4.5 * (y + 6) / 5;
        return y > -1 && y <= 6 && Math.abs(x) <= 1.5;
    }
}
