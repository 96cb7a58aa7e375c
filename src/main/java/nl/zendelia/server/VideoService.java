/*
 * Checks, stores and serves short videos kept in a binary container: a header of five big-endian
 * ints (a fixed magic value, width, height, fps and frame count) followed by each frame as a
 * 4-byte length and JPEG bytes. upload parses the data inside the database transaction, stores it
 * with its first frame as the thumbnail, trims the owner's videos to the configured maximum, and
 * then resends the gallery through PhotoService with the new id as just recorded. request serves
 * full data or the thumbnail after an access check. share sends an "id|frames|fps" string to
 * MessageService, and canSee later matches messages whose data starts with that id.
 */
package nl.zendelia.server;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import nl.zendelia.ZendeLia;
import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;

/**
 * Short videos, stored in the server's database. A video is a fixed header
 * followed by length-prefixed JPEG frames.
 */
public final class VideoService {
    /**
     * Upper limits on frame count and on either side in pixels.
     */
    public static final int MAX_FRAMES = 200;
    public static final int MAX_SIDE = 320;

    private VideoService() {}

    /**
     * Result of parse; firstFrame doubles as the stored thumbnail.
     */
    record Info(int width, int height, int fps, int frames, byte[] firstFrame) {}

    /** Walks the container and checks its first frame's size; null if invalid. */
    static Info parse(byte[] data) {
        // 24 bytes is the 20-byte header plus one 4-byte frame length; ByteBuffer reads big-endian
        // by default.
        if (data == null || data.length < 24 || data.length > C2S.MAX_VIDEO_BYTES) return null;
        ByteBuffer b = ByteBuffer.wrap(data);
        // The first int must equal the fixed magic value, or the data is not this container.
        if (b.getInt() != 0x53505631) return null;
        int w = b.getInt();
        int h = b.getInt();
        int fps = b.getInt();
        int n = b.getInt();
        if (w < 16 || h < 16 || w > MAX_SIDE || h > MAX_SIDE) return null;
        // Accepts 1 to 20 fps and 1 to MAX_FRAMES frames; sides were checked above to lie between
        // 16 and MAX_SIDE.
        if (fps < 1 || fps > 20 || n < 1 || n > MAX_FRAMES) return null;
        byte[] first = null;
        for (int i = 0; i < n; i++) {
            if (b.remaining() < 4) return null;
            int len = b.getInt();
            // A length of at least 4 that fits in what remains guarantees the two marker bytes
            // read below are in bounds.
            if (len < 4 || len > b.remaining()) return null;
            int at = b.position();
            // Every frame must start with the JPEG marker FF D8, but only the first frame is ever
            // decoded.
            if ((data[at] & 0xFF) != 0xFF || (data[at + 1] & 0xFF) != 0xD8) return null;
            if (i == 0) first = Arrays.copyOfRange(data, at, at + len);
            b.position(at + len);
        }
        // No trailing bytes are allowed: one frame of 100 bytes makes a video of exactly 20 + 4 +
        // 100 = 124 bytes.
        if (b.hasRemaining()) return null;
        // The first frame must have the declared size.
        if (!jpegSizeOk(first, w, h)) return null;
        return new Info(w, h, fps, n, first);
    }

    /**
     * Reads only the header's width and height, with no full decode as in PhotoService; any
     * failure gives false.
     */
    private static boolean jpegSizeOk(byte[] jpeg, int w, int h) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return false;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return reader.getWidth(0) == w && reader.getHeight(0) == h;
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static void upload(ServerPlayer player, byte[] data) {
        // At most one upload attempt per player every 5000 ms.
        if (!Cooldowns.tryUse(player.getUUID(), "video", 5000)) return;
        int max = PhoneServer.config().maxVideosPerPlayer;
        // A configured maximum of 0 or less turns video uploads off entirely.
        if (max <= 0) return;
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            // Parsing runs inside the database job, not on the thread that received the upload.
            Info info = parse(data);
            if (info == null) {
                ZendeLia.LOGGER.warn("Rejected an invalid video from {}", me);
                // An invalid video still completes with 0, so the gallery is resent with no video
                // marked as new.
                return 0L;
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO videos(owner, data, thumb, frames, fps, ts) VALUES (?,?,?,?,?,?)")) {
                ps.setString(1, me.toString());
                ps.setBytes(2, data);
                ps.setBytes(3, info.firstFrame());
                ps.setInt(4, info.frames());
                ps.setInt(5, info.fps());
                ps.setLong(6, System.currentTimeMillis());
                ps.executeUpdate();
            }
            long id;
            // SQLite's last_insert_rowid gives the id of the row this connection just inserted.
            try (PreparedStatement ps = tx.prepareStatement("SELECT last_insert_rowid()");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getLong(1);
            }
            // Keeps only the newest videos of this owner, up to the configured maximum.
            try (PreparedStatement ps = tx.prepareStatement("""
                    DELETE FROM videos WHERE owner = ?1 AND id NOT IN
                        (SELECT id FROM videos WHERE owner = ?1 ORDER BY id DESC LIMIT ?2)""")) {
                ps.setString(1, me.toString());
                ps.setInt(2, max);
                ps.executeUpdate();
            }
            // The new row has the highest id, so with max 1 or more it survives the trim.
            return id;
        }), player, (p, id) -> PhotoService.gallery(p, 0, 0, id));
    }

    /** Id, frame count and fps of the owner's videos, newest first. */
    static List<S2C.VideoEntry> list(Connection c, UUID owner) throws SQLException {
        // Uses the caller's connection, so it runs inside the caller's database job instead of
        // queuing one of its own.
        List<S2C.VideoEntry> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, frames, fps FROM videos WHERE owner = ? ORDER BY id DESC")) {
            ps.setString(1, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new S2C.VideoEntry(rs.getLong(1), rs.getInt(2), rs.getInt(3)));
            }
        }
        return out;
    }

    public static void delete(ServerPlayer player, long id) {
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            // The owner condition keeps players from deleting other people's videos.
            try (PreparedStatement ps = tx.prepareStatement("DELETE FROM videos WHERE id = ? AND owner = ?")) {
                ps.setLong(1, id);
                ps.setString(2, me.toString());
                ps.executeUpdate();
            }
            return null;
        }), player, (p, x) -> PhotoService.gallery(p, 0));
    }

    public static void request(ServerPlayer player, long id, boolean thumb) {
        // The key joins id and thumb, for example video_req_7true, so thumbnail and full-data
        // requests are throttled apart.
        if (!Cooldowns.tryUse(player.getUUID(), "video_req_" + id + thumb, 1000)) return;
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            if (!canSee(c, me, id)) return null;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + (thumb ? "thumb" : "data") + " FROM videos WHERE id = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
        }), player, (p, data) -> {
            if (data != null) ServerPlayNetworking.send(p, new S2C.VideoData(id, thumb, data));
        });
    }

    /** Shares a video the player owns into a conversation. */
    public static void share(ServerPlayer player, Conv conv, long id) {
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            // Only the owner's video matches; the result looks like "12|40|10" for id 12 with 40
            // frames at 10 fps.
            try (PreparedStatement ps = c.prepareStatement("SELECT frames, fps FROM videos WHERE id = ? AND owner = ?")) {
                ps.setLong(1, id);
                ps.setString(2, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? id + "|" + rs.getInt(1) + "|" + rs.getInt(2) : null;
                }
            }
        }), player, (p, data) -> {
            // Nothing is shared when the player does not own the video.
            if (data != null) MessageService.shareVideo(p, conv, data);
        });
    }

    private static boolean canSee(Connection c, UUID me, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM videos WHERE id = ? AND owner = ?")) {
            ps.setLong(1, id);
            ps.setString(2, me.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return true;
            }
        }
        // Otherwise the video must have been shared in a conversation the
        // player is part of. Video message data starts with the id.
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT 1 FROM messages m WHERE m.kind = 3 AND m.data LIKE ?1 AND (
                    (m.group_id = 0 AND (m.sender = ?2 OR m.recipient = ?2))
                    OR (m.group_id > 0 AND EXISTS
                        (SELECT 1 FROM group_members g WHERE g.group_id = m.group_id AND g.uuid = ?2)))
                LIMIT 1""")) {
            // For id 12 the pattern is "12|%", which matches data starting "12|" but not "120|".
            ps.setString(1, id + "|%");
            ps.setString(2, me.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
