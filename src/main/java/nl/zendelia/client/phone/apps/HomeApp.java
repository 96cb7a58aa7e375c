/*
 * Builds the phone's home screen: a two-page app grid with clock, date, search bar and live
 * widgets on the first page, plus a fixed bottom area with page dots and a dock. build() tries up
 * to four progressively more compact page layouts via buildPage() until the page fits in the
 * height left after bottomHeight(). buildBottom() fills that bottom area and keeps the dock so
 * underlay() can draw a backdrop behind it. The current page is a static field changed through
 * setPage() from dot clicks, scrolling and the O/P keys, and each change refreshes the phone so
 * the layout is rebuilt. The static appIds() and create() expose the grid and dock app table to
 * other code.
 */
package nl.zendelia.client.phone.apps;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.layouts.SpacerElement;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.ClientConfig;
import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/** Home-scherm: wallpaper, klok met datum bovenaan, app-grid en dock. Swipe of O/P voor paginering. */
public class HomeApp extends PhoneApp {

    /**
     * The id doubles as the icon texture name and the badge lookup key; the factory yields a new
     * app instance on every call.
     */
    private record AppDef(String id, String nameKey, Supplier<PhoneApp> factory) {}

    /** Volgorde hier is de plaats op het home-grid. */
    private static final List<AppDef> GRID = List.of(
            new AppDef("market", "smartphone.app.market", MarketApp::new),
            new AppDef("photos", "smartphone.app.photos", () -> new PhotosApp(false)),
            new AppDef("clock", "smartphone.app.clock", ClockApp::new),
            new AppDef("calculator", "smartphone.app.calculator", CalculatorApp::new),
            new AppDef("storage", "smartphone.app.storage", StorageApp::new),
            new AppDef("parkour", "smartphone.app.parkour", ParkourApp::new),
            new AppDef("cctv", "smartphone.app.cctv", CctvApp::new),
            new AppDef("settings", "smartphone.app.settings", SettingsApp::new),
            new AppDef("emergency", "smartphone.app.emergency", EmergencyApp::new));

    /** Dock onderin — messages + bank vooraan. */
    private static final List<AppDef> DOCK = List.of(
            new AppDef("messages", "smartphone.app.messages", MessagesApp::new),
            new AppDef("bank", "smartphone.app.bank", BankApp::new),
            new AppDef("map", "smartphone.app.map", MapApp::new),
            new AppDef("camera", "smartphone.app.camera", CameraApp::new));

    /** Alle app-id's van grid en dock. */
    public static List<String> appIds() {
        // Grid ids come first, then dock ids, in declaration order; cctv is always included here,
        // unlike the grid built by buildPage, which hides it unless ClientPhoneState.cctvView is
        // set.
        List<String> out = new ArrayList<>();
        GRID.forEach(d -> out.add(d.id()));
        DOCK.forEach(d -> out.add(d.id()));
        return out;
    }

    /** Maakt een verse instantie van de app met dit id (null als onbekend). */
    public static PhoneApp create(String id) {
        // Grid entries are searched before dock entries, and every match returns a new instance
        // from the factory, never a shared one.
        for (AppDef d : GRID) if (d.id().equals(id)) return d.factory().get();
        for (AppDef d : DOCK) if (d.id().equals(id)) return d.factory().get();
        return null;
    }

    @Override
    public String id() {
        return "home";
    }

    @Override
    protected boolean wallpaper() {
        return true;
    }

    private static Identifier icon(String id) {
        return ZendeLia.id("textures/gui/app/" + id + ".png");
    }

    /**
     * Static, so the selected page survives rebuilds and new HomeApp instances; setPage clamps it,
     * so it stays 0 or 1.
     */
    private static int page;
    private static final int ICON = 28;
    /** Pagina 1 = klok, zoek, widgets en een deel van de apps; pagina 2 de rest. */
    private static final int PAGES = 2;
    /** Apps op pagina 1. De rest staat op p2. */
    private static final List<String> PAGE_ONE = List.of("market", "photos", "storage", "parkour");
    /**
     * Per instance, so the bank and parkour requests go out once per HomeApp and not on every
     * rebuild caused by phone.refresh().
     */
    private boolean requested;

    @Override
    protected void build(LinearLayout col) {
        col.addChild(SpacerElement.width(w));
        // vraag de live data voor de widgets op (bank-saldo, parkour-record)
        if (!requested) {
            requested = true;
            ClientPlayNetworking.send(C2S.BankRequest.INSTANCE);
            ClientPlayNetworking.send(C2S.ParkourRequest.INSTANCE);
        }
        int cols = 4, gap = 2;
        // Sets the fields that tile() reads, so this must happen before bottomHeight() builds its
        // measuring tile; e.g. w = 150 gives tileW = (150 - 6) / 4 = 36 and iconSize = min(28, 30)
        // = 28.
        tileW = (w - (cols - 1) * gap) / cols;
        iconSize = Math.min(ICON, tileW - 6);
        this.gap = gap;
        int avail = h - bottomHeight();
        // hoogte meten → compacter bouwen totdat pagina + dock passen: géén afsnijding
        for (int compact = 0; compact <= 3; compact++) {
            LinearLayout c = LinearLayout.vertical().spacing(4);
            buildPage(c, compact);
            c.arrangeElements();
            // Each oversized attempt is discarded and the next, more compact one is built; the
            // compact == 3 layout is accepted even if it still overflows, so exactly one page
            // layout is always added.
            if (c.getHeight() <= avail || compact == 3) {
                col.addChild(c);
                return;
            }
        }
    }

    /** Hoogte van het vaste onderdeel (paginastippen + 1 tegelrij dock). */
    private int bottomHeight() {
        // Builds a throwaway unlabeled dock tile only to measure its height; 12 covers the 8-pixel
        // dots canvas plus its 4 padding, 6 is the dock's bottom padding, plus a further 4.
        return 12 + tile(DOCK.getFirst(), false).getHeight() + 6 + 4;
    }

    /** compact 0=normaal, 1=zonder GPS-widget, 2=kleinere klok, 3=ook zonder datum en zoekbalk */
    private void buildPage(LinearLayout col, int compact) {
        int cols = 4;
        // Filtering cctv out before the page split means page two loses that slot when cctvView is
        // off.
        List<AppDef> grid = GRID.stream()
                .filter(d -> !d.id().equals("cctv") || ClientPhoneState.cctvView)
                .toList();
        List<AppDef> shown;
        if (page == 0) {
            // The supplier reads ClientConfig each time it is evaluated, so the 12/24-hour format
            // follows the current setting; compact levels 2 and up shrink the clock from scale 2.6
            // to 1.9.
            col.addChild(new UiKit.LiveLabel(
                            () -> Component.literal(LocalDateTime.now()
                                    .format(DateTimeFormatter.ofPattern(ClientConfig.get().use24h ? "H:mm" : "h:mm"))),
                            0xFFFFFFFF, w).centered().scale(compact >= 2 ? 1.9f : 2.6f),
                    s -> s.paddingTop(compact >= 2 ? 1 : 4));
            if (compact < 3) {
                // Day number is the overworld clock time divided by 24000 ticks per day, plus one;
                // e.g. 50000 gives day 3, and no loaded level gives 0.
                long day = Minecraft.getInstance().level == null ? 0
                        : Minecraft.getInstance().level
                                .getOverworldClockTime() / 24000L + 1;
                col.addChild(new UiKit.LiveLabel(() -> Component
                        .literal(LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("EEEE d MMMM", locale())) + " · ")
                        .append(Component.translatable("smartphone.home.day", day)),
                        0xE6FFFFFF, w).centered().scale(0.85f), s -> s.paddingBottom(4));
                // zoekbalk — opent de zoek-app
                UiKit.Canvas search = new UiKit.Canvas(w, 14, (g, x, y, ww, hh, hov, mx, my) -> {
                    UiKit.roundRect(g, x, y, ww, hh, 7, hov ? 0x55FFFFFF : 0x38FFFFFF);
                    String ph = "⌕ " + Component.translatable("smartphone.search.title").getString();
                    g.text(UiKit.font(), ph, x + (ww - UiKit.font().width(ph)) / 2, y + 3, 0xE6FFFFFF, false);
                });
                search.onClick(() -> phone.open(new SearchApp()));
                col.addChild(search, s -> s.paddingBottom(6));
            }
            // widgets: bank + parkour — live korte stats, klik = de app
            var half = (w - 4) / 2;
            var row = LinearLayout.horizontal().spacing(4);
            row.addChild(HomeWidgets.bank(half, () -> phone.open(new BankApp())));
            row.addChild(HomeWidgets.parkour(half, () -> phone.open(new ParkourApp())));
            col.addChild(row);
            // GPS-widget alleen op de ruime eerste stap — scheelt hoogte, dus bij
            // gedrang schuift de app-grid niet van de paginastip.
            if (compact == 0) {
                col.addChild(HomeWidgets.nearby(w, () -> phone.open(new MapApp())),
                        s -> s.paddingBottom(6));
            } else {
                col.addChild(SpacerElement.height(2));
            }
            // Tiles appear in GRID order, not in PAGE_ONE order.
            shown = grid.stream().filter(d -> PAGE_ONE.contains(d.id())).toList();
        } else {
            col.addChild(new UiKit.Label(Component.translatable("smartphone.home.more_apps"),
                    0xE6FFFFFF, w).scale(0.85f), s -> s.paddingTop(6).paddingBottom(4));
            shown = grid.stream().filter(d -> !PAGE_ONE.contains(d.id())).toList();
        }
        // Rows of at most four tiles; e.g. page two with cctv shown holds five apps, giving a row
        // of four and a row of one.
        for (int i = 0; i < shown.size(); i += cols) {
            var row = LinearLayout.horizontal().spacing(gap);
            for (int j = i; j < Math.min(shown.size(), i + cols); j++)
                row.addChild(tile(shown.get(j), true));
            col.addChild(row, s -> s.paddingBottom(4));
        }
    }

    /** Paginastipjes: 2 stippen, de actieve vult wit. Klik = volgende pagina. */
    private UiKit.Canvas dots() {
        UiKit.Canvas c = new UiKit.Canvas(w, 8, (g, x, y, ww, hh, hov, mx, my) -> {
            // Centers a fixed 16-pixel strip; dot centers sit at offsets 3 and 13 with radius 2,
            // the current page drawn opaque.
            int total = 2 * 8;
            int sx = x + (ww - total) / 2;
            for (int i = 0; i < PAGES; i++)
                UiKit.circle(g, sx + i * 10 + 3, y + 4, 2, i == page ? 0xFFFFFFFF : 0x66FFFFFF);
        });
        // Dot clicks wrap around: on the last page the next click goes back to page 0.
        c.onClick(() -> setPage((page + 1) % PAGES));
        return c;
    }

    private void setPage(int p) {
        // Unlike the dots, keys and scrolling clamp instead of wrapping, and an unchanged page
        // returns before the click sound and refresh.
        p = Math.max(0, Math.min(PAGES - 1, p));
        if (p == page) return;
        page = p;
        UiKit.click();
        phone.refresh();
    }

    /** Swipe (scroll) — horizontaal of verticaal maakt niet uit. */
    @Override
    public boolean scrolled(double dx, double dy) {
        // Uses the dominant axis, negated; e.g. dy = -1 (wheel down) gives s = 1 and the next
        // page. The event is always consumed, even when s is zero.
        double s = Math.abs(dx) > Math.abs(dy) ? -dx : -dy;
        if (s > 0) setPage(page + 1);
        else if (s < 0) setPage(page - 1);
        return true;
    }

    /** Letter/cijfer typen op het home-scherm = meteen zoeken. */
    @Override
    protected boolean charTyped(CharacterEvent e) {
        int ch = e.codepoint();
        // Anything other than a letter or digit is left to other handlers.
        if (!Character.isLetterOrDigit(ch)) return false;
        // Character.toChars turns code points beyond the basic plane into a surrogate pair, so the
        // full character reaches the search.
        phone.open(new SearchApp(new String(Character.toChars(ch))));
        return true;
    }

    /** O/P bladeren ook met toetsenbord. */
    @Override
    protected boolean keyPressed(KeyEvent e) {
        // O moves forward and P back; both are consumed even when setPage clamps and nothing
        // changes.
        if (e.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_O) { setPage(page + 1); return true; }
        if (e.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_P) { setPage(page - 1); return true; }
        return false;
    }

    /**
     * Defaults apply until build() recomputes them from the screen width.
     */
    private int gap = 2, tileW = 36, iconSize = ICON;
    /**
     * The dock from the latest buildBottom(); null until then, which underlay() checks.
     */
    private LinearLayout lastDock;

    @Override
    protected void buildBottom(LinearLayout c) {
        c.addChild(dots(), s -> s.paddingBottom(4));
        LinearLayout dock = LinearLayout.horizontal().spacing(gap);
        for (AppDef d : DOCK) dock.addChild(tile(d, false));
        c.addChild(dock, s -> s.paddingBottom(6));
        lastDock = dock;
    }

    /** state-gestuurde badges: berichten = ongelezen, bank = openstaande (inkomende) verzoeken */
    private UiKit.AppTile tile(AppDef d, boolean label) {
        // Only messages and bank get badges: unread count, or the number of incoming payment
        // requests; all other apps get 0.
        int badge = "messages".equals(d.id()) ? ClientPhoneState.unread
                : "bank".equals(d.id())
                ? (int) ClientPhoneState.requests.stream()
                        .filter(S2C.RequestEntry::incoming).count()
                : 0;
        return new UiKit.AppTile(tileW, icon(d.id()), Component.translatable(d.nameKey()), badge,
                iconSize, label, () -> phone.open(d.factory().get()));
    }

    /** rustige, dunne ondertoon zodat de dock als één geheel leest (geen gekleurde plaat) */
    @Override
    protected void underlay(GuiGraphicsExtractor g, int mx, int my) {
        if (lastDock == null) return;
        // Pads the backdrop 5 pixels on each side horizontally and 4 vertically around the dock's
        // laid-out bounds.
        int px = lastDock.getX() - 5, py = lastDock.getY() - 4;
        UiKit.roundRect(g, px, py, lastDock.getWidth() + 10, lastDock.getHeight() + 8, 12, 0x55FFFFFF);
    }

    /** Huidige taal als Locale (nl-NL of Engels) — voor datum-formattering */
    public static Locale locale() {
        String tag = Minecraft.getInstance().getLanguageManager().getSelected();
        // Any language tag starting with "nl" maps to nl-NL; every other language falls back to
        // English.
        return tag.startsWith("nl") ? Locale.forLanguageTag("nl-NL") : Locale.ENGLISH;
    }

    @Override
    protected void onUpdate(PhoneScreen.Update u) {
        // Position-only updates are ignored; any other update rebuilds the screen.
        if (u == PhoneScreen.Update.POSITIONS) return;
        phone.refresh();  // instellingen-veranderingen (bijv. 12/24-uur) zichtbaar maken
    }
}
