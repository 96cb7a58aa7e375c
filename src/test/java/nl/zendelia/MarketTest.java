/*
 * Tests the player market by sending the market app's payloads as phone holders, then checking the
 * MarketData pages that come back, the status column of the listings table, balances and
 * inventories. One host serves every test in the class, together with an admin at permission level
 * 4 who pays players through Jobs.give. Each test joins players with fresh names, so listings,
 * balances and cooldowns never carry over between tests. SmartphoneConfig is one object shared by
 * every test on the host, so any test that changes a field resets it in a finally block. The
 * answer helper clears a player's received payloads, so each later call sees only new pages.
 */
package nl.zendelia;

import static nl.zendelia.Jobs.balance;
import static nl.zendelia.Jobs.count;
import static nl.zendelia.Jobs.give;
import static nl.zendelia.Jobs.joinWithPhone;
import static nl.zendelia.Jobs.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;
import nl.zendelia.server.PhoneServer;
import standin.Host;

/** The player market, driven by the payloads the phone's market app sends. */
class MarketTest {
    /**
     * JUnit creates this directory once for the class, and the host keeps its world and database
     * in it.
     */
    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer admin;

    @BeforeAll
    static void start() {
        host = Host.start(dir);
        admin = host.join("Admin", true);
        // Level 4 is what the /phone give commands in Jobs.give are sent with.
        admin.setPermissionLevel(4);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Ticks until a market page with this status line arrives, returns it and forgets what the player received. */
    static S2C.MarketData answer(ServerPlayer player, String statusKey) {
        // Polls for up to 2000 ticks. The status key doubles as the assertion message, so a
        // failure names the page that never arrived.
        assertTrue(host.tickUntil(() -> player.connection.payloads().stream()
                .anyMatch(p -> p instanceof S2C.MarketData d && d.statusKey().equals(statusKey)), 2000), statusKey);
        // Payloads are kept in arrival order, so this takes the oldest matching page.
        S2C.MarketData data = player.connection.payloads().stream()
                .filter(p -> p instanceof S2C.MarketData d && d.statusKey().equals(statusKey))
                .map(S2C.MarketData.class::cast).findFirst().orElseThrow();
        // Clearing stops a later answer call for the same key from matching an earlier page, for
        // example a second "gone" after a first.
        player.connection.payloads().clear();
        return data;
    }

    /** Lists the stack in slot 1 and returns the new listing's id. */
    static long list(ServerPlayer seller, ItemStack stack, long price) {
        // Slot 1 is used because joinWithPhone puts the phone in slot 0, the first free slot.
        // Whatever was in slot 1 is overwritten.
        seller.getInventory().setItem(1, stack);
        host.send(seller, new C2S.MarketSell(1, price));
        // Each seller in these tests lists only once, so the first entry marked mine is the
        // listing just made.
        return answer(seller, "smartphone.market.listed").listings().stream().filter(S2C.ListingEntry::mine).findFirst().orElseThrow().id();
    }

    static String status(long id) {
        // Returns null when no listing row has that id.
        return query("SELECT status FROM listings WHERE id = ?", id);
    }

    /** The market cooldown is 500 ms of wall-clock time per player; ticks until it has run out. */
    static void waitOutCooldown() {
        // The extra 50 ms margin over the cooldown guards against clock granularity. The cooldown
        // runs on wall-clock time, so counting ticks alone would not end it.
        long until = System.currentTimeMillis() + 550;
        host.tickUntil(() -> System.currentTimeMillis() >= until, 5000);
    }

    @Test
    void listingTakesTheItemFromTheInventoryAndOthersFindIt() {
        ServerPlayer sam = joinWithPhone(host, "Sam");
        sam.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 5));
        host.send(sam, new C2S.MarketSell(1, 120));
        S2C.MarketData listed = answer(sam, "smartphone.market.listed");
        assertTrue(listed.ok());
        // The status argument ends with a pipe and the price, here 120.
        assertTrue(listed.statusArg().endsWith("|120"), listed.statusArg());
        assertTrue(sam.getInventory().getItem(1).isEmpty());
        S2C.ListingEntry mine = listed.listings().getFirst();
        assertTrue(mine.mine());
        assertTrue(mine.item().is(Items.DIAMOND));
        assertEquals(5, mine.item().getCount());
        assertEquals(120, mine.price());
        // The database row is checked as well as the page, so the listing is known to be stored
        // and not only shown.
        assertEquals("ACTIVE", status(mine.id()));

        // Another phone browsing the market sees it as someone else's listing; a query that does not match hides it.
        ServerPlayer tom = joinWithPhone(host, "Tom");
        // An empty query matches every active listing. Browse pages carry an empty status key,
        // which is why answer is called with "".
        host.send(tom, new C2S.MarketRequest(""));
        S2C.ListingEntry seen = answer(tom, "").listings().stream().filter(l -> l.id() == mine.id()).findFirst().orElseThrow();
        assertFalse(seen.mine());
        assertEquals("Sam", seen.seller());
        host.send(tom, new C2S.MarketRequest("no such thing"));
        assertTrue(answer(tom, "").listings().stream().noneMatch(l -> l.id() == mine.id()));
    }

    @Test
    void buyingPaysTheSellerThePriceLessTheFeeAndDeliversTheItem() {
        // With a 10 % fee on a price of 200, the seller gets 200 - 20 = 180 and the buyer keeps
        // 500 - 200 = 300.
        SmartphoneConfig.get().marketFeePercent = 10;
        try {
            ServerPlayer sela = joinWithPhone(host, "Sela");
            long id = list(sela, new ItemStack(Items.DIAMOND_BLOCK, 3), 200);
            ServerPlayer bram = joinWithPhone(host, "Bram");
            give(host, admin, bram, 500);

            host.send(bram, new C2S.MarketAction(id, true));
            assertTrue(answer(bram, "smartphone.market.bought").ok());
            // The item reaches the inventory after the purchase page arrives, so the count is
            // polled.
            assertTrue(host.tickUntil(() -> count(bram, Items.DIAMOND_BLOCK) == 3, 2000));
            assertEquals(300, balance(bram));
            assertEquals(180, balance(sela));
            assertEquals("SOLD", status(id));
            // The notice to the seller carries the net amount, 180, and not the price of 200.
            assertTrue(host.tickUntil(() -> sela.connection.payloads().stream().anyMatch(p -> p instanceof S2C.Notify n
                    && n.body().toString().contains("smartphone.notify.sold_body") && n.body().toString().contains("180")), 2000));
        } finally {
            SmartphoneConfig.get().marketFeePercent = 0;
        }
    }

    @Test
    void aBuyerWhoLeftBeforeDeliveryGetsTheItemOnTheNextJoinAndAnOfflineSellerIsPaid() {
        ServerPlayer olaf = joinWithPhone(host, "Olaf");
        long id = list(olaf, new ItemStack(Items.DIAMOND, 4), 50);
        // The seller is offline from here on, so the payout has to reach an account without a
        // connected player.
        host.leave(olaf);
        ServerPlayer nina = joinWithPhone(host, "Nina");
        give(host, admin, nina, 50);

        // Holding the database thread lets the buyer leave before the purchase commits, as a disconnect would.
        CompletableFuture<Void> hold = new CompletableFuture<>();
        // This task blocks the database thread until hold completes, so the purchase queues behind
        // it and cannot commit while the buyer is still online.
        PhoneServer.db().submit(c -> hold.join());
        try {
            host.send(nina, new C2S.MarketAction(id, true));
            // One tick lets the server handle the buy payload and queue its database work before
            // the buyer leaves.
            host.tick();
            host.leave(nina);
        } finally {
            // Releasing in finally keeps the database thread from staying blocked for the
            // remaining tests if anything above throws.
            hold.complete(null);
        }
        assertTrue(host.tickUntil(() -> "SOLD".equals(status(id)), 2000));
        // Ten more ticks give the pending-item row time to be written after the status turns SOLD.
        host.tickUntil(() -> false, 10);
        assertEquals("bought", query("SELECT reason FROM pending_items WHERE owner = ?", nina.getUUID().toString()));
        // The full price of 50 is paid here because the fee is 0 in this test.
        assertEquals(50, balance(olaf));

        // Joining under the same name yields the same UUID, so the pending item found above
        // belongs to this player.
        ServerPlayer back = host.join("Nina", true);
        assertTrue(host.tickUntil(() -> count(back, Items.DIAMOND) == 4, 2000));
        // The pending row is removed once the item has been handed over.
        assertEquals(null, query("SELECT reason FROM pending_items WHERE owner = ?", nina.getUUID().toString()));
    }

    @Test
    void cancellingReturnsTheItemAndOnlyTheSellerCanCancel() {
        ServerPlayer carl = joinWithPhone(host, "Carl");
        long id = list(carl, new ItemStack(Items.DIAMOND_BLOCK, 7), 30);
        ServerPlayer otto = joinWithPhone(host, "Otto");

        host.send(otto, new C2S.MarketAction(id, false));
        // Cancelling someone else's listing gets the same "gone" answer as a missing listing, and
        // the listing stays active.
        assertFalse(answer(otto, "smartphone.market.error.gone").ok());
        assertEquals("ACTIVE", status(id));

        host.send(carl, new C2S.MarketAction(id, false));
        assertTrue(answer(carl, "smartphone.market.cancelled").ok());
        assertTrue(host.tickUntil(() -> count(carl, Items.DIAMOND_BLOCK) == 7, 2000));
        assertEquals("CANCELLED", status(id));

        // A second cancel finds no active listing and returns nothing more.
        host.send(carl, new C2S.MarketAction(id, false));
        answer(carl, "smartphone.market.error.gone");
        // Ten extra ticks give a wrongful second return time to arrive before the count is
        // checked.
        host.tickUntil(() -> false, 10);
        assertEquals(7, count(carl, Items.DIAMOND_BLOCK));
    }

    @Test
    void buyingIsRefusedWithoutMoneyForOnesOwnListingAndForAListingThatIsGone() {
        ServerPlayer vera = joinWithPhone(host, "Vera");
        long id = list(vera, new ItemStack(Items.DIAMOND_BLOCK, 2), 300);
        ServerPlayer pim = joinWithPhone(host, "Pim");
        // 299 is one short of the price of 300.
        give(host, admin, pim, 299);

        host.send(pim, new C2S.MarketAction(id, true));
        assertFalse(answer(pim, "smartphone.bank.error.insufficient").ok());
        assertEquals("ACTIVE", status(id));
        assertEquals(299, balance(pim));
        assertEquals(0, count(pim, Items.DIAMOND_BLOCK));

        ServerPlayer quin = joinWithPhone(host, "Quin");
        // No listing exists with an id 1000 past this one in this run, so it stands for a listing
        // that is gone.
        host.send(quin, new C2S.MarketAction(id + 1000, true));
        assertFalse(answer(quin, "smartphone.market.error.gone").ok());

        // The seller's last market action was the sale inside list(), so this wait keeps the buy
        // from being dropped by the cooldown before the own-listing check is reached.
        waitOutCooldown();
        host.send(vera, new C2S.MarketAction(id, true));
        assertFalse(answer(vera, "smartphone.market.error.own").ok());
        assertEquals("ACTIVE", status(id));
    }

    @Test
    void listingIsRefusedOutsideThePriceRangeForTheOnlyPhoneWithinTheCooldownAndOverTheLimit() {
        SmartphoneConfig cfg = SmartphoneConfig.get();
        // With a limit of 1, the second listing later in this test goes over it. The finally block
        // sets the field back to 10.
        cfg.maxListingsPerPlayer = 1;
        try {
            ServerPlayer lena = joinWithPhone(host, "Lena");
            lena.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 1));
            host.send(lena, new C2S.MarketSell(1, 0));
            answer(lena, "smartphone.market.error.price");
            host.send(lena, new C2S.MarketSell(1, cfg.maxListingPrice + 1));
            // The price error carries the configured maximum as its argument. Neither price
            // refusal took the diamond.
            assertEquals(Long.toString(cfg.maxListingPrice), answer(lena, "smartphone.market.error.price").statusArg());
            assertEquals(1, count(lena, Items.DIAMOND));

            // Slot 0 holds the player's only phone, so selling it is refused and the phone stays
            // in the inventory.
            host.send(lena, new C2S.MarketSell(0, 10));
            answer(lena, "smartphone.market.error.held_phone");
            assertEquals(1, count(lena, ModItems.SMARTPHONE));

            waitOutCooldown();
            list(lena, new ItemStack(Items.DIAMOND, 1), 10);
            // A second sale within 500 ms is dropped without an answer; the stack stays where it is.
            lena.getInventory().setItem(1, new ItemStack(Items.DIAMOND_BLOCK, 2));
            host.send(lena, new C2S.MarketSell(1, 10));
            // Five ticks give a dropped sale the chance to show an effect before the slot is
            // checked.
            host.tickUntil(() -> false, 5);
            assertEquals(2, lena.getInventory().getItem(1).getCount());

            waitOutCooldown();
            host.send(lena, new C2S.MarketSell(1, 10));
            // The refusal carries the limit, "1", as its argument. The blocks stay with the
            // player, and only the first listing is stored.
            assertEquals("1", answer(lena, "smartphone.market.error.too_many").statusArg());
            assertTrue(host.tickUntil(() -> count(lena, Items.DIAMOND_BLOCK) == 2, 2000));
            assertEquals("1", query("SELECT COUNT(*) FROM listings WHERE seller = ?", lena.getUUID().toString()));
        } finally {
            cfg.maxListingsPerPlayer = 10;
        }
    }
}
