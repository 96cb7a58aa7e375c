package nl.zendelia.client.phone;

import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.ClientConfig;
import nl.zendelia.client.PhoneKeys;
import nl.zendelia.client.PlayerNames;
import nl.zendelia.client.WalkMode;
import nl.zendelia.client.hud.Notifications;
import nl.zendelia.client.phone.apps.ChatApp;
import nl.zendelia.client.phone.apps.ControlCenterApp;
import nl.zendelia.client.phone.apps.HomeApp;
import nl.zendelia.client.phone.apps.MessagesApp;
import nl.zendelia.client.phone.apps.NotificationsApp;
import nl.zendelia.client.phone.apps.PhotosApp;
import nl.zendelia.client.ui.PhoneField;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.Conv;
import nl.zendelia.registry.ModItems;

import org.lwjgl.glfw.GLFW;

/** The rendered phone: a rounded “display glass” with status bar,
 *  per-app open/close and the per-app back stack. All animation happens in the
 *  extract layer; input coordinates stay static so clicks always hit. */
public class PhoneScreen extends Screen {

    /** Fixed fallback case — deliberately NOT the area's theme colour. */
    public static final int DEFAULT_CASE = 0xFF333337;

    private static final int PAD = 5;
    private static final long OPEN_MS = 260;
    private static final long NAV_MS = 200;
    private static final long SHAKE_MS = 380;

    /** Set before a reopen: the new phone opens Photos on top of its stack. */
    public static boolean pendingOpenPhotos;

    /** Kinds of server-side data changes pushed to the open app. */
    public enum Update {
        BANK, CONTACTS, THREAD, THREAD_TYPING, NEW_MESSAGE, UNREAD, MAP, MARKET, GALLERY, PHOTO, POSITIONS, ALERT, STORAGE, PARKOUR,
        CCTV
    }

    private final Deque<PhoneApp> stack = new ArrayDeque<>();
    private final Set<Update> pendingUpdates = EnumSet.noneOf(Update.class);
    private int phoneX, phoneY, phoneW, phoneH;
    private int screenX, screenY, screenW, screenH;
    private int radius, appX, appY, appW, appH;
    private long openedAt = System.currentTimeMillis();
    private long navAt;
    private int navDir;
    private long shakeAt;

    private static final long BANNER_MS = 3500;
    private Notifications.Note banner;
    private long bannerAt;

    private final List<Runnable> afterLayout = new ArrayList<>();
    private PhoneField focusLater;

    public PhoneScreen() {
        this(new HomeApp());
        restoreLast();
    }

    /** The page the phone was on when it was last closed (skipping Home). */
    private static List<Supplier<PhoneApp>> lastPath = List.of();
    private static long lastClosedAt;
    private static final long REMEMBER_MS = 5 * 60 * 1000;

    /** Re-open where we left off: push every remembered page down to Home, so
     *  "back" still works. Expired after a few minutes. */
    private void restoreLast() {
        // On the first open lastClosedAt is still 0, so the elapsed time is huge and nothing is
        // restored. After REMEMBER_MS (five minutes) the saved path is ignored, but it is kept
        // until forgetLast() or the next close replaces it.
        if (System.currentTimeMillis() - lastClosedAt > REMEMBER_MS) return;
        for (var supplier : lastPath) {
            PhoneApp app = supplier.get();
            // Stop at the first page that can't be rebuilt, so every page above it is dropped too
            // and the stack stays a connected chain down to Home.
            if (app == null) break;
            app.phone = this;
            // lastPath is stored from the bottom up (see removed()), so pushing in list order puts
            // the most recently viewed page on top again.
            stack.push(app);
        }
    }

    /** Start fresh from Home next time. */
    public static void forgetLast() { lastPath = List.of(); }

    /** True while the phone runs minimized to the hotbar. */
    private boolean minimized;
    /** 0 = idle; otherwise when the open key went down. */
    private long keyDownAt;
    private static final long WALK_HOLD_MS = 350;

    public PhoneScreen(PhoneApp first) {
        super(Component.translatable("smartphone.title"));
        first.phone = this;
        stack.push(first);
    }

    /** Fresh instance for reopening the phone after the camera. */
    public static PhoneScreen reopen() {
        PhoneScreen s = new PhoneScreen();
        // With openedAt at 0, now - openedAt is far past OPEN_MS. animating() is false and
        // openOffsetY() is 0, so the phone appears in place at once.
        s.openedAt = 0; // skip the opening slide
        // This runs after restoreLast(), so Photos goes on top of any restored pages. The flag is
        // cleared whether or not it was set, so it applies to one reopen only.
        if (pendingOpenPhotos) s.open(new PhotosApp(true));
        pendingOpenPhotos = false;
        return s;
    }

    /** The phone never pauses the world. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Hide the phone (stay open) or show it again — raw render state, no animation. */
    public void setMinimized(boolean m) { minimized = m; }

    public int phoneX() { return phoneX; }
    public int phoneY() { return phoneY; }
    public int phoneW() { return phoneW; }
    public int phoneH() { return phoneH; }

    /** The phone to draw on the HUD: the full screen when it's open, the
     *  minimized instance while walking. */
    public static PhoneScreen visible() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof PhoneScreen full) return full;
        return WalkMode.phone();
    }

    /** Render background and content with the mouse far off-screen, so nothing hovers. */
    public void extractMini(GuiGraphicsExtractor g, float a) {
        // -1000 lies outside any widget, so no hover states are drawn in the minimized view.
        extractBackground(g, -1000, -1000, a);
        extractRenderState(g, -1000, -1000, a);
    }
    public int appX() { return appX; }
    public int appY() { return appY; }

    public PhoneApp current() { return stack.peek(); }

    public boolean canGoBack() { return stack.size() > 1; }

    public void open(PhoneApp app) {
        app.phone = this;
        PhoneApp leaving = current();
        stack.push(app);
        // Home is never closed when something opens over it. It stays the live root that back()
        // and home() return to.
        if (leaving != null && !(leaving instanceof HomeApp)) leaving.close();
        startNav(1);
    }

    public void back() {
        // Home at the root is never popped, so the stack is never empty through back().
        if (stack.size() <= 1) return;
        stack.pop().close();
        startNav(-1);
    }

    /** Jump back all the way to Home in one step. */
    public void home() {
        while (stack.size() > 1) stack.pop().close();
        // This also runs when only Home is left, which still rebuilds the widgets and plays a
        // backward slide.
        startNav(-1);
    }

    /** Swap the top app for another one, taking over its place in the stack. */
    public void replace(PhoneApp app) {
        app.phone = this;
        // When only Home is on the stack, the new app is pushed on top of it instead of replacing
        // it.
        if (stack.size() > 1) stack.pop().close(); // keep Home at the root
        stack.push(app);
        startNav(1);
    }

    private void startNav(int dir) {
        navAt = System.currentTimeMillis();
        navDir = dir;
        // rebuildWidgets() runs init() again, which lays out the new top app.
        rebuildWidgets();
    }

    /** Rebuild the current app's widgets — apps call this after state changes. */
    public void refresh() {
        PhoneApp app = current();
        // The focused field's key is saved on the app before the rebuild. The app can use it to
        // give focus back to the matching new field; with no field focused, the key the app asked
        // for stays.
        if (app != null && getFocused() instanceof PhoneField f) app.focusKey = f.key();
        rebuildWidgets();
    }

    /** Focus this field once the next layout has been built. */
    public void focusLater(PhoneField box) { focusLater = box; }

    /** Run once after the next layout — for height fixes that need the laid-out column. */
    public void afterLayout(Runnable r) { afterLayout.add(r); }

    @Override
    protected void init() {
        // Pick up a theme change live instead of waiting for the 20-tick check.
        ClientConfig.updateTheme();
        // Fixed proportions, centered, shrinking only when the window is too
        // small to show all of it.
        phoneH = Math.max(210, Math.min(310, this.height - 14));
        // The width follows the height at 0.55, clamped to 160..210. For phoneH 310 it is 170 (310
        // * 0.55 = 170.5, truncated). For phoneH 210 it is 115, which the clamp raises to 160. The
        // height floor of 210 means a window shorter than 224 pixels can cut off the phone.
        phoneW = Math.min(210, Math.max(160, (int) (phoneH * 0.55)));
        phoneX = (this.width - phoneW) / 2;
        phoneY = (this.height - phoneH) / 2;

        int bezel = 4;
        screenX = phoneX + bezel;
        screenY = phoneY + bezel;
        screenW = phoneW - bezel * 2;
        screenH = phoneH - bezel * 2;
        radius = 14;

        // the app content area: below the status bar, above the home indicator
        appX = screenX + PAD;
        appY = screenY + 16;
        appW = screenW - PAD * 2;
        // 16 pixels are left for the status bar and 10 for the home indicator. With phoneH 310,
        // screenH is 302 and appH is 276.
        appH = screenH - 16 - 10;

        PhoneApp app = current();
        if (app == null) return;
        app.phone = this;
        app.w = appW;
        app.h = appH;
        app.filler = null;
        // Callbacks and a focus request left from an earlier layout are dropped, so only the ones
        // the app registers during this build() run.
        afterLayout.clear();
        focusLater = null;
        // The app builds its content; the bottom bar is laid out apart so the
        // content can fill the space above it.
        LinearLayout col = LinearLayout.vertical().spacing(4);
        LinearLayout bottom = LinearLayout.vertical().spacing(4);
        app.build(col);
        app.buildBottom(bottom);
        bottom.arrangeElements(); // resolve children positions to measure the height
        // The extra 4 pixels keep a gap between the content and the bottom bar. An empty bottom
        // bar takes no space at all.
        int bottomH = bottom.getHeight() > 0 ? bottom.getHeight() + 4 : 0;
        col.arrangeElements();
        // The filler grows so the bottom bar lands at the bottom of the app area.
        if (app.filler != null) {
            // The filler takes up all the slack. With appH 276, bottomH 24 and a column 200 high,
            // the filler grows by 52. If the content is taller than the space, the value is
            // negative and the filler shrinks.
            app.filler.setHeightTo(app.filler.getHeight() + appH - bottomH - col.getHeight());
            // The column is arranged again because changing the filler's height moves every widget
            // below it.
            col.arrangeElements();
        }
        col.setPosition(appX, appY);
        col.visitWidgets(w -> addRenderableWidget(w));
        if (bottomH > 0) {
            // The bottom bar is anchored to the bottom edge of the app area, separate from the
            // column.
            bottom.setPosition(appX, appY + appH - bottom.getHeight());
            bottom.visitWidgets(w -> addRenderableWidget(w));
        }
        // These callbacks run only after both layouts are positioned, so they see final
        // coordinates.
        for (Runnable r : afterLayout) r.run();
        afterLayout.clear();
        if (focusLater != null) setInitialFocus(focusLater);
    }

    private static float easeOut(float t) {
        t = Mth.clamp(t, 0, 1);
        // This is a cubic ease-out. t = 0.5 gives 0.875, so most of the movement happens early.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    private float openOffsetY() {
        float t = (System.currentTimeMillis() - openedAt) / (float) OPEN_MS;
        // At t = 0 the phone sits its full distance below the window plus 10 pixels. It slides up
        // to rest at 0.
        return (1 - easeOut(t)) * (this.height - phoneY + 10);
    }

    private float shakeX() {
        long age = System.currentTimeMillis() - shakeAt;
        if (age > SHAKE_MS) return 0;
        // The shake is a sine with a period of about 113 ms (2π * 18), so about three swings fit
        // in SHAKE_MS. The amplitude falls linearly from 2.5 pixels to 0.
        return (float) Math.sin(age / 18.0) * 2.5f * (1 - age / (float) SHAKE_MS);
    }

    private float navOffsetX() {
        float t = (System.currentTimeMillis() - navAt) / (float) NAV_MS;
        // The slide starts 35% of the screen width away, on the side given by navDir. +1 (open)
        // comes in from the right and -1 (back) from the left.
        return t >= 1 ? 0 : (1 - easeOut(t)) * screenW * 0.35f * navDir;
    }

    private boolean animating() {
        long now = System.currentTimeMillis();
        // Input is blocked while either the opening slide or a navigation slide is running.
        return now - openedAt < OPEN_MS || now - navAt < NAV_MS;
    }

    /** Case colour: from the player's phone item, otherwise the fixed fallback tone —
     *  deliberately NOT coupled to the selected area's theme accent. */
    private int caseColor() {
        if (minecraft.player == null) return DEFAULT_CASE;
        ItemStack stack = minecraft.player.getMainHandItem();
        // The search order is main hand, then offhand, then the first matching inventory slot. If
        // none is found, the fallback colour is used.
        if (!stack.is(ModItems.SMARTPHONE)) stack = minecraft.player.getOffhandItem();
        if (!stack.is(ModItems.SMARTPHONE)) {
            // opened with the phone stowed: still show the case
            Inventory inv = minecraft.player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++)
                if (inv.getItem(i).is(ModItems.SMARTPHONE)) { stack = inv.getItem(i); break; }
        }
        DyedItemColor dye = stack.is(ModItems.SMARTPHONE) ? stack.get(DataComponents.DYED_COLOR) : null;
        // Alpha is forced to opaque, because the dye gives only RGB.
        return dye == null ? DEFAULT_CASE : 0xFF000000 | dye.rgb();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        PhoneApp app = current();
        boolean glass = app != null && app.transparent();
        // The world behind the phone is dimmed only for a normal app on the full screen. A glass
        // app and the minimized HUD copy leave it as it is.
        if (!glass && !minimized) extractTransparentBackground(g); // dimmed world, no blur
        g.pose().pushMatrix();
        g.pose().translate(shakeX(), openOffsetY());

        int caseColor = caseColor();

        // side button on the left edge
        g.fill(phoneX - 1, phoneY + 40, phoneX, phoneY + 56, UiKit.shade(caseColor, 0.7f));
        // side button on the right edge
        g.fill(phoneX + phoneW, phoneY + 46, phoneX + phoneW + 1, phoneY + 70, UiKit.shade(caseColor, 0.7f));

        if (glass) {
            // Transparent app: only the case ring around a see-through display.
            g.pose().popMatrix();
            drawBezelRing(g, caseColor);
            return;
        } else {
            UiKit.roundRect(g, phoneX, phoneY, phoneW, phoneH, radius + 4, UiKit.shade(caseColor, 1.25f));
            UiKit.roundRect(g, phoneX + 1, phoneY + 1, phoneW - 2, phoneH - 2, radius + 3, caseColor);
            // black bezel around the display
            UiKit.roundRect(g, screenX - 1, screenY - 1, screenW + 2, screenH + 2, radius + 1, 0xFF060607);
            if (app != null && app.wallpaper()) {
                Identifier wp = ZendeLia.id("textures/gui/wallpaper/"
                        + ClientConfig.get().wallpaper + ".png");
                g.blit(RenderPipelines.GUI_TEXTURED, wp, screenX, screenY,
                        0, 0, screenW, screenH, 180, 380, 180, 380);
            } else {
                g.fill(screenX, screenY, screenX + screenW, screenY + screenH, UiKit.BG);
            }
            // The corners are masked after the wallpaper or background is drawn, so their square
            // corners are covered in the bezel colour.
            UiKit.cornerMask(g, screenX, screenY, screenW, screenH, radius, 0xFF060607);
        }
        g.pose().popMatrix();
    }

    /** The case ring around a clear display, leaving the display area itself see-through. */
    private void drawBezelRing(GuiGraphicsExtractor g, int caseColor) {
        g.pose().pushMatrix();
        g.pose().translate(shakeX(), openOffsetY());
        g.fill(phoneX, phoneY, phoneX + phoneW, screenY, caseColor);
        g.fill(phoneX, screenY + screenH, phoneX + phoneW, phoneY + phoneH, caseColor);
        g.fill(phoneX, screenY, screenX, screenY + screenH, caseColor);
        g.fill(screenX + screenW, screenY, phoneX + phoneW, screenY + screenH, caseColor);
        UiKit.cornerMask(g, screenX, screenY, screenW, screenH, radius, caseColor);
        g.pose().popMatrix();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        float ox = shakeX();
        float oy = openOffsetY();
        // While animating, draw at "impossible" mouse coordinates: nothing
        // hovers mid-flight, so layout and clicks stay in sync.
        boolean anim = animating();
        int mx = anim ? -1000 : mouseX;
        int my = anim ? -1000 : mouseY;

        g.pose().pushMatrix();
        g.pose().translate(ox + navOffsetX(), oy);
        // The clip keeps app content out of the 14-pixel status bar and the 8-pixel home indicator
        // strip.
        g.enableScissor(screenX, screenY + 14, screenX + screenW, screenY + screenH - 8);
        if (current() != null) current().underlay(g, mx, my);
        // mx and my are passed here as well, so widgets also see the off-screen mouse while a
        // slide runs.
        super.extractRenderState(g, mx, my, a); // widgets
        if (current() != null) current().overlay(g, mx, my);
        g.disableScissor();
        g.pose().popMatrix();

        // chrome is drawn without the navigation slide and outside the clip
        g.pose().pushMatrix();
        g.pose().translate(ox, oy);
        drawStatusBar(g);
        // The chrome gets the real mouse position, so the home pill can show hover even during a
        // slide.
        drawHomeIndicator(g, mouseX, mouseY);
        drawBanner(g);
        if (!minimized) drawDropdown(g, mouseX, mouseY);
        g.pose().popMatrix();
    }

    private void drawStatusBar(GuiGraphicsExtractor g) {
        int y = screenY + 4;
        // time
        LocalTime now = LocalTime.now();
        String time = ClientConfig.get().use24h
                ? String.format("%d:%02d", now.getHour(), now.getMinute())
                : String.format("%d:%02d", (now.getHour() + 11) % 12 + 1, now.getMinute());
        PhoneApp app = current();
        // Dark text is used only on a plain light-theme background. Wallpaper and glass apps keep
        // white text.
        int fg = app != null && !app.wallpaper() && !app.transparent() && UiKit.isLight()
                ? 0xFF000000 : 0xFFFFFFFF;
        g.text(font, time, screenX + 12, y + 1, fg, false);

        // dynamic-island pill, centered
        UiKit.roundRect(g, screenX + screenW / 2 - 18, screenY + 3, 36, 10, 5, 0xFF000000);

        // battery + signal on the right, in the same colour as the time
        int rx = screenX + screenW - 12;
        UiKit.roundRect(g, rx - 14, y + 1, 14, 7, 2, 0xFF8E8E93);
        UiKit.roundRect(g, rx - 13, y + 2, 10, 5, 1, fg);
        g.fill(rx, y + 3, rx + 1, y + 6, 0xFF8E8E93);
        int sx = rx - 32;
        for (int i = 0; i < 4; i++)
            g.fill(sx + i * 3, y + 7 - (i + 1) * 2 + 1, sx + i * 3 + 2, y + 8, fg);
    }

    private boolean overHomeIndicator(int mouseX, int mouseY) {
        int cx = screenX + screenW / 2;
        return mouseX >= cx - 30 && mouseX <= cx + 30 && mouseY >= screenY + screenH - 9 && mouseY <= screenY + screenH;
    }

    private void drawHomeIndicator(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int cx = screenX + screenW / 2;
        boolean hover = overHomeIndicator(mouseX, mouseY);
        PhoneApp app = current();
        boolean dark = app != null && !app.wallpaper() && !app.transparent() && UiKit.isLight();
        // the home pill: black on a light theme, white otherwise;
        // slightly translucent, solid on hover
        UiKit.roundRect(g, cx - 22, screenY + screenH - 6, 44, 3, 1,
                dark ? (hover ? 0xFF000000 : 0xCC000000) : (hover ? 0xFFFFFFFF : 0xCCFFFFFF));
    }

    public void banner(Notifications.Note note, boolean vibrate) {
        banner = note;
        bannerAt = System.currentTimeMillis();
        if (vibrate) shakeAt = bannerAt;
    }

    private int bannerHeight() { return 30; }

    private void drawBanner(GuiGraphicsExtractor g) {
        if (banner == null) return;
        long age = System.currentTimeMillis() - bannerAt;
        if (age > BANNER_MS) { banner = null; return; }
        // The banner eases in over its first 200 ms and out over its last 200 ms. min() picks
        // whichever phase applies.
        float t = Math.min(easeOut(age / 200f), easeOut((BANNER_MS - age) / 200f));
        int bw = screenW - 8, bh = bannerHeight();
        int bx = screenX + 4;
        // When t is 0 the banner sits bh + 6 pixels above its rest position, so it slides down
        // from the top.
        int by = screenY + 3 + (int) ((t - 1) * (bh + 6));
        UiKit.roundRect(g, bx, by, bw, bh, 9, UiKit.withAlpha(UiKit.SURFACE_2, 0xF2));
        g.blit(RenderPipelines.GUI_TEXTURED, Notifications.icon(banner.app()),
                bx + 5, by + 6, 0, 0, 18, 18, 64, 64, 64, 64);
        g.text(font, UiKit.ellipsize(banner.title().getString(), bw - 34),
                bx + 28, by + 5, UiKit.TEXT, false);
        g.text(font, UiKit.ellipsize(banner.body().getString(), bw - 34),
                bx + 28, by + 16, UiKit.TEXT_2, false);
    }

    private boolean overBanner(double mouseX, double mouseY) {
        return banner != null
                && mouseX >= screenX + 4 && mouseX <= screenX + screenW - 4
                && mouseY >= screenY + 3 && mouseY <= screenY + 3 + bannerHeight();
    }

    private boolean insidePhone(double x, double y) {
        return x >= phoneX && x <= phoneX + phoneW && y >= phoneY && y <= phoneY + phoneH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks during a slide are swallowed, because the widgets are drawn offset from where
        // input thinks they are.
        if (animating()) return true;
        // The dropdown is checked first. It can overlap the banner, the status bar or the area
        // outside the case, and a click on it must pick a name rather than fall through.
        if (dropdownClick(event.x(), event.y())) return true;
        // Click outside the case closes the phone.
        if (!insidePhone(event.x(), event.y())) { onClose(); return true; }
        if (overBanner(event.x(), event.y())) {
            String app = banner.app();
            Supplier<PhoneApp> link = banner.link();
            // The banner is cleared before any navigation, so one tap acts once.
            banner = null;
            // link.get() builds a new app, and it is opened only if a non-null app comes back.
            if (link != null && link.get() instanceof PhoneApp target) {
                open(target);
            } else if ("messages".equals(app) && !(current() instanceof ChatApp)) {
                open(new MessagesApp());
            } else if (current() == null || !app.equals(current().id())) {
                PhoneApp target = HomeApp.create(app);
                if (target != null) open(target);
            }
            UiKit.click();
            return true;
        }
        // Status bar: the left half toggles notifications, the right half the
        // control centre — not on a transparent app.
        if (event.y() >= screenY && event.y() <= screenY + 14 && insidePhone(event.x(), event.y())
                && !(current() != null && current().transparent())) {
            boolean left = event.x() < screenX + screenW / 2.0;
            PhoneApp app = current();
            // Tapping the same half again while its panel is on top closes that panel instead of
            // stacking another copy.
            if (left && app instanceof NotificationsApp || !left && app instanceof ControlCenterApp) {
                back();
            } else {
                open(left ? new NotificationsApp() : new ControlCenterApp());
            }
            UiKit.click();
            return true;
        }
        // The coordinates are cut to int to match the integer hit test. The strip is 60 pixels
        // wide and covers the bottom 9 pixels of the display.
        if (overHomeIndicator((int) event.x(), (int) event.y())) {
            UiKit.click();
            home();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        if (animating()) return true;
        if (super.mouseScrolled(mouseX, mouseY, dx, dy)) return true;
        // Scroll is offered to the app only if no widget used it and the pointer is over the case.
        return current() != null && insidePhone(mouseX, mouseY) && current().scrolled(dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape: first unfocuses the field, then lets the app handle it,
        // then goes back, then closes the phone.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            // Escape takes one step per press, in this order: unfocus the field, let the app
            // handle it, go back, then close the phone.
            if (getFocused() instanceof PhoneField field && field.isFocused()) {
                setFocused(null);
                return true;
            }
            // After a field is unfocused, the remaining Escape steps wait until the slide ends so
            // the stack doesn't change mid-slide.
            if (animating()) return true;
            if (current() != null && current().handleBack()) return true;
            if (canGoBack()) { back(); return true; }
            onClose();
            return true;
        }
        if (getFocused() instanceof PhoneField field) {
            // Tab completes the top suggestion; Enter sends as usual.
            if (event.key() == GLFW.GLFW_KEY_TAB && field.isFocused()) {
                List<PlayerNames.Entry> m = dropdownEntries(field);
                if (!m.isEmpty()) {
                    pickSuggestion(field, m.get(0).name());
                    return true;
                }
            }
            if (event.isConfirmation() && field.enter()) return true;
            return super.keyPressed(event);
        }
        // Holding the open key → walk mode; a quick tap closes.
        if (PhoneKeys.OPEN.matches(event)) {
            // Key repeat sends more presses. Only the first one sets the timestamp, so the hold is
            // measured from the initial press.
            if (keyDownAt == 0) keyDownAt = System.currentTimeMillis();
            return true;
        }
        if (minecraft.options.keyInventory.matches(event)) { onClose(); return true; }
        if (current() != null && !animating() && current().keyPressed(event)) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing the open key before the hold threshold closes the phone.
        if (keyDownAt > 0 && PhoneKeys.OPEN.matches(event)) {
            // A release within WALK_HOLD_MS (350 ms) counts as a tap. A longer hold was already
            // handled in tick().
            boolean tap = System.currentTimeMillis() - keyDownAt < WALK_HOLD_MS;
            keyDownAt = 0;
            if (tap) onClose();
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters go to the app only when no text field has focus, so typing in a field
        // never triggers app shortcuts.
        if (!(getFocused() instanceof PhoneField) && current() != null
                && !animating() && current().charTyped(event)) return true;
        return super.charTyped(event);
    }

    private List<PlayerNames.Entry> dropdownEntries(PhoneField field) {
        if (!field.hasSuggestions() || !field.isFocused()) return List.of();
        List<PlayerNames.Entry> m = PlayerNames.search(field.getValue(), DROP_MAX);
        // A full, exact name needs no dropdown.
        if (m.size() == 1 && m.get(0).name().equalsIgnoreCase(field.getValue().trim()))
            return List.of();
        return m;
    }

    private static final int DROP_ROW = 13, DROP_MAX = 5;

    /** [x, y, w, h] of the dropdown under a field — below, flipping above if cramped. */
    private int[] dropdownBox(PhoneField field, int rows) {
        int h = rows * DROP_ROW + 4;
        int y = field.getY() + field.getHeight() + 1;
        // If the list would run into the bottom 10 pixels of the display, it opens above the field
        // instead.
        if (y + h > screenY + screenH - 10) y = field.getY() - h - 1;
        int w = Math.max(field.getWidth(), 100);
        // The list is kept 4 pixels inside the display's right edge and is at least 100 pixels
        // wide.
        int x = Math.min(field.getX(), screenX + screenW - 4 - w);
        return new int[]{ x, y, w, h };
    }

    private void drawDropdown(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (!(getFocused() instanceof PhoneField field)) return;
        List<PlayerNames.Entry> matches = dropdownEntries(field);
        if (matches.isEmpty()) return;
        int[] b = dropdownBox(field, matches.size());
        UiKit.roundRect(g, b[0] - 1, b[1] - 1, b[2] + 2, b[3] + 2, 7, UiKit.SURFACE_3);
        UiKit.roundRect(g, b[0], b[1], b[2], b[3], 6, UiKit.SURFACE);
        for (int i = 0; i < matches.size(); i++) {
            PlayerNames.Entry e = matches.get(i);
            int ry = b[1] + 2 + i * DROP_ROW;
            boolean hover = mouseX >= b[0] && mouseX < b[0] + b[2]
                    && mouseY >= ry && mouseY < ry + DROP_ROW;
            if (hover) g.fill(b[0] + 2, ry, b[0] + b[2] - 2, ry + DROP_ROW, UiKit.SURFACE_2);
            // online status as a coloured dot
            UiKit.circle(g, b[0] + 7, ry + 6, 2, e.online() ? UiKit.GREEN : UiKit.TEXT_3);
            g.text(font, UiKit.ellipsize(e.name(), b[2] - 18),
                    b[0] + 13, ry + 3, UiKit.TEXT, false);
        }
    }

    private boolean dropdownClick(double mx, double my) {
        if (!(getFocused() instanceof PhoneField field)) return false;
        List<PlayerNames.Entry> matches = dropdownEntries(field);
        if (matches.isEmpty()) return false;
        int[] b = dropdownBox(field, matches.size());
        if (mx < b[0] || mx >= b[0] + b[2] || my < b[1] || my >= b[1] + b[3]) return false;
        // Each row is DROP_ROW (13) pixels, after 2 pixels of top padding. A click in the top
        // padding truncates to row 0. A click in the bottom padding gives an index equal to the
        // row count, which is ignored but still consumed.
        int i = (int) ((my - b[1] - 2) / DROP_ROW);
        if (i >= 0 && i < matches.size()) pickSuggestion(field, matches.get(i).name());
        return true; // a click inside the dropdown never leaks below it
    }

    private void pickSuggestion(PhoneField field, String name) {
        UiKit.click();
        field.setValue(name);
        field.moveCursorToEnd(false);
        field.pickedSuggestion();
    }

    @Override
    public void tick() {
        super.tick();
        // Holding the open key past the threshold → walk mode.
        if (keyDownAt > 0 && !minimized
                && System.currentTimeMillis() - keyDownAt >= WALK_HOLD_MS) {
            keyDownAt = 0;
            WalkMode.minimize(this);
            return;
        }
        // Check for a theme change once a second and rebuild if it changed.
        if (minecraft.player != null && minecraft.player.tickCount % 20 == 0
                && ClientConfig.updateTheme()) refresh();
        // Updates that arrived during a slide are delivered once it has finished.
        if (!pendingUpdates.isEmpty() && !animating() && current() != null) {
            // The set is copied and cleared before delivery, so an update queued while delivering
            // waits for the next tick and the set isn't changed while being walked.
            List<Update> todo = new ArrayList<>(pendingUpdates);
            pendingUpdates.clear();
            for (Update u : todo) current().onUpdate(u);
        }
        if (current() != null) current().tick();
    }

    @Override
    public void removed() {
        // Minimized: the apps stay alive, the pages stay as they are.
        if (minimized) { super.removed(); return; }
        // Remember the page stack for the next open (everything but Home).
        List<Supplier<PhoneApp>> path = new ArrayList<>();
        Iterator<PhoneApp> it = stack.descendingIterator();
        // The first element from the bottom is the root. It is skipped because every new phone
        // creates its own Home.
        if (it.hasNext()) it.next(); // root = Home
        while (it.hasNext()) {
            var s = it.next().reopener();
            if (s == null) break; // stop at the first page that can't be reopened
            path.add(s);
        }
        // The list is made unmodifiable, because it is shared statically between phone instances.
        lastPath = List.copyOf(path);
        lastClosedAt = System.currentTimeMillis();
        // Every page, Home included, is closed when the phone really closes.
        for (PhoneApp app : stack) app.close();
        super.removed();
    }

    /** A server push landed. The current app gets it right away; if a slide is
     *  mid-flight, it is queued and delivered afterwards in tick(). */
    public void onUpdate(Update update) {
        // An update that arrives with no app on top is dropped, not queued.
        if (current() == null) return;
        // The queue is a set, so repeated pushes of the same kind during one slide are delivered
        // once.
        if (animating()) pendingUpdates.add(update);
        else current().onUpdate(update);
    }

    /** Is the top of the stack a thread screen for this conversation? */
    public boolean isViewingThread(Conv conv) {
        return current() instanceof ChatApp chat
                && chat.conv().equals(conv);
    }

    @Override
    public GuiEventListener getFocused() {
        return super.getFocused();
    }
}
