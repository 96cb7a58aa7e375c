/*
 * Runs a player marketplace on two SQL tables, listings and pending_items, with items stored as
 * JSON-serialized stacks. The sell method removes a stack from an inventory slot, encodes it and
 * inserts an ACTIVE listing. The buy and cancel methods each change a listing's status in one
 * transaction and queue its item as a pending_items row. deliverPending deletes a player's pending
 * rows and gives the decoded stacks. Database work goes through PhoneServer.db() and is handled
 * afterwards on the server side, and most outcomes are reported to the client through sendMarket.
 */
package nl.zendelia.server;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;

/**
 * Player marketplace. The listed item is stored as a serialized {@link ItemStack} and decoded
 * back into a concrete stack when it is shown or delivered. Bought, cancelled and failed listings
 * end up in {@code pending_items} and are handed to the player when they are delivered.
 */
public final class MarketService {
    private MarketService() {}

    /**
     * Caps how many listing rows sendMarket fetches; the player's own listings sort first, so they
     * fill the page before anyone else's.
     */
    private static final int PAGE = 100;

    /** Serialises a stack with the live registry ops (NBT enchants, custom name, etc. survive). */
    static String encode(MinecraftServer server, ItemStack stack) {
        // Uses the server's registry access so registry-bound stack data can be encoded;
        // getOrThrow throws on failure, which sell catches to hand the item back.
        var ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        return ItemStack.CODEC.encodeStart(ops, stack).getOrThrow().toString();
    }

    static ItemStack decode(MinecraftServer server, String json) {
        try {
            var ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            // A codec failure becomes ItemStack.EMPTY via result(), and malformed JSON throws from
            // JsonParser into the catch below. Callers treat an empty stack as unreadable and skip
            // it.
            return ItemStack.CODEC.parse(ops, JsonParser.parseString(json)).result().orElse(ItemStack.EMPTY);
        } catch (RuntimeException e) {
            ZendeLia.LOGGER.warn("Could not read a stored market item", e);
            return ItemStack.EMPTY;
        }
    }

    private static String searchName(ItemStack stack) {
        // A stack of 16 with hover name "Oak Planks" gives "16x Oak Planks". The result is stored
        // as item_name, which the browse query matches with LIKE.
        return stack.getCount() + "x " + stack.getHoverName().getString();
    }

    // ---------------------------------------------------------------------------
    // Browse
    // ---------------------------------------------------------------------------

    private record Row(long id, String seller, String item, long price, boolean mine) {}

    /**
     * The status key, argument and ok flag pass through unchanged to the MarketData packet. The
     * query is sanitized with a limit of 32, then lowercased before it is used as a search
     * pattern.
     */
    public static void sendMarket(ServerPlayer player, String query, String statusKey, String statusArg, boolean ok) {
        UUID me = player.getUUID();
        String q = MessageService.sanitize(query, 32).toLowerCase(Locale.ROOT);
        PhoneServer.then(PhoneServer.db().submit(c -> {
            List<Row> rows = new ArrayList<>();
            // The player's own ACTIVE listings are included whatever the query. They come first,
            // then the newest ids. The LEFT JOIN keeps listings whose seller has no accounts row,
            // and these show the seller as "?".
            try (PreparedStatement ps = c.prepareStatement(
                    """
                    SELECT l.id, a.name, l.item, l.price, l.seller FROM listings l
                    LEFT JOIN accounts a ON a.uuid = l.seller
                    WHERE l.status = 'ACTIVE' AND (l.seller = ?1 OR l.item_name LIKE ?2 ESCAPE '\\')
                    ORDER BY (l.seller = ?1) DESC, l.id DESC LIMIT ?3""")) {
                ps.setString(1, me.toString());
                // Backslash is escaped first so the escapes added for % and _ are not doubled. For
                // example, the query "50%_off" becomes the pattern "%50\%\_off%", so these
                // characters match literally.
                ps.setString(2, "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
                ps.setInt(3, PAGE);
                try (ResultSet rs = ps.executeQuery()) {
                    // The mine flag compares the stored seller string with this player's UUID
                    // string.
                    while (rs.next()) rows.add(new Row(rs.getLong(1), rs.getString(2) == null ? "?" : rs.getString(2),
                            rs.getString(3), rs.getLong(4), me.toString().equals(rs.getString(5))));
                }
            }
            return rows;
        }), player, (p, rows) -> {
            // Decoding needs the live server registries, so it happens in this callback rather
            // than in the database task.
            MinecraftServer server = p.level().getServer();
            List<S2C.ListingEntry> entries = new ArrayList<>();
            for (Row r : rows) {
                ItemStack stack = decode(server, r.item());
                // A listing whose item cannot be decoded is left out of the packet but stays
                // ACTIVE in the table.
                if (!stack.isEmpty()) entries.add(new S2C.ListingEntry(r.id(), r.seller(), stack, r.price(), r.mine()));
            }
            ServerPlayNetworking.send(p, new S2C.MarketData(entries, statusKey, statusArg, ok));
        });
    }

    // ---------------------------------------------------------------------------
    // Sell
    // ---------------------------------------------------------------------------

    public static void sell(ServerPlayer player, int slot, long price) {
        SmartphoneConfig cfg = PhoneServer.config();
        // Only slots 0 to 35 of the player inventory are accepted.
        if (slot < 0 || slot >= 36) return;
        // The price must be from 1 to maxListingPrice; the error shows the maximum.
        if (price <= 0 || price > cfg.maxListingPrice) {
            sendMarket(player, "", "smartphone.market.error.price", Long.toString(cfg.maxListingPrice), false);
            return;
        }
        // Uses the same "market" cooldown key as buy, so a sale and a purchase in quick succession
        // also block each other.
        if (!Cooldowns.tryUse(player.getUUID(), "market", 500)) return;

        Inventory inventory = player.getInventory();
        ItemStack stack = inventory.getItem(slot);
        if (stack.isEmpty()) return;
        // Do not allow the player to list a phone if it is their only one.
        boolean heldPhone = stack.is(ModItems.SMARTPHONE) && PhoneServer.phoneCount(player) <= 1;
        if (heldPhone) {
            sendMarket(player, "", "smartphone.market.error.held_phone", "", false);
            return;
        }

        MinecraftServer server = player.level().getServer();
        // The stack leaves the inventory before any database work. Each failure path below must
        // give it back, either with giveOrDrop or as a pending row.
        ItemStack taken = inventory.removeItemNoUpdate(slot);
        inventory.setChanged();
        String json;
        try {
            json = encode(server, taken);
        } catch (RuntimeException e) {
            BankService.giveOrDrop(player, taken);
            sendMarket(player, "", "smartphone.market.error.item", "", false);
            return;
        }
        String name = searchName(taken);
        String display = taken.getCount() + "x " + taken.getHoverName().getString();

        UUID me = player.getUUID();
        int max = cfg.maxListingsPerPlayer;
        // The limit check and the insert run in the same transaction, so they commit together.
        PhoneServer.db().transaction(tx -> {
            try (PreparedStatement ps = tx.prepareStatement(
                    "SELECT COUNT(*) FROM listings WHERE seller = ? AND status = 'ACTIVE'")) {
                ps.setString(1, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // Returning false means no row is inserted. With a maximum of 5 and 5 ACTIVE
                    // listings, a sixth sale is rejected here.
                    if (rs.next() && rs.getInt(1) >= max) return false;
                }
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO listings(seller, item, item_name, price, ts) VALUES (?,?,?,?,?)")) {
                ps.setString(1, me.toString());
                ps.setString(2, json);
                ps.setString(3, name);
                ps.setLong(4, price);
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            }
            return true;
        }).whenComplete((ok, error) -> server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(me);
            if (error == null && ok) {
                // The status argument has the form "display|price", such as "16x Oak Planks|250".
                if (p != null) sendMarket(p, "", "smartphone.market.listed", display + "|" + price, true);
            } else {
                if (error != null) ZendeLia.LOGGER.error("Listing failed", error);
                if (p != null) {
                    BankService.giveOrDrop(p, taken);
                    sendMarket(p, "", error != null ? "smartphone.error.offline" : "smartphone.market.error.too_many",
                            Integer.toString(max), false);
                } else {
                    // If the seller is offline, the removed item is queued as a pending row with
                    // reason "listing-failed", so the next deliverPending returns it.
                    storePending(me, json, "listing-failed");
                }
            }
        }));
    }

    // ---------------------------------------------------------------------------
    // Buy — one transaction: move the price, claim the listing (status flip), record pending delivery.
    // ---------------------------------------------------------------------------

    private record Outcome(String status, UUID seller, String itemJson, long price, long fee) {}

    /**
     * Possible outcomes are gone, own, insufficient and ok. Only ok claims the listing and queues
     * the item for the buyer.
     */
    public static void buy(ServerPlayer player, long id) {
        if (!Cooldowns.tryUse(player.getUUID(), "market", 500)) return;
        UUID me = player.getUUID();
        SmartphoneConfig cfg = PhoneServer.config();
        PhoneServer.thenOnServer(PhoneServer.db().transaction(tx -> {
            UUID seller; String item; long price;
            try (PreparedStatement ps = tx.prepareStatement(
                    "SELECT seller, item, price FROM listings WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    // "gone" covers an unknown id and a listing that is no longer ACTIVE.
                    if (!rs.next()) return new Outcome("gone", null, "", 0, 0);
                    seller = UUID.fromString(rs.getString(1));
                    item = rs.getString(2);
                    price = rs.getLong(3);
                }
            }
            if (seller.equals(me)) return new Outcome("own", seller, "", price, 0);
            // The fee is clamped to the price, so the seller's share never goes negative. For a
            // price of 100 and a marketFee of 5, the seller gets 95 and the fee is 5.
            long fee = Math.min(price, cfg.marketFee(price));
            // The seller's share and the fee are passed separately, with item_name as the
            // description. Any status other than OK is reported as insufficient funds.
            if (PhoneDatabase.move(tx, "MARKET", me, seller, price - fee, fee, itemDisplay(tx, id))
                    != PhoneDatabase.MoveStatus.OK) return new Outcome("insufficient", seller, item, price, fee);
            try (PreparedStatement ps = tx.prepareStatement(
                    "UPDATE listings SET status = 'SOLD', buyer = ? WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setString(1, me.toString());
                ps.setLong(2, id);
                // Zero updated rows means the listing stopped being ACTIVE after the SELECT above.
                // In that case this throws instead of returning an Outcome.
                if (ps.executeUpdate() != 1) throw new SQLException("Listing sold concurrently");
            }
            // The bought item goes into pending_items in the same transaction, not straight into
            // the inventory, so it is kept even if the buyer is gone when the callback runs.
            insertPending(tx, me, item, "bought");
            return new Outcome("ok", seller, item, price, fee);
        }), out -> {
            ServerPlayer p = PhoneServer.online(me);
            String itemName = "";
            // For gone and own the item JSON is empty, so the item name stays "".
            if (out.itemJson() != null && !out.itemJson().isEmpty()) {
                ItemStack stack = decode(PhoneServer.server(), out.itemJson());
                itemName = stack.getCount() + "x " + stack.getHoverName().getString();
            }
            switch (out.status()) {
                case "gone" -> { if (p != null) sendMarket(p, "", "smartphone.market.error.gone", "", false); }
                case "own" -> { if (p != null) sendMarket(p, "", "smartphone.market.error.own", "", false); }
                case "insufficient" -> { if (p != null) sendMarket(p, "", "smartphone.bank.error.insufficient", "", false); }
                default -> {
                    if (p != null) {
                        // deliverPending claims the row inserted above, together with any older
                        // pending rows of this player.
                        deliverPending(p);
                        sendMarket(p, "", "smartphone.market.bought", itemName + "|" + out.price(), true);
                    }
                    // The seller is notified of the price minus the fee, whether or not the buyer
                    // is online.
                    PhoneServer.notify(out.seller(), "market",
                            Component.translatable("smartphone.notify.sold_title"),
                            Component.translatable("smartphone.notify.sold_body", itemName, out.price() - out.fee()));
                }
            }
        });
    }

    /**
     * Moves the player's own ACTIVE listing to CANCELLED and queues its item for them. Unlike sell
     * and buy, it checks no cooldown.
     */
    public static void cancel(ServerPlayer player, long id) {
        UUID me = player.getUUID();
        PhoneServer.thenOnServer(PhoneServer.db().transaction(tx -> {
            String item;
            try (PreparedStatement ps = tx.prepareStatement(
                    "SELECT item FROM listings WHERE id = ? AND seller = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, id);
                ps.setString(2, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return false;
                    item = rs.getString(1);
                }
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "UPDATE listings SET status = 'CANCELLED' WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, id);
                // Re-checks ACTIVE on update, so a purchase that lands between the SELECT and this
                // UPDATE makes the cancel report gone.
                if (ps.executeUpdate() != 1) return false;
            }
            insertPending(tx, me, item, "cancelled");
            return true;
        }), ok -> {
            ServerPlayer p = PhoneServer.online(me);
            // If the player is offline, the item stays in pending_items until a later delivery.
            if (p == null) return;
            if (ok) deliverPending(p);
            sendMarket(p, "", ok ? "smartphone.market.cancelled" : "smartphone.market.error.gone", "", ok);
        });
    }

    /**
     * Reads the listing's search name for use as the money transfer description, or "" if the row
     * is missing.
     */
    private static String itemDisplay(Connection tx, long id) throws SQLException {
        try (PreparedStatement ps = tx.prepareStatement("SELECT item_name FROM listings WHERE id = ?")) {
            ps.setLong(1, id); try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : ""; }
        }
    }

    // ---------------------------------------------------------------------------
    // Pending items.
    // ---------------------------------------------------------------------------

    private record Pending(long id, String item) {}

    /**
     * Uses the caller's connection, so the row commits or fails with the caller's transaction.
     */
    private static void insertPending(Connection tx, UUID owner, String item, String reason)
            throws SQLException {
        try (PreparedStatement ps = tx.prepareStatement(
                "INSERT INTO pending_items(owner, item, reason) VALUES (?,?,?)")) {
            ps.setString(1, owner.toString());
            ps.setString(2, item);
            ps.setString(3, reason);
            ps.executeUpdate();
        }
    }

    private static void storePending(UUID owner, String item, String reason) {
        // Submits the insert as its own database task; its result is not awaited or checked here.
        PhoneServer.db().submit(c -> { insertPending(c, owner, item, reason); return null; });
    }

    static void deliverPending(ServerPlayer player) {
        // Does nothing unless PhoneServer reports that it is running.
        if (!PhoneServer.isRunning()) return;
        UUID me = player.getUUID();
        MinecraftServer server = player.level().getServer();
        PhoneServer.db().transaction(tx -> {
            List<Pending> claimed = new ArrayList<>();
            try (PreparedStatement ps = tx.prepareStatement(
                    "DELETE FROM pending_items WHERE owner = ? RETURNING id, item")) {
                ps.setString(1, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) claimed.add(new Pending(rs.getLong(1), rs.getString(2)));
                }
            }
            return claimed;
        }).whenComplete((claimed, error) -> server.execute(() -> {
            // Returns early when the claim failed or nothing was pending; a failure is logged.
            if (error != null || claimed == null || claimed.isEmpty()) {
                if (error != null) ZendeLia.LOGGER.error("Could not deliver pending items", error);
                return;
            }
            ServerPlayer p = server.getPlayerList().getPlayer(me);
            for (Pending item : claimed) {
                // If the player left after the rows were deleted, each item is written back with
                // reason "redelivery" instead of being lost.
                if (p == null) { storePending(me, item.item(), "redelivery"); continue; }
                ItemStack stack = decode(server, item.item());
                // A stack that decodes to empty is neither given nor written back.
                if (!stack.isEmpty()) BankService.giveOrDrop(p, stack);
            }
        }));
    }
}
