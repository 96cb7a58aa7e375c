/*
 * Drives the storage hub feature end to end on one server host that is started once for the whole
 * class. Players join with a phone, place hubs, link containers with the linker item, open the hub
 * menu in the world or from the phone, and move items by sending client packets. Each test puts
 * its hubs and blocks at its own x offset (0, 100 … 800) in the shared world and database. Server
 * effects arrive a few ticks later, so checks poll with host.tickUntil against a tick limit and
 * read rows through query. Tests that change SmartphoneConfig.get() put the values back in
 * finally, because every later test reads the same config.
 */
package nl.zendelia;

import static nl.zendelia.Jobs.awaitAccount;
import static nl.zendelia.Jobs.balance;
import static nl.zendelia.Jobs.give;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.received;
import static nl.zendelia.Jobs.useBlock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModBlocks;
import nl.zendelia.registry.ModItems;
import nl.zendelia.server.PhoneServer;
import nl.zendelia.storage.StorageHubBlockEntity;
import nl.zendelia.storage.StorageMenu;
import standin.Host;

/** The storage hub network: placing, linking, opening, moving items and remote access from the phone. */
class StorageTest {
    /**
     * Dimension id in the form kept in the dim column of storage_hubs and sent in
     * StorageOpenRemote.
     */
    static final String OVERWORLD = Level.OVERWORLD.identifier().toString();

    /**
     * Static, so JUnit makes one directory for the whole class and the single host keeps its files
     * there.
     */
    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer admin;

    @BeforeAll
    static void start() {
        host = Host.start(dir);
        // The admin has permission level 4 and is the payer passed to give when a test needs a
        // player to hold money.
        admin = host.join("Admin", true);
        admin.setPermissionLevel(4);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Joins a modded player standing at (x, 0, 0) with a phone in slot 8, once the account row exists. */
    static ServerPlayer join(String name, int x) {
        ServerPlayer player = host.join(name, true);
        // The +0.5 puts the player in the middle of block column x, close to the hubs each test
        // places at x+2.
        player.setPos(x + 0.5, 0, 0.5);
        // The phone goes in slot 8 because use() overwrites slot 0 with whatever stack it is
        // handed.
        player.getInventory().setItem(8, new ItemStack(ModItems.SMARTPHONE));
        // Waits for the account row so that later give, balance and friend calls find the player.
        awaitAccount(host, player);
        return player;
    }

    /** The player right-clicks the block at pos with what is in their main hand (slot 0). */
    static void use(ServerPlayer player, ItemStack hand, BlockPos pos) {
        player.getInventory().setItem(0, hand);
        // Faces UP, so placing a hub item targets pos itself, as placeHub relies on.
        useBlock(host, player, pos, Direction.UP);
    }

    /** Uses the held stack on the block and returns the message the player is told about it. */
    static String told(ServerPlayer player, BlockPos pos) {
        // Clearing first means getLast below is the reply to this use and not an older message.
        player.messages().clear();
        // Reuses the stack already in slot 0, so repeated calls act with the same linker item.
        use(player, player.getInventory().getItem(0), pos);
        assertTrue(host.tickUntil(() -> !player.messages().isEmpty(), 2000), "no message");
        return player.messages().getLast().toString();
    }

    /** Places a storage hub from the hub item into the air at pos. */
    static StorageHubBlockEntity placeHub(ServerPlayer player, BlockPos pos) {
        use(player, new ItemStack(ModBlocks.STORAGE_HUB_ITEM), pos);
        // Fails if no hub block entity appeared at pos, and otherwise returns it already cast.
        return assertInstanceOf(StorageHubBlockEntity.class, player.level().getBlockEntity(pos));
    }

    /** Puts the block at pos and returns its block entity, if any. */
    static Object set(BlockPos pos, BlockState state) {
        // Flag 3 updates neighbours and sends the change to clients, so a LEFT and a RIGHT chest
        // placed side by side join into one double chest.
        host.server().overworld().setBlock(pos, state, 3);
        return host.server().overworld().getBlockEntity(pos);
    }

    /** A hub at (x+2, 0, 0) with a chest holding ten diamonds linked to it through the linker. */
    static Container network(ServerPlayer owner, int x) {
        // The hub sits at x+2 and the chest next to it at x+3, well inside the linker range.
        BlockPos hubPos = new BlockPos(x + 2, 0, 0);
        placeHub(owner, hubPos);
        Container chest = (Container) set(new BlockPos(x + 3, 0, 0), Blocks.CHEST.defaultBlockState());
        chest.setItem(0, new ItemStack(Items.DIAMOND, 10));
        // Using the linker on the hub selects it, so the told call that follows links the chest to
        // it.
        use(owner, new ItemStack(ModItems.LINKER), hubPos);
        assertTrue(told(owner, new BlockPos(x + 3, 0, 0)).contains("smartphone.linker.linked"));
        return chest;
    }

    static String hubOwner(BlockPos pos) {
        // Gives null while no row exists, which lets tests wait both for the insert and for the
        // delete.
        return query("SELECT owner FROM storage_hubs WHERE dim = ? AND x = ? AND y = ? AND z = ?",
                OVERWORLD, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Ticks until the player's client received a payload of this type and returns the first one. */
    static <T extends CustomPacketPayload> T await(ServerPlayer player, Class<T> type) {
        // received gives null until a payload of that type has arrived, so it is polled first and
        // then read again.
        assertTrue(host.tickUntil(() -> received(player, type) != null, 2000), type.getSimpleName());
        return received(player, type);
    }

    /** Ticks until the player's phone was told something whose body mentions the key. */
    static boolean notified(ServerPlayer player, String key) {
        // Searches every payload sent so far and not only the newest, so an earlier Notify also
        // counts.
        return host.tickUntil(() -> player.connection.payloads().stream()
                .anyMatch(p -> p instanceof S2C.Notify n && n.body().toString().contains(key)), 2000);
    }

    /** Ticks until the player has the storage menu open. */
    static StorageMenu menu(ServerPlayer player) {
        // The poll result is ignored; on a timeout the assertInstanceOf below fails and reports
        // the menu that is actually open.
        host.tickUntil(() -> player.containerMenu instanceof StorageMenu, 2000);
        return assertInstanceOf(StorageMenu.class, player.containerMenu);
    }

    /** The owner adds the friend on their phone and waits for the row. */
    static void befriend(ServerPlayer owner, ServerPlayer friend) {
        host.send(owner, new C2S.FriendSet(friend.getUUID(), true));
        // true adds the friend; the check then waits until the friends row is written.
        assertTrue(host.tickUntil(() -> query("SELECT 1 FROM friends WHERE owner = ? AND friend = ?",
                owner.getUUID().toString(), friend.getUUID().toString()) != null, 2000));
    }

    @Test
    void placingAHubSetsItsOwnerRegistersItAndThePhoneListsIt() {
        ServerPlayer ada = join("Ada", 0);
        BlockPos pos = new BlockPos(2, 0, 0);
        StorageHubBlockEntity hub = placeHub(ada, pos);
        assertEquals(ada.getUUID(), hub.owner());
        // The hub item is used up from slot 0.
        assertTrue(ada.getInventory().getItem(0).isEmpty());
        // The row is written a few ticks after placement, so the check polls until the owner
        // column matches.
        assertTrue(host.tickUntil(() -> ada.getUUID().toString().equals(hubOwner(pos)), 2000));

        host.send(ada, C2S.StorageHubsRequest.INSTANCE);
        S2C.HubEntry entry = await(ada, S2C.StorageHubs.class).hubs().getFirst();
        assertEquals(new BlockPos(entry.x(), entry.y(), entry.z()), pos);
        // mine is true because the player who asked for the list owns the hub.
        assertTrue(entry.mine());
        assertEquals("Ada", entry.owner());
    }

    @Test
    void theLinkerSelectsAHubThenLinksAndUnlinksContainersWithBothChestHalves() {
        ServerPlayer bo = join("Bo", 100);
        BlockPos hubPos = new BlockPos(102, 0, 0);
        StorageHubBlockEntity hub = placeHub(bo, hubPos);
        BlockPos left = new BlockPos(104, 0, 0);
        BlockPos right = new BlockPos(105, 0, 0);
        set(left, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT));
        set(right, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT));
        BlockPos barrel = new BlockPos(103, 0, 2);
        set(barrel, Blocks.BARREL.defaultBlockState());
        BlockPos stone = new BlockPos(103, 0, -2);
        set(stone, Blocks.STONE.defaultBlockState());

        bo.getInventory().setItem(0, new ItemStack(ModItems.LINKER));
        assertTrue(told(bo, hubPos).contains("smartphone.linker.selected"));
        assertTrue(told(bo, left).contains("smartphone.linker.linked"));
        // Linking one half of the double chest links both halves.
        assertTrue(hub.isLinked(left) && hub.isLinked(right));
        assertTrue(told(bo, barrel).contains("smartphone.linker.linked"));
        // Stone holds no items, so the hub refuses it and no link is added.
        assertTrue(told(bo, stone).contains("smartphone.linker.not_storage"));
        assertTrue(told(bo, right).contains("smartphone.linker.unlinked"));
        // Unlinking through the other half removes both halves.
        assertFalse(hub.isLinked(left) || hub.isLinked(right));
        // Only the barrel is left after the double chest was unlinked and the stone was refused.
        assertEquals(1, hub.links().size());
    }

    @Test
    void theLinkerRefusesWithoutOwnSelectionOutOfRangeAndOnAStrangersHubAndLinksAnArea() {
        ServerPlayer cas = join("Cas", 200);
        // Dex stands next to Cas, so any refusal below comes from the access and selection rules
        // and not from distance.
        ServerPlayer dex = join("Dex", 200);
        BlockPos hubPos = new BlockPos(202, 0, 0);
        StorageHubBlockEntity hub = placeHub(cas, hubPos);
        BlockPos near = new BlockPos(203, 0, 0);
        set(near, Blocks.CHEST.defaultBlockState());

        dex.getInventory().setItem(0, new ItemStack(ModItems.LINKER));
        // Dex has selected no hub yet, so there is nothing to link to.
        assertTrue(told(dex, near).contains("smartphone.linker.select_first"));
        // Dex is not the owner of this hub and cannot select it.
        assertTrue(told(dex, hubPos).contains("smartphone.storage.no_access"));

        use(cas, new ItemStack(ModItems.LINKER), hubPos);
        // A linker handed to someone else does not carry its owner's selection.
        dex.getInventory().setItem(0, cas.getInventory().getItem(0).copy());
        assertTrue(told(dex, near).contains("smartphone.linker.select_first"));
        // One block past storageMaxRange from the hub on the x axis.
        BlockPos far = new BlockPos(202 + SmartphoneConfig.get().storageMaxRange + 1, 0, 0);
        set(far, Blocks.CHEST.defaultBlockState());
        // Cas has a hub selected, so the only refusal left is distance.
        assertTrue(told(cas, far).contains("smartphone.linker.too_far"));
        // No link yet: near was never clicked in single mode, and far was refused.
        assertTrue(hub.links().isEmpty());

        // Sneaking marks two corners; every container between them is linked, others are not.
        BlockPos inside = new BlockPos(206, 1, 3);
        set(inside, Blocks.BARREL.defaultBlockState());
        BlockPos outside = new BlockPos(210, 0, 0);
        set(outside, Blocks.BARREL.defaultBlockState());
        cas.setShiftKeyDown(true);
        // Corner 1 at (203,0,0) and corner 2 at (207,2,4) span x 203–207, y 0–2 and z 0–4. That
        // box holds near and inside but not outside at x 210.
        assertTrue(told(cas, new BlockPos(203, 0, 0)).contains("smartphone.linker.corner1"));
        assertTrue(told(cas, new BlockPos(207, 2, 4)).contains("smartphone.linker.area_done"));
        assertTrue(hub.isLinked(near) && hub.isLinked(inside));
        assertFalse(hub.isLinked(outside));
        int max = SmartphoneConfig.get().storageMaxAreaSize;
        // Starts a new area at x 200, and the next corner at 200+max makes a box max+1 blocks
        // long, counting both end blocks.
        told(cas, new BlockPos(200, 0, 0));
        assertTrue(told(cas, new BlockPos(200 + max, 0, 0)).contains("smartphone.linker.area_too_big"));
        // The refused area added nothing: near and inside are still the only links.
        assertEquals(2, hub.links().size());
    }

    @Test
    void usingTheHubOpensItsMenuAndSendsTheNetworkContents() {
        ServerPlayer eli = join("Eli", 300);
        network(eli, 300);
        // Using the hub with an empty hand opens the storage menu.
        use(eli, ItemStack.EMPTY, new BlockPos(302, 0, 0));
        StorageMenu menu = menu(eli);
        // remote is false because the menu was opened at the block and not from the phone.
        assertFalse(menu.remote());
        S2C.StorageContents contents = await(eli, S2C.StorageContents.class);
        // The contents payload carries the id of the open menu, which ties it to that menu.
        assertEquals(menu.containerId, contents.containerId());
        // linked counts the one chest, and its ten diamonds make a single entry.
        assertEquals(1, contents.linked());
        assertEquals(1, contents.entries().size());
        assertTrue(contents.entries().getFirst().item().is(Items.DIAMOND));
        assertEquals(10, contents.entries().getFirst().count());
    }

    @Test
    void extractAndInsertMoveItemsBetweenTheChestAndThePlayer() {
        ServerPlayer fay = join("Fay", 400);
        Container chest = network(fay, 400);
        use(fay, ItemStack.EMPTY, new BlockPos(402, 0, 0));
        StorageMenu menu = menu(fay);
        int id = menu.containerId;

        // The true flag sends the 4 diamonds to the player's inventory: the chest goes from 10 to
        // 6 and they land in slot 0.
        host.send(fay, new C2S.StorageExtract(id, new ItemStack(Items.DIAMOND), 4, true));
        assertTrue(host.tickUntil(() -> chest.getItem(0).getCount() == 6, 200));
        assertEquals(4, fay.getInventory().getItem(0).getCount());

        // The false flag puts 2 on the cursor instead, and the chest goes from 6 to 4.
        host.send(fay, new C2S.StorageExtract(id, new ItemStack(Items.DIAMOND), 2, false));
        assertTrue(host.tickUntil(() -> menu.getCarried().getCount() == 2, 200));
        assertEquals(4, chest.getItem(0).getCount());

        // The true flag inserts one carried item (2 carried → 1, chest 4 → 5), and the false flag
        // then inserts what is left (chest 6, cursor empty).
        host.send(fay, new C2S.StorageInsert(id, true));
        assertTrue(host.tickUntil(() -> chest.getItem(0).getCount() == 5, 200));
        assertEquals(1, menu.getCarried().getCount());
        host.send(fay, new C2S.StorageInsert(id, false));
        assertTrue(host.tickUntil(() -> chest.getItem(0).getCount() == 6, 200));
        assertTrue(menu.getCarried().isEmpty());

        // A payload for another container id is ignored: only the open menu may move items.
        host.send(fay, new C2S.StorageExtract(id + 1, new ItemStack(Items.DIAMOND), 6, true));
        // The condition is never met, so this simply runs 5 ticks and lets the server handle the
        // packet before the check.
        host.tickUntil(() -> false, 5);
        assertEquals(6, chest.getItem(0).getCount());
    }

    @Test
    void thePhoneOpensAHubRemotelyForItsOwnerFriendsAndAdminsOnly() {
        ServerPlayer gus = join("Gus", 500);
        BlockPos pos = new BlockPos(502, 0, 0);
        placeHub(gus, pos);
        // The remote open path looks at this row (see the ghost row in the last test), so the
        // tests wait for it first.
        assertTrue(host.tickUntil(() -> hubOwner(pos) != null, 2000));
        ServerPlayer hal = join("Hal", 0);
        ServerPlayer ivo = join("Ivo", 0);
        ServerPlayer jet = join("Jet", 0);
        // Level 2 is enough for Jet to get admin access without being the owner or a friend.
        jet.setPermissionLevel(2);
        befriend(gus, hal);

        for (ServerPlayer allowed : new ServerPlayer[] {gus, hal, jet}) {
            host.send(allowed, new C2S.StorageOpenRemote(OVERWORLD, pos));
            // The player's name is the assertion message, so a failure shows who was refused.
            assertTrue(menu(allowed).remote(), allowed.getGameProfile().name());
        }
        // Ivo is neither the owner, a friend nor an admin.
        host.send(ivo, new C2S.StorageOpenRemote(OVERWORLD, pos));
        assertTrue(notified(ivo, "smartphone.storage.no_access_remote"));
        assertFalse(ivo.containerMenu instanceof StorageMenu);
    }

    @Test
    void remoteOpeningChargesTheFeeAndIsRefusedWhenUnpaidOrSwitchedOff() {
        SmartphoneConfig cfg = SmartphoneConfig.get();
        cfg.storageRemoteFee = 5;
        try {
            ServerPlayer kai = join("Kai", 600);
            BlockPos pos = new BlockPos(602, 0, 0);
            placeHub(kai, pos);
            // 12 given, minus the fee of 5 when the menu opens, leaves the 7 checked below.
            give(host, admin, kai, 12);
            assertTrue(host.tickUntil(() -> hubOwner(pos) != null, 2000));
            host.send(kai, new C2S.StorageOpenRemote(OVERWORLD, pos));
            assertTrue(menu(kai).remote());
            assertEquals(7, balance(kai));

            ServerPlayer lex = join("Lex", 0);
            // Lex is an admin with no money given, so the refusal shows that admin rights do not
            // waive the fee.
            lex.setPermissionLevel(2);
            host.send(lex, new C2S.StorageOpenRemote(OVERWORLD, pos));
            assertTrue(notified(lex, "smartphone.storage.cannot_pay"));
            assertFalse(lex.containerMenu instanceof StorageMenu);

            // Switching remote access off refuses new opens and closes the menu Kai still has
            // open.
            cfg.storageRemoteAccess = false;
            ServerPlayer mo = join("Mo", 0);
            mo.setPermissionLevel(2);
            host.send(mo, new C2S.StorageOpenRemote(OVERWORLD, pos));
            assertTrue(notified(mo, "smartphone.storage.remote_off"));
            // The open remote menu is closed once remote access is switched off.
            assertTrue(host.tickUntil(() -> !(kai.containerMenu instanceof StorageMenu), 20));
        } finally {
            // Restores the values the other tests run with: no fee and remote access on.
            cfg.storageRemoteFee = 0;
            cfg.storageRemoteAccess = true;
        }
    }

    @Test
    void aPrivateHubOpensOnlyForItsOwnerAndFriends() {
        // Only in-world use is tested here: strangers are refused, and the owner and friends get
        // the menu.
        SmartphoneConfig.get().storageHubPrivate = true;
        try {
            ServerPlayer nora = join("Nora", 700);
            ServerPlayer oscar = join("Oscar", 700);
            ServerPlayer pia = join("Pia", 700);
            BlockPos pos = new BlockPos(702, 0, 0);
            placeHub(nora, pos);
            befriend(nora, oscar);

            // Pia is a stranger and is refused at the block itself, so no menu opens.
            assertTrue(told(pia, pos).contains("smartphone.storage.no_access"));
            assertFalse(pia.containerMenu instanceof StorageMenu);
            use(oscar, ItemStack.EMPTY, pos);
            menu(oscar);
            use(nora, ItemStack.EMPTY, pos);
            menu(nora);
        } finally {
            SmartphoneConfig.get().storageHubPrivate = false;
        }
    }

    @Test
    void breakingTheHubRemovesItsRowAndARowWithoutAHubIsDroppedWhenOpened() {
        ServerPlayer quin = join("Quin", 800);
        BlockPos pos = new BlockPos(802, 0, 0);
        placeHub(quin, pos);
        assertTrue(host.tickUntil(() -> hubOwner(pos) != null, 2000));
        // Breaking the hub as its owner succeeds and removes the row a few ticks later.
        assertTrue(host.breakBlock(quin, pos));
        assertTrue(host.tickUntil(() -> hubOwner(pos) == null, 2000));

        // A row left behind (say the world was edited offline) is removed when the phone tries it.
        BlockPos ghost = new BlockPos(810, 0, 0);
        // Inserts a row directly in the column order dim, x, y, z, owner, name with no block at
        // (810,0,0); join waits until the insert is done.
        PhoneServer.db().submit(c -> c.createStatement().executeUpdate("INSERT INTO storage_hubs VALUES ('"
                + OVERWORLD + "', 810, 0, 0, '" + quin.getUUID() + "', 'Ghost')")).join();
        host.send(quin, new C2S.StorageOpenRemote(OVERWORLD, ghost));
        assertTrue(notified(quin, "smartphone.storage.hub_gone"));
        // The phone's attempt deletes the row that has no hub.
        assertTrue(host.tickUntil(() -> hubOwner(ghost) == null, 2000));
    }
}
