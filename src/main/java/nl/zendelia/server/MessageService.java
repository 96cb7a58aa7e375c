/*
 * Serves the phone's chat features: contact lists, one-to-one and group threads, message and card
 * sending, typing indicators and group membership. Each public entry point runs its reads and
 * writes as one database job through PhoneServer.db(), either submit or transaction, and hands the
 * result to a PhoneServer.then callback. Only that callback sends packets, notifications or
 * refreshes, so rejected requests, which come back as null or a negative sentinel, reach no other
 * player. Direct messages are stored with group_id 0 and a recipient, group messages with the
 * group id and an empty recipient. Direct read state lives in messages.is_read, group read state
 * in group_members.last_read.
 */
package nl.zendelia.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;

/**
 * Chat in all its forms: 1:1, group management, receipts/read state, and a one-off "share my
 * location" card built from the sender's position. Validation and writes happen inside one
 * database transaction; only then are the network and other players touched.
 */
public final class MessageService {
    private MessageService() {}

    /**
     * The most recent messages loaded when a thread opens, for both direct and group threads.
     */
    private static final int THREAD_LIMIT = 60;
    /**
     * Cap on how many groups one player may belong to, checked only when that player creates a new
     * group.
     */
    private static final int MAX_GROUPS_PER_PLAYER = 20;

    /**
     * One account row for the contact list; unread counts only that contact's unread direct
     * messages to the caller.
     */
    private record ContactRow(UUID uuid, String name, int unread, boolean friend) {}
    /**
     * Bundles both query results so contacts and groups come back from a single database submit.
     */
    private record ContactsResult(List<ContactRow> contacts, List<S2C.GroupEntry> groups) {}

    public static void sendContacts(ServerPlayer player) {
        UUID me = player.getUUID();
        // Both queries run in one submitted job; online status is filled in inside the callback
        // instead, since it is not stored.
        PhoneServer.then(PhoneServer.db().submit(c -> new ContactsResult(contacts(c, me), groups(c, me))),
                player, (p, r) -> {
                    // Sort order: contacts with unread messages first (false sorts before true for
                    // unread == 0), then online before offline, then name ignoring case, so an
                    // unread offline contact still ranks above a read online one.
                    List<S2C.ContactEntry> entries = r.contacts().stream()
                            .map(x -> new S2C.ContactEntry(x.uuid(), x.name(),
                                    PhoneServer.online(x.uuid()) != null, x.unread(), x.friend()))
                            .sorted(Comparator.comparing((S2C.ContactEntry x) -> x.unread() == 0)
                                    .thenComparing(x -> !x.online())
                                    .thenComparing(x -> x.name().toLowerCase(Locale.ROOT)))
                            .toList();
                    ServerPlayNetworking.send(p, new S2C.Contacts(entries, r.groups()));
                });
    }

    /**
     * Builds the caller's contact rows from three queries: unread counts per sender, the caller's
     * friend set, and up to 500 other accounts by most recent last_seen.
     */
    private static List<ContactRow> contacts(Connection c, UUID me) throws SQLException {
        Map<String, Integer> unread = new HashMap<>();
        // Counts only unread direct messages; only direct messages carry group_id 0, so group
        // traffic never inflates a contact's badge.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT sender, COUNT(*) FROM messages WHERE recipient = ? AND group_id = 0 AND is_read = 0 GROUP BY sender")) {
            ps.setString(1, me.toString());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) unread.put(rs.getString(1), rs.getInt(2));
            }
        }
        // Friendship is looked up one way only, as rows where the caller is owner.
        Set<String> friends = new HashSet<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT friend FROM friends WHERE owner = ?")) {
            ps.setString(1, me.toString());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) friends.add(rs.getString(1));
            }
        }
        List<ContactRow> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, name FROM accounts WHERE uuid <> ? ORDER BY last_seen DESC LIMIT 500")) {
            ps.setString(1, me.toString());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString(1);
                    UUID u = PhoneDatabase.uuid(id);
                    // Rows whose stored id PhoneDatabase.uuid turns into null are left out of the
                    // list.
                    if (u == null) continue;
                    out.add(new ContactRow(u, rs.getString(2), unread.getOrDefault(id, 0), friends.contains(id)));
                }
            }
        }
        return out;
    }

    /**
     * Lists the caller's groups, most recently active first: column 5 is the newest message id in
     * the group, or 0 for an empty group, so empty groups sort last.
     */
    private static List<S2C.GroupEntry> groups(Connection c, UUID me) throws SQLException {
        List<S2C.GroupEntry> out = new ArrayList<>();
        // The numbered ?1 parameter is used twice, so one setString binds both the membership join
        // and the sender exclusion. Unread means messages past the caller's last_read that someone
        // else sent.
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT g.id, g.name,
                       (SELECT COUNT(*) FROM group_members x WHERE x.group_id = g.id),
                       (SELECT COUNT(*) FROM messages m WHERE m.group_id = g.id AND m.id > gm.last_read AND m.sender <> ?1),
                       (SELECT COALESCE(MAX(m.id), 0) FROM messages m WHERE m.group_id = g.id)
                FROM chat_groups g JOIN group_members gm ON gm.group_id = g.id AND gm.uuid = ?1
                ORDER BY 5 DESC""")) {
            ps.setString(1, me.toString());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new S2C.GroupEntry(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getInt(4)));
                }
            }
        }
        return out;
    }

    /**
     * True when a membership row exists; checked first by every group operation before it reads or
     * changes anything.
     */
    static boolean isMember(Connection c, long group, UUID uuid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM group_members WHERE group_id = ? AND uuid = ?")) {
            ps.setLong(1, group); ps.setString(2, uuid.toString());
            try (var rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    /**
     * Returns a mutable ArrayList, which store relies on when it removes the sender from the list;
     * ids that PhoneDatabase.uuid turns into null are dropped.
     */
    static List<UUID> members(Connection c, long group) throws SQLException {
        List<UUID> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT uuid FROM group_members WHERE group_id = ?")) {
            ps.setLong(1, group);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID u = PhoneDatabase.uuid(rs.getString(1));
                    if (u != null) out.add(u);
                }
            }
        }
        return out;
    }

    /**
     * Null when no group with that id exists.
     */
    private static String groupName(Connection c, long group) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT name FROM chat_groups WHERE id = ?")) {
            ps.setLong(1, group);
            try (var rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        }
    }

    // --- opening a thread ----------------------------------------------------

    private record ThreadResult(String title, List<UUID> members, List<String> memberNames,
                                List<S2C.MessageEntry> messages, int markedRead) {}

    /**
     * Loads a thread and marks it read, then sends it to the player. Self-conversations are
     * refused before any database work, and a null result, meaning an unknown partner or a
     * non-member, sends nothing.
     */
    public static void openThread(ServerPlayer player, Conv conv) {
        UUID me = player.getUUID();
        if (!conv.isGroup() && conv.player().equals(me)) return;
        PhoneDatabase db = PhoneServer.db();
        PhoneServer.then(db.transaction(tx -> conv.isGroup()
                ? groupThread(tx, me, conv.group()) : directThread(tx, me, conv.player())), player, (p, t) -> {
            if (t == null) return;
            // For groups the indicator is true if any other member is online; for direct threads
            // it follows the partner alone.
            boolean online = conv.isGroup()
                    ? t.members().stream().anyMatch(u -> !u.equals(me) && PhoneServer.online(u) != null)
                    : PhoneServer.online(conv.player()) != null;
            ServerPlayNetworking.send(p, new S2C.ChatThread(conv, t.title(), online, t.memberNames(), t.messages()));
            // Sent after the thread so the badge count reflects the read marks just written.
            PhoneServer.sendUnread(p, false);
            // Read receipts go only to a direct partner and only when this open actually flipped
            // at least one message; group threads always report 0 marked.
            if (!conv.isGroup() && t.markedRead() > 0) {
                ServerPlayer other = PhoneServer.online(conv.player());
                if (other != null) ServerPlayNetworking.send(other, new S2C.ThreadRead(Conv.direct(me)));
            }
        });
    }

    /**
     * Returns null for a partner without a known name. Newest messages are fetched first and then
     * reversed, so the client gets the latest 60 in chronological order.
     */
    private static ThreadResult directThread(Connection tx, UUID me, UUID other) throws SQLException {
        String otherName = PhoneDatabase.nameSync(tx, other);
        if (otherName == null) return null;
        List<S2C.MessageEntry> messages = new ArrayList<>();
        String myName = PhoneDatabase.nameSync(tx, me);
        try (PreparedStatement ps = tx.prepareStatement("""
                SELECT sender, body, ts, photo_id, kind, data, is_read FROM messages
                WHERE group_id = 0 AND ((sender = ?1 AND recipient = ?2) OR (sender = ?2 AND recipient = ?1))
                ORDER BY id DESC LIMIT ?3""")) {
            ps.setString(1, me.toString()); ps.setString(2, other.toString()); ps.setInt(3, THREAD_LIMIT);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    boolean mine = me.toString().equals(rs.getString(1));
                    // The read flag is only reported for the caller's own messages, which acts as
                    // the "seen by partner" receipt; incoming messages always show false.
                    messages.add(new S2C.MessageEntry(mine, mine ? myName : otherName, rs.getString(2),
                            rs.getLong(4), rs.getLong(3), rs.getInt(5), rs.getString(6), mine && rs.getInt(7) == 1));
                }
            }
        }
        Collections.reverse(messages);
        int marked;
        // Runs after the SELECT, so the returned entries still carry the pre-open state; only
        // messages sent to the caller are marked, never the caller's own.
        try (PreparedStatement ps = tx.prepareStatement(
                "UPDATE messages SET is_read = 1 WHERE recipient = ? AND sender = ? AND group_id = 0 AND is_read = 0")) {
            ps.setString(1, me.toString()); ps.setString(2, other.toString());
            marked = ps.executeUpdate();
        }
        return new ThreadResult(otherName, List.of(me, other), List.of(), messages, marked);
    }

    /**
     * Returns null for non-members. Member names whose lookup returns null are left out of the
     * display list, while the uuid list keeps everyone.
     */
    private static ThreadResult groupThread(Connection tx, UUID me, long group) throws SQLException {
        if (!isMember(tx, group, me)) return null;
        String name = groupName(tx, group);
        List<UUID> members = members(tx, group);
        List<String> memberNames = new ArrayList<>();
        for (UUID u : members) {
            String n = PhoneDatabase.nameSync(tx, u);
            if (n != null) memberNames.add(n);
        }
        memberNames.sort(String.CASE_INSENSITIVE_ORDER);
        List<S2C.MessageEntry> messages = new ArrayList<>();
        long maxId = 0;
        try (PreparedStatement ps = tx.prepareStatement("""
                SELECT m.id, m.sender, m.body, m.ts, m.photo_id, a.name, m.kind, m.data FROM messages m
                LEFT JOIN accounts a ON a.uuid = m.sender
                WHERE m.group_id = ? ORDER BY m.id DESC LIMIT ?""")) {
            ps.setLong(1, group); ps.setInt(2, THREAD_LIMIT);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    maxId = Math.max(maxId, rs.getLong(1));
                    boolean mine = me.toString().equals(rs.getString(2));
                    // The LEFT JOIN keeps messages from senders with no accounts row; those show
                    // "?" as the sender name.
                    String sender = rs.getString(6);
                    messages.add(new S2C.MessageEntry(mine, sender == null ? "?" : sender, rs.getString(3),
                            rs.getLong(5), rs.getLong(4), rs.getInt(7), rs.getString(8), false));
                }
            }
        }
        Collections.reverse(messages);
        // MAX keeps last_read from moving backwards; with no messages maxId stays 0, so a stored
        // value of 40 remains 40.
        try (PreparedStatement ps = tx.prepareStatement(
                "UPDATE group_members SET last_read = MAX(last_read, ?) WHERE group_id = ? AND uuid = ?")) {
            ps.setLong(1, maxId); ps.setLong(2, group); ps.setString(3, me.toString());
            ps.executeUpdate();
        }
        return new ThreadResult(name, members, memberNames, messages, 0);
    }

    // --- sending -------------------------------------------------------------

    private record Stored(String title, List<UUID> recipients, boolean photoOk) {}

    /**
     * Sanitizes to the configured maximum length; a message that becomes empty is dropped unless
     * it carries a photo id above 0.
     */
    public static void send(ServerPlayer sender, Conv conv, String rawBody, long photoId) {
        String body = sanitize(rawBody, PhoneServer.config().maxMessageLength);
        if (body.isEmpty() && photoId <= 0) return;
        store(sender, conv, body, photoId, S2C.MessageEntry.TEXT, "");
    }

    /** One-off card with the sender's dimension and block coordinates. */
    public static void shareLocation(ServerPlayer sender, Conv conv) {
        BlockPos pos = sender.blockPosition();
        // Data is the dimension identifier followed by the block coordinates joined with "|", e.g.
        // the identifier then |10|64|-3 for a player at 10, 64, -3; the body shows a fixed prefix
        // then "10, 64, -3".
        String data = sender.level().dimension().identifier() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
        store(sender, conv, "\uD83D\uDCCD " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ(), 0, S2C.MessageEntry.LOCATION, data);
    }

    /** Fire-and-forget typing indicator; never writes to storage. */
    public static void typing(ServerPlayer sender, Conv conv) {
        UUID me = sender.getUUID();
        // At most one indicator per player every 1500 ms; extra calls are dropped silently without
        // telling the sender.
        if (!Cooldowns.tryUse(me, "typing", 1500)) return;
        String name = sender.getName().getString();
        // Direct typing needs no database access and goes straight to the partner if online; no
        // check is made that the partner account exists.
        if (!conv.isGroup()) {
            ServerPlayer target = PhoneServer.online(conv.player());
            if (target != null) ServerPlayNetworking.send(target, new S2C.Typing(Conv.direct(me), name));
            return;
        }
        PhoneServer.then(PhoneServer.db().submit(c ->
                isMember(c, conv.group(), me) ? members(c, conv.group()) : List.<UUID>of()), sender, (p, members) -> {
            for (UUID u : members) {
                if (u.equals(me)) continue;
                ServerPlayer target = PhoneServer.online(u);
                if (target != null) ServerPlayNetworking.send(target, new S2C.Typing(conv, name));
            }
        });
    }

    /** Drop a payment request into a thread as a pay-able card. */
    static void insertRequestCard(Connection tx, UUID requester, UUID payer,
                                  long requestId, long amount, String memo) throws SQLException {
        // Written as an unread direct message from requester to payer inside the caller's
        // transaction, so it commits or rolls back together with the request itself.
        try (PreparedStatement ps = tx.prepareStatement(
                "INSERT INTO messages(sender, recipient, body, ts, is_read, group_id, photo_id, kind, data) VALUES (?,?,?,?,0,0,0,?,?)")) {
            ps.setString(1, requester.toString());
            ps.setString(2, payer.toString());
            // With amount 250 and memo "rent" the body is "◆ 250 · rent" and data "7|250|rent" for
            // request id 7; an empty memo drops the " · " part. The memo must be non-null.
            ps.setString(3, "◆ " + amount + (memo.isEmpty() ? "" : " · " + memo));
            ps.setLong(4, System.currentTimeMillis());
            ps.setInt(5, S2C.MessageEntry.PAY_REQUEST);
            ps.setString(6, requestId + "|" + amount + "|" + memo);
            ps.executeUpdate();
        }
    }

    /** Posts a video card into the conversation. */
    static void shareVideo(ServerPlayer sender, Conv conv, String data) {
        // Goes through store, so the same self-chat check, rate limit and membership rules apply
        // as for text.
        store(sender, conv, "▶ Video", 0, S2C.MessageEntry.VIDEO, data);
    }

    /**
     * Shared write path for every message kind. The timestamp is taken once before the transaction
     * so the stored row and the live notification carry the same value.
     */
    private static void store(ServerPlayer sender, Conv conv, String body, long photoId, int kind, String data) {
        SmartphoneConfig cfg = PhoneServer.config();
        UUID me = sender.getUUID();
        if (!conv.isGroup() && conv.player().equals(me)) return;
        // One "message" cooldown covers text, photos, locations and videos alike; a rejected
        // attempt gets a yellow overlay hint.
        if (!Cooldowns.tryUse(me, "message", cfg.messageCooldownMs)) {
            sender.sendOverlayMessage(Component.translatable("smartphone.error.slow_down").withStyle(ChatFormatting.YELLOW));
            return;
        }
        long now = System.currentTimeMillis();
        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            // A photo id above 0 must belong to the sender, otherwise nothing is stored.
            if (photoId > 0 && !PhotoService.ownsPhoto(tx, me, photoId)) return null;
            String title;
            List<UUID> recipients;
            if (conv.isGroup()) {
                if (!isMember(tx, conv.group(), me)) return null;
                title = groupName(tx, conv.group());
                recipients = members(tx, conv.group());
                // The sender is excluded so they are not notified about their own message.
                recipients.remove(me);
            } else {
                title = PhoneDatabase.nameSync(tx, conv.player());
                // A direct target with no known name rejects the send.
                if (title == null) return null;
                recipients = List.of(conv.player());
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO messages(sender, recipient, body, ts, is_read, group_id, photo_id, kind, data) VALUES (?,?,?,?,?,?,?,?,?)")) {
                ps.setString(1, me.toString());
                ps.setString(2, conv.isGroup() ? "" : conv.player().toString());
                ps.setString(3, body);
                ps.setLong(4, now);
                ps.setInt(5, 0);
                ps.setLong(6, conv.isGroup() ? conv.group() : 0);
                // Negative photo ids are stored as 0, the same as no photo.
                ps.setLong(7, Math.max(0, photoId));
                ps.setInt(8, kind);
                ps.setString(9, data);
                ps.executeUpdate();
            }
            if (conv.isGroup()) {
                // Without marking your own write as read, sending a message would make your own thread show “unread”.
                try (PreparedStatement ps = tx.prepareStatement(
                        "UPDATE group_members SET last_read = last_insert_rowid() WHERE group_id = ? AND uuid = ?")) {
                    ps.setLong(1, conv.group()); ps.setString(2, me.toString());
                    ps.executeUpdate();
                }
            }
            return new Stored(title, recipients, true);
        }), sender, (s, stored) -> {
            if (stored == null) return;
            // Refreshing the sender's own thread also re-runs the read marking and badge update.
            openThread(s, conv);
            for (UUID r : stored.recipients()) {
                ServerPlayer target = PhoneServer.online(r);
                if (target != null) {
                    // A recipient sees a direct message under the sender's id, so the conversation
                    // is flipped to their side; group conversations are the same for everyone.
                    Conv theirs = conv.isGroup() ? conv : Conv.direct(me);
                    ServerPlayNetworking.send(target, new S2C.NewMessage(theirs, s.getName().getString(),
                            conv.isGroup() ? stored.title() : "", body, photoId > 0, now));
                }
            }
        });
    }

    // --- group management ----------------------------------------------------

    public static void createGroup(ServerPlayer player, String rawName, List<UUID> invited) {
        SmartphoneConfig cfg = PhoneServer.config();
        // Names are capped at 24 characters after sanitizing; an empty result or a second request
        // within 2000 ms is ignored.
        String name = sanitize(rawName, 24);
        if (name.isEmpty()) return;
        if (!Cooldowns.tryUse(player.getUUID(), "group", 2000)) return;
        UUID me = player.getUUID();
        // Insertion order keeps the creator first and duplicates collapse. The creator counts
        // toward the cap: with maxGroupMembers 5 and six invites, the creator plus the first four
        // distinct invitees are kept.
        Set<UUID> members = new LinkedHashSet<>();
        members.add(me);
        for (UUID u : invited) {
            if (members.size() >= cfg.maxGroupMembers) break;
            members.add(u);
        }
        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            try (PreparedStatement ps = tx.prepareStatement("SELECT COUNT(*) FROM group_members WHERE uuid = ?")) {
                ps.setString(1, me.toString());
                // -1 is the sentinel for "already in 20 groups"; real group ids from the insert
                // are never negative, which the callback relies on.
                try (var rs = ps.executeQuery()) { if (rs.next() && rs.getInt(1) >= MAX_GROUPS_PER_PLAYER) return -1L; }
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO chat_groups(name, owner, created) VALUES (?,?,?)")) {
                ps.setString(1, name); ps.setString(2, me.toString()); ps.setLong(3, System.currentTimeMillis());
                ps.executeUpdate();
            }
            long id;
            // Reads the id of the chat_groups row just inserted on this connection.
            try (PreparedStatement ps = tx.prepareStatement("SELECT last_insert_rowid()");
                 var rs = ps.executeQuery()) { rs.next(); id = rs.getLong(1); }
            for (UUID u : members) {
                // Invitees without a known name are not added; INSERT OR IGNORE keeps a repeated
                // row from failing the whole transaction.
                if (PhoneDatabase.nameSync(tx, u) == null) continue;
                try (PreparedStatement ps = tx.prepareStatement(
                        "INSERT OR IGNORE INTO group_members(group_id, uuid) VALUES (?,?)")) {
                    ps.setLong(1, id); ps.setString(2, u.toString());
                    ps.executeUpdate();
                }
            }
            return id;
        }), player, (p, id) -> {
            if (id < 0) {
                p.sendOverlayMessage(Component.translatable("smartphone.messages.error.too_many_groups")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // Every invitee is notified, the creator excepted; the creator's contact list and the
            // new thread are then refreshed.
            for (UUID u : members) {
                if (u.equals(me)) continue;
                PhoneServer.notify(u, "messages",
                        Component.translatable("smartphone.notify.group_added_title", name),
                        Component.translatable("smartphone.notify.group_added_body", p.getName()));
            }
            sendContacts(p);
            openThread(p, Conv.group(id));
        });
    }

    /**
     * Either adds member to the group or, for add false, takes the caller out of it. Only current
     * members may act, and a null result means the request was refused and nothing is sent.
     */
    public static void membership(ServerPlayer player, long group, UUID member, boolean add) {
        UUID me = player.getUUID();
        int max = PhoneServer.config().maxGroupMembers;
        PhoneServer.then(PhoneServer.db().transaction(tx -> {
            if (!isMember(tx, group, me)) return null;
            String name = groupName(tx, group);
            if (add) {
                if (PhoneDatabase.nameSync(tx, member) == null) return null;
                // The size cap counts existing members, so adding someone already in a full group
                // is refused too.
                if (members(tx, group).size() >= max) return null;
                try (PreparedStatement ps = tx.prepareStatement(
                        "INSERT OR IGNORE INTO group_members(group_id, uuid, last_read) VALUES (?,?,?)")) {
                    ps.setLong(1, group); ps.setString(2, member.toString()); ps.setLong(3, 0);
                    ps.executeUpdate();
                }
            } else {
                // "Leave" always removes yourself; an empty group is dissolved.
                try (PreparedStatement ps = tx.prepareStatement(
                        "DELETE FROM group_members WHERE group_id = ? AND uuid = ?")) {
                    ps.setLong(1, group); ps.setString(2, me.toString());
                    ps.executeUpdate();
                }
                // Checked after the delete inside the same transaction, so the last member leaving
                // also removes the chat_groups row.
                if (members(tx, group).isEmpty()) {
                    try (PreparedStatement ps = tx.prepareStatement("DELETE FROM chat_groups WHERE id = ?")) {
                        ps.setLong(1, group); ps.executeUpdate();
                    }
                }
            }
            return name;
        }), player, (p, name) -> {
            if (name == null) return;
            if (add) {
                // The notification goes out even when INSERT OR IGNORE found the member already
                // present.
                PhoneServer.notify(member, "messages",
                        Component.translatable("smartphone.notify.group_added_title", name),
                        Component.translatable("smartphone.notify.group_added_body", p.getName()));
                openThread(p, Conv.group(group));
            } else {
                sendContacts(p);
            }
        });
    }

    /** Trim, strip control characters and formatting codes and collapse whitespace; bounds the size of anything we store. */
    static String sanitize(String raw, int maxLength) {
        // Null becomes empty. A '§' is dropped together with the character after it, and runs of
        // control or whitespace characters become one space, with leading ones skipped.
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(Math.min(raw.length(), maxLength));
        boolean lastSpace = false;
        // The limit counts appended characters, trailing space included: "hello world" with limit
        // 6 collects "hello " and the final strip returns "hello".
        for (int i = 0; i < raw.length() && sb.length() < maxLength; i++) {
            char ch = raw.charAt(i);
            if (ch == '§') { i++; continue; }        // client renders the next char as formatting
            if (!Character.isISOControl(ch) && !Character.isWhitespace(ch)) { sb.append(ch); lastSpace = false; }
            else { if (!lastSpace && sb.length() > 0) sb.append(' '); lastSpace = true; }
        }
        return sb.toString().strip();
    }
}
