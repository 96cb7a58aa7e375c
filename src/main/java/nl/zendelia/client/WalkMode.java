package nl.zendelia.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.PhoneFont;
import nl.zendelia.registry.ModItems;

/**
 * The phone as a small overlay in the corner while walking around, without a screen.
 * Tapping the phone key expands it again; holding the key closes it.
 */
public final class WalkMode {

    private static PhoneScreen phone;
    private static long since;
    /**
     * After minimizing we wait for the key to be released once.
     */
    private static boolean waitRelease;
    /**
     * How many ticks the key has been held down.
     */
    private static int held;
    /**
     * After this many ticks the hold counts as a close.
     */
    private static final int HOLD_TICKS = 8;

    private WalkMode() {
    }

    public static boolean active() {
        return phone != null;
    }

    public static PhoneScreen phone() {
        return phone;
    }

    /**
     * Shrinks the given phone screen to the walk overlay.
     */
    public static void minimize(PhoneScreen screen) {
        Minecraft mc = Minecraft.getInstance();
        phone = screen;
        // Start time for both the slide-in animation and the four-second key hint.
        since = System.currentTimeMillis();
        // The key that minimized is likely still down; without this its hold would be counted and
        // close the overlay.
        waitRelease = true;
        held = 0;
        screen.setMinimized(true);
        // Closes the screen and hands control back to the game.
        mc.gui.setScreen(null);
    }

    /**
     * Opens the full screen again from the overlay.
     */
    public static void expand() {
        PhoneScreen p = phone;
        if (p == null) {
            return;
        }
        // Cleared before showing the screen so tick and render stop treating it as an overlay.
        phone = null;
        p.setMinimized(false);
        Minecraft.getInstance().gui.setScreen(p);
    }

    public static void close() {
        PhoneScreen p = phone;
        if (p == null) {
            return;
        }
        phone = null;
        p.setMinimized(false);
        // Closing from the overlay never goes through setScreen, so the screen teardown is called
        // by hand here.
        p.removed();
    }

    /**
     * Called every client tick.
     */
    public static void tick(Minecraft mc) {
        if (phone == null) {
            return;
        }
        if (mc.player == null || mc.level == null || !hasPhone(mc)) {
            close();
            return;
        }
        // A short tap on the key expands, holding it closes.
        boolean down = PhoneKeys.OPEN.isDown();
        // Queued clicks are drained so the key does not also fire its normal open action while the
        // overlay owns it.
        while (PhoneKeys.OPEN.consumeClick()) {
        }
        if (waitRelease) {
            if (!down) {
                waitRelease = false;
            }
        } else if (down) {
            // Closes exactly when the count reaches 8 ticks of holding; the release branch then
            // sees held at zero.
            if (++held == HOLD_TICKS) {
                close();
                return;
            }
        } else if (held > 0) {
            boolean short_ = held < HOLD_TICKS;
            held = 0;
            if (short_) {
                expand();
                return;
            }
        }
        // While some other screen is open the phone is not ticked.
        if (mc.gui.screen() == null) {
            phone.tick();
        }
    }

    private static boolean hasPhone(Minecraft mc) {
        Inventory inv = mc.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(ModItems.SMARTPHONE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the overlay in the corner of the HUD.
     */
    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (phone == null || mc.gui.screen() != null || mc.gui.hud.isHidden()) {
            return;
        }
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        // This draws directly to the gui, not through a Screen - the size has to be set by hand.
        if (phone.width != sw || phone.height != sh) {
            phone.init(sw, sh);
        }
        // At most half the screen height.
        float scale = Math.min(0.62f, (sh * 0.5f) / phone.phoneH());
        // Eases out over 220 ms: t = 1 - (1 - linear)^3, so at 110 ms it is already 0.875.
        float t = Math.min(1f, (System.currentTimeMillis() - since) / 220f);
        t = 1f - (1f - t) * (1f - t) * (1f - t);
        // Anchored bottom-right, sliding in from below.
        int w = Math.round(phone.phoneW() * scale);
        int h = Math.round(phone.phoneH() * scale);
        float x = sw - w - 6;
        // At t = 0 the phone sits h + 10 below its place, fully off screen.
        float y = sh - h - 6 + (1f - t) * (h + 10);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // Moves the phone body's own top-left to the origin so only the phone, not its surrounding
        // screen layout, is drawn.
        g.pose().translate(-phone.phoneX(), -phone.phoneY());
        PhoneFont.push();
        try {
            phone.extractMini(g, delta.getGameTimeDeltaPartialTick(false));
        } finally {
            PhoneFont.pop();
        }
        g.pose().popMatrix();

        // Show the key hint for the first four seconds.
        if (System.currentTimeMillis() - since < 4000) {
            Component hint = Component.translatable("smartphone.walk.hint",
                    PhoneKeys.OPEN.getTranslatedKeyMessage());
            int tw = mc.font.width(hint);
            g.text(mc.font, hint, Math.max(2, sw - 6 - tw), (int) y - 11, 0xFFFFFFFF, true);
        }
    }
}
