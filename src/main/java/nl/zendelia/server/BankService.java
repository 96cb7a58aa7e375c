/*
 * Runs the phone's bank on the server: transfers, payment requests, standing orders, and ATM
 * deposits and withdrawals. Each public entry point first checks its input on the calling thread,
 * then does its reads and writes through PhoneServer.db() as one submit or transaction. A callback
 * then turns the result into status messages, notifications and sounds. The database closures
 * return small outcome records built on the shared Result enum, and leave players alone. Nearly
 * every path ends in sendBankData, which pushes a full fresh snapshot plus a translation-key
 * status. Per-player rate limits go through Cooldowns under the action names "transfer",
 * "request", "order" and "withdraw".
 */
package nl.zendelia.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.S2C;

public final class BankService {
    private static final int HISTORY_LIMIT = 30;
    /**
     * Counted per requester in createRequest: with 20 requests already open, the 21st is refused.
     */
    private static final int MAX_OPEN_REQUESTS = 20;
    /**
     * Counted over active orders where the player is payer, and also sent as the argument of the
     * too_many_orders error.
     */
    private static final int MAX_ORDERS = 10;
    /**
     * Used with matches(), so the whole name must be 1 to 16 letters, digits or underscores;
     * "Steve-1" or "" is rejected before any database lookup.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private BankService() {
    }

    /**
     * Places the stack into the player's inventory with server-only prediction; the ATM uses it
     * both to hand out withdrawn items and to return deposit items.
     */
    static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }

    /**
     * Memos are cut to at most 64 characters by MessageService.sanitize; callers later call
     * isEmpty on the result to pick the memo or no-memo message variant.
     */
    static String memo(String raw) {
        return MessageService.sanitize(raw, 64);
    }

    /* ---------------- sync data ---------------- */

    private record Snapshot(long balance, List<S2C.TxEntry> history, List<S2C.RequestEntry> requests,
                            List<S2C.OrderEntry> orders) {
    }

    /**
     * An empty statusKey is used as a plain refresh, as in paid and refreshIfHolding. The four
     * queries share one connection inside a single submit, so balance, history, requests and
     * orders come from the same database visit.
     */
    public static void sendBankData(ServerPlayer player, String statusKey, String statusArg, boolean ok) {
        if (!PhoneServer.isRunning()) return;
        UUID me = player.getUUID();
        // The day is read before the submit, so orders measures days-until-due against the day the
        // refresh was asked for.
        long today = PhoneServer.currentDay();
        PhoneServer.then(PhoneServer.db().submit(c -> new Snapshot(
                        PhoneDatabase.balanceSync(c, me), history(c, me), requests(c, me), orders(c, me, today))),
                player, (p, s) -> ServerPlayNetworking.send(p, new S2C.BankData(s.balance(), s.history(),
                        s.requests(), s.orders(), statusKey, statusArg, ok)));
    }

    /**
     * Returns up to HISTORY_LIMIT rows, newest id first, where the player is either side; both
     * account joins are LEFT so rows with a null side, such as DEPOSIT and WITHDRAW, still appear.
     */
    private static List<S2C.TxEntry> history(Connection c, UUID me) throws SQLException {
        List<S2C.TxEntry> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT t.type, t.from_uuid, t.amount, t.fee, t.memo, t.ts, fa.name, ta.name
                FROM transactions t
                LEFT JOIN accounts fa ON fa.uuid = t.from_uuid
                LEFT JOIN accounts ta ON ta.uuid = t.to_uuid
                WHERE t.from_uuid = ?1 OR t.to_uuid = ?1
                ORDER BY t.id DESC LIMIT ?2""")) {
            ps.setString(1, me.toString());
            ps.setInt(2, HISTORY_LIMIT);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    boolean outgoing = me.toString().equals(rs.getString(2));
                    long amount = rs.getLong(3);
                    long fee = rs.getLong(4);
                    String other = outgoing ? rs.getString(8) : rs.getString(7);
                    // Outgoing rows carry the fee in the signed amount: sending 100 with fee 2
                    // shows -102 and fee 2, while receiving 100 shows 100 and fee 0. A deposit has
                    // a null from_uuid, so it counts as incoming with a null sender name, shown as
                    // "".
                    out.add(new S2C.TxEntry(rs.getString(1), other == null ? "" : other, outgoing ? -(amount + fee) : amount, outgoing ? fee : 0, rs.getString(5), rs.getLong(6)));
                }
            }
        }
        return out;
    }

    /**
     * Lists open requests where the player is payer or requester, newest 50. The other party's
     * name is the requester's when incoming and the payer's otherwise, with "?" when no account
     * row exists.
     */
    private static List<S2C.RequestEntry> requests(Connection c, UUID me) throws SQLException {
        List<S2C.RequestEntry> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT r.id, r.requester, r.amount, r.memo, r.ts, ra.name, pa.name
                FROM pay_requests r
                LEFT JOIN accounts ra ON ra.uuid = r.requester
                LEFT JOIN accounts pa ON pa.uuid = r.payer
                WHERE r.status = 'OPEN' AND (r.payer = ?1 OR r.requester = ?1)
                ORDER BY r.id DESC LIMIT 50""")) {
            ps.setString(1, me.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    boolean incoming = !me.toString().equals(rs.getString(2));
                    String other = incoming ? rs.getString(6) : rs.getString(7);
                    out.add(new S2C.RequestEntry(rs.getLong(1), other == null ? "?" : other, rs.getLong(3), rs.getString(4), incoming, rs.getLong(5)));
                }
            }
        }
        return out;
    }

    /**
     * The due field is next_day minus today, clamped at zero: next_day 12 on day 10 gives 2, and
     * an overdue order on day 14 gives 0 instead of -2.
     */
    private static List<S2C.OrderEntry> orders(Connection c, UUID me, long today) throws SQLException {
        List<S2C.OrderEntry> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT o.id, o.payer, o.amount, o.interval_days, o.next_day, o.memo, pa.name, pe.name
                FROM standing_orders o
                LEFT JOIN accounts pa ON pa.uuid = o.payer
                LEFT JOIN accounts pe ON pe.uuid = o.payee
                WHERE o.active = 1 AND (o.payer = ?1 OR o.payee = ?1)
                ORDER BY o.id DESC""")) {
            ps.setString(1, me.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    boolean incoming = !me.toString().equals(rs.getString(2));
                    String other = incoming ? rs.getString(7) : rs.getString(8);
                    out.add(new S2C.OrderEntry(rs.getLong(1), other == null ? "?" : other, rs.getLong(3), rs.getInt(4), Math.max(0, rs.getLong(5) - today), rs.getString(6), incoming));
                }
            }
        }
        return out;
    }

    /* ---------------- send money ---------------- */

    private static String validate(ServerPlayer player, String target, long amount, String cooldownKey) {
        SmartphoneConfig cfg = PhoneServer.config();
        if (target == null || !NAME.matcher(target).matches()) return "smartphone.bank.error.unknown_player";
        if (amount <= 0 || amount > cfg.maxTransfer) return "smartphone.bank.error.amount";
        if (!Cooldowns.tryUse(player.getUUID(), cooldownKey, cfg.transferCooldownMs)) return "smartphone.error.slow_down";
        return null;
    }

    /**
     * Supplies the argument shown with a validation error: the typed name, or the configured
     * maximum for amount errors, and "" for anything else.
     */
    private static String argFor(String key, String target) {
        return switch (key) {
            case "smartphone.bank.error.unknown_player" -> String.valueOf(target);
            case "smartphone.bank.error.amount" -> String.valueOf(PhoneServer.config().maxTransfer);
            default -> "";
        };
    }

    /**
     * Shared by every outcome record; each operation returns only the subset its callback's switch
     * handles, with OK falling into the default branch.
     */
    private enum Result {OK, UNKNOWN, SELF, INSUFFICIENT, LIMIT, NOT_FOUND}

    /**
     * Reused by transfer, createRequest and createOrder; only transfer fills in a non-zero fee.
     */
    private record TransferOutcome(Result result, UUID target, String targetName, long fee) {
    }

    /**
     * The fee is computed from config before the transaction, so it is fixed at the time of the
     * click. Name lookup, the self check and the money move all run inside one transaction.
     */
    public static void transfer(ServerPlayer player, String target, long amount, String rawMemo) {
        String error = validate(player, target, amount, "transfer");
        if (error != null) {
            sendBankData(player, error, argFor(error, target), false);
            return;
        }
        String memo = memo(rawMemo);
        long fee = PhoneServer.config().transferFee(amount);
        UUID me = player.getUUID();

        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            UUID to = PhoneDatabase.uuidByName(tx, target);
            if (to == null) return new TransferOutcome(Result.UNKNOWN, null, target, fee);
            if (to.equals(me)) return new TransferOutcome(Result.SELF, to, target, fee);
            // Success messages use the stored spelling from nameSync, while the UNKNOWN and SELF
            // outcomes echo the name as typed.
            String name = PhoneDatabase.nameSync(tx, to);
            // Any move status other than OK is reported to the player as insufficient funds.
            if (PhoneDatabase.move(tx, "TRANSFER", me, to, amount, fee, memo) != PhoneDatabase.MoveStatus.OK) {
                return new TransferOutcome(Result.INSUFFICIENT, to, name, fee);
            }
            return new TransferOutcome(Result.OK, to, name, fee);
        }), player, (p, out) -> {
            switch (out.result()) {
                case UNKNOWN -> sendBankData(p, "smartphone.bank.error.unknown_player", target, false);
                case SELF -> sendBankData(p, "smartphone.bank.error.self", "", false);
                case INSUFFICIENT -> sendBankData(p, "smartphone.bank.error.insufficient", "", false);
                default -> {
                    // The status argument joins amount and name with "|", for example "250|Alex".
                    sendBankData(p, "smartphone.bank.sent", amount + "|" + out.targetName(), true);
                    // The receiver is told only after the sender's own status has been sent.
                    paid(out.target(), p, amount, memo);
                }
            }
        });
    }

    /**
     * The notification is sent whether or not the receiver is online. The sound and the bank
     * refresh happen only when PhoneServer.online finds them, and the refresh only if they hold a
     * phone.
     */
    private static void paid(UUID receiver, ServerPlayer payer, long amount, String memo) {
        PhoneServer.notify(receiver, "bank", Component.translatable("smartphone.notify.received_title"),
                memo.isEmpty()
                        ? Component.translatable("smartphone.bank.received", amount, payer.getName())
                        : Component.translatable("smartphone.bank.received_memo", amount, payer.getName(), memo));
        ServerPlayer r = PhoneServer.online(receiver);
        if (r != null) {
            r.level().playSound(null, r.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.4f);
            if (PhoneServer.hasPhone(r)) sendBankData(r, "", "", true);
        }
    }

    /* ---------------- payment requests ---------------- */

    public static void createRequest(ServerPlayer player, String target, long amount, String rawMemo) {
        // Same checks as transfer but under its own "request" cooldown. No money moves here: the
        // transaction only records an OPEN pay_requests row and a request card in messages.
        String error = validate(player, target, amount, "request");
        if (error != null) {
            sendBankData(player, error, argFor(error, target), false);
            return;
        }
        String memo = memo(rawMemo);
        UUID me = player.getUUID();

        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            UUID to = PhoneDatabase.uuidByName(tx, target);
            if (to == null) return new TransferOutcome(Result.UNKNOWN, null, target, 0);
            if (to.equals(me)) return new TransferOutcome(Result.SELF, to, target, 0);
            // Only requests this player made count against the limit; requests addressed to them
            // do not.
            try (PreparedStatement ps = tx.prepareStatement("SELECT COUNT(*) FROM pay_requests WHERE requester = ? AND status = 'OPEN'")) {
                ps.setString(1, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getInt(1) >= MAX_OPEN_REQUESTS)
                        return new TransferOutcome(Result.LIMIT, to, target, 0);
                }
            }
            long requestId;
            try (PreparedStatement ps = tx.prepareStatement("INSERT INTO pay_requests(requester, payer, amount, memo, ts) VALUES (?,?,?,?,?)")) {
                ps.setString(1, me.toString());
                ps.setString(2, to.toString());
                ps.setLong(3, amount);
                ps.setString(4, memo);
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            }
            // last_insert_rowid is per connection, so it must run on the same transaction
            // connection right after the insert. It falls back to 0 if no row comes back.
            try (PreparedStatement ps = tx.prepareStatement("SELECT last_insert_rowid()"); ResultSet rs = ps.executeQuery()) {
                requestId = rs.next() ? rs.getLong(1) : 0;
            }
            // The message card carries the new request id, linking the chat entry to the
            // pay_requests row that respondRequest later reads.
            MessageService.insertRequestCard(tx, me, to, requestId, amount, memo);
            return new TransferOutcome(Result.OK, to, PhoneDatabase.nameSync(tx, to), 0);
        }), player, (p, out) -> {
            switch (out.result()) {
                case UNKNOWN -> sendBankData(p, "smartphone.bank.error.unknown_player", target, false);
                case SELF -> sendBankData(p, "smartphone.bank.error.self_request", "", false);
                case LIMIT -> sendBankData(p, "smartphone.bank.error.too_many_requests", "", false);
                default -> {
                    sendBankData(p, "smartphone.bank.request_sent", amount + "|" + out.targetName(), true);
                    PhoneServer.notify(out.target(), "bank",
                            Component.translatable("smartphone.notify.request_title", p.getName()),
                            memo.isEmpty()
                                    ? Component.translatable("smartphone.notify.request_body", amount)
                                    : Component.translatable("smartphone.notify.request_body_memo", amount, memo));
                    // The payer's phone, if held, is refreshed so the new open request appears
                    // without reopening the app.
                    refreshIfHolding(out.target());
                }
            }
        });
    }

    /**
     * Copied out of the OPEN row before its status changes, so the callback still has both
     * parties, amount and memo.
     */
    private record RequestRow(UUID requester, UUID payer, long amount, String memo) {
    }

    private record RespondOutcome(Result result, RequestRow request, boolean paid, long fee) {
    }

    /**
     * Either party may respond. A payer who accepts pays and marks the request PAID, and a payer
     * who declines marks it DECLINED. A requester always ends with CANCELLED, whatever accept
     * says.
     */
    public static void respondRequest(ServerPlayer player, long id, boolean accept) {
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            RequestRow row = null;
            try (PreparedStatement ps = tx.prepareStatement("SELECT requester, payer, amount, memo FROM pay_requests WHERE id = ? AND status = 'OPEN'")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        row = new RequestRow(UUID.fromString(rs.getString(1)), UUID.fromString(rs.getString(2)), rs.getLong(3), rs.getString(4));
                    }
                }
            }
            // An unknown id, a request no longer OPEN and a caller who is neither party all give
            // NOT_FOUND, so the player sees one request_gone message for every case.
            if (row == null || (!row.payer().equals(me) && !row.requester().equals(me))) {
                return new RespondOutcome(Result.NOT_FOUND, null, false, 0);
            }
            boolean payerResponds = row.payer().equals(me);
            String newStatus;
            long fee = 0;
            if (payerResponds && accept) {
                // The fee is worked out from the request amount at response time, not when the
                // request was made. The payer moves the money to the requester.
                fee = PhoneServer.config().transferFee(row.amount());
                if (PhoneDatabase.move(tx, "REQUEST", me, row.requester(), row.amount(), fee, row.memo())
                        != PhoneDatabase.MoveStatus.OK) {
                    return new RespondOutcome(Result.INSUFFICIENT, row, false, fee);
                }
                newStatus = "PAID";
            } else {
                newStatus = payerResponds ? "DECLINED" : "CANCELLED";
            }
            // The status = 'OPEN' guard makes the update count one only if no other response
            // closed the request first. Any other count throws, so the closure ends in an
            // exception rather than an OK outcome after the money was moved.
            try (PreparedStatement ps = tx.prepareStatement("UPDATE pay_requests SET status = ? WHERE id = ? AND status = 'OPEN'")) {
                ps.setString(1, newStatus);
                ps.setLong(2, id);
                if (ps.executeUpdate() != 1) throw new SQLException("Request changed concurrently");
            }
            return new RespondOutcome(Result.OK, row, "PAID".equals(newStatus), fee);
        }), player, (p, out) -> {
            switch (out.result()) {
                case INSUFFICIENT -> sendBankData(p, "smartphone.bank.error.insufficient", "", false);
                case NOT_FOUND -> sendBankData(p, "smartphone.bank.error.request_gone", "", false);
                default -> {
                    RequestRow r = out.request();
                    // Comparing against the captured UUID decides between the declined and
                    // cancelled branches when nothing was paid.
                    boolean iAmPayer = r.payer().equals(me);
                    if (out.paid()) {
                        sendBankData(p, "smartphone.bank.request_paid", Long.toString(r.amount()), true);
                        // The requester is notified as the receiver, with the responding player
                        // named as payer.
                        paid(r.requester(), p, r.amount(), r.memo());
                    } else if (iAmPayer) {
                        sendBankData(p, "smartphone.bank.request_declined", "", true);
                        PhoneServer.notify(r.requester(), "bank",
                                Component.translatable("smartphone.notify.request_declined_title"),
                                Component.translatable("smartphone.notify.request_declined_body", p.getName(), r.amount()));
                        refreshIfHolding(r.requester());
                    } else {
                        sendBankData(p, "smartphone.bank.request_cancelled", "", true);
                        // On cancellation only the payer's view is refreshed; the payer gets no
                        // notification.
                        refreshIfHolding(r.payer());
                    }
                }
            }
        });
    }

    /**
     * Sends the player a notification if there are open payment requests addressed to them.
     */
    static void announceOpenRequests(ServerPlayer player) {
        PhoneServer.then(PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM pay_requests WHERE payer = ? AND status = 'OPEN'")) {
                ps.setString(1, player.getUUID().toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }), player, (p, count) -> {
            // Nothing is sent when the count is zero. The Notify packet goes straight to this
            // player instead of through PhoneServer.notify.
            if (count > 0) {
                ServerPlayNetworking.send(p, new S2C.Notify("bank",
                        Component.translatable("smartphone.notify.open_requests_title"),
                        Component.translatable("smartphone.notify.open_requests_body", count)));
            }
        });
    }

    /* ---------------- standing orders ---------------- */

    public static void createOrder(ServerPlayer player, String target, long amount, int intervalDays, String rawMemo) {
        String error = validate(player, target, amount, "order");
        // The interval is checked only after validate passes, so validate has already used the
        // cooldown. intervalDays 0 still starts the "order" cooldown before the interval error.
        if (error == null && (intervalDays < 1 || intervalDays > 30)) error = "smartphone.bank.error.interval";
        if (error != null) {
            sendBankData(player, error, argFor(error, target), false);
            return;
        }
        String memo = memo(rawMemo);
        UUID me = player.getUUID();
        // The first run is set for the next day, so creating an order never pays on the day it is
        // made.
        long firstDay = PhoneServer.currentDay() + 1;

        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            UUID to = PhoneDatabase.uuidByName(tx, target);
            if (to == null) return new TransferOutcome(Result.UNKNOWN, null, target, 0);
            if (to.equals(me)) return new TransferOutcome(Result.SELF, to, target, 0);
            // The limit counts only active orders this player pays, not orders paid to them.
            try (PreparedStatement ps = tx.prepareStatement("SELECT COUNT(*) FROM standing_orders WHERE payer = ? AND active = 1")) {
                ps.setString(1, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getInt(1) >= MAX_ORDERS)
                        return new TransferOutcome(Result.LIMIT, to, target, 0);
                }
            }
            try (PreparedStatement ps = tx.prepareStatement("INSERT INTO standing_orders(payer, payee, amount, interval_days, next_day, memo) VALUES (?,?,?,?,?,?)")) {
                ps.setString(1, me.toString());
                ps.setString(2, to.toString());
                ps.setLong(3, amount);
                ps.setInt(4, intervalDays);
                ps.setLong(5, firstDay);
                ps.setString(6, memo);
                ps.executeUpdate();
            }
            return new TransferOutcome(Result.OK, to, PhoneDatabase.nameSync(tx, to), 0);
        }), player, (p, out) -> {
            switch (out.result()) {
                case UNKNOWN -> sendBankData(p, "smartphone.bank.error.unknown_player", target, false);
                case SELF -> sendBankData(p, "smartphone.bank.error.self", "", false);
                case LIMIT -> sendBankData(p, "smartphone.bank.error.too_many_orders", Integer.toString(MAX_ORDERS), false);
                default -> {
                    sendBankData(p, "smartphone.bank.order_created", amount + "|" + out.targetName() + "|" + intervalDays, true);
                    // The payee gets a notification but, unlike createRequest, no refresh of an
                    // open phone.
                    PhoneServer.notify(out.target(), "bank", Component.translatable("smartphone.notify.order_title"),
                            Component.translatable("smartphone.notify.order_body", p.getName(), amount, intervalDays));
                }
            }
        });
    }

    /**
     * Either payer or payee may cancel. The order is deactivated instead of deleted, and the
     * update count must be exactly one. An unknown id, an inactive order or an outsider all return
     * false and show the request_gone key.
     */
    public static void cancelOrder(ServerPlayer player, long id) {
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement("UPDATE standing_orders SET active = 0 WHERE id = ?2 AND active = 1 AND (payer = ?1 OR payee = ?1)")) {
                ps.setString(1, me.toString());
                ps.setLong(2, id);
                return ps.executeUpdate() == 1;
            }
        }), player, (p, ok) -> sendBankData(p, ok ? "smartphone.bank.order_cancelled" : "smartphone.bank.error.request_gone", "", ok));
    }

    /**
     * Pushes a status-less snapshot only to an online player who holds a phone; everyone else is
     * skipped.
     */
    private static void refreshIfHolding(UUID uuid) {
        ServerPlayer other = PhoneServer.online(uuid);
        if (other != null && PhoneServer.hasPhone(other)) sendBankData(other, "", "", true);
    }

    /* ---------------- ATM ---------------- */

    /** Deposit: credits the value; if the database write fails, the items are given back. */
    public static void deposit(ServerPlayer player, long value, ItemStack itemsForRefund) {
        // When the server is not running, the items go straight back and nothing is credited.
        if (!PhoneServer.isRunning()) {
            giveOrDrop(player, itemsForRefund);
            return;
        }
        UUID uuid = player.getUUID();
        // The server is captured so the completion callback can move back to the server thread
        // with execute.
        MinecraftServer server = player.level().getServer();
        PhoneServer.db().transaction(tx -> {
            PhoneDatabase.credit(tx, uuid, value);
            PhoneDatabase.log(tx, "DEPOSIT", null, uuid, value, 0, "");
            return PhoneDatabase.balanceSync(tx, uuid);
        }).whenComplete((balance, error) -> server.execute(() -> {
            // The player is looked up again by UUID because the captured player may have left
            // during the database write.
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (error != null) {
                ZendeLia.LOGGER.error("Deposit failed, returning items to {}", uuid, error);
                // A player who has left gets the items dropped where they stood.
                if (p != null) {
                    giveOrDrop(p, itemsForRefund);
                    p.sendOverlayMessage(Component.translatable("smartphone.error.offline").withStyle(ChatFormatting.RED));
                } else {
                    player.drop(itemsForRefund, false, Prediction.SERVER_ONLY);
                }
                return;
            }
            // On success nothing is sent to a player who has left; the credit is already stored.
            if (p != null) {
                p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.BLOCKS, 0.8f, 1.2f);
                sendBankData(p, "smartphone.atm.deposited", String.valueOf(value), true);
            }
        }));
    }

    /**
     * Withdraw: debit in the database, then hand out the stack. If the player is gone by then,
     * the debit is refunded.
     */
    public static void withdraw(ServerPlayer player, ItemStack items, long cost) {
        // A non-positive cost, empty items or a stopped server make this a silent no-op. The fixed
        // 150 ms "withdraw" cooldown does not come from config.
        if (!PhoneServer.isRunning() || cost <= 0 || items.isEmpty()) return;
        if (!Cooldowns.tryUse(player.getUUID(), "withdraw", 150)) return;
        UUID uuid = player.getUUID();
        MinecraftServer server = player.level().getServer();
        PhoneDatabase db = PhoneServer.db();
        db.transaction(tx -> {
            // -1 marks a refused debit, so the callback's balance < 0 check tells insufficient
            // funds apart from a real balance.
            if (!PhoneDatabase.debit(tx, uuid, cost)) return -1L;
            PhoneDatabase.log(tx, "WITHDRAW", uuid, null, cost, 0, "");
            return PhoneDatabase.balanceSync(tx, uuid);
        }).whenComplete((balance, error) -> server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (error != null) {
                ZendeLia.LOGGER.error("Withdrawal failed for {}", uuid, error);
                // On a database error no items are handed out.
                if (p != null) {
                    p.sendOverlayMessage(Component.translatable("smartphone.error.offline").withStyle(ChatFormatting.RED));
                }
                return;
            }
            if (balance < 0) {
                if (p != null)
                    sendBankData(p, "smartphone.bank.error.insufficient", "", false);
                return;
            }
            // The refund is queued; a failed one is logged.
            if (p == null || p.isRemoved()) {
                // Vanished between click and here — pay the money back so nothing is lost.
                PhoneServer.thenOnServer(db.transaction(tx -> {
                    PhoneDatabase.credit(tx, uuid, cost);
                    PhoneDatabase.log(tx, "REFUND", null, uuid, cost, 0, "");
                    return null;
                }), v -> {});
                return;
            }
            // A copy is handed out, so the caller's items instance is never placed into the
            // inventory itself.
            giveOrDrop(p, items.copy());
            p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.7f, 1.0f);
            sendBankData(p, "smartphone.atm.withdrew", String.valueOf(cost), true);
        }));
    }
}
