package nl.zendelia.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.zendelia.network.S2C;

/**
 * Server-side GPS.
 *
 * The server is authoritative about who may see whom:
 *
 * <ul>
 *   <li>visibility is controlled by the target's chosen GPS mode — nobody,
 *       friends only, everyone ({@link #visibleTo});</li>
 *   <li>while a viewer is subscribed, their positions are pushed every
 *       {@code gpsIntervalTicks} — only for players actually inside {@code gpsRadius}
 *       and only those allowed to see (the client never decides who is in range);</li>
 *   <li>a viewer can never discover someone who opted out.</li>
 * </ul>
 *
 * Subscribers without a phone item stop receiving updates (checked via PhoneServer.hasPhone).
 * Only players in the viewer's own dimension are listed, within a horizontal circle
 * of {@code gpsRadius}.
 */
public final class GpsService {

    /**
     * Concurrent set because tick() removes entries while iterating it.
     */
    private static final Set<UUID> SUBSCRIBERS = ConcurrentHashMap.newKeySet();

    /* ---- per-player GPS state, cached so tick() never touches the DB ------- */

    /** 0 = nobody, 1 = friends, 2 = everyone. */
    public static final int MODE_NOBODY = 0;
    public static final int MODE_FRIENDS = 1;
    public static final int MODE_EVERYONE = 2;

    /** owner → mode, for every player that is online. */
    private static final Map<UUID, Integer> MODE = new ConcurrentHashMap<>();
    /** owner → whom they added, loaded by loadPlayer so tick() stays DB-free. */
    private static final Map<UUID, Set<UUID>> FRIENDS = new ConcurrentHashMap<>();

    /** Cap on entries per Positions packet. */
    private static final int MAX_DOTS = 64;

    private GpsService() {}

    static void clear() {
        SUBSCRIBERS.clear();
        MODE.clear();
        FRIENDS.clear();
    }

    /** The mode a player chose, defaulting from config for players who never did. */
    static int mode(UUID uuid) {
        // A player absent from MODE, such as one not yet loaded, gets the config default, not the
        // value stored in the database.
        return MODE.getOrDefault(uuid, PhoneServer.config().gpsVisibleByDefault ? MODE_EVERYONE : MODE_NOBODY);
    }

    /** Stores a player's GPS mode and loads their friend set. */
    static void loadPlayer(ServerPlayer player, int mode) {
        UUID me = player.getUUID();
        MODE.put(me, mode);
        // The friend set arrives later from the DB thread; until then FRIENDS has no entry and
        // friends-mode targets are hidden from this viewer.
        PhoneServer.then(PhoneServer.db().submit(c -> friendsOf(c, me)), player,
                (p, set) -> FRIENDS.put(me, set));
    }

    static void unloadPlayer(ServerPlayer player) {
        SUBSCRIBERS.remove(player.getUUID());
        MODE.remove(player.getUUID());
        FRIENDS.remove(player.getUUID());
    }

    /** DB-thread helper. */
    private static Set<UUID> friendsOf(Connection c, UUID owner) throws SQLException {
        Set<UUID> set = ConcurrentHashMap.newKeySet();
        try (PreparedStatement ps = c.prepareStatement("SELECT friend FROM friends WHERE owner = ?")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID u = PhoneDatabase.uuid(rs.getString(1));
                    if (u != null) set.add(u);
                }
            }
        }
        return set;
    }

    /** May {@code viewer} see {@code target} on the GPS screen? */
    static boolean visibleTo(UUID target, UUID viewer) {
        return switch (mode(target)) {
            case MODE_EVERYONE -> true;
            // FRIENDS is keyed by the target, so the target must have added the viewer; the viewer
            // adding the target grants nothing.
            case MODE_FRIENDS -> FRIENDS.getOrDefault(target, Set.of()).contains(viewer);
            default -> false; // MODE_NOBODY
        };
    }

    /** Adds a viewer to the GPS updates and pushes an immediate snapshot. */
    public static void subscribe(ServerPlayer player) {
        SUBSCRIBERS.add(player.getUUID());
        broadcastTo(player);
    }

    public static void unsubscribe(ServerPlayer player) {
        SUBSCRIBERS.remove(player.getUUID());
    }

    public static void tick(MinecraftServer server) {
        if (SUBSCRIBERS.isEmpty() || !PhoneServer.isRunning()) return;
        int interval = PhoneServer.config().gpsIntervalTicks;
        // gpsIntervalTicks must be positive; zero would throw on the modulo.
        if (server.getTickCount() % interval != 0) return;
        for (UUID uuid : SUBSCRIBERS) {
            ServerPlayer viewer = server.getPlayerList().getPlayer(uuid);
            if (viewer == null || !PhoneServer.hasPhone(viewer)) {
                // Removing during iteration is allowed on a ConcurrentHashMap key set.
                SUBSCRIBERS.remove(uuid); // stale, or the phone is gone
                continue;
            }
            broadcastTo(viewer);
        }
    }

    /** Collects every visible player within the radius and sends one Positions packet. */
    private static void broadcastTo(ServerPlayer viewer) {
        int radius = PhoneServer.config().gpsRadius;
        // Compared squared to skip a sqrt; the cast keeps radius * radius from overflowing int.
        double maxDistSq = (double) radius * radius;
        UUID me = viewer.getUUID();
        Set<UUID> myFriends = FRIENDS.getOrDefault(me, Set.of());
        List<S2C.PlayerPos> out = new ArrayList<>();
        // Only the viewer's own level is scanned, so other dimensions never appear.
        for (ServerPlayer other : viewer.level().players()) {
            if (other == viewer) {
                // The viewer always lists themselves, even when their own mode is nobody.
                out.add(new S2C.PlayerPos(other.getUUID(), other.getName().getString(),
                        other.getBlockX(), other.getBlockZ(), other.getYRot(),
                        myFriends.contains(other.getUUID())));
            } else if (!other.isSpectator() && !other.isInvisible()
                    && visibleTo(other.getUUID(), me)) {
                double dx = other.getX() - viewer.getX();
                double dz = other.getZ() - viewer.getZ();
                // Only x and z count, so height difference never takes someone out of range.
                if (dx * dx + dz * dz > maxDistSq) continue;
                out.add(new S2C.PlayerPos(other.getUUID(), other.getName().getString(),
                        other.getBlockX(), other.getBlockZ(), other.getYRot(),
                        myFriends.contains(other.getUUID())));
            } else {
                continue;
            }
            // Players past MAX_DOTS are dropped in list order; the viewer is not guaranteed a slot
            // if they come late.
            if (out.size() >= MAX_DOTS) break;
        }
        ServerPlayNetworking.send(viewer, new S2C.Positions(out));
    }

    // --- map screen ------------------------------------------------------------

    /** Everything the map screen shows: the friend list and the saved waypoints.
     *  One round trip fetches all of it. */
    private record MapRows(List<S2C.FriendEntry> friends, List<S2C.WaypointEntry> waypoints) {}

    /** Sends the map screen data. The mode itself comes from the cache. */
    public static void sendMapData(ServerPlayer player) {
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            List<S2C.FriendEntry> friends = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT f.friend, a.name FROM friends f "
                    + "JOIN accounts a ON a.uuid = f.friend WHERE f.owner = ? "
                    + "ORDER BY a.name_lower")) {
                ps.setString(1, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID u = PhoneDatabase.uuid(rs.getString(1));
                        if (u != null) friends.add(new S2C.FriendEntry(u, rs.getString(2)));
                    }
                }
            }
            List<S2C.WaypointEntry> waypoints = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, name, dim, x, y, z FROM waypoints WHERE owner = ? "
                    + "ORDER BY name COLLATE NOCASE")) {
                ps.setString(1, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        waypoints.add(new S2C.WaypointEntry(rs.getLong(1), rs.getString(2),
                                rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getInt(6)));
                    }
                }
            }
            return new MapRows(friends, waypoints);
        }), player, (p, rows) -> ServerPlayNetworking.send(p,
                new S2C.MapData(mode(me), rows.friends(), rows.waypoints())));
    }

    // --- commands from the map screen -------------------------------------------

    public static void setMode(ServerPlayer player, int mode) {
        // Out-of-range values are ignored without a reply.
        if (mode < MODE_NOBODY || mode > MODE_EVERYONE) return;
        UUID me = player.getUUID();
        // The cache changes before the database write, so visibility applies at once even if the
        // write fails.
        MODE.put(me, mode);
        PhoneServer.then(PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE accounts SET gps_mode = ?, gps_visible = ? WHERE uuid = ?")) {
                ps.setInt(1, mode);
                // gps_visible is 0 only for nobody; friends and everyone both store 1.
                ps.setInt(2, mode == MODE_NOBODY ? 0 : 1); // keep gps_visible in sync
                ps.setString(3, me.toString());
                ps.executeUpdate();
            }
            return null;
        }), player, (p, v) -> sendMapData(p));
    }

    public static void setFriend(ServerPlayer player, UUID friend, boolean add) {
        UUID me = player.getUUID();
        if (friend.equals(me)) return;
        PhoneServer.then(PhoneServer.db().submit(c -> {
            // Removal skips this check, so a friend with no account row can still be deleted.
            if (add && PhoneDatabase.nameSync(c, friend) == null) return false; // unknown player
            try (PreparedStatement ps = c.prepareStatement(add
                    ? "INSERT OR IGNORE INTO friends(owner, friend) VALUES (?, ?)"
                    : "DELETE FROM friends WHERE owner = ? AND friend = ?")) {
                ps.setString(1, me.toString());
                ps.setString(2, friend.toString());
                ps.executeUpdate();
            }
            return true;
        }), player, (p, ok) -> {
            if (!ok) return;
            // Keep the cache in step so tick() sees the change without a DB hit.
            Set<UUID> set = FRIENDS.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet());
            if (add) {
                set.add(friend);
            } else {
                set.remove(friend);
            }
            if (add) {
                PhoneServer.notify(friend, "settings",
                        Component.translatable("smartphone.notify.friend_title"),
                        Component.translatable("smartphone.notify.friend_body", p.getName()));
            }
            sendMapData(p);
            MessageService.sendContacts(p);
        });
    }

    public static void saveWaypoint(ServerPlayer player, String rawName) {
        String name = MessageService.sanitize(rawName, 24);
        if (name.isEmpty()) return;
        // A refused cooldown returns silently, without an error or refreshed map data.
        if (!Cooldowns.tryUse(player.getUUID(), "waypoint", 500)) return;
        UUID me = player.getUUID();
        String dim = player.level().dimension().identifier().toString();
        int x = player.getBlockX();
        int y = player.getBlockY();
        int z = player.getBlockZ();
        int max = PhoneServer.config().maxWaypoints;
        PhoneServer.then(PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM waypoints WHERE owner = ?")) {
                ps.setString(1, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // The count and insert are separate statements, so two saves racing on the DB
                    // thread could both pass the limit check.
                    if (rs.next() && rs.getInt(1) >= max) return false;
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO waypoints(owner, name, dim, x, y, z) VALUES (?,?,?,?,?,?)")) {
                ps.setString(1, me.toString());
                ps.setString(2, name);
                ps.setString(3, dim);
                ps.setInt(4, x);
                ps.setInt(5, y);
                ps.setInt(6, z);
                ps.executeUpdate();
            }
            return true;
        }), player, (p, ok) -> {
            if (!ok) p.sendOverlayMessage(Component.translatable("smartphone.map.error.too_many", max)
                    .withStyle(ChatFormatting.RED));
            sendMapData(p);
        });
    }

    public static void deleteWaypoint(ServerPlayer player, long id) {
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            // Only ever delete one's own waypoints, whatever the packet claims.
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM waypoints WHERE id = ? AND owner = ?")) {
                ps.setLong(1, id);
                ps.setString(2, me.toString());
                ps.executeUpdate();
            }
            return null;
        }), player, (p, v) -> sendMapData(p));
    }
}
