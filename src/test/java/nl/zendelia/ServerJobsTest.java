/*
 * Runs the mod's server-side behaviour against one Host started over a temporary directory, which
 * every test in the class shares. The tests that need players join their own under distinct names,
 * so accounts and messages from other tests do not get in the way. Each test sends client packets
 * with host.send, ticks the host until a condition holds or a tick budget runs out, then checks
 * received packets, database rows through query, or chat messages. Joining with false models a
 * client without the mod, which the server refuses.
 */
package nl.zendelia;

import static nl.zendelia.Jobs.awaitAccount;
import static nl.zendelia.Jobs.balance;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.received;
import static nl.zendelia.Jobs.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;
import standin.Host;

/** The server-side jobs, run through the stand-in host as the game runs them. */
class ServerJobsTest {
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

    @Test
    void startOpensTheDatabaseWithItsSchemaAndWritesTheConfig() {
        assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("smartphone.json")));
        assertTrue(Files.exists(dir.resolve("world/smartphone/smartphone.db")));
        // The schema version comes back from query as text, so it is compared with the string "8".
        assertEquals("8", query("SELECT value FROM meta WHERE key = 'schema_version'"));
    }

    @Test
    void aModdedClientGetsAnAccountAndServerInfoAndAVanillaClientIsRefused() throws Exception {
        ServerPlayer alex = host.join("Alex", true);
        // ServerInfo must arrive within 100 ticks, while the account row is given a longer budget
        // of 2000 ticks.
        assertTrue(host.tickUntil(() -> received(alex, S2C.ServerInfo.class) != null, 100));
        assertTrue(host.tickUntil(() -> "Alex".equals(query("SELECT name FROM accounts WHERE uuid = ?", alex.getUUID())), 2000));

        // join returns null for a client without the mod, and lastRefusal then holds the reason
        // the server gave.
        assertNull(host.join("Vanilla", false));
        assertTrue(host.lastRefusal().getString().contains("Smartphone"));
    }

    @Test
    void theOpenRequestOpensThePhoneWithTheBalanceOnlyForAPlayerWithAPhone() {
        ServerPlayer bob = host.join("Bob", true);
        host.send(bob, C2S.OpenRequest.INSTANCE);
        // The condition never holds, so this simply runs 40 ticks, giving the server time to
        // answer before the test asserts that no OpenPhone came.
        host.tickUntil(() -> false, 40);
        assertNull(received(bob, S2C.OpenPhone.class));

        bob.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        host.send(bob, C2S.OpenRequest.INSTANCE);
        assertTrue(host.tickUntil(() -> received(bob, S2C.OpenPhone.class) != null, 2000));
        // Bob was never given money, so the phone opens with a balance of 0.
        assertEquals(0L, received(bob, S2C.OpenPhone.class).balance());
    }

    @Test
    void usingTheSmartphoneOpensThePhone() {
        ServerPlayer cleo = host.join("Cleo", true);
        cleo.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        host.useItem(cleo, InteractionHand.MAIN_HAND);
        assertTrue(host.tickUntil(() -> received(cleo, S2C.OpenPhone.class) != null, 2000));
    }

    @Test
    void anOperatorGivesAndReadsABalanceAndOthersAreRefused() {
        ServerPlayer op = host.join("Olga", true);
        op.setPermissionLevel(4);
        ServerPlayer dan = host.join("Dan", true);
        // Dan's account must exist before the give command names him.
        awaitAccount(host, dan);

        host.command(op, "/phone give Dan 250");
        // Twenty ticks let the give take effect before the balance is read.
        host.tickUntil(() -> false, 20);
        host.command(op, "/phone balance Dan");
        assertTrue(told(host, op, "smartphone.admin.balance"));
        List<Component> answers = op.messages().stream().filter(m -> m.toString().contains("smartphone.admin.balance")).toList();
        assertTrue(answers.getLast().toString().contains("250"), answers.getLast().toString());
        // The answer reads in English, through the mod's language file.
        assertEquals("Dan has 250 ◆", answers.getLast().getString());

        int before = dan.messages().size();
        // The command returns 0 for Dan, who lacks the operator level; he gets a refusal message,
        // and his balance stays at the 250 from before.
        assertEquals(0, host.command(dan, "/phone give Dan 1000"));
        assertFalse(dan.messages().size() == before);
        assertEquals(250L, balance(dan));
    }

    @Test
    void theRaisedPhoneAndTheFlashReachThePlayersWhoSeeIt() {
        ServerPlayer ann = host.join("Ann", true);
        ServerPlayer ben = host.join("Ben", true);
        ServerPlayer cy = host.join("Cy", true);
        // Cy is moved 100 blocks away, outside the 48-block range of Ann's flash, while Ben stays
        // next to her.
        cy.setPos(100, 64, 0);
        ann.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        // Ann sends state 5, which is above the highest state the server accepts.
        host.send(ann, new C2S.PhoneUse(5));
        assertTrue(host.tickUntil(() -> received(ben, S2C.PhoneUse.class) != null, 10));
        // The state is clamped to the raised-camera state, 2.
        assertEquals(new S2C.PhoneUse(ann.getId(), 2), received(ben, S2C.PhoneUse.class));
        // A player who comes into view later is told the state too.
        ServerPlayer dee = host.join("Dee", true);
        assertEquals(new S2C.PhoneUse(ann.getId(), 2), received(dee, S2C.PhoneUse.class));

        // The camera flash needs the phone and is seen within 48 blocks only.
        host.send(ann, C2S.Flash.INSTANCE);
        assertTrue(host.tickUntil(() -> received(ben, S2C.Flash.class) != null, 10));
        // This is checked only after Ben has received his flash, so finding nothing for Cy shows
        // that he was left out, not just late.
        assertNull(received(cy, S2C.Flash.class));
    }
}
