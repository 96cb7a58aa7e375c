/*
 * Checks uploaded photos as real JPEGs within size limits, stores them in the photos table, and
 * sends gallery lists and photo bytes to the player. upload inserts the photo and trims the
 * owner's rows inside one transaction, then refreshes the gallery with the new id marked as just
 * taken. gallery can delete one of the player's photos first, then reads photo ids and, on the
 * same connection, the video list from VideoService; both are returned as one Object array and
 * cast back on the server thread. request sends a photo's bytes only to its owner or to someone in
 * a conversation where it was sent.
 */
package nl.zendelia.server;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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
import nl.zendelia.network.S2C;

/**
 * Photo gallery. Photos are stored in the database as validated JPEGs.
 */
public final class PhotoService {
    /**
     * Upper bounds in pixels for both sides of an accepted photo.
     */
    public static final int MAX_WIDTH = 320;
    public static final int MAX_HEIGHT = 320;

    private PhotoService() {}

    /** Checks the JPEG header, then fully decodes the image within the size limits. */
    static boolean isValidJpeg(byte[] data) {
        // Rejects null, anything shorter than the two-byte marker check needs plus two bytes, and
        // anything larger than the network limit, before any decoding.
        if (data == null || data.length < 4 || data.length > C2S.MAX_PHOTO_BYTES) return false;
        // A JPEG must start with the start-of-image marker bytes FF D8.
        if ((data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return false;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return false;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                // The size comes from the header, so oversized images are rejected before the
                // costly full decode below.
                if (w <= 0 || h <= 0 || w > MAX_WIDTH || h > MAX_HEIGHT) return false;
                // Forces the whole decode so corrupted streams are rejected.
                return reader.read(0) != null;
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            // Any decoder exception, including one from a truncated stream, counts as invalid.
            return false;
        }
    }

    public static void upload(ServerPlayer player, byte[] jpeg) {
        // At most one upload attempt per player every 2500 ms; extra attempts are dropped without
        // a reply.
        if (!Cooldowns.tryUse(player.getUUID(), "photo", 2500)) return;
        if (!isValidJpeg(jpeg)) {
            ZendeLia.LOGGER.warn("Rejected an invalid photo from {}", player.getName().getString());
            return;
        }
        UUID me = player.getUUID();
        // The limit is read on the calling thread, before the job is queued on the database.
        int max = PhoneServer.config().maxPhotosPerPlayer;
        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            long id;
            try (PreparedStatement ps = tx.prepareStatement("INSERT INTO photos(owner, data, ts) VALUES (?,?,?)")) {
                ps.setString(1, me.toString());
                ps.setBytes(2, jpeg);
                ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            }
            // With SQLite, last_insert_rowid gives the id of the row this connection just
            // inserted, which is the new photo.
            try (PreparedStatement ps = tx.prepareStatement("SELECT last_insert_rowid()");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getLong(1);
            }
            // Keeps the owner's max newest ids: with max 3 and ids 5 to 9, the subquery yields 9,
            // 8 and 7, so 5 and 6 are deleted.
            try (PreparedStatement ps = tx.prepareStatement("""
                    DELETE FROM photos WHERE owner = ?1 AND id NOT IN
                        (SELECT id FROM photos WHERE owner = ?1 ORDER BY id DESC LIMIT ?2)""")) {
                ps.setString(1, me.toString());
                ps.setInt(2, max);
                ps.executeUpdate();
            }
            return id;
        }), player, (p, id) -> gallery(p, 0, id));
    }

    /**
     * A deleteId of 0 deletes nothing and only resends the gallery.
     */
    public static void gallery(ServerPlayer player, long deleteId) {
        gallery(player, deleteId, 0);
    }

    private static void gallery(ServerPlayer player, long deleteId, long justTaken) {
        // A justTaken or justRecorded value of 0 marks no item as new.
        gallery(player, deleteId, justTaken, 0);
    }

    static void gallery(ServerPlayer player, long deleteId, long justTaken, long justRecorded) {
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            if (deleteId > 0) {
                // The owner condition means a player can only delete their own photos, whatever id
                // they send.
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM photos WHERE id = ? AND owner = ?")) {
                    ps.setLong(1, deleteId);
                    ps.setString(2, me.toString());
                    ps.executeUpdate();
                }
            }
            List<Long> ids = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT id FROM photos WHERE owner = ? ORDER BY id DESC")) {
                ps.setString(1, me.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) ids.add(rs.getLong(1));
                }
            }
            // The lambda can return only one value, so both lists travel in an Object array: photo
            // ids at index 0 and video entries at index 1.
            return new Object[]{ids, VideoService.list(c, me)};
        }), player, (p, r) -> ServerPlayNetworking.send(p,
                new S2C.GalleryData(castIds(r[0]), justTaken, castVideos(r[1]), justRecorded)));
    }

    @SuppressWarnings("unchecked")
    private static List<Long> castIds(Object o) {
        // Safe in practice only because index 0 of that array is always built as a List of Long.
        return (List<Long>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<S2C.VideoEntry> castVideos(Object o) {
        return (List<S2C.VideoEntry>) o;
    }

    public static void request(ServerPlayer player, long id) {
        // The cooldown key contains the id, so requests for different photos are throttled apart,
        // each at most once per second.
        if (!Cooldowns.tryUse(player.getUUID(), "photo_req_" + id, 1000)) return;
        UUID me = player.getUUID();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            // A null result leads to no reply, so an unknown id and a forbidden one look the same
            // to the client.
            if (!canSee(c, me, id)) return null;
            // Filtering by id alone is enough here, because canSee has already checked access.
            try (PreparedStatement ps = c.prepareStatement("SELECT data FROM photos WHERE id = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
        }), player, (p, data) -> {
            if (data != null) ServerPlayNetworking.send(p, new S2C.PhotoData(id, data));
        });
    }

    static boolean ownsPhoto(Connection c, UUID owner, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM photos WHERE id = ? AND owner = ?")) {
            ps.setLong(1, id);
            ps.setString(2, owner.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Besides owners, a player may see a photo attached to a direct message they sent or received
     * (group_id 0) or to a message in a group they belong to.
     */
    private static boolean canSee(Connection c, UUID me, long id) throws SQLException {
        if (ownsPhoto(c, me, id)) return true;
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT 1 FROM messages m WHERE m.photo_id = ?1 AND (
                    (m.group_id = 0 AND (m.sender = ?2 OR m.recipient = ?2))
                    OR (m.group_id > 0 AND EXISTS
                        (SELECT 1 FROM group_members g WHERE g.group_id = m.group_id AND g.uuid = ?2)))
                LIMIT 1""")) {
            ps.setLong(1, id);
            ps.setString(2, me.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
