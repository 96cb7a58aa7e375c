/*
 * Builds the chat rows for structured messages: payment requests, shared locations, shared videos,
 * small meta lines and a typing indicator. Each card factory splits the message's pipe-separated
 * data string once and captures the parsed fields in an anonymous UiKit.Row, which then reports
 * its height, draws itself and handles clicks. Cards sit at the right edge when the message is
 * mine and at the left otherwise. An optional scaled sender name adds 10 pixels above the card,
 * and height, draw and click all allow for it. The payment card reads live request state from
 * ClientPhoneState on every call, so it switches from buttons to a status line once the request
 * leaves that list.
 */
package nl.zendelia.client.phone.apps;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.VideoCache;
import nl.zendelia.client.ui.PhoneFont;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/**
 * Rich message cards beyond plain text/image bubbles: payment request
 * (interactive while pending), shared location (opens into navigation),
 * and shared video (opens the player).
 */
final class ChatCards {

    private ChatCards() {}

    /**
     * Draws the sender name at 80% scale, 6 pixels in and 1 down, colored from the sender string
     * by UiKit.avatarColor. The push and pop keep the scale from leaking into later drawing.
     */
    private static void name(GuiGraphicsExtractor g, String sender, int x, int y) {
        g.pose().pushMatrix();
        g.pose().translate(x + 6, y + 1);
        g.pose().scale(0.8f, 0.8f);
        g.text(UiKit.font(), sender, 0, 0, UiKit.avatarColor(sender), false);
        g.pose().popMatrix();
    }

    /**
     * Draws text at 75% scale at the given point. Callers that measure this text must multiply
     * font widths by 0.75, as meta and the memo line do.
     */
    private static void small(GuiGraphicsExtractor g, String s, int x, int y, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.75f, 0.75f);
        g.text(UiKit.font(), s, 0, 0, color, false);
        g.pose().popMatrix();
    }

    // -- payment request ----------------------------------------------------

    private static ItemStack diamond;

    /**
     * Returns a fixed-height card with the requested amount and memo. Decline and Pay buttons
     * appear only while the request is still listed, is incoming and the message is not mine.
     */
    static UiKit.Row payRequest(ChatApp chat, S2C.MessageEntry m, boolean showName, int listWidth) {
        // Data is id|amount|memo, split with a limit of 3 so a memo containing '|' stays whole.
        // For example "42|12500|Rent" gives id 42, amount 12500 and memo "Rent". A missing or
        // malformed number becomes 0 and a missing memo becomes empty.
        String[] parts = m.data().split("\\|", 3);
        long id = parts.length > 0 ? parse(parts[0]) : 0;
        long amount = parts.length > 1 ? parse(parts[1]) : 0;
        String memo = parts.length > 2 ? parts[2] : "";
        return new UiKit.Row() {
            private S2C.RequestEntry open() {
                // Scans the current request list by id on every call instead of caching. A null
                // result means the request is no longer listed, which draw shows as done.
                return ClientPhoneState.requests.stream().filter(r -> r.id() == id).findFirst().orElse(null);
            }

            /** Only the recipient of a still-open request can respond to it. */
            private boolean canPay() {
                S2C.RequestEntry r = open();
                return r != null && r.incoming() && !m.mine();
            }

            @Override
            public int height(int width) {
                // Reserves 50 pixels for the 48-pixel card plus a gap, and 10 more when the name
                // line is shown.
                return (showName ? 10 : 0) + 50;
            }

            private int cardW(int width) {
                // The card takes 80% of the row width, truncated; a 150-pixel row gives a
                // 120-pixel card.
                return (int) (width * 0.80);
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                             boolean hovered, int mx, int my) {
                if (showName) {
                    name(g, m.sender(), x, y);
                    y += 10;
                }
                int cw = cardW(width);
                int cx = m.mine() ? x + width - cw : x;
                UiKit.roundRect(g, cx, y, cw, 48, 9, 0xFF3D5BE0);
                small(g, Component.translatable("smartphone.messages.card.request")
                        .getString().toUpperCase(Locale.ROOT), cx + 7, y + 5,
                        0xD0FFFFFF);

                // Created lazily once and kept in a static field shared by every payment card,
                // because the icon never changes.
                if (diamond == null) {
                    diamond = new ItemStack(Items.DIAMOND);
                }
                g.pose().pushMatrix();
                g.pose().translate(cx + 6, y + 13);
                g.pose().scale(0.7f, 0.7f);
                g.item(diamond, 0, 0);
                g.pose().popMatrix();
                g.pose().pushMatrix();
                g.pose().translate(cx + 19, y + 14);
                g.pose().scale(1.3f, 1.3f);
                // Locale.GERMANY groups thousands with dots, so 12500 is shown as 12.500.
                Component amt = PhoneFont.bold(Component.literal(
                        String.format(Locale.GERMANY, "%,d", amount)));
                g.text(UiKit.font(), amt, 0, 0, 0xFFFFFFFF, false);
                g.pose().popMatrix();
                // The memo starts 6 pixels after the amount. The amount's width is multiplied by
                // 1.3 because it was drawn at that scale.
                int memoX = cx + 19 + (int) (UiKit.font().width(amt) * 1.3f) + 6;
                if (!memo.isEmpty()) {
                    // The free width is divided by 0.75 because ellipsize measures unscaled text
                    // while small draws it at 75%.
                    small(g, "· " + UiKit.ellipsize(memo, (int) ((cx + cw - 6 - memoX) / 0.75f)),
                            memoX, y + 18, 0xD8FFFFFF);
                }

                S2C.RequestEntry r = open();
                if (canPay()) {
                    // Lays out two equal buttons with 5-pixel margins and a 5-pixel gap. For cw
                    // 120, bw is 52, Decline spans cx+5 to cx+57 and Pay spans cx+62 to cx+114.
                    int bw = (cw - 15) / 2;
                    int by = y + 30;
                    // Treats mx and my as row-relative, with a negative my meaning no pointer. It
                    // removes the name offset from my and the card offset cx - x from mx, then
                    // marks Decline as hovered when the pointer is in the button row and left of 7
                    // + bw.
                    boolean overL = my >= 0 && my - (showName ? 10 : 0) >= 30 && mx - (cx - x) < 7 + bw;
                    UiKit.roundRect(g, cx + 5, by, bw, 14, 7,
                            overL ? 0x55FFFFFF : 0x38FFFFFF);
                    // Pay takes the hover shade for any pointer in the button row that is not over
                    // Decline.
                    UiKit.roundRect(g, cx + 10 + bw, by, bw, 14, 7,
                            (!overL && my >= 0 && my - (showName ? 10 : 0) >= 30)
                                    ? 0xFFE8ECFF : 0xFFFFFFFF);
                    UiKit.textCentered(g, Component.translatable("smartphone.messages.card.decline"),
                            cx + 5 + bw / 2, by + 3, 0xFFFFFFFF);
                    UiKit.textCentered(g, PhoneFont.bold(Component.translatable("smartphone.messages.card.pay")),
                            cx + 10 + bw + bw / 2, by + 3, 0xFF2C3A8A);
                } else {
                    // Without buttons, a request that is no longer listed shows as done and a
                    // listed one shows as waiting, for example my own request.
                    Component status = r == null ? Component.translatable("smartphone.messages.card.done")
                            : Component.translatable("smartphone.messages.card.waiting");
                    small(g, status.getString(), cx + 7, y + 35,
                            r == null ? 0xFFB4F5C8 : 0xD8FFFFFF);
                }
            }

            @Override
            public boolean clickable() {
                // The row takes clicks only while canPay holds, so click runs only for payable
                // cards.
                return canPay();
            }

            @Override
            public void click(int mx, int my, int width) {
                int top = showName ? 10 : 0;
                int cw = cardW(width);
                // Clicks above the button row (header, amount, memo) or beside the card do nothing.
                if (my - top < 30 || mx >= cw) {
                    return;
                }
                int bw = (cw - 15) / 2;
                // Everything from the start of the Pay button rightward counts as Pay; with bw 52
                // the split falls at mx 62.
                boolean pay = mx >= 10 + bw;
                ClientPlayNetworking.send(new C2S.PayRequestRespond(id, pay));
                UiKit.click();
            }
        };
    }

    /**
     * Trims and parses the text. An empty, malformed or out-of-range number yields 0 instead of
     * throwing, so a bad payload still produces a card.
     */
    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // -- shared location ----------------------------------------------------

    static UiKit.Row location(ChatApp chat, S2C.MessageEntry m, boolean showName) {
        // Data is dimension|x|y|z, split without a limit. Missing or malformed coordinates become
        // 0, and each parsed long is cast to int.
        String[] p = m.data().split("\\|");
        String dim = p.length > 0 ? p[0] : "minecraft:overworld";
        int bx = p.length > 1 ? (int) parse(p[1]) : 0;
        int by = p.length > 2 ? (int) parse(p[2]) : 0;
        int bz = p.length > 3 ? (int) parse(p[3]) : 0;
        return new UiKit.Row() {
            @Override
            public int height(int width) {
                return (showName ? 10 : 0) + 52;
            }

            private int cardW(int width) {
                // Location cards take 66% of the row width.
                return (int) (width * 0.66);
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                             boolean hovered, int mx, int my) {
                if (showName) {
                    name(g, m.sender(), x, y);
                    y += 10;
                }
                int cw = cardW(width);
                int cx = m.mine() ? x + width - cw : x;
                // The card is 50 pixels tall inside a 52-pixel row, leaving a 2-pixel gap.
                UiKit.roundRect(g, cx, y, cw, 50, 9, UiKit.SURFACE_2);

                // Map area with a diagonal "street" and a pin.
                g.enableScissor(cx, y, cx + cw, y + 28);
                UiKit.roundRect(g, cx, y, cw, 36, 9, 0xFF4E9A45);
                // One-pixel columns rise one pixel every three columns to draw the diagonal
                // street. At i 0 the column spans y+18 to y+25; at i 54 it starts at y.
                for (int i = 0; i < cw; i++) {
                    int ry = y + 18 - i / 3;
                    g.fill(cx + i, ry, cx + i + 1, ry + 7, 0xFF3C7FD6);
                }
                g.disableScissor();
                UiKit.circle(g, cx + cw / 2, y + 13, 4, 0xFFFFFFFF);
                UiKit.circle(g, cx + cw / 2, y + 13, 3, UiKit.RED);

                small(g, "📍 " + bx + ", " + by + ", " + bz, cx + 6, y + 31, UiKit.TEXT);
                // Shows "navigating" only when no waypoint id is selected (-1) and the ad-hoc
                // target matches this card's x and z. The y value and dimension are not compared.
                boolean nav = ClientPhoneState.navigationTarget == -1L
                        && ClientPhoneState.adhocTarget != null
                        && ClientPhoneState.adhocTarget.x() == bx
                        && ClientPhoneState.adhocTarget.z() == bz;
                small(g, Component.translatable(nav
                        ? "smartphone.messages.card.navigating"
                        : "smartphone.messages.card.navigate").getString(),
                        cx + 6, y + 40, UiKit.BLUE);
            }

            @Override
            public boolean clickable() {
                return true;
            }

            @Override
            public void click(int mx, int my, int width) {
                // Builds an ad-hoc waypoint with id -1, labeled with the sender's name. It sets
                // navigationTarget to -1 so the draw check above matches, then refreshes the
                // phone. Tapping another location card replaces this shared target.
                ClientPhoneState.adhocTarget = new S2C.WaypointEntry(
                        -1, m.sender(), dim, bx, by, bz);
                ClientPhoneState.navigationTarget = -1;
                UiKit.click();
                chat.refreshPhone();
            }
        };
    }

    // -- shared video -------------------------------------------------------

    static UiKit.Row video(ChatApp chat, S2C.MessageEntry m, boolean showName) {
        // Data is id|frames|fps. fps falls back to 10 when absent and is clamped to at least 1, so
        // the duration division never divides by zero.
        String[] p = m.data().split("\\|");
        long id = p.length > 0 ? parse(p[0]) : 0;
        int frames = p.length > 1 ? (int) parse(p[1]) : 0;
        int fps = p.length > 2 ? Math.max(1, (int) parse(p[2])) : 10;
        return new UiKit.Row() {
            private int cardW(int width) {
                return (int) (width * 0.72);
            }

            @Override
            public int height(int width) {
                // The card is twice as wide as it is tall, so the height is half the card width,
                // plus a 2-pixel gap, plus the name line.
                return (showName ? 10 : 0) + cardW(width) / 2 + 2;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                             boolean hovered, int mx, int my) {
                if (showName) {
                    name(g, m.sender(), x, y);
                    y += 10;
                }
                int cw = cardW(width);
                int ch = cw / 2;
                int cx = m.mine() ? x + width - cw : x;
                // When thumb returns null, a plain rounded surface is drawn in place of the image.
                VideoCache.Thumb t = VideoCache.thumb(id);
                if (t == null) {
                    UiKit.roundRect(g, cx, y, cw, ch, 9, UiKit.SURFACE_2);
                } else {
                    // Stretches the whole thumbnail texture into the cw by ch box. cornerMask then
                    // paints background-colored corners to round it.
                    g.blit(RenderPipelines.GUI_TEXTURED, t.texture(), cx, y, 0, 0,
                            cw, ch, t.width(), t.height(), t.width(), t.height());
                    UiKit.cornerMask(g, cx, y, cw, ch, 9, UiKit.BG);
                }
                UiKit.circle(g, cx + cw / 2, y + ch / 2, 9, hovered ? 0xCC000000 : 0x99000000);
                UiKit.playIcon(g, cx + cw / 2 + 1, y + ch / 2, 9, 0xFFFFFFFF);
                // Shows "m:ss"; e.g. 150 frames at 10 fps gives "0:15" and 900 gives "1:30".
                int secs = Math.round(frames / (float) fps);
                String len = String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
                g.text(UiKit.font(), len, cx + cw - UiKit.font().width(len) - 5,
                        y + ch - 11, 0xFFFFFFFF, true);
            }

            @Override
            public boolean clickable() {
                return true;
            }

            @Override
            public void click(int mx, int my, int width) {
                UiKit.click();
                // Opens the player with the video id and whether the message is mine.
                chat.openApp(new VideoPlayerApp(id, m.mine()));
            }
        };
    }

    // -- meta & typing ------------------------------------------------------

    static UiKit.Row meta(Component text) {
        return new UiKit.Row() {
            @Override
            public int height(int width) {
                return 8;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                             boolean hovered, int mx, int my) {
                // The text is right-aligned with a 2-pixel margin. Its width is scaled by 0.75 to
                // match how small draws it.
                int tw = (int) (UiKit.font().width(text) * 0.75f);
                small(g, text.getString(), x + width - tw - 2, y - 1, UiKit.TEXT_3);
            }
        };
    }

    static UiKit.Row typing() {
        return new UiKit.Row() {
            @Override
            public int height(int width) {
                return 16;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int x, int y, int width,
                             boolean hovered, int mx, int my) {
                UiKit.roundRect(g, x, y, 30, 15, 7, UiKit.SURFACE_2);
                // The animation steps every 220 ms. t % 3 picks which of the three dots is
                // highlighted, cycling from left to right.
                long t = System.currentTimeMillis() / 220;
                for (int i = 0; i < 3; i++) {
                    int c = (t % 3) == i ? UiKit.TEXT : UiKit.TEXT_3;
                    UiKit.circle(g, x + 9 + i * 6, y + 7, 2, c);
                }
            }
        };
    }
}
