/*
 * Searches apps, players, waypoints and parkour courses for a case-insensitive substring typed
 * into field "q", and shows one section per source that has matches. The first build requests map,
 * parkour and contacts data, and onUpdate rebuilds when those replies arrive. tick compares the
 * typed text with shownQuery and refreshes when it differs, so results follow each keystroke.
 * Every row's action is also stored in results in display order, so submitting the field runs the
 * first result.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/** Searches apps, players, waypoints and parkour courses. */
public class SearchApp extends PhoneApp {

    /**
     * Ensures the three data requests go out only once, even though build runs on every refresh.
     */
    private boolean requested;

    public SearchApp() {
    }

    /** Opened pre-filled with a query. */
    public SearchApp(String initial) {
        // Pre-fills the query field, so the first build already shows the filtered results.
        fields.put("q", initial);
    }

    @Override
    public String id() {
        return "search";
    }

    @Override
    protected boolean wallpaper() {
        return true;
    }

    /**
     * Only the text is lowercased here; callers must pass q already lowercased.
     */
    private static boolean matches(String text, String q) {
        return text.toLowerCase(java.util.Locale.ROOT).contains(q);
    }

    @Override
    protected void build(LinearLayout col) {
        if (!requested) {
            requested = true;
            ClientPlayNetworking.send(C2S.MapRequest.INSTANCE);
            ClientPlayNetworking.send(C2S.ParkourRequest.INSTANCE);
            ClientPlayNetworking.send(C2S.ContactsRequest.INSTANCE);
        }

        header(col, Component.translatable("smartphone.search.title"), null);
        // Submitting the field runs openFirst, which triggers the top result.
        col.addChild(field("q", w, Component.translatable("smartphone.search.hint"), 32, this::openFirst));
        focusKey = "q";

        String q = text("q").toLowerCase(java.util.Locale.ROOT);
        // Recording the lowercased query lets tick detect when the field has changed since this
        // build.
        shownQuery = q;
        UiKit.ScrollList list = list("results", 3, true);
        col.addChild(list);

        List<UiKit.Row> rows = new ArrayList<>();
        // Cleared on each rebuild so that results lines up with the rows just built, in the order
        // apps, players, waypoints, courses.
        results.clear();
        if (!q.isEmpty()) {
            // Apps.
            List<UiKit.Row> apps = new ArrayList<>();
            for (String id : HomeApp.appIds()) {
                if ("cctv".equals(id) && !ClientPhoneState.cctvView) continue; // only when CCTV view is available
                String name = Component.translatable("smartphone.app." + id).getString();
                // Matches either the translated display name or the raw app id.
                if (matches(name, q) || matches(id, q)) {
                    Runnable open = () -> phone.replace(HomeApp.create(id));
                    results.add(open);
                    apps.add(new UiKit.ListRow((g, x, y, size) -> g.blit(RenderPipelines.GUI_TEXTURED,
                            ZendeLia.id("textures/gui/app/" + id + ".png"), x, y, 0.0F, 0.0F, size, size, 64, 64,
                            64, 64), Component.literal(name),
                            Component.translatable("smartphone.search.app"),
                            Component.literal("›"), UiKit.TEXT_3, open));
                }
            }
            section(rows, "smartphone.search.apps", apps);

            // Players.
            List<UiKit.Row> players = new ArrayList<>();
            // Passes 5 as the limit, so at most that many player matches are requested.
            for (nl.zendelia.client.PlayerNames.Entry e : nl.zendelia.client.PlayerNames.search(q, 5)) {
                Runnable open = () -> phone.replace(new ChatApp(nl.zendelia.network.Conv.direct(e.uuid()), e.name()));
                results.add(open);
                players.add(new UiKit.ListRow(UiKit.avatarOf(e.name(), false),
                        Component.literal(e.name()),
                        Component.translatable(
                                e.online() ? "smartphone.messages.online" : "smartphone.messages.offline"),
                        Component.literal("✉"), UiKit.BLUE, open));
            }
            section(rows, "smartphone.search.players", players);

            // Places — your waypoints.
            List<UiKit.Row> places = new ArrayList<>();
            for (S2C.WaypointEntry wp : ClientPhoneState.waypoints) {
                if (!matches(wp.name(), q)) continue;
                Runnable go = () -> {
                    // The target is set before MapApp is created, so the map can pick it up when
                    // it opens.
                    ClientPhoneState.navigationTarget = wp.id();
                    phone.replace(new MapApp());
                };
                results.add(go);
                places.add(new UiKit.ListRow(null, Component.literal(wp.name()),
                        Component.literal(wp.x() + ", " + wp.y() + ", " + wp.z()),
                        Component.translatable("smartphone.search.navigate"),
                        UiKit.BLUE, go));
            }
            section(rows, "smartphone.search.waypoints", places);

            // Courses.
            List<UiKit.Row> courses = new ArrayList<>();
            if (ClientPhoneState.parkour != null) {
                for (S2C.ParkourCourse c : ClientPhoneState.parkour.courses()) {
                    if (!matches(c.display(), q) && !matches(c.name(), q)) continue;
                    Runnable open = () -> phone.replace(new ParkourCourseApp(c));
                    results.add(open);
                    courses.add(new UiKit.ListRow(null, Component.literal(c.display()),
                            Component.literal(c.myBest() > 0 ? ParkourApp.time(c.myBest()) : "–"),
                            Component.literal("›"), UiKit.TEXT_3, open));
                }
            }
            section(rows, "smartphone.search.parkour", courses);

            // section adds nothing for an empty list, so rows is empty only when all four sources
            // had no matches.
            if (rows.isEmpty())
                rows.add(UiKit.textRow(Component.translatable(
                        "smartphone.search.none", text("q")), 0xD8FFFFFF));
        } else {
            // With an empty query, only a prompt is shown and no search runs.
            rows.add(UiKit.textRow(Component.translatable("smartphone.search.empty"), 0xD8FFFFFF));
        }
        list.rows(rows);
    }

    private final List<Runnable> results = new ArrayList<>();

    private void section(List<UiKit.Row> rows, String key, List<UiKit.Row> items) {
        if (items.isEmpty()) return;
        rows.add(UiKit.headerRow(Component.translatable(key)));
        rows.addAll(items);
    }

    /**
     * Does nothing when there are no matches, including when the query is empty.
     */
    private void openFirst() {
        if (!results.isEmpty()) results.get(0).run();
    }

    private String shownQuery = "";

    /**
     * Both sides are lowercased, so a change in letter case alone does not trigger a rebuild.
     */
    @Override
    protected void tick() {
        // Rebuild when the query changes.
        if (!text("q").toLowerCase(java.util.Locale.ROOT).equals(shownQuery)) phone.refresh();
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // These three updates match the three requests sent on the first build.
        if (update == PhoneScreen.Update.MAP || update == PhoneScreen.Update.CONTACTS
                || update == PhoneScreen.Update.PARKOUR)
            phone.refresh();
    }
}
