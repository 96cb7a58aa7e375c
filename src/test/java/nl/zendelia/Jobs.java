package nl.zendelia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.registry.ModItems;
import nl.zendelia.server.PhoneServer;
import standin.Host;

/** What the tests on the stand-in host share: starting it, the database, players with a phone and what they received. */
final class Jobs {
    private Jobs() {
    }

    /** Writes {@code config/smartphone.json} and starts the host; the mod reads its config once, when it loads. */
    static Host startWithConfig(Path dir, String json) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/smartphone.json"), json);
        return Host.start(dir);
    }

    /** Starts the host and ticks past the mod's load of what it keeps in the database (courses, cameras). */
    static Host startLoaded(Path dir) {
        Host host = Host.start(dir);
        // A no-op task joined from here returns only once the database thread has reached it, so
        // every task queued earlier, the mod's load included, has run.
        PhoneServer.db().submit(c -> 0).join();
        // The condition never holds, so only the limit ends the wait: five ticks in which
        // callbacks of the load run on the server thread.
        host.tickUntil(() -> false, 5);
        return host;
    }

    /** The first column of the first row of a query (UUID arguments as text), or null without a row. */
    static String query(String sql, Object... args) {
        return PhoneServer.db().submit(c -> {
            try (var ps = c.prepareStatement(sql)) {
                // JDBC parameters count from 1. UUIDs are bound as their text form, as the tables
                // store them. Other arguments are bound unchanged.
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i] instanceof UUID u ? u.toString() : args[i]);
                try (var rs = ps.executeQuery()) {
                    // Only the first column of the first row is read, as text; COUNT(*) queries
                    // therefore come back as digits that callers parse.
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }).join();
    }

    /** Runs queued payloads, database tasks and their callbacks to the end, draining the database thread between ticks. */
    static void settle(Host host) {
        // Each round ticks so queued payloads and callbacks run, then waits out what they
        // submitted to the database. Four rounds cover chains like payload, database, callback,
        // database.
        for (int i = 0; i < 4; i++) {
            host.tick();
            PhoneServer.db().submit(c -> null).join();
        }
        // The last tick runs the callbacks of the final database round.
        host.tick();
    }

    /** Sends a payload as the player and lets everything it causes run. */
    static void send(Host host, ServerPlayer player, CustomPacketPayload payload) {
        host.send(player, payload);
        settle(host);
    }

    /** Ticks until the player's account row exists; the join writes it on the database thread. */
    static void awaitAccount(Host host, ServerPlayer player) {
        assertTrue(host.tickUntil(() -> query("SELECT 1 FROM accounts WHERE uuid = ?", player.getUUID()) != null, 2000));
    }

    /** Joins a modded player with a smartphone (in slot 0, the first free one), once the account row exists. */
    static ServerPlayer joinWithPhone(Host host, String name) {
        ServerPlayer player = host.join(name, true);
        // Inventory.add uses the first free slot, which is slot 0 on a fresh player; market tests
        // rely on the phone being there.
        player.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        awaitAccount(host, player);
        return player;
    }

    static long balance(ServerPlayer player) {
        return PhoneServer.db().balance(player.getUUID()).join();
    }

    /** The operator gives the player money with {@code /phone give}; ticks until it is booked and returns the new balance. */
    static long give(Host host, ServerPlayer operator, ServerPlayer player, long amount) {
        // The target is read before the command, so an existing balance counts: 200 plus 500 waits
        // for 700.
        long total = balance(player) + amount;
        host.command(operator, "/phone give " + player.getGameProfile().name() + " " + amount);
        assertTrue(host.tickUntil(() -> balance(player) == total, 2000));
        return total;
    }

    /** The payloads of a type that the player's client received, oldest first. */
    static <T extends CustomPacketPayload> List<T> all(ServerPlayer player, Class<T> type) {
        return player.connection.payloads().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The first payload of a type that the player's client received, or null. */
    static <T extends CustomPacketPayload> T received(ServerPlayer player, Class<T> type) {
        List<T> list = all(player, type);
        return list.isEmpty() ? null : list.getFirst();
    }

    /** The newest payload of a type that the player's client received, or null. */
    static <T extends CustomPacketPayload> T last(ServerPlayer player, Class<T> type) {
        List<T> list = all(player, type);
        return list.isEmpty() ? null : list.getLast();
    }

    /** Ticks until the player was told something whose text contains {@code part}. */
    static boolean told(Host host, ServerPlayer player, String part) {
        // Messages are compared by toString, so translation keys in the text match, not translated
        // wording.
        return host.tickUntil(() -> player.messages().stream().map(Object::toString).anyMatch(s -> s.contains(part)), 2000);
    }

    /** The player right-clicks that face of the block at pos with the main hand. */
    static InteractionResult useBlock(Host host, ServerPlayer player, BlockPos pos, Direction face) {
        return host.useBlock(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /** How many of the item the player carries, over all inventory slots. */
    static int count(ServerPlayer player, Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Stacks of the item in several slots are added up.
            if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        }
        return n;
    }
}
