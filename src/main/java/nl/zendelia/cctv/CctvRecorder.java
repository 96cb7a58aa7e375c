package nl.zendelia.cctv;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import nl.zendelia.config.SmartphoneConfig;

/**
 * The CCTV <b>instant-replay</b> buffer.
 *
 * <p>Every tracked camera keeps a bounded ring of the last {@value #SECONDS} seconds of entity
 * samples and nearby block changes, so the moments before someone looks at it can be reviewed.
 *
 * <p><b>Recording is demand-based.</b> A camera records while it is always-on, while someone is
 * watching it, or while a non-spectator player is within the motion radius.
 *
 * <p>Recording costs one {@link net.minecraft.world.phys.AABB} entity query per
 * active buffer every {@value #SAMPLE_TICKS} ticks (an empty set short-circuits). Per-entity
 * equipment is diffed, so an unchanged frame carries no items.
 *
 * <p>Export runs on demand and flattens one camera's buffer into a single deflate-compressed
 * packet body.
 */
public final class CctvRecorder {

    /** Wire format version. */
    public static final int FORMAT = 1;
    /** Entity sample period in ticks (4 = 5 Hz). */
    static final int SAMPLE_TICKS = 4;
    /** Rolling capture window in seconds. */
    static final int SECONDS = 30;
    /** Ring cap in frames ({@link #SECONDS}s at {@link #SAMPLE_TICKS}). */
    static final int MAX_FRAMES = SECONDS * 20 / SAMPLE_TICKS;

    /** Entity pose/state flag bits ({@link EntitySample#flags}). */
    static final int F_CROUCH = 1;
    static final int F_SPRINT = 2;
    static final int F_SWIM = 4;
    static final int F_BABY = 8;
    static final int F_SWING = 16;
    static final int F_SLEEP = 32;
    static final int F_FALLFLY = 64;

    private CctvRecorder() {}

    /** One sampled entity. */
    record EntitySample(int id, int type, byte flags, float x, float y, float z,
                        byte yaw, byte pitch, byte head, byte body, String name, UUID uuid,
                        ItemStack[] equipment) {}

    /** One sampled frame. */
    record Frame(long tick, long wallMs, List<EntitySample> entities) {}

    /** One block mutation inside a camera's recording radius. */
    record BlockChange(long tick, long pos, int oldState, int newState) {}

    /** A camera's ring buffers plus the per-entity diff baselines. */
    static final class Buffer {
        final BlockPos camera;
        final ArrayDeque<Frame> frames = new ArrayDeque<>();
        final ArrayDeque<BlockChange> blocks = new ArrayDeque<>();
        /** Per-entity equipment hash: a changed hash snapshots the items. Negative ids mark players whose name was sent. */
        final Map<Integer, Integer> equipHash = new HashMap<>();
        /** Per-entity last observed swing, by identity: a changed object is a new swing. */
        final Map<Integer, Object> lastSwing = new HashMap<>();
        /** Always-on buffers record even when no one is near the camera. */
        boolean always;
        /** Recorded on the latest sample. */
        boolean active;
        long lastActiveMs;

        Buffer(BlockPos camera, boolean always) {
            this.camera = camera;
            this.always = always;
        }
    }

    /**
     * Keyed by level identity. The inner map is keyed by immutable block positions, so lookups
     * with a mutable position still hash by value.
     */
    private static final Map<ServerLevel, Map<BlockPos, Buffer>> BUFFERS = new IdentityHashMap<>();

    /** Start tracking the buffer for {@code pos}, or update its {@code always} flag if already tracked. */
    static void add(ServerLevel level, BlockPos pos, boolean always) {
        Buffer b = BUFFERS.computeIfAbsent(level, k -> new HashMap<>())
                .computeIfAbsent(pos.immutable(), k -> new Buffer(k, always));
        b.always = always;
    }

    static boolean isAlways(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Buffer> m = BUFFERS.get(level);
        Buffer b = m == null ? null : m.get(pos);
        return b != null && b.always;
    }

    /** {@code {tracked, always, active}} counts for admin status. */
    public static int[] counts() {
        int[] c = new int[3];
        for (Map<BlockPos, Buffer> m : BUFFERS.values()) {
            for (Buffer b : m.values()) {
                c[0]++;
                if (b.always) c[1]++;
                if (b.active) c[2]++;
            }
        }
        return c;
    }

    static boolean isActive(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Buffer> m = BUFFERS.get(level);
        Buffer b = m == null ? null : m.get(pos);
        return b != null && b.active;
    }

    /** True while anyone is watching this camera, or any non-spectator player is within
     *  the motion radius (horizontal circle, vertical band). */
    private static boolean motion(ServerLevel level, BlockPos c) {
        int r = SmartphoneConfig.get().cctvMotionRadius;
        if (level.getBlockEntity(c) instanceof CctvCameraBlockEntity cam && cam.viewers() > 0) return true;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            double dx = p.getX() - (c.getX() + 0.5);
            double dz = p.getZ() - (c.getZ() + 0.5);
            double dy = p.getY() - c.getY();
            // A horizontal circle measured from the block centre, with a vertical band measured
            // from the block's lower face. For r = 8, a player at dx = 6, dz = 6 (72 <= 64 fails)
            // is out of range.
            if (dx * dx + dz * dz <= (double) r * r && Math.abs(dy) <= r) return true;
        }
        return false;
    }

    static void remove(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Buffer> m = BUFFERS.get(level);
        if (m != null) m.remove(pos);
    }

    static void clear() {
        BUFFERS.clear();
    }

    private static int radius() {
        return SmartphoneConfig.get().cctvRecordRadius;
    }

    private static byte angle(float degrees) {
        // Maps degrees onto 256 steps of about 1.41 degrees each, so 90 becomes 64 and 180 becomes
        // 128. The narrowing cast wraps, so 270 gives 192 stored as the signed byte -64.
        return (byte) Math.floor(degrees * 256.0f / 360.0f);
    }

    /** Sample entities into the buffers, from the server tick loop. */
    static void tick(MinecraftServer server) {
        if (BUFFERS.isEmpty() || server.getTickCount() % SAMPLE_TICKS != 0) return;
        long now = System.currentTimeMillis();
        int r = radius();
        for (Map.Entry<ServerLevel, Map<BlockPos, Buffer>> levelEntry : BUFFERS.entrySet()) {
            ServerLevel level = levelEntry.getKey();
            long tick = level.getGameTime();
            for (Buffer buf : levelEntry.getValue().values()) {
                BlockPos c = buf.camera;
                // Never sample a camera whose chunk is not loaded; it just goes idle.
                if (level.getChunkSource().getChunkNow(c.getX() >> 4, c.getZ() >> 4) == null) {
                    buf.active = false;
                    continue;
                }
                boolean on = buf.always || motion(level, c);
                if (!on) { buf.active = false; continue; }
                // Coming back from idle (or first sample) invalidates the diff: entities changed
                // while we were not recording.
                if (!buf.active && now - buf.lastActiveMs > 2000) {
                    buf.frames.clear();
                    buf.blocks.clear();
                    buf.equipHash.clear();
                    buf.lastSwing.clear();
                }
                buf.active = true;
                buf.lastActiveMs = now;
                List<EntitySample> samples = new ArrayList<>();
                for (Entity e : level.getEntities((Entity) null, new AABB(c).inflate(r), CctvRecorder::recordable)) {
                    samples.add(sample(buf, e));
                    // Caps one frame at 64 entities. Any others the query returns are left out of
                    // the frame.
                    if (samples.size() >= 64) break;
                }
                // The wall-clock time is stored alongside the game tick, so that export can write
                // both offsets.
                buf.frames.addLast(new Frame(tick, now, samples));
                while (buf.frames.size() > MAX_FRAMES) buf.frames.removeFirst();
                // Drop block changes older than the oldest surviving frame.
                long oldest = buf.frames.peekFirst().tick();
                while (!buf.blocks.isEmpty() && buf.blocks.peekFirst().tick() < oldest) buf.blocks.removeFirst();
                // Entities that left keep their diff entries; keep the maps bounded.
                if (buf.equipHash.size() > 512) {
                    buf.equipHash.clear();
                    buf.lastSwing.clear();
                }
            }
        }
    }

    private static boolean recordable(Entity e) {
        return !e.isRemoved() && !e.isSpectator()
                && (e instanceof LivingEntity || e instanceof ItemEntity || e instanceof VehicleEntity);
    }

    private static EntitySample sample(Buffer buf, Entity e) {
        int flags = 0;
        if (e.isShiftKeyDown() || e.getPose() == Pose.CROUCHING) flags |= F_CROUCH;
        if (e.isSprinting()) flags |= F_SPRINT;
        if (e.isSwimming()) flags |= F_SWIM;
        float head = e.getYHeadRot();
        float body = e.getYRot();
        ItemStack[] equipment = null;
        if (e instanceof LivingEntity le) {
            if (le.isBaby()) flags |= F_BABY;
            if (le.isSleeping()) flags |= F_SLEEP;
            if (le.isFallFlying()) flags |= F_FALLFLY;
            body = le.yBodyRot;
            head = le.yHeadRot;
            // Fresh swing != last frame's swing object -> play a swing on the replay entity.
            Object swing = le.getCurrentSwing();
            // The swing object is compared by reference, not with equals, so only a new swing
            // object sets F_SWING. The same swing seen on later frames does not set it again. A
            // null swing is still stored, so the next non-null swing counts as fresh.
            if (swing != null && swing != buf.lastSwing.get(e.getId())) flags |= F_SWING;
            buf.lastSwing.put(e.getId(), swing);
            int hash = 1;
            for (EquipmentSlot s : SLOTS) hash = 31 * hash + ItemStack.hashItemAndComponents(le.getItemBySlot(s));
            Integer old = buf.equipHash.put(e.getId(), hash);
            // Unboxes the previous hash before comparing. A boxed reference comparison would treat
            // equal hashes outside the small Integer cache as changed and resend the items on
            // every frame.
            if (old == null || old != hash) {
                equipment = new ItemStack[SLOTS.length];
                for (int i = 0; i < SLOTS.length; i++) equipment[i] = le.getItemBySlot(SLOTS[i]).copy();
            }
        } else if (e instanceof ItemEntity item) {
            // Count matters too: a grown stack is new information.
            int hash = ItemStack.hashItemAndComponents(item.getItem()) * 31 + item.getItem().getCount();
            Integer old = buf.equipHash.put(e.getId(), hash);
            if (old == null || old != hash) equipment = new ItemStack[] { item.getItem().copy() };
        }
        // Players carry name + uuid only on their first sample in this buffer; the negative-id
        // entry in equipHash marks them as already sent.
        String name = null;
        UUID uuid = null;
        // Id 0 negates to itself, so for an entity with id 0 the name marker and the equipment
        // hash would share one key.
        if (e instanceof Player p && !buf.equipHash.containsKey(-e.getId())) {
            name = p.getGameProfile().name();
            uuid = p.getUUID();
        }
        // Records the player as introduced under the negated id. The negative key space is kept
        // apart from the item hashes, which sit under positive ids.
        if (e instanceof Player) buf.equipHash.put(-e.getId(), 0);
        return new EntitySample(e.getId(), BuiltInRegistries.ENTITY_TYPE.getId(e.getType()),
                (byte) flags, (float) e.getX(), (float) e.getY(), (float) e.getZ(),
                angle(e.getYRot()), angle(e.getXRot()), angle(head), angle(body), name, uuid, equipment);
    }

    private static final EquipmentSlot[] SLOTS = { EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /** Record a block mutation near any active camera. */
    public static void blockChanged(ServerLevel level, BlockPos pos, BlockState old, BlockState now) {
        Map<BlockPos, Buffer> m = BUFFERS.get(level);
        // A reference test. It skips calls where the same state object is set again.
        if (m == null || m.isEmpty() || old == now) return;
        int r = radius();
        for (Buffer buf : m.values()) {
            BlockPos c = buf.camera;
            // Only buffers that were active on the latest sample collect block changes. An idle
            // camera therefore has nothing stale to replay.
            if (!buf.active) continue;
            // This is a cube test, a Chebyshev distance of at most r. That matches the AABB
            // inflate used for the entity query.
            if (Math.abs(c.getX() - pos.getX()) > r || Math.abs(c.getY() - pos.getY()) > r || Math.abs(c.getZ() - pos.getZ()) > r) continue;
            buf.blocks.addLast(new BlockChange(level.getGameTime(), pos.asLong(),
                    Block.getId(old), Block.getId(now)));
            // A separate cap of 4096 changes per buffer, so a burst of edits inside the time
            // window still cannot grow the deque without bound.
            if (buf.blocks.size() > 4096) buf.blocks.removeFirst();
        }
    }

    /**
     * Flatten a camera's buffer into a deflate-compressed packet body (ticks rebased to the first frame).
     * The first frame an entity appears in carries its equipment; later frames carry it
     * only when it changed.
     *
     * @return the compressed body, or {@code null} if the camera has no recorded frames
     */
    static byte[] export(ServerLevel level, BlockPos camera, RegistryAccess access) {
        Map<BlockPos, Buffer> m = BUFFERS.get(level);
        Buffer buf = m == null ? null : m.get(camera);
        if (buf == null || buf.frames.isEmpty()) return null;
        // Copied once so that index 0 and the iteration order stay fixed for the whole export.
        List<Frame> frames = new ArrayList<>(buf.frames);
        // Earliest recorded equipment snapshot per entity, which is what it wore at its first frame.
        Map<Integer, ItemStack[]> equip = new HashMap<>();
        // Player name+uuid per entity, sent once like equipment.
        Map<Integer, String[]> names = new HashMap<>();
        for (Frame f : frames) for (EntitySample s : f.entities()) {
            if (s.equipment() != null) equip.putIfAbsent(s.id(), s.equipment());
            if (s.name() != null) names.put(s.id(), new String[] { s.name(), s.uuid().toString() });
        }
        // Entities with no recorded snapshot fall back to their live state, if still loaded.
        for (Frame f : frames) for (EntitySample s : f.entities()) {
            Entity e = level.getEntity(s.id());
            if (!equip.containsKey(s.id()) && e != null) {
                if (e instanceof LivingEntity le) {
                    ItemStack[] eq = new ItemStack[SLOTS.length];
                    for (int i = 0; i < SLOTS.length; i++) eq[i] = le.getItemBySlot(SLOTS[i]).copy();
                    equip.put(s.id(), eq);
                } else if (e instanceof ItemEntity item) {
                    equip.put(s.id(), new ItemStack[] { item.getItem().copy() });
                }
            }
            // The same fallback applies to players whose name-carrying frame was trimmed.
            if (!names.containsKey(s.id()) && e instanceof Player p) {
                names.put(s.id(), new String[] { p.getGameProfile().name(), p.getUUID().toString() });
            }
        }
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        out.writeVarInt(FORMAT);
        out.writeBlockPos(camera);
        out.writeVarInt(frames.size());
        long baseTick = frames.get(0).tick();
        out.writeLong(baseTick);
        out.writeLong(frames.get(0).wallMs());
        Set<Integer> introduced = new HashSet<>();
        for (Frame f : frames) {
            // The casts to int assume the buffered span fits in an int. The ring holds about 30 s,
            // so the offsets stay small unless the game time jumps.
            out.writeVarInt((int) (f.tick() - baseTick));
            out.writeVarInt((int) (f.wallMs() - frames.get(0).wallMs()));
            out.writeVarInt(f.entities().size());
            for (EntitySample s : f.entities()) {
                // Set.add returns true only on the first occurrence, and that marks the frame
                // where the entity is introduced.
                boolean first = introduced.add(s.id());
                // Equipment and name ride the entity's first in-buffer frame regardless of diff
                // state; later frames carry equipment only when it changed.
                ItemStack[] eq = first ? equip.get(s.id()) : s.equipment();
                String[] name = first ? names.get(s.id()) : null;
                out.writeVarInt(s.id());
                out.writeVarInt(s.type());
                out.writeByte(s.flags());
                out.writeFloat(s.x());
                out.writeFloat(s.y());
                out.writeFloat(s.z());
                out.writeByte(s.yaw());
                out.writeByte(s.pitch());
                out.writeByte(s.head());
                out.writeByte(s.body());
                out.writeBoolean(name != null);
                if (name != null) {
                    // The length caps are 32 for the name and 40 for the UUID text. A UUID string
                    // is 36 characters.
                    out.writeUtf(name[0], 32);
                    out.writeUtf(name[1], 40);
                }
                // A count of 0 stands both for no equipment and for an unchanged frame.
                out.writeVarInt(eq == null ? 0 : eq.length);
                if (eq != null) for (ItemStack st : eq) {
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(out, st);
                }
            }
        }
        List<BlockChange> blocks = new ArrayList<>(buf.blocks);
        out.writeVarInt(blocks.size());
        for (BlockChange b : blocks) {
            // Clamped to 0, because a block change can predate the first surviving frame. This
            // happens between trimming passes, or at the same tick.
            out.writeVarLong(Math.max(0, b.tick() - baseTick));
            out.writeLong(b.pos());
            out.writeVarInt(b.oldState());
            out.writeVarInt(b.newState());
        }
        // Copies the readable bytes out and then releases the Netty buffer. The buffer is not used
        // after this.
        byte[] raw = new byte[out.readableBytes()];
        out.readBytes(raw);
        out.release();
        // Sized for a rough 3:1 compression ratio plus header room. This is only the starting
        // capacity.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(raw.length / 3 + 64);
        try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
            z.write(raw);
        } catch (IOException e) {
            // An export that fails to compress is reported exactly like an empty buffer, as null.
            return null;
        }
        return bytes.toByteArray();
    }
}
