/*
 * Draws the three home-screen cards as UiKit canvases whose draw callbacks read client state on
 * every draw: bank balance with a request count or last transaction, the best parkour result, and
 * the two nearest players with distance and a direction arrow. The helpers card, label, big and
 * small each push a pose matrix, translate, scale, draw and pop, so callers pass unscaled
 * positions. Each factory installs the given Runnable as the canvas click action.
 */
package nl.zendelia.client.phone.apps;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.ui.PhoneFont;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.S2C;

/** Home-widgets met echte staat: bank-saldo + laatste transactie, parkour-record, GPS-nabij. */
final class HomeWidgets {
    private HomeWidgets() {}

    private static final int BG = 0x38FFFFFF, BG_HOVER = 0x52FFFFFF;

    private static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hov) {
        UiKit.roundRect(g, x, y, w, h, 9, hov ? BG_HOVER : BG);
    }

    private static void label(GuiGraphicsExtractor g, String key, int x, int y) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.7f, 0.7f);
        g.text(UiKit.font(), Component.translatable(key).getString().toUpperCase(Locale.ROOT),
                0, 0, 0xC8FFFFFF, false);
        g.pose().popMatrix();
    }

    private static void big(GuiGraphicsExtractor g, Component c, int x, int y, float s) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(s, s);
        g.text(UiKit.font(), PhoneFont.bold(c), 0, 0, 0xFFFFFFFF, false);
        g.pose().popMatrix();
    }

    /** Kleine hulptekst: schaal 0.8, één regel, afgekapt als hij niet in maxW past. */
    private static void small(GuiGraphicsExtractor g, Component c, int x, int y, int maxW, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.8f, 0.8f);
        // The width limit is divided by the 0.8 scale so the scaled text ends up maxW wide; e.g.
        // maxW 60 allows 75 unscaled pixels.
        g.text(UiKit.font(), UiKit.ellipsize(c.getString(), (int) (maxW / 0.8f)), 0, 0, color, false);
        g.pose().popMatrix();
    }

    /**
     * Created lazily on first draw and shared by all bank widgets.
     */
    private static ItemStack diamond;

    /** Bankrekening-widget: live saldo + laatste transactie/aantal verzoeken. */
    static UiKit.Canvas bank(int w, Runnable open) {
        var c = new UiKit.Canvas(w, 44, (g, x, y, ww, hh, hov, mx, my) -> {
            card(g, x, y, ww, hh, hov);
            label(g, "smartphone.app.bank", x + 7, y + 6);
            if (diamond == null) diamond = new ItemStack(Items.DIAMOND);
            g.pose().pushMatrix();
            g.pose().translate(x + 6, y + 16);
            g.pose().scale(0.7f, 0.7f);
            g.item(diamond, 0, 0);
            g.pose().popMatrix();
            // saldo — past zich aan zodat hij binnen de widget blijft
            String saldo = ClientPhoneState.balanceKnown
                    ? String.format(Locale.GERMANY, "%,d", ClientPhoneState.balance)
                    : "···";
            // Scales the balance to the room left of the icon, capped at 1.45; e.g. ww = 73 and a
            // 40-pixel text give 47 / 40 = 1.175. Math.max avoids dividing by zero.
            float fit = Math.min(1.45f, (ww - 26f) / Math.max(1, UiKit.font().width(
                    PhoneFont.bold(Component.literal(saldo)))));
            big(g, Component.literal(saldo), x + 19, y + 17, fit);
            // tweede regel: openstaande verzoeken, anders laatste transactie
            long inkomend = ClientPhoneState.requests.stream()
                    .filter(S2C.RequestEntry::incoming).count();
            Component sub;
            int sc = 0xD8FFFFFF;
            // Incoming requests take priority over the transaction history, which in turn beats
            // the generic "open" hint.
            if (inkomend > 0) {
                sub = Component.translatable("smartphone.home.widget.requests", inkomend);
                sc = 0xFFFFD27A;
            } else if (!ClientPhoneState.history.isEmpty()) {
                // Takes the first history entry as the one to show.
                var tx = ClientPhoneState.history.get(0);
                // Positive amounts and zero get "+" and green; negative ones get a Unicode minus
                // and the absolute value in the default color.
                String teken = tx.amount() >= 0 ? "+" : "\u2212";
                sub = Component.literal(teken + Math.abs(tx.amount()) +
                        (tx.counterparty().isBlank() ? "" : " · " + tx.counterparty()));
                if (tx.amount() >= 0) sc = 0xFF7DFFB3;
            } else {
                sub = Component.translatable("smartphone.home.widget.open");
            }
            small(g, sub, x + 7, y + 33, ww - 12, sc);
        });
        c.onClick(open);
        return c;
    }

    /** Parkour-widget: jouw snelste record + rang, of hoeveel banen er zijn. */
    static UiKit.Canvas parkour(int w, Runnable open) {
        var c = new UiKit.Canvas(w, 44, (g, x, y, ww, hh, hov, mx, my) -> {
            card(g, x, y, ww, hh, hov);
            label(g, "smartphone.app.parkour", x + 7, y + 6);
            var data = ClientPhoneState.parkour;
            // Among courses with a positive best time, picks the one with the lowest positive
            // rank; unranked courses sort as Integer.MAX_VALUE, so they only win when nothing is
            // ranked.
            var best = data == null ? null : data.courses().stream()
                    .filter(k -> k.myBest() > 0)
                    .min(Comparator.comparingInt(k ->
                            k.myRank() > 0 ? k.myRank() : Integer.MAX_VALUE))
                    .orElse(null);
            if (best != null) {
                big(g, Component.literal(ParkourApp.time(best.myBest())), x + 7, y + 17, 1.3f);
                String line = (best.myRank() > 0 ? "#" + best.myRank() + " · " : "") + best.display();
                small(g, Component.literal(line), x + 7, y + 33, ww - 12, 0xD8FFFFFF);
            } else {
                // Without parkour data or records, shows a placeholder time and the course count,
                // or a no-courses message when there are none.
                int n = data == null ? 0 : data.courses().size();
                big(g, Component.literal("–:––"), x + 7, y + 17, 1.3f);
                small(g, n == 0 ? Component.translatable("smartphone.home.widget.no_courses")
                                : Component.translatable("smartphone.home.widget.courses", n),
                        x + 7, y + 33, ww - 12, 0xD8FFFFFF);
            }
        });
        c.onClick(open);
        return c;
    }

    /** 8-richting pijl van "je kijkt die kant op" naar de bearing van dx,dz — onafhankelijk
     * van compass-taal, je stapt dan gewoon de pijl op. */
    private static String arrow(Player me, double dx, double dz) {
        // atan2(-dx, dz) matches Minecraft yaw: a target straight south gives 0, straight west (dx
        // < 0) gives 90. rel is the wrapped angle between facing and target.
        double target = Math.toDegrees(Math.atan2(-dx, dz));   // Minecraft yaw: 0=zuid, +=zuidwest/westen
        double rel = Mth.wrapDegrees(target - me.getYRot());
        String[] s = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        // Rounds to the nearest 45 degrees and folds into 0..7; e.g. rel = 100 gives round(2.22) =
        // 2, the right arrow, and rel = -180 gives -4 mod 8 = 4, the down arrow.
        return s[Math.floorMod(Math.round(rel / 45.0), 8)];
    }

    /** GPS-widget: klik = Kaart-app. Toont de twee dichtstbijzijnde spelers
     * als "spelernaam  123 m →"; anders een melding dat er niemand in de buurt is. */
    static UiKit.Canvas nearby(int w, Runnable open) {
        var c = new UiKit.Canvas(w, 34, (g, x, y, ww, hh, hov, mx, my) -> {
            card(g, x, y, ww, hh, hov);
            label(g, "smartphone.home.widget.nearby", x + 7, y + 6);
            var mc = Minecraft.getInstance();
            // Without a player or level only the card and heading are drawn.
            if (mc.player == null || mc.level == null) return;
            var me = mc.player;
            // Excludes the local player and spectators, sorts by squared distance and keeps at
            // most two.
            var others = mc.level.players().stream()
                    .filter(p -> p != me && !p.isSpectator())
                    .sorted(Comparator.comparingDouble(p -> p.distanceToSqr(me)))
                    .limit(2).toList();
            if (others.isEmpty()) {
                small(g, Component.translatable("smartphone.home.widget.nobody"),
                        x + 7, y + 18, ww - 12, 0xD8FFFFFF);
                return;
            }
            int cx = x + 7;
            for (var p : others) {
                int dist = Math.round(p.distanceTo(me));
                String line = p.getName().getString() + "  " + dist + " m "
                        + arrow(me, p.getX() - me.getX(), p.getZ() - me.getZ());
                UiKit.circle(g, cx + 3, y + 21, 3, UiKit.avatarColor(p.getName().getString()));
                g.text(UiKit.font(), line, cx + 9, y + 17, 0xFFFFFFFF, false);
                // The second entry starts half the inner width further right, splitting the card
                // into two columns.
                cx += (ww - 14) / 2;
            }
        });
        c.onClick(open);
        return c;
    }
}
