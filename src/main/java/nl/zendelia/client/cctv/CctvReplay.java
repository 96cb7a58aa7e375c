/*
 * Plays back a recorded CCTV capture on the client, using fake entities and temporary block edits.
 * decode inflates a compressed payload and parses it into frames of entity samples plus a list of
 * block changes. start indexes equipment, player names and block changes per entity or position,
 * then applies the playhead. tick advances the playhead by the speed each client tick and
 * reapplies it, interpolating between the frame at the playhead and the next one; seek jumps there
 * with snapping instead. All state is static, so one replay is active at a time, and stop puts
 * every touched block back to its last recorded state before clearing everything.
 */
package nl.zendelia.client.cctv;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import nl.zendelia.mixin.LivingEntityAccessor;

public final class CctvReplay {

    /** Bit flags used by {@link Sample#flags()}. */
    static final int F_CROUCH = 1, F_SPRINT = 2, F_SWIM = 4, F_BABY = 8,
            F_SWING = 16, F_SLEEP = 32, F_FALLFLY = 64;

    private CctvReplay() {}

    /** Equipment slots in the order of {@link Sample#equipment()}. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** One entity inside one recorded frame. */
    record Sample(int id, int type, int flags, float x, float y, float z, float yaw, float pitch,
                  float head, float body, String name, UUID uuid,
                  // Null when the frame carries no equipment for this entity.
                  ItemStack[] equipment) {}

    /**
     * wallMs is an offset from the recording's start wall time; shownWallMs adds the two together.
     */
    record Frame(int tick, long wallMs, Map<Integer, Sample> entities) {}

    /**
     * tick is compared with the fractional playhead: oldState is shown before that tick, and
     * newState from that tick on.
     */
    record BlockChange(long tick, BlockPos pos, BlockState oldState, BlockState newState) {}

    /**
     * raw holds the compressed payload given to decode, which is what CctvClips writes to disk.
     */
    public record Recording(BlockPos camera, long startWallMs, List<Frame> frames,
                            List<BlockChange> blocks, byte[] raw) {
        /** Tick of the last frame, or 0 without frames. */
        public int lastTick() {
            return frames.isEmpty() ? 0 : frames.get(frames.size() - 1).tick();
        }

        public long durationMs() {
            // 50 ms per tick, e.g. a last tick of 200 gives 10000 ms.
            return lastTick() * 50L;
        }
    }

    /**
     * Null when no replay is loaded; the public entry points check it before doing anything.
     */
    private static Recording rec;

    /** In ticks, fractional for smooth motion. */
    private static float playhead;

    /**
     * Cleared by tick when the playhead reaches the last tick.
     */
    private static boolean playing;

    private static float speed = 1F;

    /** Fake entities by recorded id; VISIBLE holds the ones shown at the playhead. */
    private static final Map<Integer, Entity> FAKES = new HashMap<>();
    /**
     * Rebuilt on every apply from the current frame's samples.
     */
    private static final List<Entity> VISIBLE = new ArrayList<>();

    /** Frame index each entity was last applied at, so a swing plays once per frame. */
    private static final Map<Integer, Integer> lastFrameOf = new HashMap<>();

    /** Equipment timeline per entity: {frame index, ItemStack[]} pairs in frame order. */
    private static final Map<Integer, List<Object[]>> EQUIP = new HashMap<>();
    /**
     * Per recorded id, the player name and UUID string that create uses to build the player's
     * profile.
     */
    private static final Map<Integer, String[]> NAMES = new HashMap<>();
    /**
     * Recorded changes grouped by position, with positions kept in the order they first appear.
     */
    private static final Map<BlockPos, List<BlockChange>> CHANGES = new LinkedHashMap<>();

    public static boolean active() {
        return rec != null;
    }

    public static Recording recording() {
        return rec;
    }

    public static boolean playing() {
        return playing;
    }

    public static void playing(boolean value) {
        playing = value;
        // Starting playback at or past the end rewinds to tick 0 first.
        if (value && rec != null && playhead >= rec.lastTick()) playhead = 0;
    }

    public static float speed() {
        return speed;
    }

    public static void speed(float value) {
        speed = value;
    }

    public static float playhead() {
        return playhead;
    }

    public static Iterable<Entity> entities() {
        return VISIBLE;
    }

    /** Wall-clock time at the playhead, or the current time without a recording. */
    public static long shownWallMs() {
        if (rec == null || rec.frames().isEmpty()) return System.currentTimeMillis();
        Frame frame = rec.frames().get(frameIndex(playhead));
        // Adds the time past the frame's tick. Example: start 1000, frame wallMs 500, frame tick
        // 10 and playhead 10.5 give 1000 + 500 + 25 = 1525.
        return rec.startWallMs() + frame.wallMs() + (long) ((playhead - frame.tick()) * 50L);
    }

    /** Inflates and parses a recording payload into a renderable recording. */
    public static Recording decode(BlockPos camera, byte[] data) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        byte[] raw;
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            // The capacity is only a size guess; the output stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
            in.transferTo(out);
            raw = out.toByteArray();
        }

        // Item stacks decode through the loaded level's registry access, so decode needs a level
        // to be present.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(raw),
                mc.level.registryAccess());
        int format = buf.readVarInt();
        if (format != 1) {
            throw new IOException("Unknown recording format " + format);
        }
        BlockPos cam = buf.readBlockPos();
        int frameCount = readCount(buf);
        buf.readLong();
        long baseWall = buf.readLong();

        List<Frame> frames = new ArrayList<>(frameCount);
        for (int i = 0; i < frameCount; i++) {
            int tick = buf.readVarInt();
            // Wall offsets are stored as a var-int and widened to long.
            long wall = buf.readVarInt();
            int count = buf.readVarInt();
            Map<Integer, Sample> ents = new LinkedHashMap<>();
            for (int k = 0; k < count; k++) {
                int id = buf.readVarInt();
                int type = buf.readVarInt();
                int flags = buf.readByte();
                float x = buf.readFloat(), y = buf.readFloat(), z = buf.readFloat();
                // Each angle is a signed byte with 256 steps per turn, e.g. 64 becomes 90 degrees
                // and -128 becomes -180.
                float yaw = buf.readByte() * 360F / 256F;
                float pitch = buf.readByte() * 360F / 256F;
                float head = buf.readByte() * 360F / 256F;
                float body = buf.readByte() * 360F / 256F;
                String name = null;
                UUID uuid = null;
                // Only samples flagged here carry a name and UUID; a malformed UUID string is
                // replaced with a random UUID so the player can still be built.
                if (buf.readBoolean()) {
                    name = buf.readUtf(32);
                    try {
                        uuid = UUID.fromString(buf.readUtf(40));
                    } catch (IllegalArgumentException e) {
                        uuid = UUID.randomUUID();
                    }
                }
                int eqCount = readCount(buf);
                ItemStack[] eq = null;
                // With no equipment entries the array stays null, which start treats as no
                // equipment in this frame.
                if (eqCount > 0) {
                    eq = new ItemStack[eqCount];
                    for (int s = 0; s < eqCount; s++) {
                        eq[s] = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                    }
                }
                // Keyed by recorded id, so a repeated id within one frame keeps only its last
                // sample.
                ents.put(id, new Sample(id, type, flags, x, y, z, yaw, pitch, head, body, name, uuid, eq));
            }
            frames.add(new Frame(tick, wall, ents));
        }

        int nb = readCount(buf);
        List<BlockChange> blocks = new ArrayList<>(nb);
        for (int i = 0; i < nb; i++) {
            long tick = buf.readVarLong();
            BlockPos pos = BlockPos.of(buf.readLong());
            BlockState oldState = Block.stateById(buf.readVarInt());
            BlockState newState = Block.stateById(buf.readVarInt());
            blocks.add(new BlockChange(tick, pos, oldState, newState));
        }
        buf.release();
        return new Recording(cam, baseWall, frames, blocks, data);
    }

    /** Reads an element count; every element takes at least one byte of what remains. */
    private static int readCount(RegistryFriendlyByteBuf buf) throws IOException {
        int count = buf.readVarInt();
        // Example: a count of 1000 with 20 bytes left is rejected, so a corrupt count cannot size
        // a huge list or a long loop.
        if (count < 0 || count > buf.readableBytes()) {
            throw new IOException("Invalid element count " + count);
        }
        return count;
    }

    public static void start(Recording recording) {
        // Restores the previous replay's blocks and clears its indexes before new ones are built.
        stop();
        rec = recording;
        playhead = 0;
        playing = true;
        speed = 1F;
        // Frames are walked in order, so each EQUIP list is sorted by frame index, which
        // equipmentAt relies on.
        for (int i = 0; i < recording.frames().size(); i++) {
            for (Sample s : recording.frames().get(i).entities().values()) {
                if (s.equipment() != null) {
                    EQUIP.computeIfAbsent(s.id(), k -> new ArrayList<>()).add(new Object[]{i, s.equipment()});
                }
                // A later frame's name replaces an earlier one for the same id.
                if (s.name() != null) NAMES.put(s.id(), new String[]{s.name(), s.uuid().toString()});
            }
        }
        for (BlockChange b : recording.blocks()) {
            // Each position keeps its changes in recording order; stop and apply take the last
            // entry as the final state.
            CHANGES.computeIfAbsent(b.pos(), k -> new ArrayList<>()).add(b);
        }
        // Snapping puts the first frame's entities in place without interpolated motion.
        apply(true);
    }

    public static void stop() {
        // Put every replayed block back to its last recorded state.
        if (rec != null) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                for (Map.Entry<BlockPos, List<BlockChange>> e : CHANGES.entrySet()) {
                    List<BlockChange> list = e.getValue();
                    BlockState live = list.get(list.size() - 1).newState();
                    // Block states are shared instances, so comparing identity detects a
                    // difference, and only blocks that differ are rewritten.
                    if (level.getBlockState(e.getKey()) != live) {
                        level.setBlock(e.getKey(), live, 11);
                    }
                }
            }
        }
        // From here on, active is false and seek, tick and apply do nothing until the next start.
        rec = null;
        FAKES.clear();
        VISIBLE.clear();
        EQUIP.clear();
        NAMES.clear();
        CHANGES.clear();
        lastFrameOf.clear();
        lastFrameIndex = -1;
        playing = false;
    }

    public static void seek(float tick) {
        if (rec == null) return;
        // Example: seek(250) on a recording whose last tick is 200 lands on 200, and a negative
        // tick lands on 0.
        playhead = Mth.clamp(tick, 0, rec.lastTick());
        // A scrub must show the destination exactly, not ease towards it.
        apply(true);
    }

    /** Advances the playhead by the speed and places the fake entities and terrain there. */
    public static void tick() {
        if (rec == null) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            stop();
            return;
        }
        if (playing) {
            // The speed is added per tick, so 0.5 moves half a tick and apply interpolates between
            // frames.
            playhead += speed;
            // Reaching the end pauses on the last tick instead of looping.
            if (playhead >= rec.lastTick()) {
                playhead = rec.lastTick();
                playing = false;
            }
        }
        // Not a snap, so entities move smoothly from where they were on the previous tick.
        apply(false);
        // Advance swing animations the way a live entity's tick would.
        for (Entity e : VISIBLE) {
            if (e instanceof LivingEntity le) ((LivingEntityAccessor) le).smartphone$swingState().tick();
        }
    }

    /** Frame index applied last, -1 when none. */
    private static int lastFrameIndex = -1;

    /**
     * Binary search for the last frame whose tick is at or before the given tick, or index 0 if
     * the tick precedes every frame. mid rounds up, so setting lo to mid still narrows the range.
     * Example: ticks 0, 5, 10 and tick 7: mid 1 (5 <= 7) sets lo to 1, mid 2 (10 > 7) sets hi to
     * 1, result 1. Callers check for an empty frame list first.
     */
    private static int frameIndex(float tick) {
        List<Frame> frames = rec.frames();
        int lo = 0, hi = frames.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (frames.get(mid).tick() <= tick) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    /** Latest recorded equipment at or before the frame, else the first recorded. */
    private static ItemStack[] equipmentAt(int id, int frame) {
        List<Object[]> list = EQUIP.get(id);
        if (list == null) return null;
        ItemStack[] best = null;
        for (Object[] entry : list) {
            // Example: entries at frames 3 and 8 give frame 3's stacks for frame 5, and also for
            // frame 1 through the fallback.
            if ((int) entry[0] > frame) break;
            best = (ItemStack[]) entry[1];
        }
        return best != null ? best : (ItemStack[]) list.get(0)[1];
    }

    /**
     * Places each entity of the frame at the playhead, interpolated towards the next frame, then
     * sets every recorded block position for that playhead; snap skips the motion interpolation
     * and is used by start and seek.
     */
    private static void apply(boolean snap) {
        ClientLevel level = Minecraft.getInstance().level;
        if (rec == null || level == null || rec.frames().isEmpty()) return;
        int i = frameIndex(playhead);
        Frame current = rec.frames().get(i);
        Frame next = i + 1 < rec.frames().size() ? rec.frames().get(i + 1) : current;
        // Example: frames at ticks 10 and 14 with playhead 11 give 0.25; at the last frame, next
        // equals current and the fraction is 0.
        float fraction = next.tick() == current.tick()
                ? 0F
                : Mth.clamp((playhead - current.tick()) / (next.tick() - current.tick()), 0F, 1F);
        // True on the first apply that reaches a frame, including after a seek to a different
        // frame.
        boolean newFrame = i != lastFrameIndex;

        // Only entities sampled in the current frame are shown; fakes for absent entities stay in
        // FAKES for reuse.
        VISIBLE.clear();
        for (Sample s : current.entities().values()) {
            // When create returns null nothing is stored, so creation is tried again on the next
            // apply.
            Entity e = FAKES.computeIfAbsent(s.id(), id -> create(level, s));
            if (e == null) continue;
            // An entity missing from the next frame keeps its current sample instead of moving.
            Sample n = next.entities().getOrDefault(s.id(), s);
            double x = Mth.lerp(fraction, s.x(), n.x());
            double y = Mth.lerp(fraction, s.y(), n.y());
            double z = Mth.lerp(fraction, s.z(), n.z());
            // Horizontal distance from where the fake stood before this apply; it drives the walk
            // animation.
            double moved = Math.sqrt(Mth.square(x - e.getX()) + Mth.square(z - e.getZ()));
            if (snap || e.tickCount == 0) {
                // Jump to the spot and write it as the old position too, so the renderer
                // interpolates from the same point and stands still.
                e.setPos(x, y, z);
                e.setOldPosAndRot();
            } else {
                // Keep the previous position so the renderer interpolates the move.
                e.setOldPosAndRot();
                e.setPos(x, y, z);
            }
            // A nonzero count marks the fake as placed, so later applies interpolate instead of
            // snapping.
            e.tickCount++;
            float yaw = Mth.rotLerp(fraction, s.yaw(), n.yaw());
            float pitch = Mth.lerp(fraction, s.pitch(), n.pitch());
            e.setYRot(yaw);
            e.setXRot(pitch);
            e.setShiftKeyDown((s.flags() & F_CROUCH) != 0);
            e.setSprinting((s.flags() & F_SPRINT) != 0);
            // Order of precedence: sleeping, then fall flying, then swimming, then crouching, else
            // standing.
            Pose pose = (s.flags() & F_SLEEP) != 0 ? Pose.SLEEPING
                    : (s.flags() & F_FALLFLY) != 0 ? Pose.FALL_FLYING
                    : (s.flags() & F_SWIM) != 0 ? Pose.SWIMMING
                    : (s.flags() & F_CROUCH) != 0 ? Pose.CROUCHING : Pose.STANDING;
            e.setPose(pose);
            if (e instanceof LivingEntity le) {
                // On a snap the old rotation equals the new one, so the body does not visibly
                // turn; otherwise the previous rotation is kept so rendering can blend smoothly.
                le.yBodyRotO = snap ? Mth.rotLerp(fraction, s.body(), n.body()) : le.yBodyRot;
                le.yBodyRot = Mth.rotLerp(fraction, s.body(), n.body());
                le.yHeadRotO = snap ? Mth.rotLerp(fraction, s.head(), n.head()) : le.yHeadRot;
                le.yHeadRot = Mth.rotLerp(fraction, s.head(), n.head());
                // Walk animation speed follows the horizontal distance moved since the last apply.
                le.walkAnimation.update(snap ? 0F : (float) Math.min(moved * 4, 1), 0.4F, 1F);
                if (le instanceof Mob mob) mob.setBaby((s.flags() & F_BABY) != 0);
                // Play a recorded swing once, when its frame is first reached.
                if (newFrame && (s.flags() & F_SWING) != 0
                        && lastFrameOf.getOrDefault(s.id(), -1) != i) {
                    le.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                }
                // Refresh equipment only on a new frame or a snap.
                if (newFrame || snap) {
                    ItemStack[] eq = equipmentAt(s.id(), i);
                    // Copies at most as many stacks as there are slots, in the order of SLOTS.
                    if (eq != null) for (int k = 0; k < Math.min(eq.length, SLOTS.length); k++) {
                        le.setItemSlot(SLOTS[k], eq[k]);
                    }
                }
            } else if (e instanceof ItemEntity item) {
                // A dropped item shows the recorded stack.
                if (newFrame || snap) {
                    ItemStack[] eq = equipmentAt(s.id(), i);
                    // A dropped item uses only the first recorded stack.
                    if (eq != null && eq.length > 0) item.setItem(eq[0]);
                }
            }
            lastFrameOf.put(s.id(), i);
            VISIBLE.add(e);
        }
        lastFrameIndex = i;

        // Rebuild the terrain for the playhead: first change still ahead, old state, else live.
        for (Map.Entry<BlockPos, List<BlockChange>> e : CHANGES.entrySet()) {
            BlockState want = null;
            for (BlockChange c : e.getValue()) {
                // Example: changes at tick 20 (stone to air) and tick 40 (air to dirt) give stone
                // at playhead 10, air at 30 and dirt at 50.
                if (c.tick() > playhead) {
                    want = c.oldState();
                    break;
                }
            }
            if (want == null) want = e.getValue().get(e.getValue().size() - 1).newState();
            if (level.getBlockState(e.getKey()) != want) {
                level.setBlock(e.getKey(), want, 11);
            }
        }
    }

    /**
     * Builds a fake entity for a sample's registry type, or returns null for an unknown type or a
     * failed creation; the entity is not added to the level here.
     */
    private static Entity create(ClientLevel level, Sample s) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(s.type());
        Entity e;
        if (type == EntityTypes.PLAYER) {
            String[] meta = NAMES.get(s.id());
            // Players need a profile; without a recorded name they get a random UUID and the name
            // "?".
            UUID uuid = meta == null ? UUID.randomUUID() : UUID.fromString(meta[1]);
            String name = meta == null ? "?" : meta[0];
            e = new RemotePlayer(level, new GameProfile(uuid, name));
        } else if (type != null) {
            e = type.create(level, EntitySpawnReason.LOAD);
        } else {
            return null;
        }
        if (e == null) return null;
        // Negative ids keep the fakes clear of live entity ids.
        e.setId(-100000 - s.id());
        // Gravity is off because apply sets every position directly.
        e.setNoGravity(true);
        return e;
    }
}
