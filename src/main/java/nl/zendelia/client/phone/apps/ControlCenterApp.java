/*
 * Builds a grid of clickable tiles and two volume sliders over the phone wallpaper. Everything is
 * sized from a unit that splits the app width into four columns with 5-pixel gutters. build asks
 * the server for map data once per app instance, then reads ClientConfig and ClientPhoneState to
 * set each tile's lit state, icon and subtitle. Toggle clicks change that state, save it or send
 * it to the server, and call phone.refresh to rebuild the grid. onUpdate also rebuilds on map
 * updates, so the navigation summary picks up waypoint data that arrives after the request.
 */
package nl.zendelia.client.phone.apps;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

import nl.zendelia.client.ClientConfig;
import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.WalkMode;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.PhoneFont;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/** "Control Center": the toggle grid + a nav summary over the wallpaper. */
public class ControlCenterApp extends PhoneApp {

    /**
     * Makes the map request go out only on the first build; later refreshes rebuild the layout
     * without sending it again.
     */
    private boolean requested;

    @Override
    public String id() {
        return "control";
    }

    @Override
    protected boolean wallpaper() {
        return true;
    }

    /**
     * Four columns plus three 5-pixel gaps fill the width; for example, with w = 135 the unit is
     * (135 - 15) / 4 = 30.
     */
    private int unit() {
        return (w - 15) / 4;
    }

    /**
     * A tile spans cols units plus the gaps between them, so a 2x2 tile lines up with a 2x2 block
     * of 1x1 tiles (with u = 30 that is 2*30 + 5 = 65). A null title gives a compact tile with
     * only a larger centered icon. Otherwise the icon sits left-centre on one-row tiles or
     * top-left on taller ones, and the title and optional subtitle are ellipsized to the space
     * right of it.
     */
    private UiKit.Canvas tile(int cols, int rows, boolean on, int onColor, String icon, Component title,
            Component sub, Runnable click) {
        int u = unit();
        int tw = cols * u + (cols - 1) * 5;
        int th = rows * u + (rows - 1) * 5;
        UiKit.Canvas c = new UiKit.Canvas(tw, th, (g, x, y, cw, ch, hv, mx, my) -> {
            // Lit tiles use their own colour; unlit ones are translucent white, a little brighter
            // while hovered.
            int bg = on ? onColor : (hv ? 0x55FFFFFF : 0x38FFFFFF);
            UiKit.roundRect(g, x, y, cw, ch, 9, bg);
            // When UiKit.onColor says the lit colour needs black text, near-black is used; every
            // other case draws white.
            int fg = on && UiKit.onColor(onColor) == 0xFF000000 ? 0xFF111111 : 0xFFFFFFFF;
            boolean compact = title == null;
            if (compact) {
                drawIcon(g, icon, x + cw / 2f, y + ch / 2f, 1.6f, fg);
                return;
            }
            boolean wide = rows == 1;
            int tx = wide ? x + 24 : x + 7;
            if (wide) {
                drawIcon(g, icon, x + 13, y + ch / 2f, 1.4f, fg);
            } else {
                drawIcon(g, icon, x + 13, y + 13, 1.4f, fg);
            }
            int maxW = cw - (tx - x) - 5;
            // Without a subtitle the title is centred vertically. Wide tiles put it 9 px above the
            // middle, and tall tiles put it 23 px above the bottom so the subtitle fits beneath.
            int ty = sub == null ? y + (ch - 8) / 2 : (wide ? y + ch / 2 - 9 : y + ch - 23);
            g.text(UiKit.font(), PhoneFont.bold(Component.literal(UiKit.ellipsize(title.getString(),
                    maxW))), tx, ty, fg, false);
            if (sub != null) {
                g.pose().pushMatrix();
                g.pose().translate(tx, ty + 11);
                g.pose().scale(0.8f, 0.8f);
                // The subtitle is drawn at 0.8 scale, so its width budget is divided by 0.8 to
                // stay within maxW on screen; its colour keeps fg's RGB at a lower alpha.
                g.text(UiKit.font(), UiKit.ellipsize(sub.getString(), (int) (maxW / 0.8f)), 0, 0,
                        (fg & 0x00FFFFFF) | 0xC8000000, false);
                g.pose().popMatrix();
            }
        });
        c.onClick(click);
        return c;
    }

    private static void drawIcon(GuiGraphicsExtractor g, String icon, float cx, float cy, float scale,
            int color) {
        // Centres the glyph horizontally by its unscaled width and lifts it 4 px so it sits around
        // (cx, cy) once the scale is applied about that point.
        int iw = UiKit.font().width(icon);
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        g.text(UiKit.font(), icon, -iw / 2, -4, color, false);
        g.pose().popMatrix();
    }

    /** A vertical volume slider bound to a sound-source category. */
    private UiKit.Widget slider(SoundSource source, Component name) {
        // The slider is one unit wide and two units plus a gap tall, matching the two stacked 2x1
        // tiles to its left. It reads and writes the live option instance.
        int u = unit();
        return new UiKit.VSlider(u, 2 * u + 5, name,
                () -> mc.options.getSoundSourceOptionInstance(source).get().floatValue(),
                v -> mc.options.getSoundSourceOptionInstance(source).set((double) v));
    }

    @Override
    protected void build(LinearLayout col) {
        if (!requested) {
            requested = true;
            ClientPlayNetworking.send(C2S.MapRequest.INSTANCE);
        }
        ClientConfig cfg = ClientConfig.get();
        header(col, Component.translatable("smartphone.control.title"), null);

        // --- Navigation summary ---------------------------------------------
        S2C.WaypointEntry target = ClientPhoneState.waypoints.stream()
                .filter(wp -> wp.id() == ClientPhoneState.navigationTarget).findFirst().orElse(null);
        Component navSub;
        if (target != null && mc.player != null) {
            // Horizontal distance to the waypoint block's centre, using the player's own Y so
            // height difference is ignored, rounded to whole metres.
            int dist = (int) Math.round(Math.sqrt(mc.player.distanceToSqr(target.x() + 0.5,
                    mc.player.getY(), target.z() + 0.5)));
            navSub = Component.literal(target.name() + " · " + dist + " m");
        } else {
            navSub = Component.translatable("smartphone.control.nav.none");
        }

        // --- Row 1: 2x2 Nav + 2x2 grid of Theme / Ringtone / DND / Camera ----
        LinearLayout top = LinearLayout.horizontal().spacing(5);
        top.addChild(tile(2, 2, target != null, UiKit.BLUE, "\u2316",
                Component.translatable("smartphone.control.nav"), navSub,
                () -> phone.replace(new MapApp())));
        LinearLayout right = LinearLayout.vertical().spacing(5);
        LinearLayout r1 = LinearLayout.horizontal().spacing(5);
        // Theme cycles 0, 1, 2, back to 0, and the icon follows the current value; the tile is lit
        // white only at 1. The click saves, applies the theme, then refreshes so the grid redraws
        // with it.
        r1.addChild(tile(1, 1, cfg.theme == 1, 0xFFFFFFFF,
                cfg.theme == 0 ? "\u263E" : (cfg.theme == 1 ? "\u2600" : "\u25D0"), null, null, () -> {
                    cfg.theme = (cfg.theme + 1) % 3;
                    ClientConfig.save();
                    ClientConfig.updateTheme();
                    phone.refresh();
                }));
        r1.addChild(tile(1, 1, cfg.ringtone, 0xFF2EE6C8, cfg.ringtone ? "\u266A" : "\u2013", null, null,
                () -> {
                    cfg.ringtone = !cfg.ringtone;
                    ClientConfig.save();
                    phone.refresh();
                }));
        LinearLayout r2 = LinearLayout.horizontal().spacing(5);
        r2.addChild(tile(1, 1, cfg.doNotDisturb, 0xFF5E5CE6, "\u263D", null, null, () -> {
            cfg.doNotDisturb = !cfg.doNotDisturb;
            ClientConfig.save();
            phone.refresh();
        }));
        // The camera tile is never lit, so the colour passed is never drawn.
        r2.addChild(tile(1, 1, false, 0x00000000, "\u25C9", null, null,
                () -> phone.replace(new CameraApp())));
        right.addChild(r1);
        right.addChild(r2);
        top.addChild(right);
        col.addChild(top);

        // --- Row 2: 2x1 GPS + 2x1 Pay / Music / Volume ------------------------
        LinearLayout mid = LinearLayout.horizontal().spacing(5);
        LinearLayout left = LinearLayout.vertical().spacing(5);
        // The mode is clamped only when choosing the label key. The click advances it modulo 3 and
        // sends the new value to the server; the tile is lit only at mode 2.
        int mode = ClientPhoneState.gpsMode;
        String[] modes = {
                "smartphone.privacy.nobody", "smartphone.privacy.friends",
                "smartphone.privacy.everyone" };
        left.addChild(tile(2, 1, mode == 2, UiKit.GREEN, "\u25CE",
                Component.translatable("smartphone.control.visible"),
                Component.translatable(modes[Math.max(0, Math.min(2, mode))]), () -> {
                    ClientPhoneState.gpsMode = (ClientPhoneState.gpsMode + 1) % 3;
                    ClientPlayNetworking.send(new C2S.GpsMode(ClientPhoneState.gpsMode));
                    phone.refresh();
                }));
        left.addChild(tile(2, 1, false, 0x00000000, "\u25C6",
                Component.translatable("smartphone.control.pay"),
                Component.translatable("smartphone.control.pay.sub"),
                () -> phone.replace(new BankApp())));
        mid.addChild(left);
        mid.addChild(slider(SoundSource.MUSIC, Component.translatable("smartphone.control.music")));
        mid.addChild(slider(SoundSource.MASTER, Component.translatable("smartphone.control.volume")));
        col.addChild(mid);

        // --- Row 3: 2x1 Walk / 2x1 SOS ---------------------------------------
        LinearLayout bottomRow = LinearLayout.horizontal().spacing(5);
        bottomRow.addChild(tile(2, 1, false, 0x00000000, "\u21F2",
                Component.translatable("smartphone.control.walk"),
                Component.translatable("smartphone.control.walk.sub"), () -> {
                    // Closes this app first, then hands the phone to WalkMode.minimize.
                    phone.back();
                    WalkMode.minimize(phone);
                }));
        // The SOS tile is always drawn lit in red.
        bottomRow.addChild(tile(2, 1, true, UiKit.RED, "!",
                Component.translatable("smartphone.control.sos"),
                Component.translatable("smartphone.control.sos.sub"),
                () -> phone.replace(new EmergencyApp())));
        col.addChild(bottomRow);
        // The hint is added only when the app area is at least 245 pixels tall.
        if (h >= 245) {
            col.addChild(new UiKit.Label(Component.translatable("smartphone.control.hint"), 0xC8FFFFFF, w)
                    .scale(0.75f), s -> s.paddingTop(2));
        }
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // Rebuilds so the navigation tile reflects waypoints that arrive after the MapRequest sent
        // from build.
        if (update == PhoneScreen.Update.MAP) {
            phone.refresh();
        }
    }

    /** Dims the area behind the app over the wallpaper. */
    @Override
    protected void underlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The dark fill reaches 6 px past each side of the app area and 20 px above and below it.
        g.fill(phone.appX() - 6, phone.appY() - 20, phone.appX() + w + 6, phone.appY() + h + 20, 0x66000000);
    }
}
