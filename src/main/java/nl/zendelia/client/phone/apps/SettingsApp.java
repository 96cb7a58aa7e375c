/*
 * Builds the phone's settings screen as one scrolling list of rows: segmented pickers and switches
 * that write into the object from ClientConfig.get() and save it, a ringtone chooser, wallpaper
 * thumbnails, a location-sharing picker that sends its choice to the server, a friends list, and a
 * read-only line of server rates. Most editing rows end their click with phone.refresh(). The
 * switch and ringtone rows capture their current value when built, so they show a change only once
 * the screen is built again. build sends one map request per app instance, and onUpdate rebuilds
 * when map or contact updates arrive.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.ClientConfig;
import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModSounds;

/** Settings: appearance, wallpaper, sounds, location sharing, friends and server rates (read-only). */
public class SettingsApp extends PhoneApp {

    /**
     * Set on the first build so that later rebuilds, which run build again after every refresh(),
     * do not resend the map request.
     */
    private boolean requested;

    @Override public String id() { return "settings"; }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.translatable("smartphone.app.settings"), null);
        if (!requested) {
            requested = true;
            ClientPlayNetworking.send(C2S.MapRequest.INSTANCE);
        }
        // The row lambdas below capture cfg, so clicks write straight into this config object and
        // then persist it with ClientConfig.save().
        ClientConfig cfg = ClientConfig.get();

        UiKit.ScrollList list = list("settings", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();

        // Appearance
        rows.add(UiKit.headerRow(Component.translatable("smartphone.settings.appearance")));
        // Segment index is stored directly in cfg.theme: 0 dark, 1 light, 2 auto. updateTheme runs
        // before refresh() so the rebuilt rows are drawn with the new theme.
        rows.add(segmentRow(new String[]{"smartphone.settings.theme.dark", "smartphone.settings.theme.light",
                        "smartphone.settings.theme.auto"},
                () -> cfg.theme, i -> {
                    cfg.theme = i;
                    ClientConfig.save();
                    ClientConfig.updateTheme();
                    phone.refresh();
                }));
        rows.add(UiKit.textRow(Component.translatable("smartphone.settings.theme.hint"), UiKit.TEXT_3));
        rows.add(segmentRow(new String[]{"smartphone.settings.font.modern", "smartphone.settings.font.classic"},
                () -> cfg.classicFont ? 1 : 0, i -> {
                    cfg.classicFont = i == 1;
                    ClientConfig.save();
                    phone.refresh();
                }));

        // Wallpaper
        rows.add(UiKit.headerRow(Component.translatable("smartphone.settings.wallpaper")));
        rows.add(wallpaperRow());

        // Sounds
        rows.add(UiKit.headerRow(Component.translatable("smartphone.settings.sounds")));
        rows.add(toggle("smartphone.settings.ringtone", cfg.ringtone, v -> cfg.ringtone = v));
        // Ringtone choices are listed only while the ringtone switch is on; the switch's refresh
        // rebuilds the list, so these rows appear or vanish right after it is tapped.
        if (cfg.ringtone) {
            for (String tone : ModSounds.RINGTONES) {
                rows.add(ringtoneRow(cfg, tone));
            }
        }
        rows.add(toggle("smartphone.settings.vibrate", cfg.vibrate, v -> cfg.vibrate = v));
        rows.add(toggle("smartphone.settings.popups", cfg.popups, v -> cfg.popups = v));
        rows.add(toggle("smartphone.settings.previews", cfg.previews, v -> cfg.previews = v));
        rows.add(toggle("smartphone.settings.clock24", cfg.use24h, v -> cfg.use24h = v));

        // GPS / location sharing
        rows.add(UiKit.headerRow(Component.translatable("smartphone.settings.location")));
        rows.add(privacyRow());
        rows.add(UiKit.textRow(Component.translatable("smartphone.settings.location_hint"), UiKit.TEXT_3));

        // Friends (GPS privacy allowlist)
        rows.add(UiKit.headerRow(Component.translatable("smartphone.settings.friends")));
        // Remove only sends FriendSet(uuid, false); ClientPhoneState.friends is not changed here,
        // so the row stays until the list is rebuilt from newer state.
        for (S2C.FriendEntry f : ClientPhoneState.friends) {
            rows.add(new UiKit.ListRow(UiKit.avatarOf(f.name(), false), Component.literal(f.name()),
                            null, null, 0, null)
                    .button(Component.translatable("smartphone.settings.remove"), UiKit.RED,
                            () -> ClientPlayNetworking.send(new C2S.FriendSet(f.uuid(), false))));
        }
        // Evaluated against the current friends list each time the picker tests a contact, so
        // players who are already friends are filtered out of the add-friend picker.
        Predicate<UUID> notFriend = u -> ClientPhoneState.friends.stream()
                .noneMatch(f -> f.uuid().equals(u));
        // The offset (size - 8) / 2 centres an 8-pixel-high glyph vertically, e.g. size 20 places
        // it at y + 6. Picking a contact sends FriendSet(conv.player(), true).
        rows.add(new UiKit.ListRow((g, x, y, size) -> UiKit.textCentered(g, Component.literal("+"),
                                        x + size / 2, y + (size - 8) / 2, UiKit.BLUE),
                        Component.translatable("smartphone.settings.add_friend").withColor(UiKit.BLUE),
                        null, null, 0, () -> phone.open(new ContactPickerApp(
                        Component.translatable("smartphone.settings.add_friend"), false, notFriend,
                        (conv, name) -> ClientPlayNetworking.send(new C2S.FriendSet(conv.player(), true))))));

        // Server
        rows.add(UiKit.headerRow(Component.translatable("smartphone.settings.server")));
        S2C.ServerInfo info = ClientPhoneState.serverInfo;
        // Percent values go through fmt so whole numbers lose their decimals; the minimum transfer
        // fee is passed to the translation unchanged.
        rows.add(UiKit.textRow(Component.translatable("smartphone.settings.server_info",
                fmt(info.transferFeePercent()), info.transferFeeMinimum(),
                fmt(info.marketFeePercent()), fmt(info.dailyInterestPercent())), UiKit.TEXT_2));

        list.rows(rows);
    }

    /**
     * Whole values print with no decimals and others with two: 2.0 gives "2", 0.5 gives "0.50".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private static String fmt(double pct) {
        return pct == Math.rint(pct) ? Long.toString((long) pct) : String.format("%.2f", pct);
    }

    /**
     * on is the value at build time, so a click passes !on to the setter, saves the config and
     * refreshes so the switch is redrawn from the new value.
     */
    private UiKit.Row toggle(String key, boolean on,
                             Consumer<Boolean> set) {
        return new UiKit.Row() {
            @Override public int height(int width) { return 22; }
            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                                       boolean hovered, int mx, int my) {
                UiKit.roundRect(g, x, y, width, 22, 7, hovered ? UiKit.SURFACE_2 : UiKit.SURFACE);
                // Width minus 44 keeps the label clear of the 22-pixel switch and its 6-pixel
                // right margin.
                g.text(font, UiKit.ellipsize(Component.translatable(key).getString(), width - 44),
                        x + 8, y + 7, UiKit.TEXT, false);
                // With sw 22 and sh 13 the knob radius is (13 - 2) / 2 = 5; its centre sits at sx
                // + 6 when off and sx + 15 when on.
                int sw = 22, sh = 13, sx = x + width - sw - 6, sy = y + 5;
                UiKit.roundRect(g, sx, sy, sw, sh, sh / 2, on ? UiKit.GREEN : UiKit.SURFACE_3);
                int knob = on ? sx + sw - sh + 1 : sx + 1;
                UiKit.circle(g, knob + (sh - 2) / 2, sy + sh / 2, (sh - 2) / 2, 0xFFFFFFFF);
            }
            @Override public boolean clickable() { return true; }
            @Override public void click(int mx, int my, int width) {
                set.accept(!on);
                ClientConfig.save();
                phone.refresh();
            }
        };
    }

    private UiKit.Row ringtoneRow(ClientConfig cfg, String tone) {
        // Fixed at build time. After a tap stores the new name, refresh() is what moves the check
        // mark.
        boolean selected = tone.equals(cfg.ringtoneName);
        return new UiKit.ListRow((g, x, y, size) -> UiKit.textCentered(g,
                        Component.literal(selected ? "✓" : "♪"), x + size / 2,
                        y + (size - 8) / 2, selected ? UiKit.BLUE : UiKit.TEXT_3),
                Component.translatable("smartphone.ringtone." + tone), null, null, 0, () -> {
            cfg.ringtoneName = tone;
            ClientConfig.save();
            // Plays the chosen ringtone as a preview right after saving it, so the user hears the
            // selection.
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    ModSounds.ringtone(tone), 1f, 0.9f));
            phone.refresh();
        });
    }

    /** Segmented control; tapping a segment selects it (labels are translation keys). */
    private UiKit.Row segmentRow(String[] keys, IntSupplier selected,
                                 IntConsumer onSelect) {
        return new UiKit.Row() {
            @Override public int height(int width) { return 18; }
            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                                       boolean hovered, int mx, int my) {
                UiKit.roundRect(g, x, y, width, 18, 6, UiKit.SURFACE_2);
                // Segments split the width evenly and the last takes the remainder, e.g. width 100
                // with 3 keys gives 33, 33 and 34.
                int seg = width / keys.length;
                for (int i = 0; i < keys.length; i++) {
                    int sx = x + i * seg;
                    int sw = (i == keys.length - 1) ? width - i * seg : seg;
                    // The selection is read from the supplier on every draw rather than captured,
                    // so this row reflects the current value even before a rebuild.
                    boolean sel = selected.getAsInt() == i;
                    if (sel) UiKit.roundRect(g, sx + 1, y + 1, sw - 2, 16, 5,
                            UiKit.isLight() ? 0xFFFFFFFF : UiKit.SURFACE_3);
                    String s = UiKit.ellipsize(Component.translatable(keys[i]).getString(), sw - 4);
                    g.text(font, s, sx + (sw - font.width(s)) / 2, y + 5,
                            sel ? UiKit.TEXT : UiKit.TEXT_2, false);
                }
            }
            @Override public boolean clickable() { return true; }
            @Override public void click(int mx, int my, int width) {
                // Treats mx as the offset from the row's left edge, e.g. width 100, 3 keys and mx
                // 70 give 210 / 100 = 2. Math.min keeps mx equal to width on the last segment, and
                // Math.max(1, width) avoids division by zero.
                int i = Math.min(keys.length - 1, mx * keys.length / Math.max(1, width));
                // Tapping the segment that is already selected does nothing, so no save or refresh
                // happens.
                if (i != selected.getAsInt()) onSelect.accept(i);
            }
        };
    }

    /** Location-sharing privacy: who may see this phone on the world map. */
    private UiKit.Row privacyRow() {
        // Index order matches the gpsMode values: 0 nobody, 1 friends, 2 everyone.
        String[] keys = {"smartphone.privacy.nobody", "smartphone.privacy.friends",
                "smartphone.privacy.everyone"};
        return new UiKit.Row() {
            @Override public int height(int width) { return 18; }
            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                                       boolean hovered, int mx, int my) {
                UiKit.roundRect(g, x, y, width, 18, 6, UiKit.SURFACE_2);
                int seg = width / 3;
                for (int i = 0; i < 3; i++) {
                    int sx = x + i * seg;
                    int sw = (i == 2) ? width - 2 * seg : seg;
                    boolean sel = ClientPhoneState.gpsMode == i;
                    if (sel) UiKit.roundRect(g, sx + 1, y + 1, sw - 2, 16, 5, UiKit.SURFACE_3);
                    String s = UiKit.ellipsize(Component.translatable(keys[i]).getString(), sw - 4);
                    g.text(font, s, sx + (sw - font.width(s)) / 2, y + 5,
                            sel ? UiKit.TEXT : UiKit.TEXT_2, false);
                }
            }
            @Override public boolean clickable() { return true; }
            @Override public void click(int mx, int my, int width) {
                // Same proportional hit test as segmentRow, fixed to three segments. The local
                // gpsMode is set before sending so the rebuilt row shows the choice at once.
                int mode = Math.min(2, mx * 3 / Math.max(1, width));
                if (mode != ClientPhoneState.gpsMode) {
                    ClientPhoneState.gpsMode = mode;
                    ClientPlayNetworking.send(new C2S.GpsMode(mode));
                    phone.refresh();
                }
            }
        };
    }

    /** Horizontal row of selectable wallpaper thumbnails. */
    private UiKit.Row wallpaperRow() {
        String[] names = ClientConfig.WALLPAPERS;
        return new UiKit.Row() {
            // Equal cells with 4-pixel gaps, e.g. width 200 and 4 wallpapers give (200 - 12) / 4 =
            // 47.
            private int cell(int width) { return (width - (names.length - 1) * 4) / names.length; }
            @Override public int height(int width) {
                // With the 47-pixel cell above, this gives 47 * 1.9 = 89.3, truncated to 89.
                return (int) (cell(width) * 1.9f); // thumbnail height-to-width ratio
            }
            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                                       boolean hovered, int mx, int my) {
                int c = cell(width);
                int ch = height(width);
                for (int i = 0; i < names.length; i++) {
                    int px = x + i * (c + 4);
                    boolean sel = names[i].equals(ClientConfig.get().wallpaper);
                    // The selected thumbnail gets a blue frame one pixel outside its cell, and the
                    // image is drawn inset by one pixel inside it.
                    if (sel) UiKit.roundRect(g, px - 1, y - 1, c + 2, ch + 2, 6, UiKit.BLUE);
                    // Scales the full 180 by 380 texture into the cell.
                    g.blit(RenderPipelines.GUI_TEXTURED,
                            ZendeLia.id("textures/gui/wallpaper/" + names[i] + ".png"),
                            px + (sel ? 1 : 0), y + (sel ? 1 : 0), 0, 0,
                            c - (sel ? 2 : 0), ch - (sel ? 2 : 0), 180, 380, 180, 380);
                    // Corners are painted in the frame colour when selected and in the background
                    // colour otherwise, so the thumbnail looks rounded either way.
                    UiKit.cornerMask(g, px + (sel ? 1 : 0), y + (sel ? 1 : 0),
                            c - (sel ? 2 : 0), ch - (sel ? 2 : 0), 5, sel ? UiKit.BLUE : UiKit.BG);
                }
            }
            @Override public boolean clickable() { return true; }
            @Override public void click(int mx, int my, int width) {
                // With cell 47, mx 100 gives 100 / 51 = 1. A click in a gap counts toward the cell
                // on its left, and the range check drops clicks in any leftover width after the
                // last cell.
                int i = mx / (cell(width) + 4);
                if (i >= 0 && i < names.length) {
                    ClientConfig.get().wallpaper = names[i];
                    ClientConfig.save();
                    phone.refresh();
                }
            }
        };
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // Rebuilds on map or contact updates so the friends rows and the location picker re-read
        // ClientPhoneState.
        if (update == PhoneScreen.Update.MAP || update == PhoneScreen.Update.CONTACTS) phone.refresh();
    }
}
