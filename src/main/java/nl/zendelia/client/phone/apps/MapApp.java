/*
 * Builds the phone's map screen: a reused map widget, zoom and add-waypoint controls, a live
 * coordinate line and a waypoint list sorted by horizontal distance. The first build after opening
 * subscribes to GPS updates and requests map data. close() unsubscribes and disposes the map, so
 * each opening pairs one subscribe with one unsubscribe. Navigation state lives in the shared
 * ClientPhoneState.navigationTarget, where 0 means no target. phone.refresh() is called after
 * button actions, every tenth tick unless a name is being typed, and on MAP or ALERT updates.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.layouts.SpacerElement;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.hud.Notifications;
import nl.zendelia.client.phone.MapWidget;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/**
 * Live map with zoom controls, a nearest-first waypoint list with bearing
 * arrows and navigation, and a header shortcut showing the GPS sharing mode.
 */
public class MapApp extends PhoneApp {
    /**
     * Kept across rebuilds so the zoom level and loaded map survive a refresh; it is only resized
     * in build and disposed in close.
     */
    private MapWidget map;
    /**
     * Guards the subscribe and map request so they go out once per opening, not on every rebuild;
     * close() resets it.
     */
    private boolean subscribed;
    /**
     * True while the waypoint name row is shown; it also pauses the periodic refresh in tick().
     */
    private boolean adding;
    /**
     * Counts ticks; only its remainder by 10 is used.
     */
    private int ticks;

    @Override
    public String id() {
        return "map";
    }

    @Override
    protected void build(LinearLayout col) {
        // The header button shows the current sharing mode and opens Settings to change it.
        String mode = modeLabel();
        header(col, Component.translatable("smartphone.app.map"),
                new UiKit.Button(font.width(mode) + 12, 14, Component.literal(mode),
                        UiKit.Style.TINTED, modeColor(), () -> phone.open(new SettingsApp())));
        // Only the first build after opening sends these; later rebuilds skip them because
        // subscribed is already true.
        if (!subscribed) {
            subscribed = true;
            ClientPlayNetworking.send(new C2S.GpsSubscribe(true));
            ClientPlayNetworking.send(C2S.MapRequest.INSTANCE);
        }

        // The map is at most square and is capped at 48% of the app height; e.g. w 150 and h 260
        // give min(150, 124) = 124.
        int mapH = Math.min(w, (int) (h * 0.48));
        // Reusing the widget keeps its zoom between rebuilds; only the first build after close
        // creates a new one.
        if (map == null) map = new MapWidget(w, mapH); else map.resize(w, mapH);
        col.addChild(map);

        // Zoom controls and the add-waypoint button share one row below the map.
        LinearLayout controls = LinearLayout.horizontal().spacing(3);
        // Minus zooms out: the label reads 1:zoom, so doubling the scale number, e.g. 1:4 to 1:8,
        // is the zoomed-out direction.
        controls.addChild(new UiKit.Button(18, 16, Component.literal("\u2212"), UiKit.Style.GREY, UiKit.TEXT, () -> {
            map.zoom(map.zoom() * 2);
            phone.refresh();
        }));
        controls.addChild(new UiKit.LiveLabel(() -> Component.literal("1:" + map.zoom()), UiKit.TEXT_2, 22).centered(), s -> s.alignVertically(0.5f));
        // Plus halves the scale number, e.g. 1:4 to 1:2.
        controls.addChild(new UiKit.Button(18, 16, Component.literal("+"), UiKit.Style.GREY, UiKit.TEXT, () -> {
            map.zoom(map.zoom() / 2);
            phone.refresh();
        }));
        // Pushes the add button to the right edge by subtracting the widths 18, 22, 18 and 56 plus
        // four 3-pixel gaps (12). For example, w 150 leaves 24. The result is clamped at 0 for
        // narrow screens.
        controls.addChild(SpacerElement.width(Math.max(0, w - 18 - 22 - 18 - 56 - 12)));
        controls.addChild(new UiKit.Button(56, 16, Component.translatable("smartphone.map.add_here"),
                UiKit.Style.TINTED, UiKit.BLUE, () -> {
                    // Toggles the name row; focusing wp_name lets the user type at once, and
                    // clearing focusKey when hiding avoids focusing a field that is no longer
                    // built.
                    adding = !adding;
                    focusKey = adding ? "wp_name" : null;
                    phone.refresh();
                }));
        col.addChild(controls);

        // Own block coordinates, the number of other tracked players, and a dot
        // when the position data is recent.
        col.addChild(new UiKit.LiveLabel(this::coords, UiKit.TEXT_2, w).centered());

        if (adding) {
            LinearLayout add = LinearLayout.horizontal().spacing(4);
            // The field plus 4-pixel spacing plus the 50-pixel button fill w; submitting the field
            // and pressing the button both call saveWaypoint.
            add.addChild(field("wp_name", w - 4 - 50, Component.translatable("smartphone.map.waypoint_name"), 24, this::saveWaypoint));
            add.addChild(new UiKit.Button(50, 18, Component.translatable("smartphone.map.save"),
                    UiKit.Style.FILLED, UiKit.BLUE, this::saveWaypoint));
            col.addChild(add);
        }

        UiKit.ScrollList list = list("waypoints", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        rows.add(UiKit.headerRow(Component.translatable("smartphone.map.waypoints")));
        if (ClientPhoneState.waypoints.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.map.no_waypoints"), UiKit.TEXT_3));
        }
        LocalPlayer player = mc.player;
        // Empty when there is no player, so no waypoint counts as being in the same dimension.
        String dim = player == null ? "" : player.level().dimension().identifier().toString();
        // Nearest first. Other dimensions have no distance, so sort last.
        List<S2C.WaypointEntry> sorted = new ArrayList<>(ClientPhoneState.waypoints);
        if (player != null) {
            // Distance is horizontal only (x and z); when the player is null the list keeps the
            // order of ClientPhoneState.waypoints.
            sorted.sort(Comparator.comparingDouble(wp -> wp.dimension().equals(dim)
                    ? Math.hypot(wp.x() - player.getX(), wp.z() - player.getZ()) : Double.MAX_VALUE));
        }
        for (S2C.WaypointEntry wp : sorted) {
            boolean sameDim = wp.dimension().equals(dim);
            // Compares against the shared target, where 0 stands for no navigation.
            boolean nav = wp.id() == ClientPhoneState.navigationTarget;
            // Leading slot: an arrow pointing at the waypoint relative to the player's facing, or a cross in another dimension.
            UiKit.ListRow.Leading arrow = (g, x, y, size) -> {
                UiKit.circle(g, x + size / 2, y + size / 2, size / 2,
                        UiKit.withAlpha(nav ? UiKit.ORANGE : UiKit.BLUE, 0x44));
                if (sameDim && player != null) {
                    // atan2 gives the direction to the block centre (+0.5) in the x/z plane. Yaw
                    // plus 90 degrees is the player's facing in that same frame, since yaw 0 looks
                    // along +Z. The difference is therefore the bearing relative to where the
                    // player looks.
                    double angle = Math.atan2(wp.z() + 0.5 - player.getZ(), wp.x() + 0.5 - player.getX())
                            - Math.toRadians(player.getYRot() + 90);
                    Notifications.drawArrow(g, x + size / 2, y + size / 2, angle);
                } else {
                    UiKit.textCentered(g, Component.literal("\u2715"), x + size / 2, y + (size - 8) / 2, UiKit.TEXT_3);
                }
            };
            // This distance uses the block corner and truncates, e.g. dx 30 and dz 40 give "50 m".
            // Other dimensions show the dimension id without the minecraft: prefix, such as
            // the_nether.
            Component sub = Component.literal(sameDim && player != null
                    ? (int) Math.hypot(wp.x() - player.getX(), wp.z() - player.getZ()) + " m \u00b7 "
                        + wp.x() + ", " + wp.y() + ", " + wp.z()
                    : wp.dimension().replace("minecraft:", ""));
            rows.add(new UiKit.ListRow(arrow, Component.literal(wp.name()), sub, null, 0, null)
                    .button(Component.translatable(nav ? "smartphone.map.stop_nav" : "smartphone.map.navigate"),
                            nav ? UiKit.ORANGE : UiKit.BLUE, () -> {
                                // Pressing on the current target clears it to 0; otherwise this
                                // waypoint becomes the target.
                                ClientPhoneState.navigationTarget = nav ? 0 : wp.id();
                                phone.refresh();
                            })
                    .button(Component.literal("\u2715"), UiKit.RED, () -> {
                        // Navigation is cleared locally before the delete is sent; the row still
                        // shows until ClientPhoneState.waypoints changes.
                        if (ClientPhoneState.navigationTarget == wp.id()) ClientPhoneState.navigationTarget = 0;
                        ClientPlayNetworking.send(new C2S.WaypointDelete(wp.id()));
                    }));
        }
        list.rows(rows);
    }

    private Component coords() {
        if (mc.player == null) return Component.empty();
        // Counts entries in the shared position list whose UUID is not the local player's.
        int others = (int) ClientPhoneState.positions.stream()
                .filter(p -> !p.uuid().equals(mc.player.getUUID())).count();
        // Data counts as live when the last position update came under 3000 ms ago; otherwise the
        // dot text is empty.
        boolean live = System.currentTimeMillis() - ClientPhoneState.positionsTime < 3000;
        return Component
                .literal(mc.player.getBlockX() + ", " + mc.player.getBlockZ() + "  \u263a" + others)
                .append(Component.literal(live ? " \u25CF" : "")
                        .withColor(UiKit.GREEN));
    }

    /**
     * Maps gpsMode 0 to nobody, 1 to friends, and any other value to everyone.
     */
    private String modeLabel() {
        return switch (ClientPhoneState.gpsMode) {
            case 0 -> Component.translatable("smartphone.privacy.nobody_short").getString();
            case 1 -> Component.translatable("smartphone.privacy.friends_short").getString();
            default -> Component.translatable("smartphone.privacy.everyone_short").getString();
        };
    }

    /**
     * Uses the same mode mapping as modeLabel, giving the header button's tint.
     */
    private int modeColor() {
        return switch (ClientPhoneState.gpsMode) {
            case 0 -> UiKit.TEXT_2;
            case 1 -> UiKit.YELLOW;
            default -> UiKit.GREEN;
        };
    }

    private void saveWaypoint() {
        String name = text("wp_name");
        // Blank names are ignored; the packet carries only the name, no coordinates.
        if (name.isEmpty()) return;
        ClientPlayNetworking.send(new C2S.WaypointSave(name));
        // Clearing the stored text and closing the row makes the next add start empty.
        fields.put("wp_name", "");
        adding = false;
        focusKey = null;
        phone.refresh();
    }

    @Override
    protected void tick() {
        // Periodic refresh keeps markers and distances current, except while typing a waypoint name.
        if (++ticks % 10 == 0 && !adding) phone.refresh();
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // Other update kinds are ignored by this app.
        if (update == PhoneScreen.Update.MAP || update == PhoneScreen.Update.ALERT) {
            phone.refresh();
        }
    }

    @Override
    protected void close() {
        // Unsubscribe from GPS updates when the app closes.
        if (subscribed) ClientPlayNetworking.send(new C2S.GpsSubscribe(false));
        // Reset so that reopening the same instance subscribes again; nulling map after dispose
        // makes the next build create a fresh widget.
        subscribed = false;
        if (map != null) map.dispose();
        map = null;
    }

}
