/*
 * Screen for a single conversation: a header, a status line, the message list, and an input row
 * with an attachment tray. build uses the open thread in ClientPhoneState if it belongs to this
 * conversation, otherwise the cached entry in threads. On first build it requests the thread and
 * bank data, then turns messages into rows, with cards for payment requests, locations and videos
 * and bubbles for everything else. send and the tray buttons send packets to the server, and the
 * screen shows their results only after onUpdate rebuilds on THREAD, typing, bank or photo
 * updates. tick sends throttled typing notices and rebuilds when a remote typing mark expires, and
 * scrollToBottom is used up after the next layout.
 */
package nl.zendelia.client.phone.apps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.PhotoCache;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;

/** One conversation: a header (group → group info), the message list, and an
 *  input row with a "+" that expands into a two-row attachment tray. */
public class ChatApp extends PhoneApp {
    /**
     * Every packet this screen sends carries this conversation.
     */
    private final Conv conv;
    /**
     * Fallback title used until thread data arrives; it is also the name prefilled for a payment
     * request.
     */
    private final String title;
    private boolean requested;
    /**
     * Starts true so the first open shows the newest messages; sending or new thread data sets it
     * again, and build clears it once used.
     */
    private boolean scrollToBottom = true;
    private boolean attachOpen;
    /**
     * Epoch milliseconds of the last Typing packet; starting at 0 means the first keystroke sends
     * one right away.
     */
    private long lastTypingSent;
    /**
     * Whether the last build drew the typing indicator; tick compares it with typist() to notice
     * when the indicator expires.
     */
    private boolean typingShown;

    /**
     * Copies conv and title into locals so the phone can build a fresh instance later; that
     * instance requests the thread again because requested starts false.
     */
    @Override public Supplier<PhoneApp> reopener() { Conv c = conv; String t = title; return () -> new ChatApp(c, t); }

    public ChatApp(Conv conv, String title) {
        this.conv = conv;
        this.title = title;
    }

    public Conv conv() { return conv; }

    @Override public String id() { return "messages"; }

    @Override protected void build(LinearLayout col) {
        // The global thread is used only when it belongs to this conversation; t stays null until
        // some data for it has arrived.
        S2C.ChatThread t = ClientPhoneState.thread != null && ClientPhoneState.thread.conv().equals(conv)
                ? ClientPhoneState.thread : ClientPhoneState.threads.get(conv);

        // Only group chats get the info button, which opens the group's info using the thread
        // title when one is known.
        UiKit.Button info = conv.isGroup()
                ? new UiKit.Button(34, 14, Component.translatable("smartphone.messages.info"), UiKit.Style.TINTED, UiKit.BLUE,
                    () -> phone.open(new GroupInfoApp(conv.group(), t == null ? title : t.title())))
                : null;
        header(col, Component.literal(t == null ? title : t.title()), info);

        Component sub;
        if (t == null) sub = Component.translatable("smartphone.loading");
        else if (conv.isGroup()) sub = Component.literal(String.join(", ", t.members()));
        else sub = Component.translatable(t.online()
                ? "smartphone.messages.online" : "smartphone.messages.offline");
        // While someone is typing, the typing notice replaces the member list or online status;
        // groups also show the typist's name.
        String typist = typist();
        if (typist != null) sub = conv.isGroup()
                ? Component.translatable("smartphone.messages.typing_name", typist)
                : Component.translatable("smartphone.messages.typing");
        col.addChild(new UiKit.Label(Component.literal(
                UiKit.ellipsize(sub.getString(), w)), UiKit.TEXT_2, w));

        // The bank request goes out alongside the thread request, and its BANK reply triggers a
        // rebuild in onUpdate.
        if (!requested) {
            requested = true;
            ClientPlayNetworking.send(new C2S.OpenThread(conv));
            ClientPlayNetworking.send(C2S.BankRequest.INSTANCE);
        }

        UiKit.ScrollList list = list("thread", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        if (t != null) {
            if (t.messages().isEmpty())
                rows.add(UiKit.textRow(Component.translatable("smartphone.messages.say_hi", t.title()), UiKit.TEXT_2));
            if (!conv.isGroup() && !t.online())
                rows.add(UiKit.textRow(Component.translatable("smartphone.messages.offline_hint"), UiKit.TEXT_3));
            SimpleDateFormat tm = new SimpleDateFormat("dd-MM HH:mm");
            // Holds the sender of the previous message, so a group member's name shows only at the
            // start of their run; your own messages reset it to "", so a member who writes again
            // after you is named again.
            String lastSender = "";
            int lastMine = -1;
            // Index of your last message, or -1 if there is none; the read or delivered line goes
            // only under that message, and only in direct chats.
            for (int i = 0; i < t.messages().size(); i++) if (t.messages().get(i).mine()) lastMine = i;
            for (int i = 0; i < t.messages().size(); i++) {
                S2C.MessageEntry m = t.messages().get(i);
                boolean showName = conv.isGroup() && !m.mine() && !m.sender().equals(lastSender);
                lastSender = m.mine() ? "" : m.sender();
                // The time is used only as the tooltip of plain bubbles; card kinds do not receive
                // it.
                Component when = Component.literal(tm.format(new Date(m.timestamp())));
                if (m.kind() == S2C.MessageEntry.PAY_REQUEST) rows.add(ChatCards.payRequest(this, m, showName, w));
                else if (m.kind() == S2C.MessageEntry.LOCATION) rows.add(ChatCards.location(this, m, showName));
                else if (m.kind() == S2C.MessageEntry.VIDEO) rows.add(ChatCards.video(this, m, showName));
                else rows.add(bubble(m, showName, when));
                if (i == lastMine && !conv.isGroup()) rows.add(ChatCards.meta(
                        m.read() ? Component.translatable("smartphone.messages.read")
                                 : Component.translatable("smartphone.messages.delivered")));
            }
            if (typist() != null) rows.add(ChatCards.typing());
        }
        typingShown = typist() != null;
        list.rows(rows);
        // Scrolling waits until after layout, when row heights are known; the flag is then cleared
        // so later rebuilds keep the user's scroll position.
        if (scrollToBottom) { phone.afterLayout(list::scrollToBottom); scrollToBottom = false; }
    }

    /** Who (in name) is still typing in this conversation, if anybody. */
    private String typist() {
        // The map value is an expiry time, e.g. an entry expiring 3000 ms from now gives the name
        // for 3 seconds and then null, with no further server message.
        Map.Entry<String, Long> e = ClientPhoneState.typing.get(conv);
        return e != null && e.getValue() > System.currentTimeMillis() ? e.getKey() : null;
    }

    /**
     * Helpers used by ChatCards, which cannot reach the phone field directly.
     */
    void refreshPhone() {
        phone.refresh();
    }

    void openApp(PhoneApp app) {
        phone.open(app);
    }

    @Override protected void tick() {
        // Zend een typmelding terwijl je tikt, hooguit eens per 2,5 seconde.
        String t = text("msg");
        // With continuous typing a Typing packet goes out at most once every 2500 ms, and an empty
        // field sends none.
        long now = System.currentTimeMillis();
        if (!t.isEmpty() && now - lastTypingSent > 2500) {
            lastTypingSent = now;
            ClientPlayNetworking.send(new C2S.Typing(conv));
        }
        // “…” verloopt zonder nieuw bericht van de server; vernieuw zodat het verdwijnt.
        if (typingShown && typist() == null) phone.refresh();
    }

    @Override protected void buildBottom(LinearLayout bottom) {
        if (attachOpen) {
            // Media-rij, dan actie-rij.
            int bw = (w - 3) / 2;
            // The two media buttons each take half the width minus the 3-pixel gap.
            LinearLayout media = LinearLayout.horizontal().spacing(3);
            media.addChild(new UiKit.Button(bw, 16, Component.translatable("smartphone.messages.attach.photo"),
                    UiKit.Style.TINTED, UiKit.BLUE, () -> {
                attachOpen = false;
                // A picked photo is sent as a message with an empty body and the photo's id.
                phone.open(new PhotosApp(id -> ClientPlayNetworking.send(new C2S.SendMessage(conv, "", id))));
            }));
            media.addChild(new UiKit.Button(bw, 16, Component.translatable("smartphone.messages.attach.video"),
                    UiKit.Style.TINTED, 0xFFFF375F, () -> {
                attachOpen = false;
                // Videos are shared with a separate ShareVideo packet instead of a message with an
                // id.
                phone.open(PhotosApp.pickVideo(id -> ClientPlayNetworking.send(new C2S.ShareVideo(conv, id))));
            }));
            bottom.addChild(media);

            LinearLayout other = LinearLayout.horizontal().spacing(3);
            // Groups have no payment-request button, so in a group the location button fills the
            // whole row.
            int ow = conv.isGroup() ? w : bw;
            other.addChild(new UiKit.Button(ow, 16, Component.translatable("smartphone.messages.attach.location"),
                    UiKit.Style.TINTED, UiKit.GREEN, () -> {
                attachOpen = false;
                // The location is sent at once with no confirmation; the scroll flag makes the new
                // card visible after the thread update.
                ClientPlayNetworking.send(new C2S.ShareLocation(conv));
                scrollToBottom = true;
                phone.refresh();
            }));
            if (!conv.isGroup()) {
                other.addChild(new UiKit.Button(bw, 16, Component.translatable("smartphone.messages.attach.request"),
                        UiKit.Style.TINTED, UiKit.ORANGE, () -> {
                    attachOpen = false;
                    BankApp bank = new BankApp(1);   // open tab 1 prefilled with this chat's partner
                    // The constructor title is used here, not the title from thread data.
                    bank.prefill("req_from", title);
                    phone.open(bank);
                }));
            }
            bottom.addChild(other);
        }
        LinearLayout input = LinearLayout.horizontal().spacing(3);
        input.addChild(new UiKit.Button(18, 18, Component.literal(attachOpen ? "×" : "+"),
                UiKit.Style.GREY, UiKit.BLUE, () -> { attachOpen = !attachOpen; phone.refresh(); }));
        // The field takes what is left after the 18-pixel "+" button, the 22-pixel send button and
        // two 3-pixel gaps, e.g. w 120 leaves 74; the server sets its length limit.
        input.addChild(field("msg", w - 18 - 22 - 6, Component.translatable("smartphone.messages.placeholder"),
                ClientPhoneState.serverInfo.maxMessageLength(), this::send));
        input.addChild(new UiKit.Button(22, 18, Component.literal("↑"), UiKit.Style.FILLED, UiKit.BLUE, this::send)
                .radius(9));
        bottom.addChild(input);
        // The message field gets focus only when nothing else has claimed it.
        if (focusKey == null) focusKey = "msg";
    }

    /**
     * Empty input is ignored, and photo id 0 means no attachment; the field is cleared locally,
     * and the message itself appears only after the server's THREAD update.
     */
    private void send() {
        String text = text("msg");
        if (text.isEmpty()) return;
        ClientPlayNetworking.send(new C2S.SendMessage(conv, text, 0L));
        fields.put("msg", "");
        focusKey = "msg";
        scrollToBottom = true;
        phone.refresh();
    }

    @Override protected void onUpdate(PhoneScreen.Update u) {
        if (u == PhoneScreen.Update.THREAD) { scrollToBottom = true; phone.refresh(); }
        else if (u == PhoneScreen.Update.THREAD_TYPING) {
            // The list scrolls only when the indicator first appears, so the new typing row comes
            // into view and repeated typing updates do not pull the list back down.
            if (typist() != null && !typingShown) scrollToBottom = true;
            phone.refresh();
        }
        else if (u == PhoneScreen.Update.BANK || u == PhoneScreen.Update.PHOTO) phone.refresh();
    }

    /**
     * Builds the row for a plain message: an optional sender name, an optional photo, and an
     * optional text bubble, all pushed to the right for your own messages.
     */
    private UiKit.Row bubble(S2C.MessageEntry m, boolean showName, Component tooltip) {
        Component text = Component.literal(m.body());
        return new UiKit.Row() {
            private List<FormattedCharSequence> lines(int w) {
                // Text wraps at 72 % of the row width minus 12 pixels of padding, e.g. w 200 wraps
                // at 132.
                return m.body().isEmpty() ? List.of()
                        : font.split(text, (int) (w * 0.72) - 12);
            }

            private int photoW(int w) { return (int) (w * 0.62); }

            private int photoH(int w) {
                PhotoCache.Photo p = PhotoCache.get(m.photoId());
                int pw = photoW(w);
                // Until the photo is cached a 16:9 placeholder is used; after that the height
                // follows the image's aspect ratio but is capped at 4:3 of the width, e.g. width
                // 124 and a 64×128 image gives 248, capped to 165. Math.max keeps a zero-width
                // image from dividing by zero.
                return p == null ? pw * 9 / 16 : Math.min(pw * 4 / 3, pw * p.height() / Math.max(1, p.width()));
            }

            // Must add up exactly as draw does: 10 for the name, the photo plus a 2-pixel gap when
            // text follows, then 10 per line plus 6.
            @Override public int height(int w) {
                int h = showName ? 10 : 0;
                if (m.photoId() > 0) h += photoH(w) + (m.body().isEmpty() ? 0 : 2);
                if (!m.body().isEmpty()) h += lines(w).size() * 10 + 6;
                return h;
            }

            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, boolean hovered, int mx, int my) {
                if (showName) {
                    // The name is drawn at 80 % scale, and the push and pop keep that scale from
                    // affecting the rest of the drawing.
                    g.pose().pushMatrix();
                    g.pose().translate(x + 6, y + 1);
                    g.pose().scale(0.8f, 0.8f);
                    g.text(font, m.sender(), 0, 0, UiKit.avatarColor(m.sender()), false);
                    g.pose().popMatrix();
                    y += 10;
                }
                if (m.photoId() > 0) {
                    int pw = photoW(w), ph = photoH(w);
                    int px = m.mine() ? x + w - pw : x;
                    PhotoCache.Photo p = PhotoCache.get(m.photoId());
                    if (p != null) {
                        // The whole texture is stretched into pw×ph, then the corners are painted
                        // in the background colour so the photo looks rounded.
                        g.blit(RenderPipelines.GUI_TEXTURED, p.texture(), px, y, 0, 0, pw, ph, p.width(), p.height(), p.width(), p.height());
                        UiKit.cornerMask(g, px, y, pw, ph, 6, UiKit.BG);
                    } else {
                        UiKit.roundRect(g, px, y, pw, ph, 6, UiKit.SURFACE_2);
                        UiKit.textCentered(g, Component.translatable("smartphone.photos.loading"), px + pw / 2, y + ph / 2 - 4, UiKit.TEXT_3);
                    }
                    y += ph + 2;
                }
                List<FormattedCharSequence> ls = lines(w);
                // A message with only a photo stops here with no bubble.
                if (ls.isEmpty()) return;
                int tw = 0;
                for (FormattedCharSequence l : ls) tw = Math.max(tw, font.width(l));
                // The bubble hugs the longest line, with 6 pixels of padding on each side.
                int bw = tw + 12, bh = ls.size() * 10 + 6;
                int bx = m.mine() ? x + w - bw : x;
                UiKit.roundRect(g, bx, y, bw, bh, 8, m.mine() ? UiKit.BLUE : UiKit.SURFACE_2);
                int ty = y + 4;
                for (FormattedCharSequence l : ls) {
                    g.text(font, l, bx + 6, ty, m.mine() ? 0xFFFFFFFF : UiKit.TEXT, false);
                    ty += 10;
                }
            }

            // Only photo messages can be tapped; a tap opens the photo viewer and tells it whether
            // the photo is yours.
            @Override public boolean clickable() { return m.photoId() > 0; }

            @Override public void click(int mx, int my, int w) {
                phone.open(new PhotoViewerApp(m.photoId(), m.mine()));
            }

            // The tooltip is the message's formatted date and time.
            @Override public Component tooltip() { return tooltip; }
        };
    }
}
