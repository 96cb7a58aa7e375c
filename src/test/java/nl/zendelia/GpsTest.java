/*
 * Exercises the GPS side of the server through one shared Host, started with a waypoint limit of
 * 2, by sending client payloads as joined players and then checking the payloads recorded for them
 * and the rows in the database. phoneUser joins a phone holder at a chosen spot. nextUpdate waits
 * for a fresh periodic Positions payload. waypointRows counts the database rows and reconnect
 * rejoins a player. Each test uses its own player names because players from other tests stay
 * online.
 */
package nl.zendelia;

import static nl.zendelia.Jobs.all;
import static nl.zendelia.Jobs.last;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.send;
import static nl.zendelia.Jobs.settle;
import static nl.zendelia.Jobs.startWithConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;
import standin.Host;

/** The GPS jobs: position updates, visibility modes, friends, the map screen, waypoints and shared locations. */
class GpsTest {
    @TempDir
    static Path dir;
    /**
     * Shared by every test, so players joined elsewhere may still be in range; position checks
     * therefore use contains, never whole-set equality.
     */
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // A small waypoint limit keeps the limit test short.
        host = startWithConfig(dir, "{\"maxWaypoints\": 2}");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Joins a player with a phone at the given spot and waits until their account and GPS state are loaded. */
    static ServerPlayer phoneUser(String name, double x, double z) {
        ServerPlayer player = host.join(name, true);
        player.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        // Height is always 64, which is why the waypoint and location tests expect y 64.
        player.setPos(x, 64, z);
        settle(host);
        return player;
    }

    /** The names in the viewer's next periodic position update. */
    static Set<String> nextUpdate(ServerPlayer viewer) {
        // Recording the count first and waiting for it to grow means the names come from an update
        // sent after this call, not one already received.
        int before = all(viewer, S2C.Positions.class).size();
        // 30 ticks is three of the 10-tick intervals, enough to catch at least one update.
        assertTrue(host.tickUntil(() -> all(viewer, S2C.Positions.class).size() > before, 30));
        return last(viewer, S2C.Positions.class).players().stream().map(S2C.PlayerPos::name).collect(Collectors.toSet());
    }

    /** How many waypoint rows the player owns. */
    static int waypointRows(ServerPlayer player) {
        // query returns the count as text, hence parseInt.
        return Integer.parseInt(query("SELECT COUNT(*) FROM waypoints WHERE owner = ?", player.getUUID()));
    }

    @Test
    void aSubscriberGetsPositionsInRangeEveryIntervalUntilUnsubscribing() {
        ServerPlayer ann = phoneUser("Ann", 0, 0);
        ServerPlayer ben = phoneUser("Ben", 10, 10);
        phoneUser("Faraway", 5000, 0);

        host.send(ann, new C2S.GpsSubscribe(true));
        // Subscribing is expected to produce a first Positions payload within 20 ticks, before the
        // later move is tested.
        assertTrue(host.tickUntil(() -> last(ann, S2C.Positions.class) != null, 20));
        Set<String> first = last(ann, S2C.Positions.class).players().stream().map(S2C.PlayerPos::name).collect(Collectors.toSet());
        assertTrue(first.containsAll(Set.of("Ann", "Ben")), first.toString());
        assertFalse(first.contains("Faraway"), "outside gpsRadius");

        // The periodic update follows a move, and comes within gpsIntervalTicks (10).
        ben.setPos(20, 64, 30);
        int before = all(ann, S2C.Positions.class).size();
        // 11 ticks is one interval plus one, so a skipped update fails instead of being waited
        // out.
        assertTrue(host.tickUntil(() -> all(ann, S2C.Positions.class).size() > before, 11));
        S2C.PlayerPos seen = last(ann, S2C.Positions.class).players().stream()
                .filter(p -> p.name().equals("Ben")).findFirst().orElseThrow();
        // Ben moved to (20, 64, 30), so the update must carry x 20 and z 30.
        assertEquals(20, seen.x());
        assertEquals(30, seen.z());

        send(host, ann, new C2S.GpsSubscribe(false));
        int after = all(ann, S2C.Positions.class).size();
        // 25 ticks spans more than two intervals; any leftover subscription would add a payload
        // and break the equality below.
        host.tickUntil(() -> false, 25);
        assertEquals(after, all(ann, S2C.Positions.class).size());
    }

    @Test
    void onlyAPlayerWithAPhoneSubscribesAndLosingItEndsTheUpdates() {
        // Cat holds no phone yet, so this subscribe must yield no positions at all.
        ServerPlayer cat = host.join("Cat", true);
        settle(host);
        send(host, cat, new C2S.GpsSubscribe(true));
        host.tickUntil(() -> false, 25);
        assertTrue(all(cat, S2C.Positions.class).isEmpty());

        cat.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        send(host, cat, new C2S.GpsSubscribe(true));
        // With the phone in the inventory, the same subscribe now yields a Positions payload.
        assertNotNull(last(cat, S2C.Positions.class));
        // Takes the phone out of slot 0 without notifying the client.
        cat.getInventory().removeItemNoUpdate(0);
        // Twelve ticks give the server one more interval to notice the phone is gone before the
        // count is frozen.
        host.tickUntil(() -> false, 12);
        int after = all(cat, S2C.Positions.class).size();
        host.tickUntil(() -> false, 25);
        assertEquals(after, all(cat, S2C.Positions.class).size());
    }

    @Test
    void theTargetsModeDecidesWhoSeesThem() {
        ServerPlayer vic = phoneUser("Vic", 500, 500);
        ServerPlayer tia = phoneUser("Tia", 510, 500);
        send(host, vic, new C2S.GpsSubscribe(true));
        assertTrue(nextUpdate(vic).contains("Tia"), "everyone is the default");

        // Mode 0 hides Tia from everyone, mode 1 shows her to friends only, and mode 2, the
        // default, shows her to everyone.
        send(host, tia, new C2S.GpsMode(0));
        assertFalse(nextUpdate(vic).contains("Tia"));
        // A mode change is answered with MapData carrying the new mode.
        assertEquals(0, last(tia, S2C.MapData.class).gpsMode());

        // Friends only: the viewer adding the target grants nothing; the target adding the viewer does.
        send(host, tia, new C2S.GpsMode(1));
        send(host, vic, new C2S.FriendSet(tia.getUUID(), true));
        // Vic befriending Tia does not count; visibility follows Tia's own friend list.
        assertFalse(nextUpdate(vic).contains("Tia"));
        send(host, tia, new C2S.FriendSet(vic.getUUID(), true));
        assertTrue(nextUpdate(vic).contains("Tia"));

        // An unknown mode is ignored, and invisible players never show.
        send(host, tia, new C2S.GpsMode(7));
        send(host, tia, C2S.MapRequest.INSTANCE);
        // Mode 7 was ignored, so a fresh map request still reports mode 1.
        assertEquals(1, last(tia, S2C.MapData.class).gpsMode());
        send(host, tia, new C2S.GpsMode(2));
        // Mode 2 would show Tia to everyone; invisibility alone must hide her.
        tia.setInvisible(true);
        assertFalse(nextUpdate(vic).contains("Tia"));
    }

    @Test
    void theMapRequestSendsModeFriendsAndWaypoints() {
        ServerPlayer mia = phoneUser("Mia", 0, 0);
        send(host, mia, C2S.MapRequest.INSTANCE);
        S2C.MapData data = last(mia, S2C.MapData.class);
        assertNotNull(data);
        // A new player starts in mode 2 with no friends and no waypoints.
        assertEquals(2, data.gpsMode());
        assertTrue(data.friends().isEmpty());
        assertTrue(data.waypoints().isEmpty());
    }

    @Test
    void addingAFriendNotifiesThemAndUnknownPlayersAndOneselfAreRefused() {
        ServerPlayer fay = phoneUser("Fay", 0, 0);
        ServerPlayer gus = phoneUser("Gus", 0, 0);
        send(host, fay, new C2S.FriendSet(gus.getUUID(), true));
        // Setting a friend is answered with MapData listing them by uuid and name.
        assertEquals(List.of(new S2C.FriendEntry(gus.getUUID(), "Gus")), last(fay, S2C.MapData.class).friends());
        S2C.Notify note = last(gus, S2C.Notify.class);
        assertNotNull(note);
        assertTrue(note.body().toString().contains("smartphone.notify.friend_body"), note.body().toString());

        // A random uuid never joined, and a player cannot befriend themselves; both leave the list
        // at one entry.
        send(host, fay, new C2S.FriendSet(UUID.randomUUID(), true));
        send(host, fay, new C2S.FriendSet(fay.getUUID(), true));
        send(host, fay, C2S.MapRequest.INSTANCE);
        assertEquals(1, last(fay, S2C.MapData.class).friends().size());

        send(host, fay, new C2S.FriendSet(gus.getUUID(), false));
        // Removing the only friend is answered with an empty list.
        assertTrue(last(fay, S2C.MapData.class).friends().isEmpty());
    }

    @Test
    void aWaypointIsSavedWhereThePlayerStandsUpToTheLimit() {
        ServerPlayer wes = phoneUser("Wes", 100, -50);
        // The name is trimmed from "  Home\n" to "Home", and the position comes from where Wes
        // stands, (100, 64, -50).
        send(host, wes, new C2S.WaypointSave("  Home\n"));
        S2C.WaypointEntry home = last(wes, S2C.MapData.class).waypoints().getFirst();
        assertEquals("Home", home.name());
        assertEquals("minecraft:overworld", home.dimension());
        assertEquals(List.of(100, 64, -50), List.of(home.x(), home.y(), home.z()));

        // A second save straight after is dropped by the cooldown; an empty name is dropped too.
        send(host, wes, new C2S.WaypointSave("Mine"));
        // Neither the cooldown-blocked save nor the blank name adds a row, so the count stays 1.
        send(host, wes, new C2S.WaypointSave("   "));
        assertEquals(1, waypointRows(wes));

        // Reconnecting clears the player's cooldowns, so the next saves reach the limit check (maxWaypoints 2).
        wes = reconnect(wes);
        send(host, wes, new C2S.WaypointSave("Mine"));
        assertEquals(2, waypointRows(wes));
        wes = reconnect(wes);
        send(host, wes, new C2S.WaypointSave("Third"));
        // With two rows and a limit of 2, the third save is refused and the count stays 2.
        assertEquals(2, waypointRows(wes));
        // The refusal reaches the player as a chat message carrying the translation key.
        assertTrue(wes.messages().getLast().toString().contains("smartphone.map.error.too_many"));
    }

    /** Leaves and joins again with a phone, as a player reconnecting. */
    static ServerPlayer reconnect(ServerPlayer player) {
        host.leave(player);
        // Rejoins under the same name at the current x and z; height resets to 64.
        return phoneUser(player.getName().getString(), player.getX(), player.getZ());
    }

    @Test
    void onlyTheOwnerDeletesAWaypoint() {
        ServerPlayer oli = phoneUser("Oli", 0, 0);
        ServerPlayer pia = phoneUser("Pia", 0, 0);
        send(host, oli, new C2S.WaypointSave("Base"));
        long id = last(oli, S2C.MapData.class).waypoints().getFirst().id();

        // Pia does not own the waypoint, so Oli's row must survive.
        send(host, pia, new C2S.WaypointDelete(id));
        assertEquals(1, waypointRows(oli));
        send(host, oli, new C2S.WaypointDelete(id));
        assertEquals(0, waypointRows(oli));
        assertTrue(last(oli, S2C.MapData.class).waypoints().isEmpty());
    }

    @Test
    void sharingTheLocationPostsACardWithDimensionAndCoordinates() {
        ServerPlayer sam = phoneUser("Sam", 12, -7);
        ServerPlayer tom = phoneUser("Tom", 0, 0);
        send(host, sam, new C2S.ShareLocation(Conv.direct(tom.getUUID())));
        S2C.NewMessage card = last(tom, S2C.NewMessage.class);
        assertNotNull(card);
        // The body starts with a marker before the coordinates, so only the ending is checked.
        assertTrue(card.body().endsWith("12, 64, -7"), card.body());
        // Kind 2 marks a location card, whose data holds dimension, x, y and z separated by bars.
        assertEquals("minecraft:overworld|12|64|-7", query("SELECT data FROM messages WHERE sender = ? AND kind = 2", sam.getUUID()));
    }
}
