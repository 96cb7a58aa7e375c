/*
 * Renders a phone banking screen with three tabs: balance, transfer form and history; payment
 * requests in both directions; and standing orders. The first build sends one data request, and
 * every build draws the tab bar and hands off to a single tab builder. Each builder reads its
 * lists and the status fields from ClientPhoneState. Form actions check their input locally, send
 * a C2S packet and clear the amount and memo fields. A local failure is written into the shared
 * status fields instead of being sent. A BANK update triggers phone.refresh so new server data is
 * shown.
 */
package nl.zendelia.client.phone.apps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/** Full banking client: overview, payment requests (both directions) and standing orders. */
public class BankApp extends PhoneApp {
    /**
     * Selected tab: 1 is requests, 2 is standing orders, and any other value falls through to the
     * overview in build's switch.
     */
    private int tab;
    /**
     * Set on the first build so later rebuilds of this instance don't send BankRequest again.
     */
    private boolean requested;

    public BankApp() {}

    /**
     * Lets a caller open the app directly on a given tab index.
     */
    public BankApp(int tab) {
        this.tab = tab;
    }

    @Override
    public String id() {
        return "bank";
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.translatable("smartphone.app.bank"), null);
        if (!requested) {
            requested = true;
            // Clears any earlier status message before the fresh request goes out.
            ClientPhoneState.statusKey = "";
            ClientPlayNetworking.send(C2S.BankRequest.INSTANCE);
        }
        // Count of incoming requests, shown as a badge on the requests tab, so 3 incoming gives a
        // label followed by " (3)". Zero appends nothing.
        long incoming = ClientPhoneState.requests.stream().filter(S2C.RequestEntry::incoming).count();
        col.addChild(new UiKit.Segmented(w, List.of(
                Component.translatable("smartphone.bank.tab.overview"),
                Component.translatable("smartphone.bank.tab.requests").append(incoming > 0 ? " (" + incoming + ")" : ""),
                Component.translatable("smartphone.bank.tab.orders")
        ), tab, i -> {
            // Clearing the status keeps a message from one tab's form from appearing on another.
            // The refresh then rebuilds with the new tab.
            tab = i;
            ClientPhoneState.statusKey = "";
            phone.refresh();
        }));
        switch (tab) {
            case 1 -> requestsTab(col);
            case 2 -> ordersTab(col);
            default -> overviewTab(col);
        }
    }

    private void status(LinearLayout col) {
        status(col, ClientPhoneState.statusKey, ClientPhoneState.statusArg, ClientPhoneState.statusOk, ClientPhoneState.statusTime);
    }

    /**
     * Asks the server info for the fee on this amount and returns an empty component when it is
     * zero, so the live hint shows nothing.
     */
    private Component feeHint(long amount) {
        long fee = ClientPhoneState.serverInfo.feeFor(amount);
        return fee > 0 ? Component.translatable("smartphone.bank.fee_hint", fee) : Component.empty();
    }

    // ===== Overview =====

    private void overviewTab(LinearLayout col) {
        col.addChild(new UiKit.Canvas(w, 40, (g, x, y, cw, ch, hov, mx, my) -> {
            g.fillGradient(x, y, x + cw, y + ch, 0xFF1F6FEB, 0xFF5E2CA5);
            UiKit.cornerMask(g, x, y, cw, ch, 9, UiKit.BG);
            UiKit.text(g, Component.translatable("smartphone.bank.balance"), x + 8, y + 6, 0xCCFFFFFF);
            g.item(new ItemStack(Items.DIAMOND), x + 6, y + 18);
            UiKit.bigText(g, Component.literal(String.format("%,d", ClientPhoneState.balance)), x + 26, y + 19, 1.6f, -1);
        }));
        LinearLayout r1 = LinearLayout.horizontal().spacing(4);
        // The player field takes three fifths of the width left after the 4 px spacing, and the
        // amount field gets the rest. For example, w=200 gives 196*3/5=117 and 79, so integer
        // rounding leftovers go to the amount field.
        r1.addChild(playerField("to", (w - 4) * 3 / 5, Component.translatable("smartphone.bank.target"), this::transfer));
        r1.addChild(numberField("amount", w - 4 - (w - 4) * 3 / 5, Component.translatable("smartphone.bank.amount"), 9, this::transfer));
        col.addChild(r1);
        LinearLayout r2 = LinearLayout.horizontal().spacing(4);
        // The memo leaves room for the 46 px pay button plus the 4 px gap.
        r2.addChild(field("memo", w - 4 - 46, Component.translatable("smartphone.bank.memo"), 64, this::transfer));
        r2.addChild(new UiKit.Button(46, 18, Component.translatable("smartphone.bank.pay"), UiKit.Style.FILLED, UiKit.BLUE, this::transfer));
        col.addChild(r2);
        // The hint row exists only when the server charges a percentage fee. LiveLabel pulls the
        // amount through its supplier, so the hint follows what is typed.
        if (ClientPhoneState.serverInfo.transferFeePercent() > 0) {
            col.addChild(new UiKit.LiveLabel(() -> feeHint(number("amount")), UiKit.TEXT_2, w));
        }
        status(col);

        UiKit.ScrollList list = list("history", 2, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        rows.add(UiKit.headerRow(Component.translatable("smartphone.bank.history")));
        // With no history the header is followed by a single placeholder row.
        if (ClientPhoneState.history.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.bank.no_history"), UiKit.TEXT_2));
        }
        // Timestamps are treated as epoch milliseconds by Date and shown as day-month and
        // hour:minute in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm");
        for (S2C.TxEntry tx : ClientPhoneState.history) {
            // A zero amount counts as incoming and gets "+". Outgoing amounts use the typographic
            // minus sign, not a hyphen.
            String sign = tx.amount() >= 0 ? "+" : "−";
            // The subtitle joins date, memo (if any) and the paid-fee text (if fee > 0) with " · "
            // separators, so an empty memo and zero fee leave just the date.
            Component sub = Component.literal(sdf.format(new Date(tx.timestamp()))
                    + (tx.memo().isEmpty() ? "" : " · " + tx.memo())
                    + (tx.fee() > 0 ? " · " : ""))
                    .append(tx.fee() > 0 ? Component.translatable("smartphone.bank.fee_paid", tx.fee()) : Component.empty());
            // The amount is shown as its absolute value behind the sign, green for incoming and in
            // the normal text colour for outgoing.
            rows.add(new UiKit.ListRow(txIcon(tx), describe(tx), sub,
                    Component.literal(sign + Math.abs(tx.amount())), tx.amount() >= 0 ? UiKit.GREEN : UiKit.TEXT, null));
        }
        list.rows(rows);
    }

    /** A monogram circle whose letter (and colour) hint at the transaction's origin. */
    private static UiKit.ListRow.Leading txIcon(S2C.TxEntry tx) {
        String mark = switch (tx.type()) {
            case "DEPOSIT", "WITHDRAW" -> "▣";
            case "INTEREST" -> "%";
            case "REFUND" -> "▣";
            case "MARKET" -> "⌂";
            case "STANDING" -> "↻";
            case "ADMIN" -> "★";
            default -> tx.counterparty().isEmpty() ? "?" : tx.counterparty().substring(0, 1).toUpperCase();
        };
        int color = tx.amount() >= 0 ? UiKit.GREEN : UiKit.BLUE;
        return (g, x, y, s) -> {
            UiKit.circle(g, x + s / 2, y + s / 2, s / 2, UiKit.withAlpha(color, 0x44));
            UiKit.textCentered(g, Component.literal(mark), x + s / 2, y + (s - 8) / 2, color);
        };
    }

    /**
     * Maps each type to a translation key. MARKET, REQUEST, STANDING and the default case choose
     * the incoming or outgoing wording by the amount's sign, and the last three also pass the
     * counterparty.
     */
    private static Component describe(S2C.TxEntry tx) {
        return switch (tx.type()) {
            case "DEPOSIT" -> Component.translatable("smartphone.bank.tx.deposit");
            case "WITHDRAW" -> Component.translatable("smartphone.bank.tx.withdraw");
            case "INTEREST" -> Component.translatable("smartphone.bank.tx.interest");
            case "ADMIN" -> Component.translatable("smartphone.bank.tx.admin");
            case "MARKET" -> Component.translatable(tx.amount() >= 0
                    ? "smartphone.bank.tx.market_sold" : "smartphone.bank.tx.market_bought");
            case "REFUND" -> Component.translatable("smartphone.bank.tx.refund");
            case "REQUEST" -> Component.translatable(tx.amount() >= 0
                    ? "smartphone.bank.tx.request_from" : "smartphone.bank.tx.request_to", tx.counterparty());
            case "STANDING" -> Component.translatable(tx.amount() >= 0
                    ? "smartphone.bank.tx.order_from" : "smartphone.bank.tx.order_to", tx.counterparty());
            default -> Component.translatable(tx.amount() >= 0
                    ? "smartphone.bank.tx.from" : "smartphone.bank.tx.to", tx.counterparty());
        };
    }

    /**
     * Rejects an empty recipient or a non-positive amount with a local error. Otherwise it sends
     * the transfer and clears amount and memo, keeping the recipient for repeat payments.
     */
    private void transfer() {
        String to = text("to");
        long amount = number("amount");
        if (to.isEmpty() || amount <= 0) {
            localError("smartphone.bank.error.form");
            return;
        }
        ClientPlayNetworking.send(new C2S.BankTransfer(to, amount, text("memo")));
        fields.put("amount", "");
        fields.put("memo", "");
    }

    /**
     * Fills the shared status fields as a failure with no argument, stamps the current time and
     * refreshes so the status row shows it.
     */
    private void localError(String key) {
        ClientPhoneState.statusKey = key;
        ClientPhoneState.statusArg = "";
        ClientPhoneState.statusOk = false;
        ClientPhoneState.statusTime = System.currentTimeMillis();
        phone.refresh();
    }

    // ===== Payment requests =====

    private void requestsTab(LinearLayout col) {
        col.addChild(new UiKit.Label(Component.translatable("smartphone.bank.request_intro"), UiKit.TEXT_2, w));
        LinearLayout r1 = LinearLayout.horizontal().spacing(4);
        r1.addChild(playerField("req_from", (w - 4) * 3 / 5, Component.translatable("smartphone.bank.target"), this::request));
        r1.addChild(numberField("req_amount", w - 4 - (w - 4) * 3 / 5, Component.translatable("smartphone.bank.amount"), 9, this::request));
        col.addChild(r1);
        LinearLayout r2 = LinearLayout.horizontal().spacing(4);
        r2.addChild(field("req_memo", w - 4 - 46, Component.translatable("smartphone.bank.memo_request"), 64, this::request));
        r2.addChild(new UiKit.Button(46, 18, Component.translatable("smartphone.bank.ask"), UiKit.Style.FILLED, UiKit.BLUE, this::request));
        col.addChild(r2);
        status(col);

        UiKit.ScrollList list = list("requests", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        // Splits one list by the incoming flag. Each half gets its own header and, when empty, a
        // placeholder row.
        List<S2C.RequestEntry> in = ClientPhoneState.requests.stream().filter(S2C.RequestEntry::incoming).toList();
        List<S2C.RequestEntry> out = ClientPhoneState.requests.stream().filter(r -> !r.incoming()).toList();
        rows.add(UiKit.headerRow(Component.translatable("smartphone.bank.requests_in")));
        if (in.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.bank.none"), UiKit.TEXT_3));
        }
        for (S2C.RequestEntry r : in) {
            // Paying and declining send the same packet with true or false for the given request
            // id.
            rows.add(new UiKit.ListRow(UiKit.avatarOf(r.otherName(), false),
                    Component.translatable("smartphone.bank.request_row", r.otherName(), r.amount()),
                    Component.literal(r.memo().isEmpty() ? "—" : r.memo()), null, 0, null)
                    .button(Component.translatable("smartphone.bank.pay"), UiKit.GREEN,
                            () -> ClientPlayNetworking.send(new C2S.PayRequestRespond(r.id(), true)))
                    .button(Component.literal("\u2715"), UiKit.RED,
                            () -> ClientPlayNetworking.send(new C2S.PayRequestRespond(r.id(), false))));
        }
        rows.add(UiKit.headerRow(Component.translatable("smartphone.bank.requests_out")));
        if (out.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.bank.none"), UiKit.TEXT_3));
        }
        for (S2C.RequestEntry r : out) {
            // Cancelling an outgoing request sends the same respond packet with false, as
            // declining an incoming one does.
            rows.add(new UiKit.ListRow(UiKit.avatarOf(r.otherName(), false),
                    Component.translatable("smartphone.bank.request_row_out", r.otherName(), r.amount()),
                    Component.literal(r.memo().isEmpty() ? "—" : r.memo()), null, 0, null)
                    .button(Component.translatable("smartphone.bank.cancel"), UiKit.TEXT_2,
                            () -> ClientPlayNetworking.send(new C2S.PayRequestRespond(r.id(), false))));
        }
        list.rows(rows);
    }

    /**
     * Uses the same checks and field clearing as transfer, on the request tab's own fields.
     */
    private void request() {
        String from = text("req_from");
        long amount = number("req_amount");
        if (from.isEmpty() || amount <= 0) {
            localError("smartphone.bank.error.form");
            return;
        }
        ClientPlayNetworking.send(new C2S.PayRequestCreate(from, amount, text("req_memo")));
        fields.put("req_amount", "");
        fields.put("req_memo", "");
    }

    // ===== Standing orders =====

    private void ordersTab(LinearLayout col) {
        col.addChild(new UiKit.Label(Component.translatable("smartphone.bank.order_intro"), UiKit.TEXT_2, w));
        LinearLayout r1 = LinearLayout.horizontal().spacing(4);
        r1.addChild(playerField("ord_to", (w - 4) * 3 / 5, Component.translatable("smartphone.bank.target"), this::order));
        r1.addChild(numberField("ord_amount", w - 4 - (w - 4) * 3 / 5, Component.translatable("smartphone.bank.amount"), 9, this::order));
        col.addChild(r1);
        LinearLayout r2 = LinearLayout.horizontal().spacing(4);
        // Days field width. The memo subtracts it, the 46 px button and two 4 px gaps between the
        // three children.
        int daysW = 46;
        // Two-digit limit on the interval field.
        r2.addChild(numberField("ord_days", daysW, Component.translatable("smartphone.bank.days"), 2, this::order));
        r2.addChild(field("ord_memo", w - 8 - daysW - 46, Component.translatable("smartphone.bank.memo_order"), 64, this::order));
        r2.addChild(new UiKit.Button(46, 18, Component.translatable("smartphone.bank.start"), UiKit.Style.FILLED, UiKit.BLUE, this::order));
        col.addChild(r2);
        status(col);

        UiKit.ScrollList list = list("orders", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        if (ClientPhoneState.orders.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.bank.no_orders"), UiKit.TEXT_3));
        }
        for (S2C.OrderEntry o : ClientPhoneState.orders) {
            Component title = Component.translatable(o.incoming() ? "smartphone.bank.order_in" : "smartphone.bank.order_out",
                    o.otherName(), o.amount());
            // The subtitle shows the interval and days until the next payment, with the memo
            // appended after " · " if present.
            Component sub = Component.translatable("smartphone.bank.order_schedule", o.intervalDays(), o.daysUntilNext())
                    .append(o.memo().isEmpty() ? "" : " · " + o.memo());
            rows.add(new UiKit.ListRow(UiKit.avatarOf(o.otherName(), false), title, sub, null, 0, null)
                    .button(Component.translatable("smartphone.bank.stop"), UiKit.RED,
                            () -> ClientPlayNetworking.send(new C2S.StandingOrderCancel(o.id()))));
        }
        list.rows(rows);
    }

    /**
     * Checks recipient and amount first, then the interval. Days outside 1..30, such as 0 or 31,
     * give the interval error, and the range check keeps the int cast exact.
     */
    private void order() {
        String to = text("ord_to");
        long amount = number("ord_amount");
        long days = number("ord_days");
        if (to.isEmpty() || amount <= 0) {
            localError("smartphone.bank.error.form");
            return;
        }
        if (days < 1 || days > 30) {
            localError("smartphone.bank.error.interval");
            return;
        }
        ClientPlayNetworking.send(new C2S.StandingOrderCreate(to, amount, (int) days, text("ord_memo")));
        fields.put("ord_amount", "");
        fields.put("ord_memo", "");
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // Only bank updates rebuild this app. Other update kinds are ignored here.
        if (update == PhoneScreen.Update.BANK) phone.refresh();
    }
}
