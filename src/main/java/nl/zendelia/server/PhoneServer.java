/*
 * Holds the running server and database handle, which start sets, stop clears and isRunning tests,
 * and through which stateless services reach both. Database calls return CompletableFutures; then
 * and thenOnServer carry their results back onto the server thread that was current when they were
 * called, and then also drops the result if the player has left. onJoin first sends the config
 * values to the client, then upserts the account and, once that completes, loads GPS, the unread
 * count, open bank requests and pending market deliveries in that order. openPhone waits for
 * balance and unread count together before opening the phone.
 */
package nl.zendelia.server;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;

/**
 * Singleton handle to the running phone system. Services are stateless and
 * fetch the live database/server through this class.
 */
public final class PhoneServer {
    /**
     * Both fields are null before start and after stop; online and currentDay check server for
     * null, while db() may return null.
     */
    private static MinecraftServer server;
    private static PhoneDatabase db;

    private PhoneServer() {}

    public static void start(MinecraftServer s, PhoneDatabase database) {
        server = s;
        db = database;
    }

    public static void stop() {
        // The null check and the reset after it mean a second stop does not close the database
        // again; the GPS, cooldown and economy state is still cleared each time.
        if (db != null) db.close();
        db = null;
        server = null;
        GpsService.clear();
        Cooldowns.clear();
        EconomyService.clear();
    }

    public static boolean isRunning() {
        return db != null && server != null;
    }

    public static PhoneDatabase db() {
        return db;
    }

    public static MinecraftServer server() {
        return server;
    }

    static SmartphoneConfig config() {
        return SmartphoneConfig.get();
    }

    /** True if the player is present, not spectating and carries at least one smartphone. */
    public static boolean hasPhone(ServerPlayer player) {
        if (player.isRemoved() || player.isSpectator()) return false;
        return phoneCount(player) > 0;
    }

    /**
     * Counts inventory slots holding a smartphone, not items: one slot with a stack of three
     * counts as 1, and three separate slots count as 3.
     */
    public static int phoneCount(ServerPlayer player) {
        Inventory inv = player.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(ModItems.SMARTPHONE)) n++;
        }
        return n;
    }

    public static ServerPlayer online(UUID uuid) {
        // Null both when the phone system is stopped and when no online player has that UUID.
        return server == null ? null : server.getPlayerList().getPlayer(uuid);
    }

    static long currentDay() {
        if (server == null) return 0;
        // One day is 24000 ticks of overworld clock time, so a clock of 50000 gives day 2; before
        // start this is day 0.
        return server.overworld().getOverworldClockTime() / 24000L;
    }

    /**
     * Runs the action on the server thread once the future completes, if the
     * player is still online. Failures are logged and reported to the player.
     */
    public static <T> void then(CompletableFuture<T> future, ServerPlayer player, BiConsumer<ServerPlayer, T> action) {
        // The server is captured now, so a stop before the future completes does not null it for
        // the callback; if it was already null, the result is dropped.
        MinecraftServer s = server;
        UUID uuid = player.getUUID();
        future.whenComplete((value, error) -> {
            if (s == null) return;
            s.execute(() -> {
                // The player is looked up again by UUID on the server thread, because they may
                // have left or rejoined as a new ServerPlayer while the database was busy.
                ServerPlayer current = s.getPlayerList().getPlayer(uuid);
                if (error != null) {
                    ZendeLia.LOGGER.error("Smartphone database operation failed", error);
                    if (current != null) {
                        current.sendOverlayMessage(Component.translatable("smartphone.error.offline").withStyle(ChatFormatting.RED));
                    }
                    return;
                }
                // A successful result is silently discarded when the player is offline.
                if (current != null) action.accept(current, value);
            });
        });
    }

    /** Like {@link #then} but not tied to any player being online. */
    public static <T> void thenOnServer(CompletableFuture<T> future, Consumer<T> action) {
        MinecraftServer s = server;
        future.whenComplete((value, error) -> {
            if (s == null) return;
            // Unlike then, a failure here is only logged and nobody is told.
            if (error != null) {
                ZendeLia.LOGGER.error("Smartphone database operation failed", error);
                return;
            }
            s.execute(() -> action.accept(value));
        });
    }

    public static void notify(UUID uuid, String app, Component title, Component body) {
        ServerPlayer player = online(uuid);
        // Notifications for offline players are dropped, not queued.
        if (player != null) ServerPlayNetworking.send(player, new S2C.Notify(app, title, body));
    }

    static void sendUnread(ServerPlayer player, boolean onLogin) {
        // With onLogin false the count is always sent, even when it is 0, so an open phone can
        // clear its badge.
        then(db.unreadCount(player.getUUID()), player, (p, unread) -> {
            // On login the count is only sent when something is unread.
            if (!onLogin || unread > 0) {
                ServerPlayNetworking.send(p, new S2C.UnreadCount(unread, onLogin));
            }
        });
    }

    /** Login work that needs the database: server info, account, unread count and pendings. */
    public static void onJoin(ServerPlayer player) {
        if (!isRunning()) return;
        SmartphoneConfig cfg = config();
        // The fifth value is true unless emergencyTarget is "admins", compared ignoring case.
        ServerPlayNetworking.send(player, new S2C.ServerInfo(
                cfg.transferFeePercent,
                cfg.transferFeeMinimum,
                cfg.marketFeePercent,
                cfg.dailyInterestPercent,
                !"admins".equalsIgnoreCase(cfg.emergencyTarget),
                cfg.maxMessageLength
        ));
        // The starting balance and GPS default go along with the upsert; the four steps after it
        // run only once the account row exists and the player is still online.
        then(db.upsertAccount(player.getUUID(), player.getName().getString(), cfg.startingBalance, cfg.gpsVisibleByDefault),
                player, (p, account) -> {
                    GpsService.loadPlayer(p, account.gpsMode());
                    sendUnread(p, true);
                    BankService.announceOpenRequests(p);
                    MarketService.deliverPending(p);
                });
    }

    public static void onLeave(ServerPlayer player) {
        // Leaving needs no database, so this runs even when the phone system is stopped.
        GpsService.unloadPlayer(player);
        Cooldowns.forget(player.getUUID());
    }

    /** Loads balance and unread count, then opens the phone on the client. */
    public static void openPhone(ServerPlayer player) {
        if (!isRunning() || !hasPhone(player)) return;
        UUID uuid = player.getUUID();
        // thenCombine waits for both queries and packs them into a long array, with balance at
        // index 0 and unread count at index 1; the count is narrowed back to an int when sent.
        then(db.balance(uuid).thenCombine(db.unreadCount(uuid),
                        (balance, unread) -> new long[]{balance, unread}),
                player,
                (p, values) -> ServerPlayNetworking.send(p, new S2C.OpenPhone(
                        values[0], (int) values[1], GpsService.mode(uuid))));
    }
}
