package nl.zendelia;

import static nl.zendelia.Jobs.give;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.PhoneKeys;
import nl.zendelia.client.hud.Notifications;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;
import nl.zendelia.server.PhoneServer;
import standin.Host;

/** The client-side jobs, with the JVM's client attached to a joined player. */
class ClientJobsTest {
    @TempDir
    static Path dir;
    static Host host;

    /** A message limit other than the client's default, so the client can only know it from the server. */
    @BeforeAll
    static void start() throws Exception {
        // A limit of 100 differs from the client's default, so matching it proves the server sent
        // it.
        host = Jobs.startWithConfig(dir, "{\"maxMessageLength\": 100}");
    }

    /** A new operator carrying a phone, with the client attached; the server's open cooldown is per player. */
    static ServerPlayer playerWithClient(String name) {
        ServerPlayer player = host.join(name, true);
        player.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        // Level 4 makes the player an operator.
        player.setPermissionLevel(4);
        host.attachClient(player);
        return player;
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Presses and releases the open key, then ticks until the phone screen is up. */
    static PhoneScreen openPhone() {
        // The key is held for exactly one tick, which is enough for the client to register a
        // press.
        PhoneKeys.OPEN.setDown(true);
        host.tick();
        PhoneKeys.OPEN.setDown(false);
        // The screen may appear several ticks later, so the test polls for it.
        assertTrue(host.tickUntil(() -> Minecraft.getInstance().gui.screen() instanceof PhoneScreen, 2000));
        return (PhoneScreen) Minecraft.getInstance().gui.screen();
    }

    @Test
    void theOpenKeyOpensThePhoneWithTheServersBalance() {
        ServerPlayer steve = playerWithClient("Steve");
        give(host, steve, steve, 75);
        openPhone();
        assertTrue(ClientPhoneState.balanceKnown);
        assertEquals(75L, ClientPhoneState.balance);
        // The client was connected before the join events ran, so it has what the server sent at the join.
        assertEquals(Jobs.received(steve, S2C.ServerInfo.class), ClientPhoneState.serverInfo);
        // Closing the screen makes the next test's openPhone wait for a new screen instead of
        // passing on this one.
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Test
    void aServerNotificationLandsInTheHistoryAndAsTheOpenPhonesBanner() throws Exception {
        ServerPlayer nora = playerWithClient("Nora");
        PhoneScreen phone = openPhone();
        PhoneServer.notify(nora.getUUID(), "bank", Component.literal("Paid"), Component.literal("You got $5"));
        // Polls for "Paid" at the head of the history, because entries from earlier tests may
        // still be there.
        assertTrue(host.tickUntil(() -> !Notifications.HISTORY.isEmpty()
                && Notifications.HISTORY.getFirst().title().getString().equals("Paid"), 100));
        Notifications.Note note = Notifications.HISTORY.getFirst();
        assertEquals("bank", note.app());
        assertEquals("You got $5", note.body().getString());
        // The banner is the phone's own state; nothing outside the screen reads it.
        var banner = PhoneScreen.class.getDeclaredField("banner");
        banner.setAccessible(true);
        assertInstanceOf(Notifications.Note.class, banner.get(phone));
        assertEquals(note, banner.get(phone));
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Test
    void leavingTheWorldDropsTheSessionsGallery() {
        ServerPlayer tess = playerWithClient("Tess");
        // Sent straight from the server, without any client request, to fill the session's gallery
        // state.
        ServerPlayNetworking.send(tess, new S2C.GalleryData(List.of(4L), 4L, List.of(new S2C.VideoEntry(9L, 20, 10)), 9L));
        assertTrue(host.tickUntil(() -> !ClientPhoneState.videos.isEmpty(), 10));
        host.leave(tess);
        // One tick after leaving is enough for the photos, videos and the just-recorded id to be
        // reset.
        host.tick();
        assertEquals(List.of(), ClientPhoneState.photos);
        assertEquals(List.of(), ClientPhoneState.videos);
        assertEquals(0L, ClientPhoneState.justRecordedVideo);
    }
}
