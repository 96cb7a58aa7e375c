/*
 * Runs the server side of parkour courses: it tracks players' attempts, times them, and keeps
 * personal bests, leaderboards, first-completion rewards and multiplayer races. Course, time and
 * reward data load from the database into static maps once the server has started; edits and
 * finishes update those maps first and then queue a database write. Every server tick, `tick`
 * moves races through their countdown and checks each player against a per-dimension index of
 * marker positions, so a player moves from ARMED to RUNNING to finish. Block-use and break events
 * look up the same index and the courses' protect areas to stop non-builders from changing a
 * course.
 */
package nl.zendelia.parkour;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.S2C;
import nl.zendelia.server.Perf;
import nl.zendelia.server.PhoneDatabase;
import nl.zendelia.server.PhoneServer;

/**
 * Parkour courses: markers, runs, checkpoints, personal bests, leaderboards,
 * holograms and races.
 *
 * Marker blocks (START/CHECKPOINT/FINISH) and a course's protect area cannot
 * be built in or broken by players who may not build.
 */
public final class ParkourService {
    private ParkourService() {}

    /**
     * One shared Gson instance turns whole Course objects into JSON and back for the
     * parkour_courses data column.
     */
    private static final Gson GSON = new Gson();

    // ---------------------------------------------------------------- model --

    enum MarkerType { START, CHECKPOINT, FINISH }

    /**
     * A marker lookup result: the course that owns the block, what kind of marker it is, and the
     * checkpoint's 0-based index (-1 for START and FINISH).
     */
    record Hit(Course course, MarkerType type, int index) {}

    /**
     * ARMED means the player stands on a start block and the clock starts when they step off.
     * COUNTDOWN means a race holds them at the gate. RUNNING means the clock is ticking.
     */
    enum Phase { ARMED, COUNTDOWN, RUNNING }

    /**
     * Live state of one player's attempt, kept in RUNS under the player's UUID and changed only
     * from the server tick and event callbacks.
     */
    static final class Run {
        final Course course;
        final ServerLevel level;
        Phase phase;
        long startNanos;
        int nextCp;        // next expected checkpoint index
        int lastCp = -1;   // last reached (respawn) checkpoint index
        /**
         * Holds one slot per checkpoint of the course at construction time. Each slot stores the
         * elapsed ms when that checkpoint was reached, and the array is copied into Best on a new
         * personal best.
         */
        long[] splits;     // ms per checkpoint
        /**
         * Once set, this stays true for the attempt and stops the finish from counting as a PB,
         * record or reward. start() clears it again for a new attempt.
         */
        boolean unranked;
        Race race;
        /**
         * Set by onTeleport when the player is moved elsewhere. running() cancels the run on its
         * next check.
         */
        boolean teleportedAway;
        /**
         * wasSneaking and lastSneak detect the rising edge of the sneak key, so a double tap can
         * be spotted.
         */
        boolean wasSneaking;
        long lastSneak;
        /**
         * flash is shown in front of the HUD line until flashUntil, which is in epoch
         * milliseconds.
         */
        Component flash;
        long flashUntil;
        /**
         * Counts ticks since the run was made, re-armed or started. It throttles repeated overlay,
         * HUD and "missed" messages to every 20 or 2 ticks.
         */
        int ticks;

        Run(Course course, ServerLevel level, Phase phase) {
            this.course = course;
            this.level = level;
            this.phase = phase;
            this.splits = new long[course.checkpoints.size()];
        }

        /**
         * Returns 0 outside RUNNING, so the HUD and checkpoints read zero before the start.
         * Example: 2,500,000,000 ns after startNanos gives 2500 ms.
         */
        long elapsedMs() {
            return phase == Phase.RUNNING ? (System.nanoTime() - startNanos) / 1_000_000L : 0L;
        }
    }

    /**
     * One race between two or more players on one course. Each racer has their own Run pointing at
     * this object, and it stays in RACES until over() reports every player as finished or dropped.
     */
    static final class Race {
        final Course course;
        final List<UUID> players;
        final List<UUID> finished = new ArrayList<>();
        final Set<UUID> dropped = new HashSet<>();
        final Map<UUID, String> names = new HashMap<>();
        /**
         * tickRace decrements this once per tick. The titles "3", "2", "1" appear at 60, 40 and
         * 20, and GO at 0, so the first title appears 10 ticks after the race is made.
         */
        int countdown = 70; // 3.5s: 3..2..1..GO

        Race(Course course, List<UUID> players) {
            this.course = course;
            this.players = players;
        }

        /**
         * A race is over when no player is still out on the course. A player counts as done once
         * they are in finished or in dropped.
         */
        boolean over() {
            for (UUID u : players) if (!finished.contains(u) && !dropped.contains(u)) return false;
            return true;
        }
    }

    /**
     * A pending race invitation, keyed in INVITES by the invited player's UUID. expires is epoch
     * milliseconds, and the tick deletes it after that.
     */
    record Invite(UUID from, String fromName, String course, long expires) {}

    /**
     * A player's stats for one course. ms stays -1 until a ranked finish sets a time, and
     * leaderboard() leaves out such entries. runs and wins count every finish, ranked or not.
     */
    static final class Best {
        String name;
        long ms = -1;
        long[] splits = new long[0];
        int runs;
        int wins;
    }

    // ---------------------------------------------------------------- state --

    private static final Map<String, Course> COURSES = new LinkedHashMap<>();
    /**
     * Dimension id to (BlockPos.asLong of a marker block to Hit). It is built by rebuildMarkers
     * and read by markerAt and isProtected.
     */
    private static final Map<String, Map<Long, Hit>> MARKERS = new HashMap<>();
    /**
     * At most one run per player. Arming, starting a race or dropping a run replaces or removes
     * this entry.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /**
     * Course name to (player UUID to Best). It is filled from parkour_times on load and updated in
     * memory before each database write.
     */
    private static final Map<String, Map<UUID, Best>> BESTS = new HashMap<>();
    /**
     * Only one invitation per invited player. A new invite() to the same target replaces the older
     * one.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    /** course name -> players who already collected its first-completion reward.
     *  Mirrored in the parkour_rewards table. */
    private static final Map<String, Set<UUID>> CLAIMED = new HashMap<>();
    /**
     * Races whose countdown is running or whose players are still on the course. endRace removes
     * them.
     */
    private static final List<Race> RACES = new ArrayList<>();
    private static MinecraftServer server;
    /**
     * Counts only the ticks that pass the early return in tick(), and paces particles (every 20)
     * and hologram refreshes (every 200).
     */
    private static int tick;
    /** Set while we teleport a player ourselves, so that teleport doesn't cancel the run. */
    private static boolean ownTeleport;

    /**
     * Hooks the service into the server. It loads data when the server has started and clears all
     * in-memory state on shutdown. It drives the per-tick logic, cancels runs on disconnect and
     * death, and adds the protection and fall-damage rules. It must be called once before the
     * server starts, or SERVER_STARTED is missed and nothing loads.
     */
    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            // Stored before load() because load's callbacks and many later methods read the static
            // server field.
            server = s;
            load();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            // Everything is persisted already; just let go of the live state.
            RUNS.clear();
            RACES.clear();
            INVITES.clear();
            COURSES.clear();
            MARKERS.clear();
            SPOTS.clear();
            BESTS.clear();
            CLAIMED.clear();
            server = null;
        });
        // The tick handler is passed through Perf.timed under the label "parkour" and registered
        // as an end-of-tick callback.
        ServerTickEvents.END_SERVER_TICK.register(
                Perf.timed("parkour", ParkourService::tick)::accept);
        // drop is queued with execute on the server object, so the run is removed on the server
        // thread even if the disconnect arrives elsewhere. A null reason sends no message to a
        // player who is leaving.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) ->
                s.execute(() -> drop(h.getPlayer().getUUID(), null)));
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Dying cancels the run.
            if (entity instanceof ServerPlayer p)
                drop(p.getUUID(), Component.translatable("smartphone.parkour.cancel.death"));
        });

        // Marker blocks and protected areas can't be broken or built in by non-builders.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            // Returning false cancels the break. Both the marker index and every protect area are
            // checked, and creative game masters may still break.
            if (player instanceof ServerPlayer sp && isProtected(level, pos) && !canBuild(sp)) return false;
            return true;
        });
        // Only placing is stopped here. Other right-clicks, such as doors or buttons, fall through
        // to PASS even inside a protected area.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player instanceof ServerPlayer sp && !canBuild(sp)) {
                ItemStack stack = player.getItemInHand(hand);
                boolean placing = stack.getItem() instanceof BlockItem || stack.getItem() instanceof BucketItem;
                // A placed block goes into the clicked block if that block can be replaced (such
                // as tall grass), and otherwise onto the clicked face. The protection check tests
                // the spot where the block would really land.
                BlockPos target = level.getBlockState(hit.getBlockPos()).canBeReplaced()
                        ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
                if (placing && isProtected(level, target)) {
                    sp.sendOverlayMessage(Component.translatableWithFallback("smartphone.parkour.protected",
                            "Dit parcours is beschermd: hier kun je niet bouwen of breken.").withStyle(ChatFormatting.RED));
                    return InteractionResult.FAIL;
                }
            }
            return InteractionResult.PASS;
        });
        // Covers a bucket used without aiming at a block. It checks the player's own block
        // position, since no target block is known.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (player instanceof ServerPlayer sp && !canBuild(sp)) {
                if (player.getItemInHand(hand).getItem() instanceof BucketItem && isProtected(level, sp.blockPosition())) {
                    sp.sendOverlayMessage(Component.translatableWithFallback("smartphone.parkour.protected",
                            "Dit parcours is beschermd: hier kun je niet bouwen of breken.").withStyle(ChatFormatting.RED));
                    return InteractionResult.FAIL;
                }
            }
            return InteractionResult.PASS;
        });
        // No fall damage while in a run.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !(entity instanceof ServerPlayer p) || !(RUNS.containsKey(p.getUUID())
                        && source.is(DamageTypeTags.IS_FALL)));
    }

    // ------------------------------------------------------------- database --

    private static void load() {
        // With the phone server off, nothing loads and the maps stay empty, so no course is
        // playable.
        if (!PhoneServer.isRunning()) return;
        // The three queries run inside a database task. The results are packed into an Object[] in
        // the fixed order courses, bests, claimed, and the casts in the second callback depend on
        // that order. That callback then swaps them into the static maps through thenOnServer.
        PhoneServer.thenOnServer(PhoneServer.db().submit(c -> {
            List<Course> courses = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT data FROM parkour_courses ORDER BY name");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try {
                        // Each row is parsed on its own. A row that is not valid JSON, or that
                        // lacks a name, is skipped (and logged if parsing throws), so one bad
                        // course does not block the others.
                        Course course = GSON.fromJson(rs.getString(1), Course.class);
                        if (course != null && course.name != null) courses.add(course);
                    } catch (RuntimeException e) {
                        ZendeLia.LOGGER.warn("Skipping broken parkour course", e);
                    }
                }
            }
            Map<String, Map<UUID, Best>> bests = new HashMap<>();
            // The LEFT JOIN keeps times of players who have no accounts row. Their name becomes
            // '?'.
            try (PreparedStatement ps = c.prepareStatement(
                    """
                    SELECT t.course, t.uuid, COALESCE(a.name, '?'), t.best_ms, t.splits, t.runs, t.wins
                    FROM parkour_times t LEFT JOIN accounts a ON a.uuid = t.uuid""");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows whose uuid text fails to parse into a UUID are skipped.
                    UUID uuid = PhoneDatabase.uuid(rs.getString(2));
                    if (uuid == null) continue;
                    Best b = new Best();
                    b.name = rs.getString(3);
                    long ms = rs.getLong(4);
                    // A NULL best_ms comes from a player who has only finished unranked. It maps
                    // back to -1, the in-memory "no time" value.
                    b.ms = rs.wasNull() ? -1 : ms;
                    b.splits = parseSplits(rs.getString(5));
                    b.runs = rs.getInt(6);
                    b.wins = rs.getInt(7);
                    bests.computeIfAbsent(rs.getString(1), k -> new HashMap<>()).put(uuid, b);
                }
            }
            Map<String, Set<UUID>> claimed = new HashMap<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT course, uuid FROM parkour_rewards");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID uuid = PhoneDatabase.uuid(rs.getString(2));
                    if (uuid != null) claimed.computeIfAbsent(rs.getString(1), k -> new HashSet<>()).add(uuid);
                }
            }
            return new Object[] { courses, bests, claimed };
        }), result -> {
            @SuppressWarnings("unchecked")
            List<Course> courses = (List<Course>) result[0];
            @SuppressWarnings("unchecked")
            Map<String, Map<UUID, Best>> bests = (Map<String, Map<UUID, Best>>) result[1];
            // Each map is cleared before it is refilled, so a repeat load replaces state instead
            // of merging it.
            COURSES.clear();
            for (Course c : courses) COURSES.put(c.name, c);
            BESTS.clear();
            BESTS.putAll(bests);
            @SuppressWarnings("unchecked")
            Map<String, Set<UUID>> claimed = (Map<String, Set<UUID>>) result[2];
            CLAIMED.clear();
            CLAIMED.putAll(claimed);
            // The marker index and holograms need the new COURSES, so they are rebuilt only after
            // the maps are filled.
            rebuildMarkers();
            COURSES.values().forEach(ParkourService::refreshHologram);
            ZendeLia.LOGGER.info("Parkour: {} course(s) loaded", COURSES.size());
        });
    }

    /**
     * Reverses the comma join in store(). Example: "1200, 3400,x" gives [1200, 3400, -1]; a part
     * that will not parse becomes -1, which checkpoint() treats as "no split". Null or blank text
     * gives an empty array.
     */
    private static long[] parseSplits(String s) {
        if (s == null || s.isBlank()) return new long[0];
        String[] parts = s.split(",");
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try { out[i] = Long.parseLong(parts[i].trim()); } catch (NumberFormatException e) { out[i] = -1; }
        }
        return out;
    }

    /**
     * Rebuilds both position indexes from COURSES. It must run after any course is added, edited
     * or removed, or the marker and particle lookups go stale. If two markers share a block, the
     * one written later wins in MARKERS: finish over checkpoint over start within a course, and
     * later courses over earlier ones in iteration order.
     */
    static void rebuildMarkers() {
        MARKERS.clear();
        SPOTS.clear();
        for (Course c : COURSES.values()) {
            // Per-chunk index of the particle marker spots.
            Map<Long, List<Spot>> spots = SPOTS.computeIfAbsent(c.dimension, k -> new HashMap<>());
            BiConsumer<Course.Marker, ParticleOptions> spot = (m, type) -> {
                if (m == null) return;
                // Chunk coordinates come from an arithmetic shift, so negative positions round
                // down. Example: x = -1 falls in chunk -1 and x = 17 in chunk 1.
                spots.computeIfAbsent(ChunkPos.pack(m.x >> 4, m.z >> 4), k -> new ArrayList<>())
                        .add(new Spot(m, type));
            };
            spot.accept(c.start, ParticleTypes.HAPPY_VILLAGER);
            for (Course.Marker m : c.checkpoints) spot.accept(m, ParticleTypes.ELECTRIC_SPARK);
            spot.accept(c.finish, ParticleTypes.FIREWORK);

            Map<Long, Hit> map = MARKERS.computeIfAbsent(c.dimension, k -> new HashMap<>());
            if (c.start != null) map.put(c.start.packed(), new Hit(c, MarkerType.START, -1));
            for (int i = 0; i < c.checkpoints.size(); i++)
                map.put(c.checkpoints.get(i).packed(), new Hit(c, MarkerType.CHECKPOINT, i));
            if (c.finish != null) map.put(c.finish.packed(), new Hit(c, MarkerType.FINISH, -1));
        }
    }

    /**
     * Refreshes the in-memory index first, so the change works in game even when the database is
     * off. The JSON is made before the async submit, so the write holds the course as it is at
     * this moment.
     */
    static void saveCourse(Course c) {
        rebuildMarkers();
        if (!PhoneServer.isRunning()) return;
        String json = GSON.toJson(c);
        String name = c.name;
        PhoneServer.db().submit(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR REPLACE INTO parkour_courses(name, data) VALUES (?, ?)")) {
                ps.setString(1, name);
                ps.setString(2, json);
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Removes the course's live state first, including holograms, runs and races on it, without
     * telling the affected players. Then it deletes the reward, course and time rows in one
     * database task.
     */
    static void deleteCourse(Course c) {
        COURSES.remove(c.name);
        BESTS.remove(c.name);
        CLAIMED.remove(c.name);
        removeHologram(c);
        RUNS.values().removeIf(r -> r.course == c);
        RACES.removeIf(r -> r.course == c);
        rebuildMarkers();
        if (!PhoneServer.isRunning()) return;
        String name = c.name;
        PhoneServer.db().submit(conn -> {
            try (PreparedStatement r = conn.prepareStatement(
                    "DELETE FROM parkour_rewards WHERE course = ?")) {
                r.setString(1, name);
                r.executeUpdate();
            }
            try (PreparedStatement a = conn.prepareStatement("DELETE FROM parkour_courses WHERE name = ?");
                 PreparedStatement b = conn.prepareStatement("DELETE FROM parkour_times WHERE course = ?")) {
                a.setString(1, name);
                b.setString(1, name);
                return a.executeUpdate() + b.executeUpdate();
            }
        });
    }

    /**
     * A null `only` wipes the whole course's leaderboard. A UUID removes just that player's entry,
     * in memory and in the parkour_times table. The hologram is refreshed to match.
     */
    static void resetTimes(Course c, UUID only) {
        Map<UUID, Best> map = BESTS.get(c.name);
        if (map != null) {
            if (only == null) map.clear();
            else map.remove(only);
        }
        refreshHologram(c);
        if (!PhoneServer.isRunning()) return;
        String name = c.name;
        String u = only == null ? null : only.toString();
        PhoneServer.db().submit(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(u == null
                    ? "DELETE FROM parkour_times WHERE course = ?"
                    : "DELETE FROM parkour_times WHERE course = ? AND uuid = ?")) {
                ps.setString(1, name);
                if (u != null) ps.setString(2, u);
                return ps.executeUpdate();
            }
        });
    }

    // --------------------------------------------------------- protection ----

    static boolean canBuild(ServerPlayer p) { return p.isCreative() && p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER); }

    /**
     * A block is protected if it is itself a marker block or lies in any course's protect area in
     * this dimension. The protect check scans every course, so its cost grows with the number of
     * courses.
     */
    static boolean isProtected(Level level, BlockPos pos) {
        String dim = level.dimension().identifier().toString();
        Map<Long, Hit> map = MARKERS.get(dim);
        if (map != null && map.containsKey(pos.asLong())) return true;
        for (Course c : COURSES.values())
            if (c.protect != null && c.dimension.equals(dim) && c.inProtected(pos)) return true;
        return false;
    }

    // ----------------------------------------------------------- rewards -----

    static boolean claimed(Course c, UUID uuid) {
        // Reads only the in-memory set, which load() fills from parkour_rewards and giveReward
        // updates.
        return CLAIMED.getOrDefault(c.name, Set.of()).contains(uuid);
    }

    /** Registry-aware JSON ops, so item components are stored with the item. */
    private static DynamicOps<JsonElement> jsonOps() {
        // Needs a live server for its registry access, so items can only be encoded or decoded
        // while the server runs.
        return server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    static String encodeItem(ItemStack stack) {
        // getOrThrow makes an item that cannot be encoded throw here, where the reward is set up,
        // rather than later.
        return ItemStack.CODEC.encodeStart(jsonOps(), stack).getOrThrow().toString();
    }

    static ItemStack decodeItem(String json) {
        try {
            return ItemStack.CODEC.parse(jsonOps(), JsonParser.parseString(json))
                    .result().orElse(ItemStack.EMPTY);
        } catch (RuntimeException e) {
            return ItemStack.EMPTY; // broken entry — never worth breaking a run for
        }
    }

    /**
     * Builds a list such as "2x Diamond, 1x Apple + 500 ◆". Items that fail to decode are left
     * out. When nothing remains, the text falls back to the "none" translation.
     */
    static Component rewardText(Course c) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (String json : c.rewardItems) {
            ItemStack stack = decodeItem(json);
            if (stack.isEmpty()) continue;
            if (!first) out.append(", ");
            out.append(Component.literal(stack.getCount() + "x ")).append(stack.getHoverName());
            first = false;
        }
        if (c.rewardMoney > 0) {
            if (!first) out.append(" + ");
            out.append(Component.literal(c.rewardMoney + " ◆"));
            first = false;
        }
        return first ? Component.translatableWithFallback("smartphone.parkour.reward.none", "geen") : out;
    }

    /** First completion only. Items go straight into the inventory; money is
     *  credited in the database and announced on the phone afterwards. */
    private static void giveReward(ServerPlayer p, Course c) {
        // The check and the in-memory claim happen before anything is handed out, so a second
        // finish on the same course does not pay items again.
        if (!c.hasReward() || claimed(c, p.getUUID())) return;
        UUID uuid = p.getUUID();
        CLAIMED.computeIfAbsent(c.name, k -> new HashSet<>()).add(uuid);

        for (String json : c.rewardItems) {
            ItemStack stack = decodeItem(json);
            // placeItemBackInInventory is given the item stack to place in the player's inventory.
            if (!stack.isEmpty()) p.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
        }
        String course = c.name;
        String memo = c.display;
        long money = c.rewardMoney;
        if (PhoneServer.isRunning()) {
            // The INSERT OR IGNORE acts as the database-side claim. If the row already exists, no
            // row changes, the transaction returns false, and no money is credited.
            PhoneServer.db().transaction(tx -> {
                try (PreparedStatement ps = tx.prepareStatement(
                        "INSERT OR IGNORE INTO parkour_rewards(course, uuid, ts) VALUES (?,?,?)")) {
                    ps.setString(1, course);
                    ps.setString(2, uuid.toString());
                    ps.setLong(3, System.currentTimeMillis());
                    if (ps.executeUpdate() == 0) return false; // already claimed

                }
                if (money > 0) {
                    PhoneDatabase.credit(tx, uuid, money);
                    PhoneDatabase.log(tx, "PARKOUR", null, uuid, money, 0L, memo);
                }
                return true;
            }).whenComplete((ok, err) -> {
                if (err != null) ZendeLia.LOGGER.error("Parkour reward failed", err);
                else if (money > 0 && Boolean.TRUE.equals(ok) && server != null)
                    server.execute(() -> {
                        ServerPlayer now = server.getPlayerList().getPlayer(uuid);
                        if (now != null) {
                            ServerPlayNetworking.send(now, new S2C.Notify("bank",
                                    Component.translatable("smartphone.app.bank"),
                                    Component.translatableWithFallback("smartphone.parkour.reward.money",
                                            "%s ◆ bijgeschreven voor parcours %s", money, memo)));
                        }
                    });
            });
        }
        chat(p, Component.translatableWithFallback("smartphone.parkour.reward.got",
                "🎁 Beloning voor je eerste keer: %s", rewardText(c)).withStyle(ChatFormatting.LIGHT_PURPLE));
        sound(p, SoundEvents.PLAYER_LEVELUP, 1f, 1.6f);
    }

    /**
     * Resets first-completion claims in memory and in the database, for the whole course when
     * `only` is null or for one player otherwise, so the reward can be earned again.
     */
    static void resetClaims(Course c, UUID only) {
        Set<UUID> set = CLAIMED.get(c.name);
        if (set != null) {
            if (only == null) set.clear();
            else set.remove(only);
        }
        if (!PhoneServer.isRunning()) return;
        String name = c.name;
        String u = only == null ? null : only.toString();
        PhoneServer.db().submit(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(u == null
                    ? "DELETE FROM parkour_rewards WHERE course = ?"
                    : "DELETE FROM parkour_rewards WHERE course = ? AND uuid = ?")) {
                ps.setString(1, name);
                if (u != null) ps.setString(2, u);
                return ps.executeUpdate();
            }
        });
    }

    // ------------------------------------------------------------ query API ----

    static Map<String, Course> courses() { return COURSES; }
    /**
     * Lowercases with Locale.ROOT before the lookup, so only courses stored under a lowercase name
     * can be found. A null name returns null.
     */
    static Course course(String name) { return name == null ? null : COURSES.get(name.toLowerCase(Locale.ROOT)); }
    static Run runOf(UUID uuid) { return RUNS.get(uuid); }
    public static int runCount() { return RUNS.size(); }
    public static int courseCount() { return COURSES.size(); }

    /** Leaderboard sorted by best time. */
    static List<Map.Entry<UUID, Best>> leaderboard(Course c) {
        Map<UUID, Best> map = BESTS.getOrDefault(c.name, Map.of());
        List<Map.Entry<UUID, Best>> out = new ArrayList<>();
        for (var e : map.entrySet()) if (e.getValue().ms >= 0) out.add(e);
        out.sort(Comparator.comparingLong(e -> e.getValue().ms));
        return out;
    }

    static Best best(Course c, UUID uuid) { return BESTS.getOrDefault(c.name, Map.of()).get(uuid); }

    /**
     * 1-based place on the leaderboard, or 0 if the player has no ranked time.
     */
    static int rank(Course c, UUID uuid) {
        List<Map.Entry<UUID, Best>> board = leaderboard(c);
        for (int i = 0; i < board.size(); i++) if (board.get(i).getKey().equals(uuid)) return i + 1;
        return 0;
    }

    /** Milliseconds -> "m:ss.cc". */
    public static String time(long ms) {
        // Example: 83456 ms gives m = 1, s = 23, cs = 45, shown as "1:23.45". Negative values
        // print "-".
        if (ms < 0) return "-";
        long m = ms / 60000;
        long s = (ms / 1000) % 60;
        long cs = (ms % 1000) / 10;
        return String.format(Locale.ROOT, "%d:%02d.%02d", m, s, cs);
    }

    /**
     * Signed seconds with two decimals: -700 gives "-0.70", 1234 gives "+1.23" and 0 gives
     * "+0.00".
     */
    private static String delta(long ms) {
        return (ms < 0 ? "-" : "+") + String.format(Locale.ROOT, "%.2f", Math.abs(ms) / 1000.0);
    }

    // --------------------------------------------------------------- output --

    // Plays the sound for this player only, at their own position.
    private static void sound(ServerPlayer p, Holder<SoundEvent> sound, float volume, float pitch) {
        p.connection.send(new ClientboundSoundPacket(sound, SoundSource.PLAYERS,
                p.getX(), p.getY(), p.getZ(), volume, pitch, p.getRandom().nextLong()));
    }

    private static void sound(ServerPlayer p, SoundEvent sound, float volume, float pitch) {
        // Wraps a plain SoundEvent so the holder-based packet overload can send it.
        sound(p, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), volume, pitch);
    }

    /**
     * Sets the timing (no fade-in, `stay` ticks, 8-tick fade-out) before the subtitle and the
     * title. Sending the title packet is what makes it appear. A null subtitle clears any old one.
     */
    private static void title(ServerPlayer p, Component title, Component subtitle, int stay) {
        p.connection.send(new ClientboundSetTitlesAnimationPacket(0, stay, 8));
        p.connection.send(new ClientboundSetSubtitleTextPacket(subtitle == null ? Component.empty() : subtitle));
        p.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    private static void chat(ServerPlayer p, Component message) {
        p.sendSystemMessage(message);
    }

    /** Short message that the HUD shows in front of its line for 2.5 seconds. */
    private static void flash(Run run, Component message) {
        run.flash = message;
        run.flashUntil = System.currentTimeMillis() + 2500;
    }

    // ----------------------------------------------------------------- tick ---

    private static void tick(MinecraftServer s) {
        // Stops early while nothing is set up, and the tick counter does not advance then.
        if (COURSES.isEmpty() && RUNS.isEmpty()) return;
        tick++;
        // Invitations are removed once their expiry time has passed.
        INVITES.values().removeIf(i -> System.currentTimeMillis() > i.expires());

        // Iterates a copy of RACES so the race list may change while the loop runs.
        for (Race race : new ArrayList<>(RACES)) tickRace(s, race);

        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            try {
                tickPlayer(p);
            } catch (RuntimeException e) {
                ZendeLia.LOGGER.error("Parkour tick failed for {}", p.getName().getString(), e);
                RUNS.remove(p.getUUID()); // one broken player must not derail a whole race
            }
        }
        // 20 ticks is about once a second at the normal tick rate; 200 ticks is about every ten
        // seconds.
        if (tick % 20 == 0) markerParticles(s);
        if (tick % 200 == 0) COURSES.values().forEach(ParkourService::refreshHologram);
    }

    /**
     * Checks the block at the player's feet first, then the one below, so a marker counts both
     * when it is a thin block the player stands in and when it is a full block they stand on.
     */
    private static Hit markerAt(ServerPlayer p) {
        Map<Long, Hit> map = MARKERS.get(p.level().dimension().identifier().toString());
        if (map == null) return null;
        BlockPos feet = p.blockPosition();
        Hit h = map.get(feet.asLong());
        return h != null ? h : map.get(feet.below().asLong()); // or the block below the feet
    }

    /**
     * Players in creative or spectator mode, flying, gliding with elytra or riding something
     * cannot arm or keep a run.
     */
    private static boolean canPlay(ServerPlayer p) {
        return !p.isCreative() && !p.isSpectator() && !p.getAbilities().flying
                && !p.isFallFlying() && !p.isPassenger();
    }

    /**
     * Per-player state machine for one tick. With no run, stepping on a playable start arms one.
     * Otherwise the phase decides what happens: leave the start to begin the clock, hold still
     * during a race countdown, or track markers while running.
     */
    private static void tickPlayer(ServerPlayer p) {
        UUID uuid = p.getUUID();
        Run run = RUNS.get(uuid);
        Hit hit = markerAt(p);

        if (run == null) {
            if (hit != null && hit.type() == MarkerType.START && hit.course().playable() && canPlay(p))
                arm(p, hit.course());
            return;
        }

        // Changing dimension cancels the run.
        if (run.level != p.level()) { drop(uuid, Component.translatable("smartphone.parkour.cancel.left")); return; }
        run.ticks++;

        switch (run.phase) {
            case ARMED -> {
                // Stepping off the start block starts the clock, unless the player can no longer
                // play. In that case the armed run is silently thrown away.
                if (hit == null || hit.type() != MarkerType.START) {
                    if (!canPlay(p)) { RUNS.remove(uuid); return; }
                    start(p, run);
                } else if (hit.course() != run.course) {
                    arm(p, hit.course());
                } else if (run.ticks % 20 == 1) {
                    p.sendOverlayMessage(Component.translatable("smartphone.parkour.armed", run.course.display)
                            .withStyle(ChatFormatting.GREEN));
                }
            }
            case COUNTDOWN -> {
                // Hold still at the start gate until the race waves us off.
                Vec3 at = standPos(run.level, run.course.start);
                // 0.6 is a squared distance, about 0.77 blocks. Moving further than that snaps the
                // racer back to the gate.
                if (p.position().distanceToSqr(at) > 0.6)
                    teleport(p, run, run.course.start);
            }
            case RUNNING -> running(p, run, hit);
            default -> {}
        }
    }

    /**
     * Replaces any non-race run with a fresh ARMED one for this course. The reward hint is only
     * sent when the player had no run or had one on another course.
     */
    private static void arm(ServerPlayer p, Course course) {
        Run old = RUNS.get(p.getUUID());
        if (old != null && old.race != null) return; // racers are set up by the race
        boolean fresh = old == null || old.course != course;
        RUNS.put(p.getUUID(), new Run(course, p.level(), Phase.ARMED));
        p.sendOverlayMessage(Component.translatable("smartphone.parkour.armed", course.display)
                .withStyle(ChatFormatting.GREEN));
        // The first completion of the course pays out — say so up front.
        if (fresh && course.hasReward() && !claimed(course, p.getUUID()))
            chat(p, Component.translatableWithFallback("smartphone.parkour.reward.hint",
                    "🎁 Haal dit parcours voor het eerst en je krijgt: %s", rewardText(course))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        sound(p, SoundEvents.NOTE_BLOCK_HAT, 0.6f, 1.2f);
    }

    /**
     * Resets progress and starts the clock for a new attempt. splits are not cleared; each slot is
     * overwritten as its checkpoint is reached, and finish requires all of them.
     */
    private static void start(ServerPlayer p, Run run) {
        run.phase = Phase.RUNNING;
        run.startNanos = System.nanoTime();
        run.nextCp = 0;
        run.lastCp = -1;
        run.unranked = false;
        run.ticks = 0;
        sound(p, SoundEvents.NOTE_BLOCK_PLING, 0.8f, 1.4f);
    }

    /**
     * Order matters: cancel conditions come first, then the unranked check, then marker hits
     * (which may finish or re-arm and return), then the reset triggers, and the HUD last.
     */
    private static void running(ServerPlayer p, Run run, Hit hit) {
        UUID uuid = p.getUUID();

        // Flying, gliding, riding or a game mode switch cancels the run.
        if (!canPlay(p)) { drop(uuid, Component.translatable("smartphone.parkour.cancel.flying")); return; }
        // A teleport we didn't make ourselves cancels the run.
        if (run.teleportedAway) { drop(uuid, Component.translatable("smartphone.parkour.cancel.teleport")); return; }
        // Runs are capped at one hour.
        if (run.elapsedMs() > 3_600_000L) { drop(uuid, Component.translatable("smartphone.parkour.cancel.timeout")); return; }

        // Movement effects make the run unranked.
        if (!run.unranked && (p.hasEffect(MobEffects.SPEED) || p.hasEffect(MobEffects.JUMP_BOOST)
                || p.hasEffect(MobEffects.LEVITATION) || p.hasEffect(MobEffects.SLOW_FALLING))) {
            run.unranked = true;
            chat(p, Component.translatable("smartphone.parkour.unranked").withStyle(ChatFormatting.YELLOW));
        }

        // Markers of other courses are ignored while running.
        if (hit != null && hit.course() == run.course) {
            switch (hit.type()) {
                case START -> {
                    // Walked back onto your own start = fresh attempt. (Racing: no.)
                    if (run.race == null) {
                        // The same Run object goes back to ARMED, keeping its other fields, and
                        // tickPlayer will call start() again when the player steps off.
                        run.phase = Phase.ARMED;
                        run.ticks = 0;
                        p.sendOverlayMessage(Component.translatable("smartphone.parkour.armed", run.course.display)
                                .withStyle(ChatFormatting.GREEN));
                        return;
                    }
                }
                case CHECKPOINT -> {
                    // Only the next expected checkpoint counts. A later one flashes the number of
                    // the missed checkpoint (1-based) at most once every 20 ticks, and an earlier
                    // one is ignored.
                    if (hit.index() == run.nextCp) checkpoint(p, run, hit.index());
                    else if (hit.index() > run.nextCp && run.ticks % 20 == 0)
                        flash(run, Component.translatable("smartphone.parkour.missed", run.nextCp + 1)
                                .withStyle(ChatFormatting.RED));
                }
                case FINISH -> {
                    // The finish only counts once every checkpoint was reached.
                    if (run.nextCp >= run.course.checkpoints.size()) { finish(p, run); return; }
                    if (run.ticks % 20 == 0)
                        flash(run, Component.translatable("smartphone.parkour.missed", run.nextCp + 1)
                                .withStyle(ChatFormatting.RED));
                }
            }
        }

        // Back to the last checkpoint: below the reset height, in lava, in water if enabled, or a quick double sneak.
        boolean back = p.getY() < run.course.effectiveResetY() || p.isInLava()
                || (run.course.waterReset && p.isInWater());
        boolean sneaking = p.isShiftKeyDown();
        // A rising edge means sneak was not held last tick. Two presses within 400 ms count as a
        // reset, and lastSneak becomes 0 so a third quick press does not trigger another.
        if (sneaking && !run.wasSneaking) {
            long now = System.currentTimeMillis();
            if (now - run.lastSneak < 400) { back = true; run.lastSneak = 0; }
            else run.lastSneak = now;
        }
        run.wasSneaking = sneaking;
        if (back) { backToCheckpoint(p, run); return; }

        // The HUD is refreshed every other tick. It is skipped on the tick of a reset, since
        // backToCheckpoint has just flashed its own message.
        if (run.ticks % 2 == 0) hud(p, run);
    }

    /**
     * Records the split and moves on to the next checkpoint. lastCp is also where resets return
     * the player.
     */
    private static void checkpoint(ServerPlayer p, Run run, int index) {
        long ms = run.elapsedMs();
        run.splits[index] = ms;
        run.lastCp = index;
        run.nextCp = index + 1;
        MutableComponent msg = Component.translatable("smartphone.parkour.checkpoint",
                index + 1, run.course.checkpoints.size(), time(ms)).withStyle(ChatFormatting.AQUA);
        // Compared with the personal best split: green ahead, red behind.
        Best best = best(run.course, p.getUUID());
        // A comparison is only shown when the player has a ranked best with a valid split for this
        // index. Example: ms 15300 against a best split of 16000 gives d = -700, shown as "-0.70"
        // in green.
        if (best != null && best.ms >= 0 && index < best.splits.length && best.splits[index] >= 0) {
            long d = ms - best.splits[index];
            msg.append(Component.literal("  " + delta(d)).withStyle(d <= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        flash(run, msg);
        // Pitch rises with progress: with 4 checkpoints, index 1 gives 1.0 + 0.5 * 2 / 4 = 1.25,
        // and the last one gives 1.5. max(1, ...) guards against dividing by zero.
        sound(p, SoundEvents.NOTE_BLOCK_CHIME, 0.8f,
                1.0f + 0.5f * (index + 1) / Math.max(1, run.course.checkpoints.size()));
        hud(p, run);
    }

    /**
     * Ends the run and scores it. Old best and server record are read before BESTS is changed, so
     * the new time is compared against the previous values. Stats are then stored, feedback is
     * given, and the reward and race placement are handled.
     */
    private static void finish(ServerPlayer p, Run run) {
        long ms = run.elapsedMs();
        UUID uuid = p.getUUID();
        // The run leaves RUNS before any feedback, so the next tick sees no run even though the
        // player still stands on the finish.
        RUNS.remove(uuid);
        Course c = run.course;

        Best before = best(c, uuid);
        long oldBest = before == null ? -1 : before.ms;
        List<Map.Entry<UUID, Best>> board = leaderboard(c);
        long record = board.isEmpty() ? -1 : board.get(0).getValue().ms;
        boolean pb = !run.unranked && (oldBest < 0 || ms < oldBest);
        boolean serverRecord = !run.unranked && (record < 0 || ms < record);
        // Read before raceFinished adds this player, so an empty finished list means they came
        // first.
        boolean win = run.race != null && run.race.finished.isEmpty(); // nobody finished yet → first

        // Stats: runs/wins always count; the time only when it is a PB.
        Best b = BESTS.computeIfAbsent(c.name, k -> new HashMap<>()).computeIfAbsent(uuid, k -> new Best());
        b.name = p.getName().getString();
        b.runs++;
        if (win) b.wins++;
        // Only a ranked time that beats the old best replaces ms and splits. A slower or unranked
        // finish leaves them as they were.
        if (pb) {
            b.ms = ms;
            b.splits = run.splits.clone();
        }
        store(c, uuid, b, pb);

        Component sub;
        if (run.unranked) sub = Component.translatable("smartphone.parkour.finish.unranked").withStyle(ChatFormatting.GRAY);
        else if (serverRecord) sub = Component.translatable("smartphone.parkour.finish.record").withStyle(ChatFormatting.GOLD);
        else if (pb) sub = Component.translatable("smartphone.parkour.finish.pb").withStyle(ChatFormatting.GREEN);
        else sub = Component.translatable("smartphone.parkour.finish.slower", delta(ms - oldBest)).withStyle(ChatFormatting.RED);

        title(p, Component.literal(time(ms)).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD), sub, 50);
        chat(p, Component.translatable("smartphone.parkour.finish.chat", c.display, time(ms))
                .withStyle(ChatFormatting.GREEN).append(Component.literal(" ").append(sub)));
        sound(p, serverRecord ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, 0.8f, 1f);
        run.level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                p.getX(), p.getY() + 1, p.getZ(), 40, 0.5, 0.8, 0.5, 0.3);

        // A server record is announced to everyone else.
        if (serverRecord && server != null) {
            Component news = Component.translatable("smartphone.parkour.record_broadcast",
                    p.getName().getString(), c.display, time(ms)).withStyle(ChatFormatting.GOLD);
            for (ServerPlayer other : server.getPlayerList().getPlayers())
                if (other != p) other.sendSystemMessage(news);
        }

        // Unranked finishes never pay the first-completion reward.
        if (!run.unranked) giveReward(p, c);
        if (run.race != null) raceFinished(run.race, p, ms);
        refreshHologram(c);
    }

    /**
     * Upserts the full Best row. The values are copied into locals first, so the database task
     * does not read the live Best object.
     */
    private static void store(Course c, UUID uuid, Best b, boolean pb) {
        if (!PhoneServer.isRunning()) return;
        String course = c.name;
        String u = uuid.toString();
        long ms = b.ms;
        StringBuilder sb = new StringBuilder();
        // Splits are stored as a comma-joined list, for example "1200,3400", which parseSplits
        // reads back.
        for (int i = 0; i < b.splits.length; i++) sb.append(i == 0 ? "" : ",").append(b.splits[i]);
        String splits = sb.toString();
        int runs = b.runs;
        int wins = b.wins;
        PhoneServer.db().submit(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    """
                    INSERT INTO parkour_times(course, uuid, best_ms, splits, runs, wins, ts) VALUES (?,?,?,?,?,?,?)
                    ON CONFLICT(course, uuid) DO UPDATE SET best_ms = excluded.best_ms, splits = excluded.splits,
                        runs = excluded.runs, wins = excluded.wins, ts = CASE WHEN ? THEN excluded.ts ELSE ts END""")) {
                ps.setString(1, course);
                ps.setString(2, u);
                // A Best with no ranked time is stored as NULL, which load() turns back into -1.
                if (ms >= 0) ps.setLong(3, ms);
                else ps.setNull(3, java.sql.Types.INTEGER);
                ps.setString(4, splits);
                ps.setInt(5, runs);
                ps.setInt(6, wins);
                ps.setLong(7, System.currentTimeMillis());
                ps.setBoolean(8, pb);
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Builds the action-bar line: elapsed time, checkpoints reached, then either the leading rival
     * (in a race) or the personal best, plus a practice tag for unranked runs.
     */
    private static void hud(ServerPlayer p, Run run) {
        MutableComponent line = Component.literal("⏱ " + time(run.elapsedMs()))
                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
        int cps = run.course.checkpoints.size();
        // nextCp equals the number of checkpoints reached, so this reads as "reached / total".
        if (cps > 0) line.append(Component.literal("   CP " + run.nextCp + "/" + cps).withStyle(ChatFormatting.AQUA));
        if (run.race != null) {
            // The rival who is furthest ahead.
            String leader = null;
            int leaderCp = -1;
            for (UUID u : run.race.players) {
                if (u.equals(p.getUUID()) || run.race.dropped.contains(u)) continue;
                // A finished rival ranks as Integer.MAX_VALUE and is shown with a check mark. A
                // rival with no run reads as -1 and is shown as CP 0. Since only a strictly higher
                // value replaces the leader, ties go to the rival listed first in race.players.
                int cp = run.race.finished.contains(u) ? Integer.MAX_VALUE
                        : (RUNS.get(u) == null ? -1 : RUNS.get(u).nextCp);
                if (cp > leaderCp) { leaderCp = cp; leader = run.race.names.getOrDefault(u, "?"); }
            }
            if (leader != null)
                line.append(Component.literal("   ⚑ " + leader + " "
                        + (leaderCp == Integer.MAX_VALUE ? "✔" : "CP " + Math.max(0, leaderCp) + "/" + cps))
                        .withStyle(ChatFormatting.GOLD));
        } else {
            Best best = best(run.course, p.getUUID());
            if (best != null && best.ms >= 0)
                line.append(Component.literal("   PB " + time(best.ms)).withStyle(ChatFormatting.GRAY));
        }
        if (run.unranked) line.append(Component.translatable("smartphone.parkour.practice").withStyle(ChatFormatting.YELLOW));
        // An active flash goes in front of the HUD line.
        if (run.flash != null && System.currentTimeMillis() < run.flashUntil)
            line = Component.empty().append(run.flash).append(Component.literal("   ")).append(line);
        p.sendOverlayMessage(line);
    }

    /** The marker is for the FEET; the feet stand on top of the block. */
    private static Vec3 standPos(ServerLevel level, Course.Marker m) {
        BlockPos pos = m.pos();
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getCollisionShape(level, pos);
        double top = shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y);
        return new Vec3(pos.getX() + 0.5, pos.getY() + top, pos.getZ() + 0.5);
    }

    /**
     * ownTeleport is only set for the duration of the call, so onTeleport ignores this move and
     * the run isn't cancelled.
     */
    private static void teleport(ServerPlayer p, Run run, Course.Marker m) {
        Vec3 at = standPos(run.level, m);
        ownTeleport = true;
        try {
            // Teleports within the run's level with no relative flags, turning the player to the
            // marker's yaw and keeping their pitch.
            p.teleportTo(run.level, at.x, at.y, at.z, Set.of(), m.yaw, p.getXRot(), false);
        } finally {
            ownTeleport = false;
        }
        // Clearing motion, fall distance and fire lets a reset from a fall or lava carry no speed
        // or damage into the checkpoint.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        p.clearFire();
    }

    /** Called on player teleports: a foreign teleport of more than two blocks cancels a running run. */
    public static void onTeleport(ServerPlayer p, Vec3 from, Vec3 to) {
        if (ownTeleport) return;
        Run run = RUNS.get(p.getUUID());
        // distanceToSqr > 4 means more than 2 blocks. Only RUNNING runs are flagged; ARMED and
        // COUNTDOWN runs are not.
        if (run != null && run.phase == Phase.RUNNING && from.distanceToSqr(to) > 4)
            run.teleportedAway = true;
    }

    static void backToCheckpoint(ServerPlayer p, Run run) {
        // lastCp is -1 until the first checkpoint, so early resets go back to the start.
        Course.Marker m = run.lastCp < 0 ? run.course.start : run.course.checkpoints.get(run.lastCp);
        teleport(p, run, m);
        sound(p, SoundEvents.ENDERMAN_TELEPORT, 0.4f, 1.6f);
        flash(run, Component.translatable("smartphone.parkour.back").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Removes the run and any pending invite of the player. A null reason drops quietly. A racer
     * who had not finished is marked dropped, and the race ends if nobody is left running.
     */
    static void drop(UUID uuid, Component reason) {
        Run run = RUNS.remove(uuid);
        INVITES.remove(uuid);
        if (run == null) return;
        ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(uuid);
        if (p != null && reason != null)
            p.sendOverlayMessage(Component.translatable("smartphone.parkour.cancelled").append(": ").append(reason)
                    .withStyle(ChatFormatting.RED));
        if (run.race != null && !run.race.finished.contains(uuid)) {
            run.race.dropped.add(uuid);
            raceMessage(run.race, Component.translatable("smartphone.parkour.race.dropped",
                    run.race.names.getOrDefault(uuid, "?")).withStyle(ChatFormatting.GRAY));
            if (run.race.over()) endRace(run.race);
        }
    }

    /**
     * Tells the player they are not in a run instead of dropping nothing.
     */
    static void leave(ServerPlayer p) {
        if (!RUNS.containsKey(p.getUUID())) {
            chat(p, Component.translatable("smartphone.parkour.not_running").withStyle(ChatFormatting.GRAY));
            return;
        }
        drop(p.getUUID(), Component.translatable("smartphone.parkour.cancel.left"));
    }

    /**
     * Only a RUNNING run can be reset; ARMED and COUNTDOWN runs get the "not running" message.
     */
    static void reset(ServerPlayer p) {
        Run run = RUNS.get(p.getUUID());
        if (run == null || run.phase != Phase.RUNNING) {
            chat(p, Component.translatable("smartphone.parkour.not_running").withStyle(ChatFormatting.GRAY));
            return;
        }
        backToCheckpoint(p, run);
    }

    // ---------------------------------------------------------------- races ---

    private static int raceRadius() { return SmartphoneConfig.get().parkourRaceRadius; }

    /**
     * Dimension must match, and the distance to the centre of the start block is compared squared
     * against the configured race radius.
     */
    private static boolean nearStart(ServerPlayer p, Course c) {
        if (!p.level().dimension().identifier().toString().equals(c.dimension)) return false;
        double r = raceRadius();
        return p.position().distanceToSqr(Vec3.atCenterOf(c.start.pos())) <= r * r;
    }

    /** Sends a race invitation that expires after a minute; returns whether it was sent. */
    public static boolean invite(ServerPlayer from, String courseName, ServerPlayer target) {
        // Checks course, target and that neither player is in a race before storing the invite.
        // Each failure is reported to the sender and returns false.
        Course c = course(courseName);
        if (c == null || !c.playable()) {
            chat(from, Component.translatable("smartphone.parkour.unknown", courseName).withStyle(ChatFormatting.RED));
            return false;
        }
        if (target == null || target == from) {
            chat(from, Component.translatable("smartphone.parkour.race.no_target").withStyle(ChatFormatting.RED));
            return false;
        }
        if (inRace(from.getUUID()) || inRace(target.getUUID())) {
            chat(from, Component.translatable("smartphone.parkour.race.busy").withStyle(ChatFormatting.RED));
            return false;
        }
        INVITES.put(target.getUUID(), new Invite(from.getUUID(), from.getName().getString(),
                c.name, System.currentTimeMillis() + 60_000));
        chat(from, Component.translatable("smartphone.parkour.race.sent", target.getName().getString(),
                c.display).withStyle(ChatFormatting.GREEN));

        // The invitation shows where the start is.
        BlockPos s = c.start.pos();
        // The accept and deny parts are clickable chat text that run the matching /parkour command
        // when clicked.
        Component accept = Component.translatable("smartphone.parkour.race.accept_button")
                .withStyle(st -> st.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand("/parkour accept"))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("/parkour accept"))));
        Component deny = Component.translatable("smartphone.parkour.race.deny_button")
                .withStyle(st -> st.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand("/parkour deny")));
        target.sendSystemMessage(Component.translatable("smartphone.parkour.race.invite",
                        from.getName().getString(), c.display, s.getX(), s.getY(), s.getZ())
                .withStyle(ChatFormatting.GOLD)
                .append(" ").append(accept).append(" ").append(deny));
        ServerPlayNetworking.send(target, new S2C.Notify("parkour",
                Component.translatable("smartphone.app.parkour"),
                Component.translatable("smartphone.parkour.race.invite_short",
                        from.getName().getString(), c.display)));
        sound(target, SoundEvents.NOTE_BLOCK_BELL, 0.8f, 1.2f);
        return true;
    }

    /**
     * The invite is removed whatever the answer. Accepting only starts a race if the sender is
     * still online, with the sender first in the player list.
     */
    public static void respond(ServerPlayer target, boolean accept) {
        Invite inv = INVITES.remove(target.getUUID());
        if (inv == null) {
            chat(target, Component.translatable("smartphone.parkour.race.no_invite").withStyle(ChatFormatting.GRAY));
            return;
        }
        ServerPlayer from = server.getPlayerList().getPlayer(inv.from());
        if (!accept) {
            if (from != null)
                chat(from, Component.translatable("smartphone.parkour.race.denied",
                        target.getName().getString()).withStyle(ChatFormatting.GRAY));
            chat(target, Component.translatable("smartphone.parkour.race.you_denied").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (from == null) {
            chat(target, Component.translatable("smartphone.parkour.race.gone").withStyle(ChatFormatting.RED));
            return;
        }
        startRace(course(inv.course()), List.of(from, target), target);
    }

    /** Starts a race with every free player within 8 blocks of the start. */
    static void openRace(ServerPlayer starter, String courseName) {
        // Gathers every player who can play, is not racing and is within 8 blocks of the start in
        // the course's dimension. The starter is put at the front if they are missing, and at
        // least two players are needed.
        Course c = course(courseName);
        if (c == null || !c.playable()) {
            chat(starter, Component.translatable("smartphone.parkour.unknown", courseName).withStyle(ChatFormatting.RED));
            return;
        }
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            if (!inRace(p.getUUID()) && canPlay(p)
                    && p.level().dimension().identifier().toString().equals(c.dimension)
                    && p.position().distanceToSqr(Vec3.atCenterOf(c.start.pos())) <= 8 * 8)
                near.add(p);
        if (!near.contains(starter)) near.add(0, starter);
        if (near.size() < 2) {
            chat(starter, Component.translatable("smartphone.parkour.race.need_two").withStyle(ChatFormatting.RED));
            return;
        }
        startRace(c, near, starter);
    }

    private static boolean inRace(UUID uuid) {
        Run r = RUNS.get(uuid);
        return r != null && r.race != null;
    }

    /**
     * Checks every player first and aborts with a message to all of them if anyone is too far from
     * the start or cannot play, before any run is changed. Then each player gets a COUNTDOWN run
     * tied to the new race and is teleported to the start.
     */
    static void startRace(Course c, List<ServerPlayer> players, ServerPlayer reportTo) {
        if (c == null || !c.playable()) return;
        for (ServerPlayer p : players) {
            if (!nearStart(p, c)) {
                BlockPos s = c.start.pos();
                Component msg = Component.translatable("smartphone.parkour.race.too_far",
                                p.getName().getString(), raceRadius(), s.getX(), s.getY(), s.getZ())
                        .withStyle(ChatFormatting.RED);
                for (ServerPlayer q : players) chat(q, msg);
                return;
            }
            if (!canPlay(p)) {
                for (ServerPlayer q : players)
                    chat(q, Component.translatable("smartphone.parkour.race.cannot_play",
                            p.getName().getString()).withStyle(ChatFormatting.RED));
                return;
            }
        }

        List<UUID> ids = new ArrayList<>();
        for (ServerPlayer p : players) ids.add(p.getUUID());
        Race race = new Race(c, ids);
        for (ServerPlayer p : players) {
            race.names.put(p.getUUID(), p.getName().getString());
            // Any earlier run is replaced by a COUNTDOWN run tied to this race; a racer leaves
            // an earlier race as dropped, so that race can still end.
            drop(p.getUUID(), null); // the race replaces any run of your own
            Run run = new Run(c, p.level(), Phase.COUNTDOWN);
            run.race = race;
            RUNS.put(p.getUUID(), run);
            teleport(p, run, c.start);
            INVITES.remove(p.getUUID());
        }
        RACES.add(race);
        raceMessage(race, Component.translatable("smartphone.parkour.race.starting", c.display,
                String.join(", ", race.names.values())).withStyle(ChatFormatting.GOLD));
    }

    private static void tickRace(MinecraftServer s, Race race) {
        // After GO the race stays registered but the countdown does nothing more; finishes and
        // drops end it.
        if (race.countdown <= 0) return;
        race.countdown--;
        int left = race.countdown;
        if (left == 60 || left == 40 || left == 20) {
            // left / 20 turns 60, 40 and 20 into "3", "2" and "1".
            String n = Integer.toString(left / 20);
            for (ServerPlayer p : online(race)) {
                title(p, Component.literal(n).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), null, 18);
                sound(p, SoundEvents.NOTE_BLOCK_HAT, 1f, 1f);
            }
        } else if (left == 0) {
            // All racers share one start instant, so their elapsed times compare fairly. Players
            // offline at GO, or whose run now belongs to another race, are skipped.
            long now = System.nanoTime();
            for (ServerPlayer p : online(race)) {
                Run run = RUNS.get(p.getUUID());
                if (run == null || run.race != race) continue;
                run.phase = Phase.RUNNING;
                run.startNanos = now;
                run.ticks = 0;
                title(p, Component.translatable("smartphone.parkour.race.go")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), null, 20);
                sound(p, SoundEvents.NOTE_BLOCK_PLING, 1f, 2f);
            }
        }
    }

    /**
     * Resolves race players that are online right now, in race.players order. It is empty when the
     * server is gone.
     */
    private static List<ServerPlayer> online(Race race) {
        List<ServerPlayer> out = new ArrayList<>();
        if (server == null) return out;
        for (UUID u : race.players) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    private static void raceMessage(Race race, Component msg) {
        for (ServerPlayer p : online(race)) p.sendSystemMessage(msg);
    }

    private static void raceFinished(Race race, ServerPlayer p, long ms) {
        race.finished.add(p.getUUID());
        // place is the 1-based finishing position after this player is added.
        int place = race.finished.size();
        if (place == 1) {
            title(p, Component.translatable("smartphone.parkour.race.won").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    Component.literal(time(ms)), 60);
            for (ServerPlayer other : online(race))
                if (other != p) title(other, Component.translatable("smartphone.parkour.race.lost_title",
                        p.getName().getString()).withStyle(ChatFormatting.RED), Component.literal(time(ms)), 40);
        }
        raceMessage(race, Component.translatable("smartphone.parkour.race.place",
                        place, p.getName().getString(), time(ms))
                .withStyle(place == 1 ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        if (race.over()) endRace(race);
    }

    /**
     * Clears leftover runs that still point at this race. A player who has since joined another
     * race keeps that run.
     */
    private static void endRace(Race race) {
        RACES.remove(race);
        for (UUID u : race.players) {
            Run r = RUNS.get(u);
            if (r != null && r.race == race) RUNS.remove(u);
        }
    }

    // ---------------------------------------------------------- particle markers

    /** A marker and the particle shown above it. */
    private record Spot(Course.Marker marker, ParticleOptions type) {}

    /**
     * Dimension id to (packed chunk position to the marker spots in that chunk), rebuilt together
     * with MARKERS.
     */
    private static final Map<String, Map<Long, List<Spot>>> SPOTS = new HashMap<>();

    /** Every second: particles above each marker within 24 blocks of a player. */
    private static void markerParticles(MinecraftServer s) {
        if (!SmartphoneConfig.get().parkourMarkerParticles || SPOTS.isEmpty()) return;
        for (ServerLevel level : s.getAllLevels()) {
            Map<Long, List<Spot>> spots = SPOTS.get(level.dimension().identifier().toString());
            if (spots == null || level.players().isEmpty()) continue;
            Set<Course.Marker> shown = Collections.newSetFromMap(new IdentityHashMap<>());
            for (ServerPlayer p : level.players()) {
                int cx = p.getBlockX() >> 4;
                int cz = p.getBlockZ() >> 4;
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    List<Spot> list = spots.get(ChunkPos.pack(cx + dx, cz + dz));
                    if (list == null) continue;
                    for (Spot spot : list) {
                        Course.Marker m = spot.marker();
                        if (shown.contains(m)) continue; // once per level, even with several players nearby
                        // The distance is measured to the centre of the marker block and compared
                        // squared: 24 * 24 = 576.
                        if (p.position().distanceToSqr(m.x + 0.5, m.y + 0.5, m.z + 0.5) >= 24 * 24) continue;
                        shown.add(m);
                        Vec3 top = standPos(level, m);
                        level.sendParticles(spot.type(), top.x, top.y + 0.2, top.z, 4, 0.25, 0.1, 0.25, 0.01);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- boards ---

    static ServerLevel level(String dimension) {
        if (server == null) return null;
        // Returns null for text that is not a valid identifier or for a dimension the server does
        // not have.
        Identifier id = Identifier.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * Course title, then up to ten ranked lines coloured gold, white, red and then gray for places
     * 4 to 10. A newline goes before each entry after the first, or the empty-board text is shown.
     */
    static Component boardText(Course c) {
        MutableComponent text = Component.literal("🏃 " + c.display + "\n")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        List<Map.Entry<UUID, Best>> board = leaderboard(c);
        if (board.isEmpty()) text.append(Component.translatable("smartphone.parkour.board.empty").withStyle(ChatFormatting.GRAY));
        for (int i = 0; i < Math.min(10, board.size()); i++) {
            Best b = board.get(i).getValue();
            ChatFormatting color = i == 0 ? ChatFormatting.GOLD
                    : i == 1 ? ChatFormatting.WHITE : i == 2 ? ChatFormatting.RED : ChatFormatting.GRAY;
            text.append(Component.literal((i == 0 ? "" : "\n") + (i + 1) + ". ").withStyle(color))
                    .append(Component.literal(b.name + "  ").withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(time(b.ms)).withStyle(ChatFormatting.AQUA));
        }
        return text;
    }

    /** Spawns a TextDisplay leaderboard just above the player's eyes. */
    static void placeHologram(ServerPlayer p, Course c) {
        // Removing the old display first leaves at most one hologram per course.
        removeHologram(c);
        ServerLevel level = p.level();
        Display.TextDisplay display = EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.COMMAND);
        if (display == null) return;
        display.snapTo(p.getX(), p.getEyeY() + 0.3, p.getZ(), 0, 0);
        display.setBillboardConstraints(Display.BillboardConstraints.CENTER);
        display.setLineWidth(220);
        display.setBackgroundColor(0x90000000);
        display.setText(boardText(c));
        level.addFreshEntity(display);
        // The entity UUID and dimension are saved with the course, so later refreshes and removals
        // can find the display again by lookup.
        c.hologram = display.getUUID().toString();
        c.hologramDim = level.dimension().identifier().toString();
        saveCourse(c);
    }

    static void removeHologram(Course c) {
        Entity e = hologram(c);
        if (e != null) e.discard();
        c.hologram = null;
        c.hologramDim = null;
    }

    /**
     * Returns null if no hologram is set, the dimension does not exist, the stored UUID does not
     * parse, or the entity is not loaded. Refreshes are skipped in those cases.
     */
    private static Entity hologram(Course c) {
        if (c.hologram == null || c.hologramDim == null) return null;
        ServerLevel level = level(c.hologramDim);
        UUID id = PhoneDatabase.uuid(c.hologram);
        return level == null || id == null ? null : level.getEntity(id);
    }

    static void refreshHologram(Course c) {
        if (hologram(c) instanceof Display.TextDisplay display) display.setText(boardText(c));
    }

    // ---------------------------------------------------------- phone-side send

    public static void sendCourses(ServerPlayer p) {
        // Sends one summary per playable course: the player's best, the record holder and time,
        // the player's rank and the board size. The player's pending invite is added too, as empty
        // strings when there is none.
        UUID me = p.getUUID();
        List<S2C.ParkourCourse> out = new ArrayList<>();
        for (Course c : COURSES.values()) {
            if (!c.playable()) continue;
            List<Map.Entry<UUID, Best>> board = leaderboard(c);
            Best mine = best(c, me);
            BlockPos s = c.start.pos();
            out.add(new S2C.ParkourCourse(c.name, c.display, c.checkpoints.size(),
                    s.getX(), s.getY(), s.getZ(), c.dimension,
                    mine == null ? -1 : mine.ms,
                    board.isEmpty() ? "" : board.get(0).getValue().name,
                    board.isEmpty() ? -1 : board.get(0).getValue().ms,
                    rank(c, me), board.size()));
        }
        Invite inv = INVITES.get(me);
        Course ic = inv == null ? null : course(inv.course());
        ServerPlayNetworking.send(p, new S2C.ParkourCourses(out,
                inv == null ? "" : inv.fromName(), ic == null ? "" : ic.display));
    }

    /**
     * Sends the top 25 ranked entries, each flagged if it is the requester, plus the requester's
     * own rank, best, runs and wins. An unknown course name sends nothing.
     */
    public static void sendBoard(ServerPlayer p, String name) {
        Course c = course(name);
        if (c == null) return;
        List<S2C.ParkourBoardEntry> entries = new ArrayList<>();
        List<Map.Entry<UUID, Best>> board = leaderboard(c);
        for (int i = 0; i < Math.min(25, board.size()); i++) {
            Best b = board.get(i).getValue();
            entries.add(new S2C.ParkourBoardEntry(i + 1, b.name, b.ms, b.wins,
                    board.get(i).getKey().equals(p.getUUID())));
        }
        Best mine = best(c, p.getUUID());
        ServerPlayNetworking.send(p, new S2C.ParkourBoard(c.name, c.display, entries,
                rank(c, p.getUUID()), mine == null ? -1 : mine.ms,
                mine == null ? 0 : mine.runs, mine == null ? 0 : mine.wins));
    }

    /**
     * invite() reports errors in chat; the "sent" notice follows only an invitation it made.
     */
    public static void challenge(ServerPlayer from, String course, String targetName) {
        // The target is looked up by exact online name. An offline target gets a phone notice
        // only, not chat.
        ServerPlayer target = server == null ? null : server.getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            ServerPlayNetworking.send(from, new S2C.Notify("parkour",
                    Component.translatable("smartphone.app.parkour"),
                    Component.translatable("smartphone.parkour.race.not_online", targetName)));
            return;
        }
        if (!invite(from, course, target)) return;
        // Uses the course's display name when it resolves and falls back to the raw text
        // otherwise.
        ServerPlayNetworking.send(from, new S2C.Notify("parkour",
                Component.translatable("smartphone.app.parkour"),
                Component.translatable("smartphone.parkour.race.sent", target.getName().getString(),
                        course(course) == null ? course : course(course).display)));
    }
}
