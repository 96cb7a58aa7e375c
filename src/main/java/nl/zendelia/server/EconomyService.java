package nl.zendelia.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;

/**
 * The "bank clock": once per in-game day it runs all standing orders that fell
 * due and pays the daily interest. The last processed day is stored in the
 * database, so after downtime it catches up (interest for at most a week, at
 * most seven payments per order) and then moves on.
 */
public final class EconomyService {

    private EconomyService() {}

    /** Don't grind through centuries of catch-up if the clock jumped far. */
    private static final int MAX_CATCH_UP_DAYS = 7;

    /** The last day that has been fully processed. {@code MIN_VALUE} until start(). */
    private static long lastDay = Long.MIN_VALUE;

    private static boolean busy;

    /** Loads the last-processed day. */
    public static void start() {
        long today = PhoneServer.currentDay();
        PhoneServer.thenOnServer(PhoneServer.db().submit(c -> {
            String s = PhoneDatabase.meta(c, "last_day", null);
            if (s == null) {
                // First run: anchor the clock to today so nothing back-pays.
                PhoneDatabase.setMeta(c, "last_day", Long.toString(today));
                return today;
            }
            return Long.parseLong(s);
        }), last -> { lastDay = last; });
    }

    static void clear() {
        lastDay = Long.MIN_VALUE;
        busy = false;
    }

    // --- ticking -------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // Nothing runs until start() has loaded lastDay, and a run already in flight on the DB
        // thread blocks the next one, so two catch-ups never overlap on the same days.
        if (!PhoneServer.isRunning() || lastDay == Long.MIN_VALUE || busy) return;
        // Check once per second; processing only happens on day change.
        if (server.getTickCount() % 20 != 0) return;
        long today = PhoneServer.currentDay();
        if (today <= lastDay) return;

        busy = true;
        long from = lastDay;
        // from and today are captured here, so the DB thread works on fixed values while lastDay
        // stays untouched until the callback commits it on the main thread.
        CompletableFuture<List<Event>> run = PhoneServer.db().submit(c -> processDays(c, from, today));
        // A run that throws frees the next check to try the same days again.
        run.exceptionally(error -> { server.execute(() -> busy = false); return null; });
        PhoneServer.thenOnServer(run, events -> {
            // lastDay only advances after processDays returned.
            lastDay = today;
            busy = false;
            for (Event e : events) e.announce();
        });
    }

    /** A notification produced while processing, sent on the main thread. */
    record Event(UUID player, String key, Object... args) {
        void announce() {
            PhoneServer.notify(player, "bank",
                    Component.translatable(key + "_title"),
                    Component.translatable(key, args));
        }
    }

    record OrderRow(long id, UUID payer, UUID payee, long amount, int interval, long nextDay, String memo) {}

    /** Runs on the DB thread: execute every due day between from (exclusive) and today. */
    static List<Event> processDays(Connection c, long fromDay, long today) throws SQLException {
        List<Event> events = new ArrayList<>();
        SmartphoneConfig cfg = PhoneServer.config();

        // --- standing orders: catch up each order day by day --------------------
        List<OrderRow> due = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, payer, payee, amount, interval_days, next_day, memo "
                + "FROM standing_orders WHERE active = 1 AND next_day <= ?")) {
            ps.setLong(1, today);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    due.add(new OrderRow(rs.getLong(1), UUID.fromString(rs.getString(2)),
                            UUID.fromString(rs.getString(3)), rs.getLong(4), rs.getInt(5),
                            rs.getLong(6), rs.getString(7)));
                }
            }
        }
        for (OrderRow o : due) {
            long next = o.nextDay();
            int runs = 0;
            // Each order pays at most MAX_CATCH_UP_DAYS times per pass; with nextDay 10, interval
            // 1 and today 30, it pays for days 10 to 16 and next becomes 17.
            while (next <= today && runs < MAX_CATCH_UP_DAYS) {
                long fee = cfg.transferFee(o.amount());
                // Every payment is its own transaction, so a failed move (for example a short
                // balance) only skips that payment and the loop still advances next.
                PhoneDatabase.MoveStatus status = PhoneDatabase.inTransaction(c, tx ->
                        PhoneDatabase.move(tx, "STANDING", o.payer(), o.payee(), o.amount(), fee, o.memo()));
                String payeeName = PhoneDatabase.nameSync(c, o.payee());
                String payerName = PhoneDatabase.nameSync(c, o.payer());
                if (status == PhoneDatabase.MoveStatus.OK) {
                    events.add(new Event(o.payer(), "smartphone.notify.order_paid", o.amount(), payeeName));
                    events.add(new Event(o.payee(), "smartphone.notify.order_received", o.amount(), payerName));
                } else {
                    events.add(new Event(o.payer(), "smartphone.notify.order_failed", o.amount(), payeeName));
                    events.add(new Event(o.payee(), "smartphone.notify.order_missed", o.amount(), payerName));
                }
                next += o.interval();
                runs++;
            }
            // After a capped catch-up the leftover backlog is dropped: in the example above next
            // 17 is still due, so it jumps to 31 rather than paying days 17 to 30.
            if (next <= today) next = today + o.interval(); // clamp a long outage to one period
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE standing_orders SET next_day = ? WHERE id = ?")) {
                ps.setLong(1, next);
                ps.setLong(2, o.id());
                ps.executeUpdate();
            }
        }

        // --- interest: all missed days at once, batched in one transaction ------
        if (cfg.dailyInterestPercent > 0.0) {
            // Interest is one lump per account for the missed days, capped at a week; fromDay 5
            // and today 20 gives days = 7.
            long days = Math.min(MAX_CATCH_UP_DAYS, today - fromDay);
            List<UUID> accounts = new ArrayList<>();
            List<Long> amounts = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT uuid, balance FROM accounts WHERE balance > 0");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long eligible = Math.min(rs.getLong(2), cfg.interestMaxBalance);
                    // The daily amount is floored before multiplying, so a balance of 150 at 0.5%
                    // earns floor(0.75) = 0 and gets nothing, whatever days is.
                    long amount = (long) Math.floor(eligible * cfg.dailyInterestPercent / 100.0) * days;
                    if (amount <= 0) continue;
                    UUID u = PhoneDatabase.uuid(rs.getString(1));
                    if (u == null) continue;
                    accounts.add(u);
                    amounts.add(amount);
                }
            }
            // Accounts are collected first and credited afterwards, so no credit runs while the
            // SELECT cursor is still open, and all credits commit or roll back together.
            PhoneDatabase.inTransaction(c, tx -> {
                for (int i = 0; i < accounts.size(); i++) {
                    PhoneDatabase.credit(tx, accounts.get(i), amounts.get(i));
                    PhoneDatabase.log(tx, "INTEREST", null, accounts.get(i), amounts.get(i), 0, "");
                }
                return null;
            });
            for (int i = 0; i < accounts.size(); i++) {
                events.add(new Event(accounts.get(i), "smartphone.notify.interest", amounts.get(i)));
            }
        }

        // Stored last, so a failure earlier leaves the old day in the database and a restart
        // repeats the whole range.
        PhoneDatabase.setMeta(c, "last_day", Long.toString(today));
        if (!due.isEmpty() || cfg.dailyInterestPercent > 0) {
            ZendeLia.LOGGER.info("Smartphone: processed day {} ({} standing orders)", today, due.size());
        }
        return events;
    }
}
