/*
 * Phone app that shows the security cameras the server reports, lets the player watch one, rename
 * it or switch it between motion and always-on, and has a second tab for clips stored on this
 * machine. build asks the server for the camera list once, then draws one of three views: the
 * settings screen while renaming is set, the clips tab when tab is 1, or the camera list from
 * ClientPhoneState.cctvCameras. The gear button copies a camera into renaming and editAlways, and
 * saveName sends the changes and goes back to the list. A CCTV update rebuilds the screen so fresh
 * server data appears.
 */
package nl.zendelia.client.phone.apps;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.cctv.CctvClips;
import nl.zendelia.client.cctv.CctvView;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModBlocks;

/** Beveiligingscamera's: een naam per camera, en een keuze tussen beweging en “altijd aan”.
 *  Een tik opent het beeld.
 *
 *  Het tabblad “opgenomen” toont de lokaal opgeslagen clips (zie {@link CctvClips}). */
public class CctvApp extends PhoneApp {
    /**
     * Makes sure the list request goes out once per app instance, since build runs again on every
     * phone.refresh.
     */
    private boolean requested;
    /** Camera wiens instellingen in edit-modus open staan. */
    private S2C.CctvCamera renaming;
    /**
     * Mode picked on the settings screen, true for always-on; saveName compares it with
     * renaming.always() to decide whether a mode packet is needed.
     */
    private boolean editAlways;
    /**
     * Selected segment, 0 for cameras and 1 for clips; it survives rebuilds because it lives on
     * the instance.
     */
    private int tab;

    @Override public String id() { return "cctv"; }

    @Override protected void build(LinearLayout col) {
        // While a camera is being edited, the settings screen replaces the whole view, including
        // the header and the tabs.
        if (renaming != null) { buildRename(col); return; }
        header(col, Component.translatable("smartphone.app.cctv"), null);
        // The request sits before the tab check, so it is sent even when the clips tab is showing.
        if (!requested) { requested = true; ClientPlayNetworking.send(C2S.CctvList.INSTANCE); }

        col.addChild(new UiKit.Segmented(w, List.of(
                Component.translatable("smartphone.cctv.app.tab.cameras"),
                Component.translatable("smartphone.cctv.app.tab.clips")),
                tab, i -> { tab = i; phone.refresh(); }));
        if (tab == 1) { buildClips(col); return; }

        List<S2C.CctvCamera> cams = ClientPhoneState.cctvCameras;
        // Null means no reply has arrived yet; an empty list is a reply with no cameras and is
        // handled below.
        if (cams == null) {
            col.addChild(new UiKit.Label(Component.translatable("smartphone.loading"), UiKit.TEXT_3, w));
            return;
        }
        if (ClientPhoneState.cctvManage) {
            col.addChild(new UiKit.Label(
                    Component.translatable("smartphone.cctv.app.manage_hint"), UiKit.TEXT_2, w).scale(0.85f));
        }

        UiKit.ScrollList list = list("cams", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        if (cams.isEmpty()) rows.add(UiKit.textRow(Component.translatable("smartphone.cctv.app.none"), UiKit.TEXT_3));

        ItemStack icon = new ItemStack(ModBlocks.CCTV_ITEM);
        // One painter is shared by every row and centres the 16-pixel item in the square, e.g.
        // size 24 puts it 4 pixels in from each edge.
        UiKit.ListRow.Leading leading = (g, x, y, size) -> {
            UiKit.roundRect(g, x, y, size, size, 5, UiKit.SURFACE_2);
            g.item(icon, x + (size - 16) / 2, y + (size - 16) / 2);
        };
        for (S2C.CctvCamera c : cams) {
            Component status; int color;
            // Checks run in priority order, so the first match wins: an always-on camera with 2
            // viewers shows the watching count, not always-on, and an offline motion camera is not
            // shown as offline but falls through to the later checks.
            if (!c.sameDim()) {
                status = Component.translatable("smartphone.cctv.app.other_dim"); color = UiKit.TEXT_3;
            } else if (!c.online() && c.always()) {
                status = Component.translatable("smartphone.cctv.app.offline"); color = UiKit.TEXT_3;
            } else if (c.viewers() > 0) {
                status = Component.translatable("smartphone.cctv.app.watching", c.viewers()); color = UiKit.RED;
            } else if (c.always()) {
                status = Component.translatableWithFallback("smartphone.cctv.app.always_on", "altijd aan"); color = UiKit.GREEN;
            } else if (c.active()) {
                status = Component.translatableWithFallback("smartphone.cctv.app.motion_on", "beweging · neemt op"); color = UiKit.GREEN;
            } else {
                status = Component.translatableWithFallback("smartphone.cctv.app.motion_idle", "beweging · slaapt"); color = UiKit.TEXT_2;
            }
            Component sub = status.copy().append(" · " + c.pos().getX() + ", " + c.pos().getY() + ", " + c.pos().getZ());
            // Cameras in another dimension get no arrow and a null click action, so tapping them
            // does nothing.
            boolean usable = c.sameDim();
            UiKit.ListRow row = new UiKit.ListRow(leading,
                    Component.literal(c.name()), sub, Component.literal(usable ? "▶" : ""),
                    color,
                    usable ? (() -> ClientPlayNetworking.send(new C2S.CctvView(c.dimension(), c.pos()))) : null);
            // The gear appears only when the server grants manage rights and the camera is in the
            // player's dimension.
            if (ClientPhoneState.cctvManage && c.sameDim()) {
                row.button(Component.literal("⚙"), UiKit.BLUE, () -> {
                    renaming = c;
                    editAlways = c.always();
                    // Names beginning with "Camera " are treated as defaults and the field starts
                    // empty, e.g. "Camera 3" gives "" while "Garage" stays "Garage".
                    fields.put("cam_name", c.name().startsWith("Camera ") ? "" : c.name());
                    phone.refresh();
                });
            }
            rows.add(row);
        }
        list.rows(rows);
    }

    /** Tabblad “opgenomen”: lokale clipbibliotheek. */
    private void buildClips(LinearLayout col) {
        // The hint is filled in with the folder where the clips are stored locally.
        col.addChild(new UiKit.Label(
                Component.translatable("smartphone.cctv.app.clips_hint", CctvClips.dir().toString()),
                UiKit.TEXT_2, w).scale(0.8f));

        UiKit.ScrollList list = list("clips", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        List<CctvClips.Clip> clips = CctvClips.list();
        if (clips.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.cctv.app.no_clips"), UiKit.TEXT_3));
        }

        // No year and the system time zone are used, so a clip shows as day-month and time of day.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd-MM HH:mm:ss");
        for (CctvClips.Clip clip : clips) {
            String when = LocalDateTime.ofInstant(Instant.ofEpochMilli(clip.wallMs()),
                    ZoneId.systemDefault()).format(fmt);
            // Duration is divided as an integer, so 1999 ms shows as "1 s"; the trash button
            // deletes the clip and rebuilds so its row disappears.
            rows.add(new UiKit.ListRow(null, Component.literal(clip.camera()),
                    Component.literal(when + " · " + clip.durationMs() / 1000 + " s"),
                    Component.literal("▶"), UiKit.TEXT_2,
                    () -> CctvView.openClip(clip))
                    .button(Component.literal("🗑"), UiKit.RED, () -> { CctvClips.delete(clip); phone.refresh(); }));
        }
        list.rows(rows);
    }

    /**
     * Settings screen for the camera held in renaming; build only calls it when renaming is
     * non-null.
     */
    private void buildRename(LinearLayout col) {
        header(col, Component.translatableWithFallback("smartphone.cctv.app.settings", "Camera-instellingen"), null);
        col.addChild(new UiKit.Label(
                Component.literal(renaming.pos().getX() + ", " + renaming.pos().getY() + ", " + renaming.pos().getZ()),
                UiKit.TEXT_2, w));
        // Pressing enter in the field saves just like the Save button; the name is capped at 24
        // characters.
        col.addChild(field("cam_name", w, Component.translatable("smartphone.cctv.app.name_hint"), 24, this::saveName));

        col.addChild(new UiKit.Label(
                Component.translatableWithFallback("smartphone.cctv.app.mode", "Wanneer actief"),
                UiKit.TEXT_2, w).scale(0.85f));
        col.addChild(new UiKit.Segmented(w, List.of(
                Component.translatableWithFallback("smartphone.cctv.app.mode_motion", "Beweging"),
                Component.translatableWithFallback("smartphone.cctv.app.mode_always", "Altijd aan")),
                editAlways ? 1 : 0, i -> { editAlways = i == 1; phone.refresh(); }));
        col.addChild(new UiKit.Label(editAlways
                ? Component.translatableWithFallback("smartphone.cctv.app.mode_always_hint",
                  "Houdt zijn chunk altijd geladen en neemt altijd de laatste 30 seconden op. Kost de server het meest.")
                : Component.translatableWithFallback("smartphone.cctv.app.mode_motion_hint",
                  "Wordt wakker als er een speler binnen 2 chunks is of iemand meekijkt. Terugspoelen toont de laatste beweging."),
                UiKit.TEXT_3, w).scale(0.8f));

        LinearLayout row = LinearLayout.horizontal().spacing(4);
        // Both buttons share the width minus the 4-pixel gap, e.g. w 120 gives 58 each.
        int bw = (w - 4) / 2;
        row.addChild(new UiKit.Button(bw, 18, Component.translatable("smartphone.cctv.app.save"),
                UiKit.Style.FILLED, UiKit.BLUE, this::saveName));
        row.addChild(new UiKit.Button(bw, 18, Component.translatable("smartphone.cctv.app.cancel"),
                UiKit.Style.GREY, UiKit.TEXT_2, () -> { renaming = null; phone.refresh(); }));
        col.addChild(row);
    }

    private void saveName() {
        // The guard is needed because both the field's submit and the Save button call this
        // method.
        if (renaming == null) return;
        // The name is sent even when unchanged, and it may be empty.
        ClientPlayNetworking.send(new C2S.CctvRename(renaming.dimension(), renaming.pos(), text("cam_name")));
        if (editAlways != renaming.always()) {
            ClientPlayNetworking.send(new C2S.CctvMode(renaming.dimension(), renaming.pos(), editAlways));
        }
        // The list keeps showing the old name and mode until the server sends a CCTV update.
        renaming = null;
        phone.refresh();
    }

    /**
     * Back closes the settings screen first; returning false leaves the back press to the phone.
     */
    @Override public boolean handleBack() {
        if (renaming == null) return false;
        renaming = null;
        phone.refresh();
        return true;
    }

    @Override protected void onUpdate(PhoneScreen.Update u) {
        if (u == PhoneScreen.Update.CCTV) phone.refresh();
    }
}
