package nl.zendelia;

import static nl.zendelia.Jobs.last;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.startLoaded;
import static nl.zendelia.Jobs.useBlock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.InflaterInputStream;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.cctv.CctvCameraBlock;
import nl.zendelia.cctv.CctvCameraBlockEntity;
import nl.zendelia.cctv.CctvService;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModBlocks;
import nl.zendelia.registry.ModItems;
import standin.Host;

/**
 * CCTV: cameras placed on floors, walls and ceilings, the gamemaster-only phone app that lists,
 * views, turns, renames and switches them, the viewer count, breaking a camera, and replays.
 * Each test places its own camera, and each viewer is a fresh player (viewing has a cooldown).
 */
class CctvTest {
    /**
     * The same dimension id is sent in packets and stored in the dim column of cctv_cameras.
     */
    static final String OVERWORLD = "minecraft:overworld";

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        // Let the camera registry load from the database before the tests place cameras.
        host = startLoaded(dir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Ticks until the player's client received a payload of the type. */
    static <T extends CustomPacketPayload> T await(ServerPlayer player, Class<T> type) {
        host.tickUntil(() -> last(player, type) != null, 2000);
        return last(player, type);
    }

    /** A joined player with a phone and the given operator level. */
    static ServerPlayer player(String name, int level) {
        ServerPlayer p = host.join(name, true);
        p.setPermissionLevel(level);
        // add puts the phone in the first empty slot. The tests rely on that being slot 0, the
        // selected slot.
        p.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        return p;
    }

    /** The player puts stone at {@code support} and clicks its {@code face} with a camera; returns where it went. */
    static BlockPos place(ServerPlayer p, BlockPos support, Direction face) {
        p.level().setBlock(support, Blocks.STONE.defaultBlockState(), 3);
        // The camera goes in slot 1 only for the click; selecting slot 0 afterwards puts the phone
        // back in hand.
        p.getInventory().setItem(1, new ItemStack(ModBlocks.CCTV_ITEM));
        p.getInventory().setSelectedSlot(1);
        assertEquals(InteractionResult.SUCCESS, useBlock(host, p, support, face));
        p.getInventory().setSelectedSlot(0);
        BlockPos at = support.relative(face);
        // The camera is registered in the database a few ticks after placing, so wait for its row.
        assertTrue(host.tickUntil(() -> row(at, "owner") != null, 2000));
        return at;
    }

    static CctvCameraBlockEntity camera(ServerPlayer p, BlockPos pos) {
        return (CctvCameraBlockEntity) p.level().getBlockEntity(pos);
    }

    /** A column of the camera's row in cctv_cameras, or null while it has none. */
    static String row(BlockPos pos, String column) {
        return query("SELECT " + column + " FROM cctv_cameras WHERE dim = ? AND x = ? AND y = ? AND z = ?",
                OVERWORLD, pos.getX(), pos.getY(), pos.getZ());
    }

    /** The player starts viewing the camera and the view has opened. */
    static void view(ServerPlayer p, BlockPos pos) {
        host.send(p, new C2S.CctvView(OVERWORLD, pos));
        assertEquals(pos, await(p, S2C.CctvViewStart.class).pos());
    }

    @Test
    void placingACameraMountsItOnTheClickedFaceAndRegistersIt() {
        ServerPlayer owner = player("Owner", 0);
        BlockPos floor = place(owner, new BlockPos(2, 0, 2), Direction.UP);
        BlockState state = owner.level().getBlockState(floor);
        assertEquals(AttachFace.FLOOR, state.getValue(CctvCameraBlock.FACE));
        assertEquals(owner.getUUID().toString(), row(floor, "owner"));
        // A new camera starts in mode 0, not always on; switching it to always on stores 1.
        assertEquals("0", row(floor, "mode"));
        assertEquals(owner.getUUID(), camera(owner, floor).owner());
        assertTrue(owner.getInventory().getItem(1).isEmpty());

        BlockPos wall = place(owner, new BlockPos(4, 0, 2), Direction.NORTH);
        state = owner.level().getBlockState(wall);
        assertEquals(AttachFace.WALL, state.getValue(CctvCameraBlock.FACE));
        assertEquals(Direction.NORTH, state.getValue(CctvCameraBlock.FACING));
        // A wall camera looks straight out of its wall.
        assertEquals(180F, camera(owner, wall).yaw());

        BlockPos ceiling = place(owner, new BlockPos(6, 3, 2), Direction.DOWN);
        assertEquals(AttachFace.CEILING, owner.level().getBlockState(ceiling).getValue(CctvCameraBlock.FACE));
        assertEquals(40F, camera(owner, ceiling).pitch());
    }

    @Test
    void onlyGamemastersGetTheAppAndItsCameraList() {
        ServerPlayer guard = player("Guard", 2);
        BlockPos pos = place(guard, new BlockPos(2, 0, 6), Direction.UP);
        host.send(guard, C2S.CctvList.INSTANCE);
        S2C.CctvCameras list = await(guard, S2C.CctvCameras.class);
        S2C.CctvCamera cam = list.cameras().stream().filter(c -> c.pos().equals(pos)).findFirst().orElseThrow();
        assertTrue(cam.online());
        assertTrue(cam.sameDim());
        assertFalse(cam.always());
        // The default name is the camera's position: it sits on top of (2, 0, 6), at (2, 1, 6).
        assertEquals("Camera 2, 1, 6", cam.name());
        assertEquals(new S2C.CctvAccess(true, true), last(guard, S2C.CctvAccess.class));

        ServerPlayer visitor = player("Visitor", 0);
        host.send(visitor, C2S.CctvList.INSTANCE);
        host.send(visitor, new C2S.CctvView(OVERWORLD, pos));
        // A condition that never holds simply waits 20 ticks, giving any answer time to arrive.
        host.tickUntil(() -> false, 20);
        assertEquals(new S2C.CctvAccess(false, false), last(visitor, S2C.CctvAccess.class));
        assertNull(last(visitor, S2C.CctvCameras.class));
        assertNull(last(visitor, S2C.CctvViewStart.class));
        // The refused view never counted the visitor.
        assertEquals(0, camera(guard, pos).viewers());
    }

    @Test
    void viewingCountsViewersUntilStoppedDisconnectedOrThePhoneIsGone() {
        ServerPlayer ann = player("Ann", 2);
        BlockPos pos = place(ann, new BlockPos(2, 0, 10), Direction.UP);
        view(ann, pos);
        assertEquals(1, camera(ann, pos).viewers());
        assertTrue(last(ann, S2C.CctvViewStart.class).canControl());
        host.send(ann, C2S.CctvStop.INSTANCE);
        // A stop by the viewer ends the view with an empty reason key, while a broken camera gives
        // smartphone.cctv.end.broken.
        assertEquals("", await(ann, S2C.CctvViewEnd.class).reasonKey());
        assertEquals(0, camera(ann, pos).viewers());

        ServerPlayer bob = player("Bob", 2);
        view(bob, pos);
        assertEquals(1, camera(ann, pos).viewers());
        // A viewer who disconnects is recounted out of the camera (CctvService's DISCONNECT handler).
        host.leave(bob);
        assertTrue(host.tickUntil(() -> camera(ann, pos).viewers() == 0, 20));

        // A viewer who no longer carries a phone is taken out of the camera within a second.
        ServerPlayer cleo = player("Cleo", 2);
        view(cleo, pos);
        // Slot 0 held the phone, so emptying it leaves Cleo without one.
        cleo.getInventory().setItem(0, ItemStack.EMPTY);
        assertTrue(host.tickUntil(() -> last(cleo, S2C.CctvViewEnd.class) != null, 40));
        assertEquals(0, camera(ann, pos).viewers());

        // Unknown positions and other dimensions are not opened.
        ServerPlayer dan = player("Dan", 2);
        // No camera stands at (50, 0, 50).
        host.send(dan, new C2S.CctvView(OVERWORLD, new BlockPos(50, 0, 50)));
        assertTrue(await(dan, S2C.Notify.class).body().toString().contains("smartphone.cctv.gone"));
        // (Another player, since viewing has a cooldown of 300 ms.)
        ServerPlayer eli = player("Eli", 2);
        host.send(eli, new C2S.CctvView("minecraft:the_nether", pos));
        assertTrue(await(eli, S2C.Notify.class).body().toString().contains("smartphone.cctv.other_dim"));
    }

    @Test
    void aViewerTurnsTheCameraOnlyWithinItsMount() {
        ServerPlayer eve = player("Eve", 2);
        BlockPos wall = place(eve, new BlockPos(2, 0, 14), Direction.NORTH);
        CctvCameraBlockEntity cam = camera(eve, wall);
        // Not viewing: the rotation is ignored.
        host.send(eve, new C2S.CctvRotate(150, 10));
        host.tickUntil(() -> false, 3);
        assertEquals(180F, cam.yaw());

        view(eve, wall);
        host.send(eve, new C2S.CctvRotate(150, 10));
        // A look from inside the mount's range is applied as sent.
        assertTrue(host.tickUntil(() -> cam.yaw() == 150F && cam.pitch() == 10F, 20));
        // A wall camera sweeps 80 degrees each way from its facing (north, 180) and pitches -40..75.
        host.send(eve, new C2S.CctvRotate(0, 90));
        // Yaw 0 is clamped to 180 - 80 = 100, and pitch 90 to 75.
        assertTrue(host.tickUntil(() -> cam.yaw() == 100F && cam.pitch() == 75F, 20), cam.yaw() + " " + cam.pitch());
        // A NaN yaw is ignored as a whole, so the yaw stays 100.
        host.send(eve, new C2S.CctvRotate(Float.NaN, 0));
        host.tickUntil(() -> false, 3);
        assertEquals(100F, cam.yaw());
    }

    @Test
    void aManagerRenamesACameraAndSwitchesItToAlwaysOn() {
        ServerPlayer fay = player("Fay", 2);
        BlockPos pos = place(fay, new BlockPos(2, 0, 18), Direction.UP);
        ServerPlayer visitor = player("Nosy", 0);
        host.send(visitor, new C2S.CctvRename(OVERWORLD, pos, "Mine"));
        host.send(visitor, new C2S.CctvMode(OVERWORLD, pos, true));
        host.tickUntil(() -> false, 20);
        // A player below the gamemaster level changed neither the name nor the mode.
        assertEquals("", camera(fay, pos).name());
        assertEquals("0", row(pos, "mode"));

        // Surrounding spaces are trimmed before the name is stored.
        host.send(fay, new C2S.CctvRename(OVERWORLD, pos, "  Front door  "));
        assertTrue(host.tickUntil(() -> "Front door".equals(row(pos, "name")), 2000));
        assertEquals("Front door", camera(fay, pos).name());

        host.send(fay, new C2S.CctvMode(OVERWORLD, pos, true));
        assertTrue(host.tickUntil(() -> "1".equals(row(pos, "mode")), 2000));
        assertTrue(host.tickUntil(() -> last(fay, S2C.CctvCameras.class).cameras().stream()
                .anyMatch(c -> c.pos().equals(pos) && c.always() && c.name().equals("Front door")), 2000));
        // An always-on camera keeps its chunk loaded with a KEEP ticket at level 2.
        assertTrue(fay.level().getChunkSource().hasTicket(CctvService.KEEP, ChunkPos.containing(pos), 2));
    }

    @Test
    void breakingACameraEndsItsViewsAndUnregistersIt() {
        ServerPlayer gus = player("Gus", 2);
        BlockPos pos = place(gus, new BlockPos(2, 0, 22), Direction.UP);
        view(gus, pos);
        assertTrue(host.breakBlock(gus, pos));
        assertEquals("smartphone.cctv.end.broken", await(gus, S2C.CctvViewEnd.class).reasonKey());
        assertTrue(host.tickUntil(() -> row(pos, "owner") == null, 2000));
    }

    @Test
    void aReplayRequestSendsTheRecordingOfTheViewedCamera() throws IOException {
        // Without a view there is nothing to replay.
        ServerPlayer lee = player("Lee", 2);
        host.send(lee, C2S.CctvReplayRequest.INSTANCE);
        host.tickUntil(() -> false, 5);
        assertNull(last(lee, S2C.CctvRecording.class));

        ServerPlayer kim = player("Kim", 2);
        BlockPos pos = place(kim, new BlockPos(-2, 0, -2), Direction.UP);
        view(kim, pos);
        // The recorder samples every 4 ticks while someone is near or watching. Halfway, Kim
        // takes a diamond into the hand that held the phone.
        host.tickUntil(() -> false, 12);
        kim.getInventory().setItem(2, new ItemStack(Items.DIAMOND));
        kim.getInventory().setSelectedSlot(2);
        host.tickUntil(() -> false, 12);
        host.send(kim, C2S.CctvReplayRequest.INSTANCE);
        S2C.CctvRecording recording = await(kim, S2C.CctvRecording.class);
        assertEquals(pos, recording.pos());
        byte[] raw;
        try (var in = new InflaterInputStream(new ByteArrayInputStream(recording.data()))) {
            raw = in.readAllBytes();
        }
        // Format version first, and the viewer (within the record radius) is in the frames by name.
        assertEquals(1, raw[0]);
        // ISO-8859-1 turns each byte into one character, so a name in the raw bytes can be found
        // as text.
        assertTrue(new String(raw, StandardCharsets.ISO_8859_1).contains("Kim"));

        // The first frame shows Kim's hand as it was then: the phone, not the later diamond.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(raw), kim.level().registryAccess());
        buf.skipBytes(1 + 8); // format and camera
        buf.readVarInt(); // frames
        buf.skipBytes(16); // first tick and time
        buf.readVarInt(); // the first frame's tick and time offsets
        buf.readVarInt();
        ItemStack hand = null;
        for (int entities = buf.readVarInt(); entities > 0; entities--) {
            int id = buf.readVarInt();
            buf.readVarInt(); // type
            buf.skipBytes(1 + 12 + 4); // flags, position, angles
            if (buf.readBoolean()) {
                buf.readUtf(32);
                buf.readUtf(40);
            }
            // For Kim, slot 0 of an entity's item list is the held item.
            for (int slot = 0, n = buf.readVarInt(); slot < n; slot++) {
                ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                if (id == kim.getId() && slot == 0) hand = stack;
            }
        }
        // hand stays null, and this line throws, when Kim is missing from the first frame.
        assertTrue(hand.is(ModItems.SMARTPHONE));
    }
}
