/*
 * Keeps a database table of CCTV cameras in step with the world and manages which players are
 * watching which camera. register() hooks server lifecycle, tick, connection and damage events. On
 * start, loadTickets re-adds keep-loaded tickets and recorder entries from the table. Placing,
 * renaming, changing mode or removing a camera updates the block entity, the recorder and the
 * table. To view a camera, view() checks permission and dimension and confirms the row
 * asynchronously. openView then adds a VIEW chunk ticket, stores a Session in the shared SESSIONS
 * map and recounts viewers. The tick renews those tickets and ends sessions that no longer
 * qualify.
 */
package nl.zendelia.cctv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.mixin.ChunkMapInvoker;
import nl.zendelia.network.S2C;
import nl.zendelia.server.Cooldowns;
import nl.zendelia.server.Perf;
import nl.zendelia.server.PhoneServer;

/**
 * Server-side CCTV: the camera registry, permissions, view sessions, chunk tickets and
 * broken cameras.
 */
public final class CctvService {

    /**
     * Static-only holder; never instantiated.
     */
    private CctvService() {}

    /** Keeps the chunks around an "always on" camera loaded; never times out. */
    public static final TicketType KEEP = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("smartphone", "cctv"), new TicketType(0L, 6));

    /** Tied to whoever is viewing: expires itself, refreshed per viewer while watching. */
    public static final TicketType VIEW = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("smartphone", "cctv_view"), new TicketType(60L, 6));

    /** @param level    the dimension of the camera
     *  @param eye      the camera's eye position
     *  @param chunk    the chunk the view ticket is attached to */
    public record Session(ServerLevel level, BlockPos camera, Vec3 eye, ChunkPos chunk) {}

    /**
     * One session per player UUID, so starting a new view replaces the old one. The per-camera
     * viewer counts are not stored separately: viewersChanged recomputes them by scanning this
     * map. The map is unsynchronized; callers reach it from event handlers passed through
     * server.execute and from tick callbacks.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    public static Session session(ServerPlayer p) {
        // Returns null when the player is not watching; the isEmpty check only skips the hash
        // lookup in the common case.
        return SESSIONS.isEmpty() ? null : SESSIONS.get(p.getUUID());
    }

    /** Radius of the view ticket around the camera, in chunks. */
    public static int viewRadius() {
        // Read from the config on every call, so a changed value applies to the next ticket added
        // or renewed.
        return SmartphoneConfig.get().cctvViewDistance;
    }

    /**
     * Set on SERVER_STARTED and cleared on SERVER_STOPPING; level(String) returns null while it is
     * null.
     */
    private static MinecraftServer server;
    /**
     * Counts only ticks that have at least one session, and drives the 10- and 20-tick cadences in
     * tick().
     */
    private static int tick;

    /**
     * Must be called once during initialisation, before the server starts; a second call would
     * register every handler twice.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            loadTickets();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            SESSIONS.clear();
            CctvRecorder.clear();
            server = null;
        });
        // Both ticks run at the end of every server tick, each wrapped by Perf.timed under its own
        // name.
        ServerTickEvents.END_SERVER_TICK.register(Perf.timed("cctv.view", CctvService::tick)::accept);
        ServerTickEvents.END_SERVER_TICK.register(Perf.timed("cctv.recorder", CctvRecorder::tick)::accept);

        // The work is scheduled onto the server via execute, because SESSIONS and block entities
        // are touched there.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> s.execute(() -> {
            // The camera's viewer count is recounted without the session, as stop does.
            Session left = SESSIONS.remove(h.getPlayer().getUUID());
            if (left != null) viewersChanged(left.level(), left.camera());
        }));
        // Tells a joining client at once whether it may view or manage, without waiting for a list
        // request.
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> s.execute(() -> sendAccess(h.getPlayer())));

        // Being hurt ends any view with a message. The handler always returns true, so damage
        // itself is never cancelled.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amt) -> {
            if (e instanceof ServerPlayer p && SESSIONS.containsKey(p.getUUID()))
                stop(p, "smartphone.cctv.end.damage", "Je werd geraakt!");
            return true;
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
            // stop returns early when there is no session; null key and fallback make it send
            // empty strings instead of a message.
            if (e instanceof ServerPlayer p) stop(p, null, null);
        });
    }

    /* =================================================================== */
    /* Server chunks: follow the registry                                  */
    /* =================================================================== */

    private static String dim(ServerLevel level) {
        // Produces the string stored in the dim column, such as "minecraft:overworld";
        // level(String) maps it back.
        return level.dimension().identifier().toString();
    }

    /**
     * Returns null when the server has not started, the string does not parse as an identifier, or
     * no such dimension is loaded.
     */
    private static ServerLevel level(String dimension) {
        if (server == null) return null;
        Identifier id = Identifier.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /** Adds or removes the keep-loaded ticket around the camera's chunk. */
    private static void keepLoaded(ServerLevel level, BlockPos pos, boolean on) {
        // A fixed radius of 2 chunks around the camera's chunk, independent of the configurable
        // view radius.
        ChunkPos c = ChunkPos.containing(pos);
        if (on) level.getChunkSource().addTicketWithRadius(KEEP, c, 2);
        else level.getChunkSource().removeTicketWithRadius(KEEP, c, 2);
    }

    /** Restores the keep-loaded tickets and recorder entries of all registered cameras
     *  when the server starts. */
    private static void loadTickets() {
        // Without a running database nothing is restored, so cameras get recorder entries only
        // when they are placed again.
        if (!PhoneServer.isRunning()) return;

        // The query runs on the database executor and copies each row into strings. That way the
        // ResultSet is closed before the callback on the server touches the world.
        PhoneServer.thenOnServer(PhoneServer.db().submit(c -> {
            List<String[]> rows = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT dim, x, y, z, mode FROM cctv_cameras");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(new String[] {rs.getString(1), rs.getString(2),
                        rs.getString(3), rs.getString(4), rs.getString(5)});
            }
            return rows;
        }), rows -> {
            int n = 0;
            int always = 0;
            for (String[] r : rows) {
                ServerLevel level = level(r[0]);
                if (level == null) continue; // dimension not present on this server
                BlockPos camPos = new BlockPos(Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]));
                // The mode column holds 1 for always on; any other value, including null, means
                // motion detection.
                boolean isAlways = "1".equals(r[4]);
                if (isAlways) {
                    keepLoaded(level, camPos, true);
                    always++;
                }
                CctvRecorder.add(level, camPos, isAlways); // every camera is registered, with its mode
                n++;
            }
            // Rows skipped for a missing dimension are not counted. For example, 5 loaded rows
            // with 2 in mode 1 log "5 camera(s), 2 always on, 3 on motion detection".
            ZendeLia.LOGGER.info("CCTV: {} camera(s), {} always on, {} on motion detection", n, always, n - always);
        });
    }

    /** A camera is placed: registers it with the configured default mode. "always" cameras
     *  keep their chunks loaded. */
    public static void cameraPlaced(ServerLevel level, CctvCameraBlockEntity cam) {
        // Compared case-insensitively. Any value other than "always" falls back to motion
        // detection.
        boolean always = "always".equalsIgnoreCase(SmartphoneConfig.get().cctvDefaultMode);
        if (always) keepLoaded(level, cam.getBlockPos(), true);
        // The recorder entry must exist before upsert, because upsert reads the mode back from
        // CctvRecorder.isAlways.
        CctvRecorder.add(level, cam.getBlockPos(), always);
        upsert(level, cam);
    }

    /**
     * All values are read from the block entity and recorder on the calling thread before
     * submitting. The database task therefore only sees plain values, and the mode persisted is
     * whatever the recorder currently holds.
     */
    static void upsert(ServerLevel level, CctvCameraBlockEntity cam) {
        if (!PhoneServer.isRunning()) return;
        String d = dim(level);
        String name = cam.name();
        // A missing owner is stored as an empty string rather than SQL NULL.
        String owner = cam.owner() == null ? "" : cam.owner().toString();
        BlockPos p = cam.getBlockPos();
        int mode = CctvRecorder.isAlways(level, p) ? 1 : 0;

        // Fire-and-forget: the update count is returned to the executor but nobody waits for it.
        PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO cctv_cameras(dim, x, y, z, name, owner, mode) VALUES (?,?,?,?,?,?,?)")) {
                ps.setInt(7, mode);
                ps.setString(1, d);
                ps.setInt(2, p.getX());
                ps.setInt(3, p.getY());
                ps.setInt(4, p.getZ());
                ps.setString(5, name);
                ps.setString(6, owner);
                return ps.executeUpdate();
            }
        });
    }

    static void cameraRemoved(ServerLevel level, BlockPos pos) {
        // Mode is checked before remove, since removing the recorder entry loses whether a
        // keep-loaded ticket was added.
        if (CctvRecorder.isAlways(level, pos)) keepLoaded(level, pos, false);
        CctvRecorder.remove(level, pos);

        // Iterates over a copy because stop removes entries from SESSIONS; the level is matched by
        // identity.
        for (Map.Entry<UUID, Session> e : new ArrayList<>(SESSIONS.entrySet())) {
            if (e.getValue().camera().equals(pos) && e.getValue().level() == level) {
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) stop(p, "smartphone.cctv.end.broken", "De camera is kapotgemaakt!");
            }
        }
        // The world-side cleanup above still happens without a database; only the row deletion is
        // skipped.
        if (!PhoneServer.isRunning()) return;
        String d = dim(level);
        PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM cctv_cameras WHERE dim = ? AND x = ? AND y = ? AND z = ?")) {
                ps.setString(1, d);
                ps.setInt(2, pos.getX());
                ps.setInt(3, pos.getY());
                ps.setInt(4, pos.getZ());
                return ps.executeUpdate();
            }
        });
    }

    /* =================================================================== */
    /* What may they, and what can they see                                */
    /* =================================================================== */

    public static void sendAccess(ServerPlayer p) {
        // Sends both flags in one packet; the client receives them on join, on every list request
        // and on a denied view.
        ServerPlayNetworking.send(p, new S2C.CctvAccess(CctvPerms.canView(p), CctvPerms.canManage(p)));
    }

    /** Sends the registered cameras with their online state, viewer counts and
     *  recorder activity. */
    public static void sendList(ServerPlayer p) {
        // Access is sent first so the client learns its rights even when the list itself is
        // withheld.
        sendAccess(p);
        if (!CctvPerms.canView(p) || !PhoneServer.isRunning()) return;
        // Used to flag cameras in the viewer's current dimension, since view() refuses the others.
        String myDim = dim(p.level());

        PhoneServer.then(PhoneServer.db().submit(c -> {
            List<String[]> rows = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT dim, x, y, z, name, mode FROM cctv_cameras ORDER BY name, x");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(new String[] {rs.getString(1), rs.getString(2),
                        rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)});
            }
            return rows;
        }), p, (player, rows) -> {
            List<S2C.CctvCamera> out = new ArrayList<>();
            for (String[] r : rows) {
                BlockPos pos = new BlockPos(Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3]));
                ServerLevel level = level(r[0]);
                // getChunkNow does not load chunks, so a camera counts as online only if its chunk
                // is already loaded and still holds a camera block entity. Shifting by 4 turns
                // block into chunk coordinates, for example x = -17 gives chunk -2.
                boolean online = level != null // unknown dimension: shown as offline
                        && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                        && level.getBlockEntity(pos) instanceof CctvCameraBlockEntity;
                int viewers = 0;
                // The block entity is looked up again only to bind it as cam and read its viewer
                // count.
                if (online && level.getBlockEntity(pos) instanceof CctvCameraBlockEntity cam) viewers = cam.viewers();
                // A blank or missing name becomes the coordinates, for example "Camera 10, 64,
                // -3".
                String name = r[4] == null || r[4].isBlank() ? "Camera " + r[1] + ", " + r[2] + ", " + r[3] : r[4];
                // Recorder activity is reported only for online cameras; offline ones always show
                // inactive.
                boolean active = online && CctvRecorder.isActive(level, pos);
                out.add(new S2C.CctvCamera(r[0], pos, name, online, viewers, r[0].equals(myDim), "1".equals(r[5]), active));
            }
            ServerPlayNetworking.send(player, new S2C.CctvCameras(out));
        });
    }

    /* =================================================================== */
    /* Management                                                          */
    /* =================================================================== */

    public static void rename(ServerPlayer p, String dimension, BlockPos pos, String name) {
        // Denied requests are dropped silently, with no reply to the client.
        if (!CctvPerms.canManage(p)) return;
        ServerLevel level = level(dimension);
        if (level == null) return;

        // Load the chunk first: an unloaded chunk has no block entity on the server.
        level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (!(level.getBlockEntity(pos) instanceof CctvCameraBlockEntity cam)) return;
        // The name goes to the block entity first; upsert then persists it together with the
        // current mode.
        cam.setName(name);
        upsert(level, cam);
        // Only the requesting player gets the refreshed list.
        sendList(p);
    }

    /** Toggles "always on" vs motion detection, which also decides whether the camera's
     *  chunks are kept loaded. Rate-limited per player. */
    public static void setMode(ServerPlayer p, String dimension, BlockPos pos, boolean always) {
        // A database is required, because the block entity holds no mode and the table is updated
        // first.
        if (!CctvPerms.canManage(p) || !PhoneServer.isRunning()) return;
        // At most one mode change per 300 ms per player; extra requests are silently
        // ignored.
        if (!Cooldowns.tryUse(p.getUUID(), "cctv_mode", 300L)) return;
        ServerLevel level = level(dimension);
        if (level == null) return;
        // Copied to an immutable position because it is captured by the asynchronous callback
        // below.
        BlockPos at = pos.immutable();

        PhoneServer.then(PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement("UPDATE cctv_cameras SET mode = ? WHERE dim = ? AND x = ? AND y = ? AND z = ?")) {
                ps.setInt(1, always ? 1 : 0);
                ps.setString(2, dimension);
                ps.setInt(3, at.getX());
                ps.setInt(4, at.getY());
                ps.setInt(5, at.getZ());
                return ps.executeUpdate();
            }
        }), p, (player, changed) -> {
            // Zero updated rows means the camera is not registered, so the world is left
            // unchanged.
            if (changed == 0) return;
            // The old mode is read before add overwrites it. A ticket is thus added or removed
            // only on a real transition, and repeating the same mode leaves tickets alone.
            boolean was = CctvRecorder.isAlways(level, at);
            CctvRecorder.add(level, at, always);
            if (always && !was) keepLoaded(level, at, true);
            if (!always && was) keepLoaded(level, at, false);
            sendList(player);
        });
    }

    /* =================================================================== */
    /* Viewing                                                             */
    /* =================================================================== */

    /** The camera's eye position: the centre of its block. */
    private static Vec3 eye(CctvCameraBlockEntity cam) {
        // For a camera at (10, 64, -3) this gives (10.5, 64.5, -2.5).
        return Vec3.atCenterOf(cam.getBlockPos());
    }

    public static void view(ServerPlayer p, String dimension, BlockPos pos) {
        // A denied view resends the access flags so the client can correct its interface.
        if (!CctvPerms.canView(p)) { sendAccess(p); return; }
        ServerLevel level = level(dimension);
        // An unknown dimension gets the same other-dimension message as a real one elsewhere.
        if (level == null || level != p.level()) {
            notify(p, "smartphone.cctv.other_dim", "Deze camera staat in een andere dimensie.");
            return;
        }
        // Without the database the request is dropped with no reply.
        if (!PhoneServer.isRunning()) return;
        String d = dim(level);
        BlockPos at = pos.immutable();

        // only registered cameras are opened: their chunks are loaded, any other position is not
        PhoneServer.then(PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM cctv_cameras WHERE dim = ? AND x = ? AND y = ? AND z = ?")) {
                ps.setString(1, d);
                ps.setInt(2, at.getX());
                ps.setInt(3, at.getY());
                ps.setInt(4, at.getZ());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        }), p, (player, known) -> {
            // The player may have changed dimension while the query ran, so the check is repeated
            // in the callback.
            if (level != player.level()) return;
            if (!known) {
                notify(player, "smartphone.cctv.gone", "Deze camera bestaat niet meer.");
                return;
            }
            openView(player, level, at);
        });
    }

    /**
     * Assumes the camera is registered and in the player's dimension; view() checks both before
     * calling.
     */
    private static void openView(ServerPlayer p, ServerLevel level, BlockPos pos) {
        // load the chunk before reading the block entity; the ticket keeps it loaded while watching
        level.getChunkSource().addTicketWithRadius(VIEW, ChunkPos.containing(pos), viewRadius());
        // The ticket is added before the chunk is loaded so that it stays loaded. If the camera
        // turns out missing, the ticket is left to expire by its own timeout.
        level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (!(level.getBlockEntity(pos) instanceof CctvCameraBlockEntity cam)) {
            notify(p, "smartphone.cctv.gone", "Deze camera bestaat niet meer.");
            // A registered row without a block entity is stale, so it is deleted along with
            // recorder state.
            cameraRemoved(level, pos);
            return;
        }
        // When switching cameras, the old camera is recounted after the put so it no longer
        // includes this player. Moving from A to B lowers A by one and raises B by one.
        Session old = SESSIONS.get(p.getUUID());
        Session s = new Session(level, pos.immutable(), eye(cam), ChunkPos.containing(pos));
        SESSIONS.put(p.getUUID(), s);
        if (old != null) viewersChanged(old.level(), old.camera());
        viewersChanged(level, pos);

        // refresh which chunks are tracked for the player now that the view moved
        retrack(p);
        // Sent last, after the session exists and tracking has been refreshed.
        ServerPlayNetworking.send(p, new S2C.CctvViewStart(pos, cam.displayName(), CctvPerms.canManage(p)));
    }

    /**
     * Returns without sending anything when there is no session, so handlers may call it
     * unconditionally. Null key or fallback are sent as empty strings.
     */
    public static void stop(ServerPlayer p, String key, String fallback) {
        Session s = SESSIONS.remove(p.getUUID());
        if (s == null) return;
        viewersChanged(s.level(), s.camera());
        retrack(p);
        // Viewer counts and tracking are updated before the end packet goes out.
        ServerPlayNetworking.send(p, new S2C.CctvViewEnd(key == null ? "" : key, fallback == null ? "" : fallback));
    }

    /**
     * First recomputes the player's chunk tracking through the mixin invoker, then lets the chunk
     * map handle the player's position as a move.
     */
    private static void retrack(ServerPlayer p) {
        ChunkMap chunkMap = p.level().getChunkSource().chunkMap;
        ((ChunkMapInvoker) chunkMap).smartphone$updateChunkTracking(p);
        chunkMap.move(p);
    }

    /**
     * Counts matching sessions by level identity and position. The count is written only if the
     * camera's chunk is already loaded, so a recount never loads a chunk.
     */
    private static void viewersChanged(ServerLevel level, BlockPos pos) {
        int n = 0;
        for (Session s : SESSIONS.values()) {
            if (s.level() == level && s.camera().equals(pos)) n++;
        }
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                && level.getBlockEntity(pos) instanceof CctvCameraBlockEntity cam) {
            cam.setViewers(n);
        }
    }

    /** Sends the recording of the camera being viewed. */
    public static void sendRecording(ServerPlayer p) {
        // Only the viewer's own session camera can be exported; the request carries no position.
        Session s = SESSIONS.get(p.getUUID());
        if (s == null || !CctvPerms.canView(p)) return;
        byte[] data = CctvRecorder.export(s.level(), s.camera(), p.level().registryAccess());
        // A null export means the recorder holds nothing for this camera yet.
        if (data == null) {
            notify(p, "smartphone.cctv.no_recording", "Deze camera heeft nog niets opgenomen.");
            return;
        }
        ServerPlayNetworking.send(p, new S2C.CctvRecording(s.camera(), data));
    }

    /** Writes the viewer's aim into the camera being viewed; managers only. */
    public static void rotate(ServerPlayer p, float yaw, float pitch) {
        Session s = SESSIONS.get(p.getUUID());
        // Non-managers are ignored silently, so their aim never changes the camera.
        if (s == null || !CctvPerms.canManage(p)) return;
        if (s.level().getBlockEntity(s.camera()) instanceof CctvCameraBlockEntity cam) cam.setView(yaw, pitch);
    }

    private static void notify(ServerPlayer p, String key, String fallback) {
        // Every notice is titled with the CCTV app name; the body is translated with the given
        // fallback.
        ServerPlayNetworking.send(p, new S2C.Notify("cctv",
                Component.translatableWithFallback("smartphone.app.cctv", "CCTV"),
                Component.translatableWithFallback(key, fallback)));
    }

    /* =================================================================== */
    /* Ticking                                                             */
    /* =================================================================== */

    private static void tick(MinecraftServer s) {
        // The counter stops while nobody watches, so the cadences restart relative to the first
        // active tick.
        if (SESSIONS.isEmpty()) return;
        tick++;

        // keep the viewers' chunk tracking up to date
        if (tick % 10 == 0) {
            for (UUID id : new ArrayList<>(SESSIONS.keySet())) {
                ServerPlayer p = s.getPlayerList().getPlayer(id);
                if (p != null) p.level().getChunkSource().chunkMap.move(p);
            }
        }

        // The rest runs every 20 ticks, renewing VIEW tickets well within their 60-tick lifetime.
        if (tick % 20 != 0) return;
        for (Map.Entry<UUID, Session> e : new ArrayList<>(SESSIONS.entrySet())) {
            ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
            Session ses = e.getValue();
            // A viewer no longer on the player list is dropped, and the camera's count is
            // recomputed without them.
            if (p == null) { SESSIONS.remove(e.getKey()); viewersChanged(ses.level(), ses.camera()); continue; }

            // refresh the view ticket and check the camera still exists
            if (p.level() == ses.level() && PhoneServer.hasPhone(p) && CctvPerms.canView(p)) {
                ses.level().getChunkSource().addTicketWithRadius(VIEW, ses.chunk(), viewRadius());

                // The VIEW ticket keeps the chunk loaded, so a missing block entity here means the
                // camera is gone.
                if (!(ses.level().getBlockEntity(ses.camera()) instanceof CctvCameraBlockEntity)) {
                    stop(p, "smartphone.cctv.end.broken", "De camera is kapotgemaakt!");
                }
                continue;
            }
            // other dimension, no phone or no permission: end without a message
            stop(p, null, null);
        }
    }

    /** Shows a red overlay message to the player. */
    static void message(ServerPlayer p, String key, String fallback) {
        // Unlike notify, this appears as a red overlay line instead of a phone notification.
        p.sendOverlayMessage(Component.translatableWithFallback(key, fallback).withStyle(ChatFormatting.RED));
    }
}
