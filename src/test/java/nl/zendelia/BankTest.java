package nl.zendelia;

import static nl.zendelia.Jobs.balance;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.startWithConfig;
import static nl.zendelia.Jobs.useBlock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.block.AtmBlock;
import nl.zendelia.block.AtmBlockEntity;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModBlocks;
import nl.zendelia.registry.ModItems;
import nl.zendelia.screen.AtmMenu;
import nl.zendelia.server.PhoneServer;
import standin.Host;

/** The bank, the ATM and the economy admin commands, run through the stand-in host as the game runs them. */
class BankTest {
    /**
     * JUnit creates this directory once for the class, since the field is static, and
     * startWithConfig is given it.
     */
    @TempDir
    static Path dir;
    static Host host;
    static ServerLevel level;
    static ServerPlayer op;

    /** Accounts start with 100; transfers cost 10% (at least 3) and move at most 5000; interest is 10% a day on up to 100. */
    @BeforeAll
    static void start() throws Exception {
        // With suspiciousTransfersPerHour at 1, two outgoing payments within an hour already flag
        // a player.
        host = startWithConfig(dir, """
                {"startingBalance": 100, "maxTransfer": 5000, "transferFeePercent": 10, "transferFeeMinimum": 3,
                 "dailyInterestPercent": 10, "interestMaxBalance": 100, "suspiciousTransfersPerHour": 1}""");
        level = host.server().overworld();
        op = player("Olga", true);
        op.setPermissionLevel(4);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Joins a player (with a phone if asked) and waits for their account. */
    static ServerPlayer player(String name, boolean phone) {
        ServerPlayer p = host.join(name, true);
        if (phone) p.getInventory().setItem(8, new ItemStack(ModItems.SMARTPHONE));
        // Accounts appear a few ticks after joining, so the wait is for the starting balance of
        // 100 from the config.
        assertTrue(host.tickUntil(() -> balance(p) == 100, 2000));
        return p;
    }

    /** Does {@code action} and waits for the BankData with status {@code smartphone.<key>} after it. */
    static S2C.BankData answer(ServerPlayer p, Runnable action, String key) {
        // Only payloads after this index count, so an older BankData with the same status cannot
        // answer for this action.
        int from = p.connection.payloads().size();
        action.run();
        // The tick result is ignored on purpose: if nothing came, assertInstanceOf fails with the
        // key as its message.
        host.tickUntil(() -> last(p, key, from) != null, 2000);
        return assertInstanceOf(S2C.BankData.class, last(p, key, from), key);
    }

    static S2C.BankData ask(ServerPlayer p, CustomPacketPayload payload, String key) {
        return answer(p, () -> host.send(p, payload), key);
    }

    /** The last BankData with that status (empty key: quiet refresh) since payload {@code from}. */
    static S2C.BankData last(ServerPlayer p, String key, int from) {
        List<CustomPacketPayload> all = p.connection.payloads();
        String status = key.isEmpty() ? "" : "smartphone." + key;
        // reduce keeps the latest match, because a single action can be followed by several
        // refreshes.
        return all.subList(from, all.size()).stream().filter(x -> x instanceof S2C.BankData d && d.statusKey().equals(status))
                .map(S2C.BankData.class::cast).reduce((a, b) -> b).orElse(null);
    }

    /** Ticks until the player got a notification with body key {@code smartphone.<key>}. */
    static boolean notified(ServerPlayer p, String key) {
        // The quotes stop a key from matching a longer key that starts with it. This scans every
        // payload since joining, not from a mark.
        return host.tickUntil(() -> p.connection.payloads().stream()
                .anyMatch(x -> x instanceof S2C.Notify n && n.body().toString().contains("'smartphone." + key + "'")), 2000);
    }

    /** Types a command as the operator; returns what they were told, once it contains {@code part}. */
    static String opCommand(String line, String part) {
        int from = op.messages().size();
        host.command(op, line);
        // If the text never shows up, the messages gathered so far are still returned, and the
        // caller's assertion fails on them.
        host.tickUntil(() -> op.messages().subList(from, op.messages().size()).toString().contains(part), 2000);
        return op.messages().subList(from, op.messages().size()).toString();
    }

    /** The first group of {@code regex} in {@code text}. */
    static String group(String text, String regex) {
        // orElseThrow fails the test when the message holds no match.
        return Pattern.compile(regex).matcher(text).results().findFirst().orElseThrow().group(1);
    }

    static void rename(String table, String to) {
        // join blocks until the database thread has renamed the table, so the ticks that follow
        // see the change.
        PhoneServer.db().submit(c -> {
            try (var s = c.createStatement()) {
                // JDBC cannot bind a table name as a parameter, so it is pasted into the
                // statement.
                return s.execute("ALTER TABLE " + table + " RENAME TO " + to);
            }
        }).join();
    }

    static String status(long request) {
        return query("SELECT status FROM pay_requests WHERE id = " + request);
    }

    /** The player uses an ATM item on top of a stone at (x, -1, z); returns where the lower half goes. */
    static BlockPos placeAtm(ServerPlayer p, int x, int z) {
        BlockPos ground = new BlockPos(x, -1, z);
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        // The ATM item replaces whatever is in the selected hotbar slot.
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), new ItemStack(ModBlocks.ATM_ITEM));
        useBlock(host, p, ground, Direction.UP);
        // The ATM is two blocks tall: its lower half is here and its upper half one block higher.
        return ground.above();
    }

    @Test
    void theBankRequestSendsTheBalance() {
        // A plain BankRequest is answered with a quiet refresh, which has an empty status.
        S2C.BankData data = ask(player("Amy", true), C2S.BankRequest.INSTANCE, "");
        assertEquals(100L, data.balance());
        assertTrue(data.ok());
    }

    @Test
    void aTransferMovesTheAmountChargesTheFeeAndTellsBothSides() {
        ServerPlayer ben = player("Ben", true);
        ServerPlayer cat = player("Cat", true);
        S2C.BankData sent = ask(ben, new C2S.BankTransfer("Cat", 50, "rent"), "bank.sent");
        assertEquals("50|Cat", sent.statusArg());
        // 10% of 50 is debited on top; the sender's history shows the amount with the fee.
        assertEquals(45L, sent.balance());
        S2C.TxEntry out = sent.history().getFirst();
        assertEquals(new S2C.TxEntry("TRANSFER", "Cat", -55, 5, "rent", out.timestamp()), out);
        assertTrue(notified(cat, "bank.received_memo"));
        // Scanning from 0 picks Cat's newest quiet refresh, which comes after the transfer.
        assertTrue(host.tickUntil(() -> last(cat, "", 0) != null, 2000));
        assertEquals(150L, last(cat, "", 0).balance());
        S2C.TxEntry in = last(cat, "", 0).history().getFirst();
        assertEquals(List.of("Ben", 50L, 0L), List.of(in.counterparty(), in.amount(), in.fee()));

        // A small transfer pays the minimum fee instead of 10%; names are found in any case.
        assertEquals(87L, ask(player("Dee", true), new C2S.BankTransfer("cat", 10, ""), "bank.sent").balance());
    }

    @Test
    void transfersAreRefusedForBadInputTheCooldownSelfAndShortFunds() {
        ServerPlayer eve = player("Eve", true);
        assertEquals("no such", ask(eve, new C2S.BankTransfer("no such", 5, ""), "bank.error.unknown_player").statusArg());
        ask(eve, new C2S.BankTransfer("Amy", 0, ""), "bank.error.amount");
        // 5001 is over maxTransfer, and the error carries the limit as its argument.
        assertEquals("5000", ask(eve, new C2S.BankTransfer("Amy", 5001, ""), "bank.error.amount").statusArg());
        // Rejected input did not start the cooldown, so this lookup runs; the next try comes too soon.
        ask(eve, new C2S.BankTransfer("Nobody", 5, ""), "bank.error.unknown_player");
        // Fay's case below shows a self-transfer is normally bank.error.self, so the cooldown is
        // checked before the self check.
        ask(eve, new C2S.BankTransfer("Eve", 5, ""), "error.slow_down");

        ServerPlayer fay = player("Fay", true);
        ask(fay, new C2S.BankTransfer("Fay", 5, ""), "bank.error.self");
        // 95 plus the fee of 9 is more than Gus has, and nothing moves.
        ServerPlayer gus = player("Gus", true);
        // 10% of 95 is rounded down to 9, and 104 is more than 100.
        ask(gus, new C2S.BankTransfer("Eve", 95, ""), "bank.error.insufficient");
        // Eve still has 100, so none of her refused tries moved money.
        assertEquals(List.of(100L, 100L), List.of(balance(gus), balance(eve)));
    }

    @Test
    void anAcceptedPaymentRequestPaysTheRequesterOnce() {
        ServerPlayer hal = player("Hal", true);
        ServerPlayer ivy = player("Ivy", true);
        // A transfer's cooldown does not hold up a request.
        ask(hal, new C2S.BankTransfer("Ivy", 10, ""), "bank.sent");
        S2C.BankData sent = ask(hal, new C2S.PayRequestCreate("Ivy", 40, "pizza"), "bank.request_sent");
        assertEquals("40|Ivy", sent.statusArg());
        long id = sent.requests().getFirst().id();
        assertTrue(notified(ivy, "notify.request_body_memo"));

        // Ivy pays 40 plus a 10% fee of 4: 110 - 44 = 66.
        assertEquals(110L - 44, ask(ivy, new C2S.PayRequestRespond(id, true), "bank.request_paid").balance());
        assertTrue(notified(hal, "bank.received_memo"));
        // The requester receives the bare 40 with no fee: 87 + 40 = 127.
        assertEquals(87L + 40, balance(hal));
        assertEquals("PAID", status(id));
        // Once the request is PAID it counts as gone, so a second accept moves nothing.
        ask(ivy, new C2S.PayRequestRespond(id, true), "bank.error.request_gone");
        assertEquals(66L, balance(ivy));
    }

    @Test
    void requestsAreDeclinedOrCancelledButNotAnsweredByOthersOrPaidWithoutMoney() {
        ServerPlayer jay = player("Jay", true);
        ServerPlayer kim = player("Kim", true);
        ServerPlayer lou = player("Lou", true);
        ask(kim, new C2S.PayRequestCreate("Kim", 5, ""), "bank.error.self_request");
        long id = ask(jay, new C2S.PayRequestCreate("Kim", 500, ""), "bank.request_sent").requests().getFirst().id();
        // Kim cannot pay 500, so the request stays open; Lou is no party to it.
        ask(kim, new C2S.PayRequestRespond(id, true), "bank.error.insufficient");
        assertEquals("OPEN", status(id));
        // A player who is no party to the request gets the same answer as for a missing request.
        ask(lou, new C2S.PayRequestRespond(id, true), "bank.error.request_gone");
        ask(kim, new C2S.PayRequestRespond(id, false), "bank.request_declined");
        assertTrue(notified(jay, "notify.request_declined_body"));
        assertEquals("DECLINED", status(id));

        // A requester who "accepts" their own request only cancels it.
        long own = ask(lou, new C2S.PayRequestCreate("Jay", 5, ""), "bank.request_sent").requests().getFirst().id();
        ask(lou, new C2S.PayRequestRespond(own, true), "bank.request_cancelled");
        assertEquals("CANCELLED", status(own));
        // Every request in this test was refused, declined or cancelled, so all balances are
        // untouched.
        assertEquals(List.of(100L, 100L, 100L), List.of(balance(jay), balance(kim), balance(lou)));
    }

    @Test
    void standingOrdersPayWhenTheDayChangesAndInterestIsPaid() {
        ServerPlayer max = player("Max", true);
        ServerPlayer ned = player("Ned", true);
        ServerPlayer oli = player("Oli", true);
        ServerPlayer pia = player("Pia", true);
        S2C.BankData made = ask(max, new C2S.StandingOrderCreate("Ned", 50, 1, "rent"), "bank.order_created");
        assertEquals("50|Ned|1", made.statusArg());
        assertEquals(1L, made.orders().getFirst().daysUntilNext());
        assertTrue(notified(ned, "notify.order_body"));
        // Oli cannot cover 200 + 20, so on the day change Oli is told it failed and Ned that it
        // was missed.
        ask(oli, new C2S.StandingOrderCreate("Ned", 200, 2, ""), "bank.order_created");
        ask(pia, new C2S.StandingOrderCreate("Ned", 0, 2, ""), "bank.error.amount");
        // An interval of 31 days is refused.
        ask(ned, new C2S.StandingOrderCreate("Max", 5, 31, ""), "bank.error.interval");
        // Either party may cancel, once.
        long id = ask(pia, new C2S.StandingOrderCreate("Ned", 30, 1, ""), "bank.order_created").orders().getFirst().id();
        ask(ned, new C2S.StandingOrderCancel(id), "bank.order_cancelled");
        ask(pia, new C2S.StandingOrderCancel(id), "bank.error.request_gone");

        // The overworld clock advances one per tick and a day has 24000: tick straight to the next day.
        long next = (level.getOverworldClockTime() / 24000 + 1) * 24000;
        while (level.getOverworldClockTime() < next) host.tick();
        assertTrue(notified(max, "notify.order_paid"));
        assertTrue(notified(ned, "notify.order_missed"));
        assertTrue(notified(oli, "notify.order_failed"));
        assertTrue(notified(pia, "notify.interest"));
        // Orders pay first (50 + fee 5), then 10% interest on at most 100: 45 + 4, 150 + 10, 100 + 10.
        assertEquals(List.of(49L, 160L, 110L, 110L), List.of(balance(max), balance(ned), balance(oli), balance(pia)));
        // Paid on day 1 with an interval of 1, the order is next due on day 2.
        assertEquals("2", query("SELECT next_day FROM standing_orders WHERE payee = '" + ned.getUUID() + "' AND amount = 50"));

        // A day whose run fails (here its table is briefly gone) is run again once it can be.
        rename("standing_orders", "held");
        next += 24000;
        while (level.getOverworldClockTime() < next + 20) host.tick();
        rename("held", "standing_orders");
        // next_day reaching 3 shows the failed day 2 was paid on a later try.
        assertTrue(host.tickUntil(() -> "3".equals(query("SELECT next_day FROM standing_orders WHERE payee = '"
                + ned.getUUID() + "' AND amount = 50")), 2000));
    }

    @Test
    void theAtmItemPlacesAnAtmWhoseMenuDepositsAndWithdraws() {
        ServerPlayer quin = player("Quin", false);
        // The stone goes at (0, -1, 2), so the lower half sits at (0, 0, 2).
        BlockPos atm = placeAtm(quin, 0, 2);
        assertEquals(DoubleBlockHalf.LOWER, level.getBlockState(atm).getValue(AtmBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(atm.above()).getValue(AtmBlock.HALF));
        assertInstanceOf(AtmBlockEntity.class, level.getBlockEntity(atm));
        // Placing the ATM uses up the item.
        assertTrue(quin.getInventory().getSelectedItem().isEmpty());

        // Using the upper half opens the lower half's menu; a currency stack moved into its slot is banked.
        useBlock(host, quin, atm.above(), Direction.NORTH);
        AtmMenu menu = assertInstanceOf(AtmMenu.class, quin.containerMenu);
        quin.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        // Five diamonds bank 5, so one diamond counts as 1. Menu index 28 is where this test finds
        // inventory slot 0.
        assertEquals(105L, answer(quin, () -> menu.quickMoveStack(quin, 28), "atm.deposited").balance());
        assertTrue(quin.getInventory().getItem(0).isEmpty());

        // Buttons go three per currency (1, 16, 64); the diamond's first withdraws one.
        int diamond = menu.currencies().stream().map(c -> c.item()).toList().indexOf(Items.DIAMOND);
        answer(quin, () -> menu.clickMenuButton(quin, diamond * 3), "atm.withdrew");
        assertEquals(104L, balance(quin));
        // The withdrawn diamond lands in the now empty slot 0.
        assertTrue(quin.getInventory().getItem(0).is(Items.DIAMOND) && quin.getInventory().getItem(0).getCount() == 1);

        // A peek from near the ATM shows the balance; one from far away is ignored.
        host.send(quin, new C2S.AtmPeek(atm));
        assertTrue(host.tickUntil(() -> quin.connection.payloads().contains(new S2C.AtmBalance(104)), 2000));
        ServerPlayer tom = player("Tom", false);
        // Tom is teleported to (100, 0, 100), far from the ATM at (0, 0, 2).
        tom.teleportTo(level, 100, 0, 100, Set.of(), 0, 0, false);
        host.send(tom, new C2S.AtmPeek(atm));
        // A condition that never holds simply waits 40 ticks.
        host.tickUntil(() -> false, 40);
        assertTrue(tom.connection.payloads().stream().noneMatch(S2C.AtmBalance.class::isInstance));
    }

    @Test
    void anAtmRefusesNoRoomForeignItemsAndShortFundsAndBreaksWhole() {
        ServerPlayer rex = player("Rex", false);
        // Stone at (4, 1, 2) fills the spot the upper half needs, so the placement is refused and
        // the item is kept.
        level.setBlock(new BlockPos(4, 1, 2), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(level.getBlockState(placeAtm(rex, 4, 2)).is(ModBlocks.ATM));
        assertEquals(1, rex.getInventory().getSelectedItem().getCount());

        BlockPos atm = placeAtm(rex, -4, 2);
        useBlock(host, rex, atm, Direction.NORTH);
        AtmMenu menu = assertInstanceOf(AtmMenu.class, rex.containerMenu);
        rex.getInventory().setItem(0, new ItemStack(Items.LEATHER_BOOTS));
        // Boots are no currency, so they stay in slot 0 and the ATM slot stays empty.
        menu.quickMoveStack(rex, 28);
        assertTrue(rex.getInventory().getItem(0).is(Items.LEATHER_BOOTS) && menu.slots.getFirst().getItem().isEmpty());

        // Sixteen diamond blocks cost 144, more than Rex has.
        int block = menu.currencies().stream().map(c -> c.item()).toList().indexOf(Items.DIAMOND_BLOCK);
        // Button block * 3 + 1 withdraws 16, which at 144 means a diamond block counts as 9.
        answer(rex, () -> menu.clickMenuButton(rex, block * 3 + 1), "bank.error.insufficient");
        // A refused withdrawal leaves no transaction row behind.
        assertEquals("0", query("SELECT COUNT(*) FROM transactions WHERE from_uuid = '" + rex.getUUID() + "'"));

        // Breaking only the upper half must take the lower half with it.
        assertTrue(host.breakBlock(rex, atm.above()));
        assertFalse(level.getBlockState(atm).is(ModBlocks.ATM));
    }

    @Test
    void operatorsTakeSetAndReadTheLogWithinBounds() {
        ServerPlayer uma = player("Uma", false);
        // The arguments are the name, the old balance and the new balance.
        assertTrue(opCommand("/phone take Uma 30", "admin.adjusted").contains("[Uma, 100, 70]"));
        // Taking more than there is stops at zero.
        assertTrue(opCommand("/phone take Uma 500", "admin.adjusted").contains("[Uma, 70, 0]"));
        assertTrue(opCommand("/phone set Uma 250", "admin.adjusted").contains("[Uma, 0, 250]"));
        assertEquals(250L, balance(uma));

        // The log records 70 for the second take, the amount actually taken, not the 500 asked
        // for.
        String log = opCommand("/phone log Uma 2", "-> - 70");
        // The limit of 2 leaves out the first take; credits show no sender and the admin in the memo.
        assertTrue(log.contains("log_header', args=[2]") && log.contains("ADMIN - -> Uma 250 \"by Olga\"")
                && !log.contains("-> - 30 "), log);

        assertTrue(opCommand("/phone take Nobody 5", "admin.unknown").contains("[Nobody]"));
        assertTrue(opCommand("/phone log Nobody", "admin.unknown").contains("[Nobody]"));
        // A command that returns 0 was refused; the balance check after the wait shows none of
        // these three changed anything.
        assertEquals(0, host.command(op, "/phone set Uma 1000000001"));
        assertEquals(0, host.command(op, "/phone set Uma -1"));
        assertEquals(0, host.command(op, "/phone log Uma 101"));
        // This waits 20 ticks, so a change that arrived late would still show in the check below.
        host.tickUntil(() -> false, 20);
        assertEquals(250L, balance(uma));
    }

    @Test
    void operatorsExportFlagBackUpAndProfile() throws Exception {
        ServerPlayer vic = player("Vic", true);
        ask(vic, new C2S.BankTransfer("Olga", 20, ""), "bank.sent");
        // A paid request counts as an outgoing payment too: two in an hour make Vic busy.
        long id = ask(op, new C2S.PayRequestCreate("Vic", 5, ""), "bank.request_sent").requests().getFirst().id();
        ask(vic, new C2S.PayRequestRespond(id, true), "bank.request_paid");
        opCommand("/phone set Vic 3000", "admin.adjusted");

        String export = opCommand("/phone export", "admin.exported");
        // The export message carries a row count and the CSV path, and the regex picks out the
        // path.
        List<String> lines = Files.readAllLines(Path.of(group(export, "args=\\[\\d+, ([^\\]]+\\.csv)\\]")));
        assertEquals("id,time,type,from_name,from_uuid,to_name,to_uuid,amount,fee,memo", lines.getFirst());
        // The line ends with amount 20, fee 3 (the minimum) and an empty memo.
        assertTrue(lines.stream().anyMatch(l -> l.contains(",TRANSFER,Vic," + vic.getUUID() + ",Olga,") && l.endsWith(",20,3,")));

        // Vic had 100 - 23 - 8 = 69, so the admin credit of 2931 is a large one.
        String flagged = opCommand("/phone suspicious", "admin.suspicious_busy");
        // Vic's count of 2 outgoing payments is over the hourly limit of 1.
        assertTrue(flagged.contains("ADMIN - -> Vic 2931") && flagged.contains("Vic: 2"), flagged);

        String backup = opCommand("/phone backup", "admin.backup_done");
        assertTrue(Files.exists(Path.of(group(backup, "args=\\[([^\\]]+\\.db)\\]"))), backup);
        assertTrue(opCommand("/phone perf", "Mod total").contains("performance"));
    }
}
