/*
 * Tests parkour against a host started with startLoaded, so courses built here are not wiped by
 * the database load. The creative admin builds courses with /parkour commands from its own
 * position, and step moves players onto marker blocks one tick at a time. Results are read from
 * chat messages by their translation keys, from the parkour_courses and parkour_times tables, and
 * from the board and course payloads. wasTold checks every message a player has received, so tests
 * that need only new messages compare against a saved message count.
 */
package nl.zendelia;

import static nl.zendelia.Jobs.balance;
import static nl.zendelia.Jobs.count;
import static nl.zendelia.Jobs.joinWithPhone;
import static nl.zendelia.Jobs.last;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.startLoaded;
import static nl.zendelia.Jobs.useBlock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModBlocks;
import standin.Host;

/**
 * Parkour: admins build courses with /parkour, players run them (moved from marker to marker as if
 * they walked), times land on the board, rewards pay once, and two players race.
 * Each test builds its own course at its own x, so the tests do not share markers or runs.
 */
class ParkourTest {
    @TempDir
    static Path dir;
    static Host host;
    /** A creative gamemaster: may build and is never armed by standing on a start. */
    static ServerPlayer admin;

    @BeforeAll
    static void start() {
        // The courses load from the database a few ticks after start; building before that
        // would be wiped by the load.
        host = startLoaded(dir);
        admin = host.join("Admin", true);
        admin.setPermissionLevel(4);
        admin.setGameMode(GameType.CREATIVE);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Whether the player was told something whose text contains {@code part}. */
    static boolean wasTold(ServerPlayer player, String part) {
        // This looks at every message ever received, not only recent ones, and does no ticking.
        return player.messages().stream().map(Object::toString).anyMatch(s -> s.contains(part));
    }

    /** Ticks until the player was told something containing {@code part}. */
    static boolean told(ServerPlayer player, String part) {
        // Polls for up to 400 ticks.
        return host.tickUntil(() -> wasTold(player, part), 400);
    }

    /** Moves the player to stand on the block (x, 64, 0), as if they walked there, and ticks once. */
    static void step(ServerPlayer p, int x) {
        // y 65 is the top of the block at y 64, and the 0.5 offsets centre the player on it. An
        // empty relative set makes the coordinates absolute, and the player's current rotation is
        // kept.
        p.teleportTo(p.level(), x + 0.5, 65, 0.5, Set.of(), p.getYRot(), p.getXRot(), false);
        // The single tick lets the server react to the new position before the next step.
        host.tick();
    }

    /** Builds course {@code name} with start on x, a checkpoint on x+4 and the finish on x+8. */
    static void build(String name, int x) {
        for (int dx : new int[] {0, 4, 8}) {
            // Flag 3 updates neighbouring blocks and sends the change to clients.
            admin.level().setBlock(new BlockPos(x + dx, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        }
        host.command(admin, "/parkour create " + name);
        String[] commands = {"setstart", "addcheckpoint", "setfinish"};
        for (int i = 0; i < 3; i++) {
            // i = 0, 1, 2 puts the admin on x, x+4 and x+8. Each command marks the block under the
            // admin, as the finish at x 108, y 64 for a course at 100 shows.
            admin.teleportTo(admin.level(), x + 4 * i + 0.5, 65, 0.5, Set.of(), 0, 0, false);
            host.command(admin, "/parkour " + commands[i] + " " + name);
        }
        // The admin is moved away from every marker, since courses start at x 100.
        admin.teleportTo(admin.level(), 0, 0, 0, Set.of(), 0, 0, false);
    }

    /** Runs the whole course at x: start, off the start (the clock starts), checkpoint, finish. */
    static void run(ServerPlayer p, int x) {
        // 0 is the start, 2 is off the start, 4 is the checkpoint, 8 is the finish and 10 steps
        // past it.
        for (int dx : new int[] {0, 2, 4, 8, 10}) {
            step(p, x + dx);
        }
    }

    @Test
    void anAdminBuildsACourseAndPlayersMayNot() {
        build("Build", 100);
        assertTrue(wasTold(admin, "smartphone.parkour.admin.created"));
        assertTrue(wasTold(admin, "smartphone.parkour.admin.ready"));
        // "Build" is stored as 'build', and the row is written asynchronously, so it is polled
        // for.
        assertTrue(host.tickUntil(() -> query("SELECT data FROM parkour_courses WHERE name = 'build'") != null, 2000));
        String data = query("SELECT data FROM parkour_courses WHERE name = 'build'");
        // 108 is 100 + 8, at the height of the marker block.
        assertTrue(data.contains("\"finish\":{\"x\":108,\"y\":64,\"z\":0"), data);

        ServerPlayer eve = joinWithPhone(host, "Eve");
        // The command returns 0 when a player without permission sends it.
        assertEquals(0, host.command(eve, "/parkour create evil"));
        assertEquals(0, host.command(eve, "/parkour delete build"));
        // Refusals for an admin: a name over 24 characters, a taken name, a block already marked.
        host.command(admin, "/parkour create abcdefghijklmnopqrstuvwxyz");
        assertTrue(wasTold(admin, "smartphone.parkour.admin.bad_name"));
        // Names are compared without regard to case, so BUILD clashes with build.
        host.command(admin, "/parkour create BUILD");
        assertTrue(wasTold(admin, "smartphone.parkour.admin.exists"));
        host.command(admin, "/parkour create other");
        // The block under the admin here is the start of the course Build.
        admin.teleportTo(admin.level(), 100.5, 65, 0.5, Set.of(), 0, 0, false);
        host.command(admin, "/parkour setstart other");
        assertTrue(wasTold(admin, "smartphone.parkour.admin.taken"));
    }

    @Test
    void aRunIsTimedStoredAndShownOnTheBoard() {
        build("timed", 200);
        ServerPlayer ann = joinWithPhone(host, "Ann");
        run(ann, 200);
        assertTrue(wasTold(ann, "smartphone.parkour.finish.chat"));
        assertTrue(host.tickUntil(() -> query("SELECT best_ms FROM parkour_times WHERE course = 'timed' AND uuid = ?",
                ann.getUUID().toString()) != null, 2000));
        // Only this player has run the course, so the single row is theirs.
        assertEquals("1", query("SELECT runs FROM parkour_times WHERE course = 'timed'"));

        host.send(ann, new C2S.ParkourBoardRequest("timed"));
        assertTrue(host.tickUntil(() -> last(ann, S2C.ParkourBoard.class) != null, 200));
        S2C.ParkourBoard board = last(ann, S2C.ParkourBoard.class);
        // Rank 1, because this player is the only runner.
        assertEquals(1, board.myRank());
        assertEquals("Ann", board.entries().getFirst().name());
        assertTrue(board.entries().getFirst().me());

        host.send(ann, C2S.ParkourRequest.INSTANCE);
        assertTrue(host.tickUntil(() -> last(ann, S2C.ParkourCourses.class) != null, 200));
        S2C.ParkourCourse course = last(ann, S2C.ParkourCourses.class).courses().stream()
                .filter(c -> c.name().equals("timed")).findFirst().orElseThrow();
        assertEquals("Ann", course.recordName());
        // The board and the course list agree on the personal best.
        assertEquals(board.myBest(), course.myBest());
    }

    @Test
    void theFinishCountsOnlyAfterEveryCheckpoint() {
        build("order", 300);
        ServerPlayer bo = joinWithPhone(host, "Bo");
        step(bo, 300);
        step(bo, 302);
        // The checkpoint is skipped, so arriving at the finish ends nothing.
        step(bo, 308);
        assertFalse(wasTold(bo, "smartphone.parkour.finish.chat"));
        step(bo, 304);
        assertTrue(wasTold(bo, "smartphone.parkour.checkpoint"));
        step(bo, 308);
        assertTrue(wasTold(bo, "smartphone.parkour.finish.chat"));
    }

    @Test
    void flyingCreativeAndLeavingEndARun() {
        build("cancel", 400);
        ServerPlayer cy = joinWithPhone(host, "Cy");
        step(cy, 400);
        step(cy, 402);
        // Flying in the middle of a run cancels it on the next tick.
        cy.getAbilities().flying = true;
        host.tick();
        assertTrue(wasTold(cy, "smartphone.parkour.cancel.flying"));
        cy.getAbilities().flying = false;

        // A creative player standing on the start is not armed at all.
        cy.setGameMode(GameType.CREATIVE);
        // Only messages after this index count, because the player was armed on this start earlier
        // in the test.
        int before = cy.messages().size();
        step(cy, 400);
        assertFalse(cy.messages().subList(before, cy.messages().size()).stream()
                .anyMatch(m -> m.toString().contains("smartphone.parkour.armed")));

        cy.setGameMode(GameType.SURVIVAL);
        step(cy, 400);
        host.command(cy, "/parkour leave");
        assertTrue(wasTold(cy, "smartphone.parkour.cancel.left"));
        // After the leave, stepping off the start begins no run, so a second leave finds none.
        step(cy, 402);
        host.command(cy, "/parkour leave");
        assertTrue(wasTold(cy, "smartphone.parkour.not_running"));
    }

    @Test
    void theRewardIsPaidOnlyOnTheFirstCompletion() {
        build("reward", 500);
        // The admin holds two diamonds for the additem command to use as the reward item.
        admin.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 2));
        host.command(admin, "/parkour reward reward additem");
        host.command(admin, "/parkour reward reward money 100");
        ServerPlayer di = joinWithPhone(host, "Di");
        run(di, 500);
        // The money is booked asynchronously, so it is polled for.
        assertTrue(host.tickUntil(() -> balance(di) == 100L, 2000));
        assertTrue(host.tickUntil(() -> last(di, S2C.Notify.class) != null, 200));
        assertEquals(2, count(di, Items.DIAMOND));

        run(di, 500);
        // Twenty ticks give a second payout the chance to appear before the checks.
        host.tickUntil(() -> false, 20);
        assertEquals(100L, balance(di));
        assertEquals(2, count(di, Items.DIAMOND));
    }

    @Test
    void aChallengeAcceptedOnThePhoneRacesBothAndCountsTheWin() {
        build("race", 600);
        ServerPlayer ed = joinWithPhone(host, "Ed");
        ServerPlayer flo = joinWithPhone(host, "Flo");
        // Both stand at x 610, past the finish, until the race moves them.
        step(ed, 610);
        step(flo, 610);
        host.send(ed, new C2S.ParkourChallenge("race", "Flo"));
        assertTrue(told(flo, "smartphone.parkour.race.invite"));
        host.send(flo, new C2S.ParkourRespond(true));
        assertTrue(told(ed, "smartphone.parkour.race.starting"));
        // Both are held at the start for the countdown, then GO.
        assertEquals(600, ed.getBlockX());
        assertEquals(600, flo.getBlockX());
        // Seventy-five ticks outlast the countdown before the run begins.
        host.tickUntil(() -> false, 75);

        for (int dx : new int[] {2, 4, 8}) step(ed, 600 + dx);
        // The other racer is told the winner's placing.
        assertTrue(told(flo, "smartphone.parkour.race.place"));
        assertTrue(host.tickUntil(() -> "1".equals(query(
                "SELECT wins FROM parkour_times WHERE course = 'race' AND uuid = ?", ed.getUUID().toString())), 2000));
        // The remaining racer leaves, and the winner is told they dropped out.
        host.command(flo, "/parkour leave");
        assertTrue(wasTold(ed, "smartphone.parkour.race.dropped"));
    }

    @Test
    void aDeniedChallengeAndChallengeRefusals() {
        build("deny", 700);
        ServerPlayer gus = joinWithPhone(host, "Gus");
        ServerPlayer hal = joinWithPhone(host, "Hal");
        // The invite is sent by command here, where the race test uses the phone payload.
        host.command(gus, "/parkour race deny Hal");
        assertTrue(wasTold(hal, "smartphone.parkour.race.invite"));
        host.command(hal, "/parkour deny");
        assertTrue(wasTold(gus, "smartphone.parkour.race.denied"));
        assertTrue(wasTold(hal, "smartphone.parkour.race.you_denied"));
        // Denying removes the invite, so accepting afterwards finds none.
        host.command(hal, "/parkour accept");
        assertTrue(wasTold(hal, "smartphone.parkour.race.no_invite"));

        // A player cannot challenge themselves.
        host.command(gus, "/parkour race deny Gus");
        assertTrue(wasTold(gus, "smartphone.parkour.race.no_target"));
        host.command(gus, "/parkour race nope Hal");
        assertTrue(wasTold(gus, "smartphone.parkour.unknown"));
        // Over the phone, a target who is offline is refused with a Notify, not a chat line.
        host.send(gus, new C2S.ParkourChallenge("deny", "Nobody"));
        assertTrue(host.tickUntil(() -> last(gus, S2C.Notify.class) != null
                && last(gus, S2C.Notify.class).body().toString().contains("race.not_online"), 200));
    }

    @Test
    void listTopAndDeleteAndTheirRefusals() {
        build("board", 800);
        ServerPlayer ida = joinWithPhone(host, "Ida");
        run(ida, 800);
        host.command(ida, "/parkour list");
        assertTrue(wasTold(ida, "(board)"));
        host.command(ida, "/parkour top board");
        // This matches the text form of the board line, padding included.
        assertTrue(wasTold(ida, "literal{Ida  }"));
        host.command(ida, "/parkour top nope");
        assertTrue(wasTold(ida, "smartphone.parkour.unknown"));
        // A plain player cannot delete a course.
        assertEquals(0, host.command(ida, "/parkour delete board"));

        // The time row must exist first, so the delete below is shown to remove it.
        assertTrue(host.tickUntil(() -> query("SELECT 1 FROM parkour_times WHERE course = 'board'") != null, 2000));
        host.command(admin, "/parkour delete board");
        assertTrue(wasTold(admin, "smartphone.parkour.admin.deleted"));
        assertTrue(host.tickUntil(() -> query("SELECT 1 FROM parkour_courses WHERE name = 'board'") == null
                && query("SELECT 1 FROM parkour_times WHERE course = 'board'") == null, 2000));
        // The deleted course's start no longer arms anyone.
        int before = ida.messages().size();
        step(ida, 800);
        // No new message at all means the start did not arm the player.
        assertEquals(before, ida.messages().size());
    }

    @Test
    void markersAndTheProtectedAreaAreOnlyForBuilders() {
        build("guard", 900);
        ServerPlayer jo = joinWithPhone(host, "Jo");
        BlockPos start = new BlockPos(900, 64, 0);
        // A survival player cannot break a marker block.
        assertFalse(host.breakBlock(jo, start));
        // A gamemaster in survival is no builder either.
        jo.setPermissionLevel(2);
        assertFalse(host.breakBlock(jo, start));
        assertTrue(jo.level().getBlockState(start).is(Blocks.STONE));

        // The protect command is given before the placement attempt below.
        host.command(admin, "/parkour protect guard auto");
        jo.getInventory().setItem(1, new ItemStack(ModBlocks.CCTV_ITEM));
        jo.getInventory().setSelectedSlot(1);
        BlockPos floor = new BlockPos(902, 64, 0);
        jo.level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        // The floor at 902 lies between the start and the checkpoint, so placing a camera on it is
        // refused with FAIL.
        assertEquals(InteractionResult.FAIL, useBlock(host, jo, floor, Direction.UP));
        assertTrue(wasTold(jo, "smartphone.parkour.protected"));

        jo.setGameMode(GameType.CREATIVE);
        // A creative player counts as a builder and may break the marker.
        assertTrue(host.breakBlock(jo, start));
    }
}
