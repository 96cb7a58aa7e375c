package nl.zendelia;

import static nl.zendelia.Jobs.all;
import static nl.zendelia.Jobs.joinWithPhone;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;
import nl.zendelia.server.PhoneServer;
import standin.Host;

/**
 * Chat, groups, contacts and the emergency line, driven by the payloads a phone sends. Cooldowns run on
 * the wall clock, so each test uses its own players and never needs a second message from one sender.
 */
class ChatTest {
    /**
     * One host serves every test in the class, so each test joins its own players and state
     * carries over between tests.
     */
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(dir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Ticks until the player received a payload of the type that matches, and returns the last such one. */
    static <T extends CustomPacketPayload> T await(ServerPlayer player, Class<T> type, Predicate<T> match) {
        // Polls up to 2000 ticks, then returns the last matching payload, so an earlier match from
        // another step can be passed over.
        assertTrue(host.tickUntil(() -> all(player, type).stream().anyMatch(match), 2000), "no " + type.getSimpleName());
        return all(player, type).stream().filter(match).toList().getLast();
    }

    /** Sends a payload as the player and returns the next payload of the type that player receives. */
    static <T extends CustomPacketPayload> T answer(ServerPlayer player, CustomPacketPayload sent, Class<T> type) {
        // The count is taken before sending, so payloads that arrived earlier cannot satisfy the
        // wait.
        int before = all(player, type).size();
        host.send(player, sent);
        assertTrue(host.tickUntil(() -> all(player, type).size() > before, 2000), "no " + type.getSimpleName());
        // Index before is the first payload that arrived after the send, not the newest one.
        return all(player, type).get(before);
    }

    /** Gives the server and database thread time to answer a payload that is expected to change nothing. */
    static void settle() {
        // The condition is never true, so this always runs all 40 ticks and its result is ignored.
        host.tickUntil(() -> false, 40);
    }

    /** What the unread badge would show for the player. */
    static int unread(ServerPlayer player) {
        // Blocks on the database future, so the count reflects every write that has already
        // completed.
        return PhoneServer.db().unreadCount(player.getUUID()).join();
    }

    /** Creates a group as the owner and returns its id, read from the thread the owner's phone opens. */
    static long group(ServerPlayer owner, String name, ServerPlayer... invited) {
        List<UUID> ids = new ArrayList<>();
        for (ServerPlayer p : invited) ids.add(p.getUUID());
        host.send(owner, new C2S.GroupCreate(name, ids));
        // The id is taken from the owner's thread matched by title, so group names must not repeat
        // among that owner's threads.
        return await(owner, S2C.ChatThread.class, t -> t.conv().isGroup() && t.title().equals(name)).conv().group();
    }

    /** The message with its timestamp zeroed, so it can be compared whole. */
    static S2C.NewMessage withoutTime(S2C.NewMessage m) {
        // Zeroing the time lets assertEquals compare the whole record without depending on the
        // clock.
        return new S2C.NewMessage(m.conv(), m.fromName(), m.groupName(), m.body(), m.photo(), 0);
    }

    /** How many members the group has in the database. */
    static String members(long group) {
        // Returns the count as text, so callers compare against strings such as "3".
        return query("SELECT COUNT(*) FROM group_members WHERE group_id = ?", group);
    }

    @Test
    void theContactsListShowsOtherPlayersWithUnreadFirstAndFriendsMarked() {
        ServerPlayer kim = joinWithPhone(host, "Kim");
        ServerPlayer lou = joinWithPhone(host, "Lou");
        ServerPlayer mo = joinWithPhone(host, "Mo");
        // Gives Kim one unread message from Mo, which should move Mo to the top of the list.
        host.send(mo, new C2S.SendMessage(Conv.direct(kim.getUUID()), "hi Kim", 0));
        await(kim, S2C.NewMessage.class, m -> true);
        // Friends are set from the map app; the contacts list only shows the mark.
        host.send(kim, new C2S.FriendSet(lou.getUUID(), true));
        // Waiting for Lou's notice makes sure the friend flag is stored before Kim asks for
        // contacts.
        await(lou, S2C.Notify.class, n -> n.title().toString().contains("smartphone.notify.friend_title"));

        List<S2C.ContactEntry> contacts = answer(kim, C2S.ContactsRequest.INSTANCE, S2C.Contacts.class).contacts();
        // Mo comes first because of its one unread message, even though Lou is a friend.
        assertEquals(new S2C.ContactEntry(mo.getUUID(), "Mo", true, 1, false), contacts.getFirst());
        assertTrue(contacts.contains(new S2C.ContactEntry(lou.getUUID(), "Lou", true, 0, true)), contacts.toString());
        assertTrue(contacts.stream().noneMatch(c -> c.uuid().equals(kim.getUUID())));
    }

    @Test
    void aDirectMessageIsStoredPushedToTheRecipientAndShownInTheSendersThread() {
        ServerPlayer ann = joinWithPhone(host, "Ann");
        ServerPlayer ben = joinWithPhone(host, "Ben");
        host.send(ann, new C2S.SendMessage(Conv.direct(ben.getUUID()), "Hello Ben", 0));

        // The recipient sees the thread keyed by the sender, with an empty group name because this
        // is a direct message.
        assertEquals(new S2C.NewMessage(Conv.direct(ann.getUUID()), "Ann", "", "Hello Ben", false, 0),
                withoutTime(await(ben, S2C.NewMessage.class, m -> true)));

        S2C.MessageEntry last = await(ann, S2C.ChatThread.class, t -> t.conv().equals(Conv.direct(ben.getUUID())))
                .messages().getLast();
        assertTrue(last.mine() && !last.read() && last.body().equals("Hello Ben"), last.toString());
        // group_id = 0 selects the direct row, and is_read = 0 shows Ben has not opened it.
        assertEquals("Hello Ben", query("SELECT body FROM messages WHERE sender = ? AND recipient = ? AND group_id = 0"
                + " AND is_read = 0", ann.getUUID(), ben.getUUID()));
        assertEquals(1, unread(ben));
    }

    @Test
    void openingAThreadMarksItReadAndSendsTheReceiptOnce() {
        ServerPlayer cy = joinWithPhone(host, "Cy");
        ServerPlayer di = joinWithPhone(host, "Di");
        host.send(cy, new C2S.SendMessage(Conv.direct(di.getUUID()), "ping", 0));
        await(di, S2C.NewMessage.class, m -> true);

        S2C.ChatThread thread = answer(di, new C2S.OpenThread(Conv.direct(cy.getUUID())), S2C.ChatThread.class);
        assertEquals("Cy", thread.title());
        assertTrue(thread.online());
        assertEquals("ping", thread.messages().getLast().body());
        // onLogin false separates this count from the one sent at join.
        await(di, S2C.UnreadCount.class, u -> u.count() == 0 && !u.onLogin());
        await(cy, S2C.ThreadRead.class, r -> r.conv().equals(Conv.direct(di.getUUID())));

        // The sender now sees the receipt on their own message; a second open flips nothing, so no receipt.
        assertTrue(answer(cy, new C2S.OpenThread(Conv.direct(di.getUUID())), S2C.ChatThread.class)
                .messages().getLast().read());
        // A second open that changes nothing must send no further receipt to Cy.
        answer(di, new C2S.OpenThread(Conv.direct(cy.getUUID())), S2C.ChatThread.class);
        settle();
        assertEquals(1, all(cy, S2C.ThreadRead.class).size());

        // A thread with yourself or with someone who never played opens nothing.
        host.send(di, new C2S.OpenThread(Conv.direct(di.getUUID())));
        host.send(di, new C2S.OpenThread(Conv.direct(UUID.randomUUID())));
        settle();
        // Two threads were opened above, so the self thread and the unknown player's thread added
        // nothing.
        assertEquals(2, all(di, S2C.ChatThread.class).size());
    }

    @Test
    void messagesAreCleanedCutToTheMaximumLengthRateLimitedAndRefusedWithoutAValidTarget() {
        ServerPlayer eli = joinWithPhone(host, "Eli");
        ServerPlayer fay = joinWithPhone(host, "Fay");
        Conv toFay = Conv.direct(fay.getUUID());
        // Neither an empty body nor a message to yourself is stored, and neither uses up the cooldown.
        host.send(eli, new C2S.SendMessage(toFay, " \t ", 0));
        host.send(eli, new C2S.SendMessage(Conv.direct(eli.getUUID()), "me", 0));
        // The color code is removed and the whitespace run shrinks to one space, so the body is
        // "Loud " (5 chars) plus 300 x's; the cut to 256 keeps 251 of them.
        host.send(eli, new C2S.SendMessage(toFay, "§cLoud \n\n " + "x".repeat(300), 0));
        await(fay, S2C.NewMessage.class, m -> true);
        // One row shows that the blank message and the self message were dropped, and that neither
        // started the cooldown that would have blocked this send.
        assertEquals("1", query("SELECT COUNT(*) FROM messages WHERE sender = ?", eli.getUUID()));
        assertEquals(("Loud " + "x".repeat(300)).substring(0, 256),
                query("SELECT body FROM messages WHERE sender = ?", eli.getUUID()));

        // A second message inside the 750 ms cooldown is refused with a warning.
        host.send(eli, new C2S.SendMessage(toFay, "again", 0));
        assertTrue(told(host, eli, "smartphone.error.slow_down"));
        assertEquals("1", query("SELECT COUNT(*) FROM messages WHERE sender = ?", eli.getUUID()));

        // A photo the sender does not own, or a recipient without an account, drops the whole send.
        ServerPlayer gus = joinWithPhone(host, "Gus");
        ServerPlayer hal = joinWithPhone(host, "Hal");
        // Photo id 424242 is not owned by Gus, so the whole message is dropped, including its
        // text.
        host.send(gus, new C2S.SendMessage(toFay, "look", 424242));
        host.send(hal, new C2S.SendMessage(Conv.direct(UUID.randomUUID()), "anyone?", 0));
        settle();
        assertEquals("0", query("SELECT COUNT(*) FROM messages WHERE sender IN (?, ?)", gus.getUUID(), hal.getUUID()));
        // Fay still has only Eli's first message.
        assertEquals(1, all(fay, S2C.NewMessage.class).size());
    }

    @Test
    void typingReachesTheOtherPlayerAtMostOncePerWindow() {
        ServerPlayer ivy = joinWithPhone(host, "Ivy");
        ServerPlayer jo = joinWithPhone(host, "Jo");
        host.send(ivy, new C2S.Typing(Conv.direct(jo.getUUID())));
        assertEquals(new S2C.Typing(Conv.direct(ivy.getUUID()), "Ivy"), await(jo, S2C.Typing.class, t -> true));
        // This second typing signal falls in the same window and must not reach Jo.
        host.send(ivy, new C2S.Typing(Conv.direct(jo.getUUID())));
        settle();
        assertEquals(1, all(jo, S2C.Typing.class).size());
    }

    @Test
    void sharingALocationPostsACardWithTheSendersBlockPosition() {
        ServerPlayer kai = joinWithPhone(host, "Kai");
        ServerPlayer lea = joinWithPhone(host, "Lea");
        // The block position is the floor of each coordinate: 12.5 → 12 and -7.2 → -8, not -7.
        kai.teleportTo(kai.level(), 12.5, 70, -7.2, Set.of(), 0, 0, false);
        host.send(kai, new C2S.ShareLocation(Conv.direct(lea.getUUID())));
        assertEquals("\uD83D\uDCCD 12, 70, -8", await(lea, S2C.NewMessage.class, m -> true).body());
        // The stored row has kind 2, and its data holds the dimension and block coordinates
        // separated by |.
        assertEquals("2 minecraft:overworld|12|70|-8", query("SELECT kind || ' ' || data FROM messages WHERE sender = ?",
                kai.getUUID()));
    }

    @Test
    void creatingAGroupStoresItsMembersTellsThemAndOpensItForTheCreator() {
        ServerPlayer max = joinWithPhone(host, "Max");
        ServerPlayer ned = joinWithPhone(host, "Ned");
        ServerPlayer ola = joinWithPhone(host, "Ola");
        // Duplicate and self invites collapse into one membership each.
        long id = group(max, "Crew", ned, ola, ned, max);
        assertEquals(List.of("Max", "Ned", "Ola"),
                await(max, S2C.ChatThread.class, t -> t.conv().equals(Conv.group(id))).members());
        assertEquals("3", members(id));
        S2C.Contacts contacts = await(max, S2C.Contacts.class, c -> !c.groups().isEmpty());
        assertEquals(new S2C.GroupEntry(id, "Crew", 3, 0), contacts.groups().getFirst());
        for (ServerPlayer p : List.of(ned, ola)) {
            await(p, S2C.Notify.class, n -> n.app().equals("messages")
                    && n.title().toString().contains("group_added_title', args=[Crew]"));
        }
    }

    @Test
    void aGroupMessageAndTypingReachEveryOtherMemberButNotOutsiders() {
        ServerPlayer pia = joinWithPhone(host, "Pia");
        ServerPlayer quin = joinWithPhone(host, "Quin");
        ServerPlayer rex = joinWithPhone(host, "Rex");
        ServerPlayer sam = joinWithPhone(host, "Sam");
        long id = group(pia, "Band", quin, rex);
        Conv band = Conv.group(id);

        host.send(quin, new C2S.SendMessage(band, "gig tonight", 0));
        for (ServerPlayer p : List.of(pia, rex)) {
            assertEquals(new S2C.NewMessage(band, "Quin", "Band", "gig tonight", false, 0),
                    withoutTime(await(p, S2C.NewMessage.class, m -> m.conv().equals(band))));
        }
        // The sender's own message arrives as a refreshed thread, not as a NewMessage.
        await(quin, S2C.ChatThread.class, t -> t.conv().equals(band) && !t.messages().isEmpty());
        assertTrue(all(quin, S2C.NewMessage.class).isEmpty());
        // The sender's own message does not count as unread; opening the thread clears it for a reader.
        assertEquals(0, unread(quin));
        // Only readers other than the sender count the message as unread.
        assertEquals(1, unread(rex));
        host.send(rex, new C2S.OpenThread(band));
        await(rex, S2C.ChatThread.class, t -> t.conv().equals(band));
        // The read mark is written asynchronously, so the test polls until it shows.
        assertTrue(host.tickUntil(() -> unread(rex) == 0, 2000));

        host.send(quin, new C2S.Typing(band));
        assertEquals(new S2C.Typing(band, "Quin"), await(pia, S2C.Typing.class, t -> true));
        await(rex, S2C.Typing.class, t -> true);

        // An outsider can neither post, read nor type into the group.
        host.send(sam, new C2S.SendMessage(band, "let me in", 0));
        host.send(sam, new C2S.OpenThread(band));
        host.send(sam, new C2S.Typing(band));
        settle();
        assertEquals("0", query("SELECT COUNT(*) FROM messages WHERE sender = ?", sam.getUUID()));
        assertTrue(all(sam, S2C.ChatThread.class).isEmpty());
        // Pia's counts stay at one each, so Sam's typing and post never reached the group.
        assertEquals(1, all(pia, S2C.Typing.class).size());
        assertEquals(1, all(pia, S2C.NewMessage.class).size());
    }

    @Test
    void membersAddOthersOutsidersCannotAndTheGroupEndsWhenTheLastMemberLeaves() {
        ServerPlayer tia = joinWithPhone(host, "Tia");
        ServerPlayer uma = joinWithPhone(host, "Uma");
        ServerPlayer vic = joinWithPhone(host, "Vic");
        ServerPlayer wes = joinWithPhone(host, "Wes");
        long id = group(tia, "Club", uma);

        // Any member may add someone who has an account; the new member is told.
        host.send(uma, new C2S.GroupMembership(id, vic.getUUID(), true));
        await(vic, S2C.Notify.class, n -> n.title().toString().contains("Club"));
        assertEquals("3", members(id));
        // Wes is not a member, so he cannot add himself; the random UUID has no account, so that
        // add fails too.
        host.send(wes, new C2S.GroupMembership(id, wes.getUUID(), true));
        host.send(tia, new C2S.GroupMembership(id, UUID.randomUUID(), true));
        settle();
        assertEquals("3", members(id));

        // Leaving removes you; a former member's message is dropped.
        host.send(uma, new C2S.GroupMembership(id, uma.getUUID(), false));
        assertTrue(host.tickUntil(() -> "2".equals(members(id)), 2000));
        host.send(uma, new C2S.SendMessage(Conv.group(id), "bye", 0));
        settle();
        // No message was ever posted in this group, so zero rows means Uma's send was dropped.
        assertEquals("0", query("SELECT COUNT(*) FROM messages WHERE group_id = ?", id));

        host.send(tia, new C2S.GroupMembership(id, tia.getUUID(), false));
        host.send(vic, new C2S.GroupMembership(id, vic.getUUID(), false));
        // query returns null when no row matches, so this waits until the group row is deleted.
        assertTrue(host.tickUntil(() -> query("SELECT 1 FROM chat_groups WHERE id = ?", id) == null, 2000));
    }

    @Test
    void aGroupHoldsAtMostTwentyMembersAndAPlayerAtMostTwentyGroups() {
        List<ServerPlayer> p = new ArrayList<>();
        // Creates 21 players, P0 to P20.
        for (int i = 0; i <= 20; i++) p.add(joinWithPhone(host, "P" + i));
        // Creator plus 19 invitees fill the default cap of 20: the last invite is dropped.
        List<ServerPlayer> invited = new ArrayList<>(p.subList(1, 19));
        invited.add(p.get(20));
        invited.add(p.get(19));
        long id = group(p.get(0), "Full", invited.toArray(ServerPlayer[]::new));
        assertEquals("20", members(id));
        assertNull(query("SELECT 1 FROM group_members WHERE group_id = ? AND uuid = ?", id, p.get(19).getUUID()));
        // Even an existing member cannot add someone to a full group.
        host.send(p.get(1), new C2S.GroupMembership(id, p.get(19).getUUID(), true));
        settle();
        assertEquals("20", members(id));

        // P20 ends up in 20 groups (the full one and one from each of P1..P19) and may not create another.
        for (int i = 1; i <= 19; i++) group(p.get(i), "G" + i, p.get(20));
        assertEquals("20", query("SELECT COUNT(*) FROM group_members WHERE uuid = ?", p.get(20).getUUID()));
        host.send(p.get(20), new C2S.GroupCreate("One more", List.of(p.get(0).getUUID())));
        assertTrue(told(host, p.get(20), "smartphone.messages.error.too_many_groups"));
        assertNull(query("SELECT 1 FROM chat_groups WHERE name = 'One more'"));
    }

    @Test
    void anEmergencyCallAlertsEveryOtherPlayerAndThenCoolsDown() {
        ServerPlayer yan = joinWithPhone(host, "Yan");
        ServerPlayer zoe = joinWithPhone(host, "Zoe");
        yan.teleportTo(yan.level(), 100.5, 64, 200.5, Set.of(), 0, 0, false);
        // Counted before the call; it includes players joined by earlier tests on the shared host.
        int others = host.server().getPlayerList().getPlayers().size() - 1;
        host.send(yan, C2S.Emergency.INSTANCE);

        assertEquals(new S2C.EmergencyAlert(yan.getUUID(), "Yan", 100, 64, 200, "minecraft:overworld"),
                await(zoe, S2C.EmergencyAlert.class, a -> true));
        assertTrue(told(host, zoe, "smartphone.emergency.chat"));
        S2C.Notify sent = await(yan, S2C.Notify.class, n -> n.app().equals("emergency"));
        assertTrue(sent.body().toString().contains("sent_all', args=[" + others + "]"), sent.body().toString());
        // The caller never receives their own alert.
        assertTrue(all(yan, S2C.EmergencyAlert.class).isEmpty());

        // A second call straight after must hit the cooldown and reach nobody.
        host.send(yan, C2S.Emergency.INSTANCE);
        assertTrue(told(host, yan, "smartphone.emergency.cooldown"));
        settle();
        assertEquals(1, all(zoe, S2C.EmergencyAlert.class).size());
    }
}
