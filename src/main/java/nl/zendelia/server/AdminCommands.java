/*
 * Registers the gamemaster-only /phone command tree and carries out its subcommands: reading and
 * changing player balances, listing and exporting the transaction table, flagging large or
 * frequent transfers, starting a database backup and reporting tick cost. Each database-backed
 * handler first checks ready, hands its SQL work to PhoneServer.db() as a future and returns 1 at
 * once, so the command result only means "accepted". When the future completes, the outcome goes
 * back through reply or fail, which hop onto the server thread. The perf subcommand runs
 * synchronously and reads counters from Perf, CctvRecorder and ParkourService.
 */
package nl.zendelia.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

import nl.zendelia.cctv.CctvRecorder;
import nl.zendelia.parkour.ParkourService;

/**
 * {@code /phone ...} — server-admin economy control. Requires gamemaster permission; results are echoed
 * to the command source on the server thread.
 */
public final class AdminCommands {
    /**
     * One shared formatter for day-month-year and minutes, used both by LogRow.line and by the CSV
     * export; it formats in the JVM's default time zone.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    private AdminCommands() {}

    /**
     * Suggests only the names of players who are online, but the argument accepts any single word,
     * so offline players can still be typed and are looked up in the accounts table by uuidByName.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (ctx, builder) ->
            SharedSuggestionProvider.suggest(ctx.getSource().getServer().getPlayerNames(), builder);

    /**
     * Starts BackupService.backup without waiting for it; the chat message comes later from the
     * completion callback, and 0 is returned only when the phone server is not running.
     */
    private static int backup(CommandContext<CommandSourceStack> ctx) {
        var source = ctx.getSource();
        if (!ready(source)) return 0;
        BackupService.backup().whenComplete((file, error) -> {
            if (error != null) {
                fail(source, Component.literal("Backup failed: " + error.getMessage()));
            } else {
                reply(source, Component.translatable("smartphone.admin.backup_done", file.toString()));
            }
        });
        return 1;
    }

    /** {@code /phone perf} — how much CPU the mod itself is burning (reads the {@link Perf} profiler). */
    private static int perf(CommandContext<CommandSourceStack> ctx) {
        var source = ctx.getSource();
        var server = source.getServer();

        // The average tick time is converted from nanoseconds, and TPS is capped at 20 because any
        // tick under 50 ms counts as 50 ms: 25 ms gives 20.0 TPS, 80 ms gives 1000/80 = 12.5 TPS;
        // the colour is green below 35 ms, yellow below 50 ms and red from 50 ms up.
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        double tps = Math.min(20.0, 1000.0 / Math.max(50.0, mspt));
        var tickColor = mspt < 35 ? ChatFormatting.GREEN : mspt < 50 ? ChatFormatting.YELLOW : ChatFormatting.RED;

        reply(source, Component.literal("Smartphone Plus · performance (last " + Perf.windowSeconds() + " s)")
                .withStyle(ChatFormatting.GOLD));
        reply(source, Component.literal(String.format(Locale.ROOT,
                "Server: %.1f ms/tick · %.1f TPS (budget 50 ms)", mspt, tps)).withStyle(tickColor));

        double total = 0;
        for (Perf.Line l : Perf.report()) {
            // Entries whose name contains ".scan" are shown as a call count and peak instead of a
            // per-tick average, and their cost is not added to the mod total.
            boolean perTick = !l.name().contains(".scan");
            if (perTick) total += l.avgMsPerTick();
            String line = perTick
                    ? String.format(Locale.ROOT, "  %-14s %.3f ms/tick  (peak %.2f ms)", l.name(), l.avgMsPerTick(), l.peakMs())
                    : String.format(Locale.ROOT, "  %-14s %d× , peak %.2f ms", l.name(), l.calls(), l.peakMs());
            reply(source, Component.literal(line)
                    .withStyle(l.peakMs() > 10 ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        }
        // The mod total is shown as a share of the 50 ms tick budget, e.g. 2.5 ms/tick prints as
        // 5.0%.
        reply(source, Component.literal(String.format(Locale.ROOT,
                "  Mod total: %.3f ms/tick (%.1f%% of the budget)", total, total / 50.0 * 100.0))
                .withStyle(ChatFormatting.WHITE));

        // Going by the message labels, index 0 is the camera count, 1 the always-on cameras and 2
        // those recording now.
        int[] cams = CctvRecorder.counts();
        reply(source, Component.literal("  Cameras: " + cams[0] + " (" + cams[1]
                + " always on, " + cams[2] + " recording now) · Parkour: "
                + ParkourService.runCount() + " run(s) on "
                + ParkourService.courseCount() + " course(s)")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * The permission check on the root literal covers every subcommand; log defaults to 15 rows
     * and accepts an explicit limit only after a player name, from 1 to 100.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("phone")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("balance")
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
                                .executes(ctx -> balance(ctx, StringArgumentType.getString(ctx, "player")))))
                .then(Commands.literal("give").then(amountArgs("give")))
                .then(Commands.literal("take").then(amountArgs("take")))
                .then(Commands.literal("set").then(amountArgs("set")))
                .then(Commands.literal("log")
                        .executes(ctx -> log(ctx, null, 15))
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
                                .executes(ctx -> log(ctx, StringArgumentType.getString(ctx, "player"), 15))
                                .then(Commands.argument("limit", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> log(ctx, StringArgumentType.getString(ctx, "player"),
                                                IntegerArgumentType.getInteger(ctx, "limit"))))))
                .then(Commands.literal("export").executes(AdminCommands::export))
                .then(Commands.literal("suspicious").executes(AdminCommands::suspicious))
                .then(Commands.literal("backup").executes(AdminCommands::backup))
                .then(Commands.literal("perf").executes(AdminCommands::perf)));
    }

    /**
     * Builds the shared player and amount subtree for give, take and set; the literal's name is
     * passed to adjust as the action, and brigadier rejects amounts outside 0 to 1,000,000,000
     * before adjust runs.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> amountArgs(String action) {
        return Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
                .then(Commands.argument("amount", LongArgumentType.longArg(0, 1_000_000_000))
                        .executes(ctx -> adjust(ctx, action, StringArgumentType.getString(ctx, "player"),
                                LongArgumentType.getLong(ctx, "amount"))));
    }

    /**
     * Sends the offline failure directly on the calling thread, since it runs before any
     * asynchronous work starts.
     */
    private static boolean ready(CommandSourceStack source) {
        if (PhoneServer.isRunning()) return true;
        source.sendFailure(Component.translatable("smartphone.error.offline"));
        return false;
    }

    /**
     * Database futures complete off the server thread, so sending is scheduled onto it; broadcast
     * is false, so other operators are not notified.
     */
    private static void reply(CommandSourceStack source, Component message) {
        source.getServer().execute(() -> source.sendSuccess(() -> message, false));
    }

    private static void fail(CommandSourceStack source, Component message) {
        source.getServer().execute(() -> source.sendFailure(message));
    }

    /** {@code /phone balance <player>} */
    private static int balance(CommandContext<CommandSourceStack> ctx, String name) {
        var source = ctx.getSource();
        if (!ready(source)) return 0;
        // An unknown name yields a null result, and both that case and any database error end up
        // as the same unknown-player message.
        PhoneServer.db().submit(c -> {
            UUID uuid = PhoneDatabase.uuidByName(c, name);
            return uuid == null ? null : PhoneDatabase.balanceSync(c, uuid);
        }).whenComplete((balance, error) -> {
            if (error == null && balance != null) {
                reply(source, Component.translatable("smartphone.admin.balance", name, balance));
            } else {
                fail(source, Component.translatable("smartphone.admin.unknown", name));
            }
        });
        return 1;
    }

    /** {@code /phone give|take|set <player> <amount>} */
    private static int adjust(CommandContext<CommandSourceStack> ctx, String action, String name, long amount) {
        var source = ctx.getSource();
        if (!ready(source)) return 0;
        // The admin's name is read before the asynchronous work so it can go into the memo of the
        // log entry.
        String admin = source.getTextName();
        PhoneServer.db().transaction(tx -> {
            UUID uuid = PhoneDatabase.uuidByName(tx, name);
            if (uuid == null) return null;
            long before = PhoneDatabase.balanceSync(tx, uuid);
            // Example with a balance of 500: give 200 gives 700; take 800 is clamped to 0, so only
            // 500 is removed; set 300 gives a diff of -200. addExact throws on overflow, which
            // fails the transaction and shows the unknown-player message.
            long target = switch (action) {
                case "give" -> Math.addExact(before, amount);
                case "take" -> Math.max(0, before - amount);
                default -> amount; // set
            };
            long diff = target - before;
            // A diff of zero writes neither a balance change nor a log row.
            if (diff > 0) {
                PhoneDatabase.credit(tx, uuid, diff);
                // Credits are logged with no sender and debits with no receiver; the logged amount
                // is positive in both cases.
                PhoneDatabase.log(tx, "ADMIN", null, uuid, diff, 0, "by " + admin);
            } else if (diff < 0) {
                // If the debit reports failure, the thrown exception fails the transaction, and
                // the admin sees the unknown-player message.
                if (!PhoneDatabase.debit(tx, uuid, -diff)) throw new SQLException("Balance changed");
                PhoneDatabase.log(tx, "ADMIN", uuid, null, -diff, 0, "by " + admin);
            }
            // Returns both the old and new balances so the reply can show the change.
            return new long[]{before, target};
        }).whenComplete((result, error) -> {
            if (error == null && result != null) {
                reply(source, Component.translatable("smartphone.admin.adjusted", name, result[0], result[1]));
            } else {
                fail(source, Component.translatable("smartphone.admin.unknown", name));
            }
        });
        return 1;
    }

    /**
     * One transaction row joined with account names; a side whose account is absent or not
     * involved is null and prints as "-", a fee is shown only when positive, and memo must be
     * non-null because isEmpty is called on it.
     */
    private record LogRow(long id, String type, String from, String to, long amount, long fee, String memo, long ts) {
        String line() {
            return "#" + id + " " + TIME.format(new Date(ts)) + " " + type + " "
                    + (from == null ? "-" : from) + " -> " + (to == null ? "-" : to)
                    + " " + amount + (fee > 0 ? " (+" + fee + " fee)" : "")
                    + (memo.isEmpty() ? "" : " \"" + memo + "\"");
        }
    }

    private static List<LogRow> rows(Connection c, UUID filter, int limit, long sinceTs) throws SQLException {
        List<LogRow> out = new ArrayList<>();
        // The numbered parameters let ?2 be used three times; binding null to it turns off the
        // player filter, and rows come newest first, cut off at the limit.
        String sql = """
                SELECT t.id, t.type, fa.name, ta.name, t.amount, t.fee, t.memo, t.ts FROM transactions t
                LEFT JOIN accounts fa ON fa.uuid = t.from_uuid
                LEFT JOIN accounts ta ON ta.uuid = t.to_uuid
                WHERE t.ts >= ?1 AND (?2 IS NULL OR t.from_uuid = ?2 OR t.to_uuid = ?2)
                ORDER BY t.id DESC LIMIT ?3""";
        try (var ps = c.prepareStatement(sql)) {
            ps.setLong(1, sinceTs);
            // The filter is bound as text, matching UUIDs stored in their string form.
            ps.setString(2, filter == null ? null : filter.toString());
            ps.setInt(3, limit);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new LogRow(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getLong(5), rs.getLong(6), rs.getString(7), rs.getLong(8)));
                }
            }
        }
        return out;
    }

    /** {@code /phone log [player] [limit]} */
    private static int log(CommandContext<CommandSourceStack> ctx, String name, int limit) {
        var source = ctx.getSource();
        if (!ready(source)) return 0;
        PhoneServer.db().submit(c -> {
            // With no name every account's transactions are listed; an unknown name returns null
            // and becomes the unknown-player message, and a since-time of 0 covers the whole
            // history.
            UUID filter = null;
            if (name != null) {
                filter = PhoneDatabase.uuidByName(c, name);
                if (filter == null) return null;
            }
            return rows(c, filter, limit, 0);
        }).whenComplete((rows, error) -> {
            if (error == null && rows != null) {
                reply(source, Component.translatable("smartphone.admin.log_header", rows.size())
                        .withStyle(ChatFormatting.GOLD));
                for (LogRow r : rows) reply(source, Component.literal(r.line()).withStyle(ChatFormatting.GRAY));
            } else {
                // When no player was given, String.valueOf turns the null name into the text
                // "null" in the message.
                fail(source, Component.translatable("smartphone.admin.unknown", String.valueOf(name)));
            }
        });
        return 1;
    }

    /** {@code /phone export} — all transactions to a CSV file in the world's smartphone folder. */
    private static int export(CommandContext<CommandSourceStack> ctx) {
        var source = ctx.getSource();
        if (!ready(source)) return 0;
        // The file name is stamped to the second and placed in a smartphone folder under the world
        // root.
        Path dir = source.getServer().getWorldPath(LevelResource.ROOT).resolve("smartphone");
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        Path file = dir.resolve("transactions-" + stamp + ".csv");
        PhoneServer.db().submit(c -> {
            int count = 0;
            // The writer, statement and result set close in reverse order whether the loop ends
            // normally or throws.
            try (var w = Files.newBufferedWriter(file);
                 var ps = c.prepareStatement("""
                    SELECT t.id, t.ts, t.type, fa.name, t.from_uuid, ta.name, t.to_uuid, t.amount, t.fee, t.memo
                    FROM transactions t
                    LEFT JOIN accounts fa ON fa.uuid = t.from_uuid
                    LEFT JOIN accounts ta ON ta.uuid = t.to_uuid ORDER BY t.id""");
                 var rs = ps.executeQuery()) {
                // Header columns follow the order in which each row's fields are written below.
                w.write("id,time,type,from_name,from_uuid,to_name,to_uuid,amount,fee,memo\n");
                while (rs.next()) {
                    // Numbers are written raw; every text field, including the formatted time,
                    // goes through csv.
                    w.write(rs.getLong(1) + "," + csv(TIME.format(new Date(rs.getLong(2)))) + ","
                            + csv(rs.getString(3)) + "," + csv(rs.getString(4)) + "," + csv(rs.getString(5)) + ","
                            + csv(rs.getString(6)) + "," + csv(rs.getString(7)) + "," + rs.getLong(8) + ","
                            + rs.getLong(9) + "," + csv(rs.getString(10)) + "\n");
                    count++;
                }
            } catch (IOException e) {
                // The IOException is wrapped so it can leave the SQL task; it then reaches the
                // completion handler and is shown as "Export failed".
                throw new SQLException(e);
            }
            return count;
        }).whenComplete((count, error) -> {
            if (error != null) {
                fail(source, Component.literal("Export failed: " + error.getMessage()));
            } else {
                reply(source, Component.translatable("smartphone.admin.exported", count, file.toString()));
            }
        });
        return 1;
    }

    /**
     * Quotes a field only when it holds a comma, quote or newline, doubling inner quotes: a"b,c
     * becomes "a""b,c"; null becomes an empty field.
     */
    private static String csv(String s) {
        if (s == null) return "";
        return (s.contains(",") || s.contains("\"") || s.contains("\n"))
                ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    /**
     * Carries both result lists from the database task to the completion handler in one value.
     */
    private record Suspicious(List<LogRow> large, List<String> busy) {}

    /** {@code /phone suspicious} — large transfers in the last 24h and unusually busy senders in the last hour. */
    private static int suspicious(CommandContext<CommandSourceStack> ctx) {
        var source = ctx.getSource();
        if (!ready(source)) return 0;
        var cfg = PhoneServer.config();
        // Both windows are computed before the task is submitted: 86,400,000 ms is 24 hours and
        // 3,600,000 ms is one hour.
        long dayAgo = System.currentTimeMillis() - 86_400_000L;
        long hourAgo = System.currentTimeMillis() - 3_600_000L;
        PhoneServer.db().submit(c -> {
            List<LogRow> large = new ArrayList<>();
            // Only the 500 newest rows of the last day are checked, so a day with more rows than
            // that is not fully scanned.
            for (LogRow r : rows(c, null, 500, dayAgo)) {
                // The threshold is inclusive, and deposits and withdrawals are never flagged as
                // large.
                if (r.amount() >= cfg.suspiciousAmount && !r.type().equals("DEPOSIT") && !r.type().equals("WITHDRAW")) {
                    large.add(r);
                }
            }
            List<String> busy = new ArrayList<>();
            // Counts TRANSFER, REQUEST and MARKET rows per sender in the last hour; HAVING is
            // strict, so with a limit of 10 a sender needs 11, and the inner join leaves out
            // senders without an accounts row.
            try (var ps = c.prepareStatement("""
                    SELECT a.name, COUNT(*) FROM transactions t JOIN accounts a ON a.uuid = t.from_uuid
                    WHERE t.ts >= ? AND t.type IN ('TRANSFER','REQUEST','MARKET')
                    GROUP BY t.from_uuid HAVING COUNT(*) > ? ORDER BY 2 DESC""")) {
                ps.setLong(1, hourAgo);
                ps.setInt(2, cfg.suspiciousTransfersPerHour);
                try (var rs = ps.executeQuery()) {
                    while (rs.next()) busy.add(rs.getString(1) + ": " + rs.getInt(2));
                }
            }
            return new Suspicious(large, busy);
        }).whenComplete((s, error) -> {
            if (error != null) {
                // Any failure of the query is reported with the generic offline message.
                fail(source, Component.translatable("smartphone.error.offline"));
                return;
            }
            // Each section header carries its threshold and match count, followed by one grey line
            // per match.
            reply(source, Component.translatable("smartphone.admin.suspicious_large", cfg.suspiciousAmount, s.large().size())
                    .withStyle(ChatFormatting.GOLD));
            for (LogRow r : s.large()) reply(source, Component.literal(r.line()).withStyle(ChatFormatting.GRAY));
            reply(source, Component.translatable("smartphone.admin.suspicious_busy", cfg.suspiciousTransfersPerHour, s.busy().size())
                    .withStyle(ChatFormatting.GOLD));
            for (String line : s.busy()) reply(source, Component.literal(line).withStyle(ChatFormatting.GRAY));
        });
        return 1;
    }
}
