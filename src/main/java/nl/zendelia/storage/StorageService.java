/*
 * Handles the storage hub as a block and as a remote target. It keeps a `storage_hubs` table in
 * step with the hubs in the world and decides access from the owner, a `friends` row or gamemaster
 * permission. It also drives the linker item, which selects a hub and then links or unlinks single
 * containers or a cuboid area. Database work goes through `PhoneServer.db()`, and its results come
 * back to the player through `PhoneServer.then`. Because of that, every check made before such a
 * call is repeated in the callback: the hub may be gone, the player may have moved or the held
 * item may have changed. `register` wires a block-use callback and a tick handler, and every 10th
 * tick that handler shows particles to players holding a linker.
 */
package nl.zendelia.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;
import nl.zendelia.server.Perf;
import nl.zendelia.server.PhoneDatabase;
import nl.zendelia.server.PhoneServer;

/** Storage Hub entrypoint en orkestratie: gebruiken/linken, remote-toegang en partikels. */
public final class StorageService {

    /**
     * Private constructor, because the class only holds static members.
     */
    private StorageService() {
    }

    /**
     * `StorageNetwork.init()` runs before the two listeners are added, since both of them use
     * `StorageNetwork`. The tick handler is wrapped in `Perf.timed` under the label "storage".
     */
    public static void register() {
        StorageNetwork.init();
        UseBlockCallback.EVENT.register(StorageService::onUseBlock);
        ServerTickEvents.END_SERVER_TICK.register(Perf.timed("storage", StorageService::tick)::accept);
    }

    private static SmartphoneConfig cfg() {
        return SmartphoneConfig.get();
    }

    /**
     * Shows a coloured translatable message in the player's action-bar overlay rather than in
     * chat; `args` fill the placeholders of the key.
     */
    private static void say(Player player, String key, ChatFormatting color, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args).withStyle(color));
    }

    // -- Registry -------------------------------------------------------------------------

    static void hubPlaced(ServerLevel level, StorageHubBlockEntity hub) {
        // A hub placed without an owner writes nothing yet, because `upsert` skips ownerless hubs.
        // The row is stored later, once `openAtBlock` or `useLinker` has claimed the hub.
        upsert(level, hub);
    }

    /**
     * Writes the hub's dimension, position, owner and raw name with INSERT OR REPLACE, so the same
     * call both adds and updates a hub. All values are read on the calling thread before `submit`,
     * so the queued statement never touches the block entity. The submit result is not awaited.
     */
    private static void upsert(ServerLevel level, StorageHubBlockEntity hub) {
        if (!PhoneServer.isRunning() || hub.owner() == null) {
            return;
        }
        // The dimension is stored as its identifier text, for example "minecraft:overworld".
        // `openRemote` later compares the client-sent string against this form.
        String dim = level.dimension().identifier().toString();
        BlockPos p = hub.getBlockPos();
        String owner = hub.owner().toString();
        String name = hub.rawName();
        PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT OR REPLACE INTO storage_hubs(dim, x, y, z, owner, name) VALUES (?,?,?,?,?,?)")) {
                ps.setString(1, dim);
                ps.setInt(2, p.getX());
                ps.setInt(3, p.getY());
                ps.setInt(4, p.getZ());
                ps.setString(5, owner);
                ps.setString(6, name);
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Deletes the row by dimension and exact coordinates. `openRemote` also calls this to drop a
     * registry row whose block entity is no longer a hub.
     */
    static void hubRemoved(ServerLevel level, BlockPos p) {
        if (!PhoneServer.isRunning()) {
            return;
        }
        String dim = level.dimension().identifier().toString();
        PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM storage_hubs WHERE dim = ? AND x = ? AND y = ? AND z = ?")) {
                ps.setString(1, dim);
                ps.setInt(2, p.getX());
                ps.setInt(3, p.getY());
                ps.setInt(4, p.getZ());
                return ps.executeUpdate();
            }
        });
    }

    // -- Toegang --------------------------------------------------------------------------

    private static boolean isAdmin(ServerPlayer p) {
        return p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Eigenaar, vriend van de eigenaar, of admin. */
    private static void checkAccess(ServerPlayer player, UUID owner, Consumer<Boolean> then) {
        if (owner == null || owner.equals(player.getUUID()) || isAdmin(player)) {
            then.accept(true);
            return;
        }
        if (!PhoneServer.isRunning()) {
            then.accept(false);
            return;
        }
        String o = owner.toString();
        String me = player.getUUID().toString();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT 1 FROM friends WHERE owner = ? AND friend = ?")) {
                ps.setString(1, o);
                ps.setString(2, me);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        }), player, (p, ok) -> then.accept(ok));
    }

    /** Open een hub-scherm op de kliks hub-positie. */
    static void openAtBlock(ServerPlayer player, StorageHubBlockEntity hub) {
        // The first player to open an ownerless hub claims it, before `upsert` runs, so that the
        // row gets written with an owner.
        if (hub.owner() == null) {
            hub.setOwner(player.getUUID(), player.getName().getString());
        }
        if (hub.getLevel() instanceof ServerLevel level) {
            upsert(level, hub);
        }
        // With private hubs turned off, anyone who can click the hub opens it without any owner or
        // friend lookup.
        if (!cfg().storageHubPrivate) {
            player.openMenu(hub);
            return;
        }
        checkAccess(player, hub.owner(), ok -> {
            if (!ok) {
                say(player, "smartphone.storage.no_access", ChatFormatting.RED, hub.ownerName());
                return;
            }
            // This runs after the lookup, so the hub may have been broken or the player may have
            // walked off. The squared distance 64.0 limits opening to 8 blocks from the hub
            // centre.
            if (!hub.isRemoved() && player.distanceToSqr(Vec3.atCenterOf(hub.getBlockPos())) <= 64.0D) {
                player.openMenu(hub);
            }
        });
    }

    // -- Remote-toegang -------------------------------------------------------------------

    /** Laadt de chunk (ticket), valideert en opent het globale scherm (C2S-pad). */
    public static void openRemote(ServerPlayer player, String dimension, BlockPos pos) {
        // When remote access is off in the config, the player gets a phone notification and
        // nothing else happens.
        if (!cfg().storageRemoteAccess) {
            notifyFail(player, "smartphone.storage.remote_off");
            return;
        }
        MinecraftServer server = PhoneServer.server();
        // `tryParse` gives null for a malformed dimension string. That null, a missing server, an
        // unknown dimension or an out-of-bounds position all end the call silently, before any
        // chunk is loaded.
        Identifier dimId = Identifier.tryParse(dimension);
        ServerLevel level = server == null || dimId == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
        if (level == null || !level.isInWorldBounds(pos)) {
            return;
        }
        String me = player.getUUID().toString();
        boolean admin = isAdmin(player);
        // One query returns both the owner and an access flag. The numbered parameters let `?5`
        // (the caller) be bound once and used twice, while `?1`–`?4` locate the row.
        PhoneServer.then(PhoneServer.db().submit(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT h.owner, (h.owner = ?5 OR EXISTS (SELECT 1 FROM friends f WHERE f.owner = h.owner AND f.friend = ?5))\n"
                    + "FROM storage_hubs h WHERE h.dim = ?1 AND h.x = ?2 AND h.y = ?3 AND h.z = ?4")) {
                ps.setString(1, dimension);
                ps.setInt(2, pos.getX());
                ps.setInt(3, pos.getY());
                ps.setInt(4, pos.getZ());
                ps.setString(5, me);
                try (ResultSet rs = ps.executeQuery()) {
                    // The result is null when no hub row exists, true for the owner or a friend,
                    // and false otherwise.
                    return rs.next() ? rs.getBoolean(2) : null;
                }
            }
        }), player, (p, allowed) -> {
            // This reads as `allowed == null || (!allowed && !admin)`. An admin overrides a false
            // answer but not a missing row, so hubs that are not in the registry can never be
            // opened remotely.
            if (allowed == null || !allowed && !admin) {
                notifyFail(p, "smartphone.storage.no_access_remote");
                return;
            }
            // A radius-0 ticket on the hub's chunk keeps it loaded, and the following `getChunk`
            // call forces the load now. For example, x = -1 gives chunk -1 because `>> 4` rounds
            // toward negative infinity.
            level.getChunkSource().addTicketWithRadius(StorageNetwork.TICKET, ChunkPos.containing(pos), 0);
            level.getChunk(pos.getX() >> 4, pos.getZ() >> 4); // chunk LADEN
            // If the registry row exists but the block entity is not a hub, the row is deleted.
            // The player is told, and a fresh hub list is sent so the phone stops showing the
            // stale entry.
            if (!(level.getBlockEntity(pos) instanceof StorageHubBlockEntity hub)) {
                hubRemoved(level, pos); // was een spook uit de registry
                notifyFail(p, "smartphone.storage.hub_gone");
                sendHubs(p);
                return;
            }
            // A fee of zero or less opens the hub for free. Otherwise the debit and its log entry
            // run in one transaction, and nothing is logged when `debit` returns false.
            long fee = cfg().storageRemoteFee;
            if (fee <= 0) {
                hub.openRemote(p);
                return;
            }
            UUID uuid = p.getUUID();
            PhoneServer.then(PhoneServer.db().transaction(tx -> {
                if (!PhoneDatabase.debit(tx, uuid, fee)) {
                    return false;
                }
                PhoneDatabase.log(tx, "STORAGE", uuid, null, fee, 0L, hub.displayName());
                return true;
            }), p, (p2, paid) -> {
                if (!paid) {
                    notifyFail(p2, "smartphone.storage.cannot_pay", fee);
                    return;
                }
                // The payment completes asynchronously, so the hub is checked for removal once
                // more before its screen opens.
                if (!hub.isRemoved()) {
                    hub.openRemote(p2);
                }
            });
        });
    }

    /**
     * Unlike `say`, this sends an `S2C.Notify` packet tagged "storage", titled with the storage
     * app name and carrying the translated message.
     */
    private static void notifyFail(ServerPlayer player, String key, Object... args) {
        ServerPlayNetworking.send(player,
                new S2C.Notify("storage", Component.translatable("smartphone.app.storage"),
                        Component.translatable(key, args)));
    }

    /** Hubs die zichtbaar zijn voor de speler: eigen + die van vrienden. */
    public static void sendHubs(ServerPlayer player) {
        if (!PhoneServer.isRunning()) {
            return;
        }
        String me = player.getUUID().toString();
        PhoneServer.then(PhoneServer.db().submit(c -> {
            List<S2C.HubEntry> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT h.dim, h.x, h.y, h.z, h.name, COALESCE(a.name, '?'), h.owner = ?1\n"
                    + "FROM storage_hubs h LEFT JOIN accounts a ON a.uuid = h.owner\n"
                    + "WHERE h.owner = ?1 OR EXISTS (SELECT 1 FROM friends f WHERE f.owner = h.owner AND f.friend = ?1)\n"
                    + "ORDER BY (h.owner = ?1) DESC, h.name, h.x LIMIT 100")) {
                ps.setString(1, me);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new S2C.HubEntry(rs.getString(1), rs.getInt(2), rs.getInt(3), rs.getInt(4),
                                rs.getString(5), rs.getString(6), rs.getBoolean(7)));
                    }
                }
            }
            return out;
        }), player, (p, hubs) -> ServerPlayNetworking.send(p,
                new S2C.StorageHubs(hubs, cfg().storageRemoteAccess, cfg().storageRemoteFee)));
    }

    // -- Linker ---------------------------------------------------------------------------

    private static InteractionResult onUseBlock(Player player, Level level, InteractionHand hand,
                                                 BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand); // HAND-bewust: alleen het item in de gebruikte hand telt
        // Other items and spectators get PASS, so the normal block interaction goes on untouched.
        if (!stack.is(ModItems.LINKER) || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS; // animatie zonder client-side effect
        }
        // A runtime failure inside the linker logic is logged and not rethrown. SUCCESS is still
        // returned, so the clicked block's own use, such as opening a chest, does not happen while
        // a linker is in hand.
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
            try {
                useLinker(sp, sl, stack, hit.getBlockPos());
            } catch (RuntimeException e) {
                ZendeLia.LOGGER.error("Linker failed", e);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Clicking a hub selects it, after an access check. Any other click needs a selection made by
     * this player, in this dimension, with the hub still loaded. After that, a shift-click sets
     * area corners and a plain click toggles the clicked container's link.
     */
    private static void useLinker(ServerPlayer player, ServerLevel level, ItemStack stack, BlockPos pos) {
        BlockEntity clicked = level.getBlockEntity(pos);
        if (clicked instanceof StorageHubBlockEntity hub) {
            // The hub is claimed before `checkAccess`, so a first user passes as the owner.
            if (hub.owner() == null) {
                hub.setOwner(player.getUUID(), player.getName().getString());
            }
            checkAccess(player, hub.owner(), ok -> {
                if (!ok) {
                    say(player, "smartphone.storage.no_access", ChatFormatting.RED, hub.ownerName());
                    return;
                }
                // De speler kan in het async-venster van hand hebben geswapt: controleer opnieuw.
                ItemStack held = player.getMainHandItem().is(ModItems.LINKER) ? player.getMainHandItem()
                        : player.getOffhandItem();
                if (!held.is(ModItems.LINKER) || hub.isRemoved()) {
                    return;
                }
                LinkerItem.select(held, hub, player);
                say(player, "smartphone.linker.selected", ChatFormatting.AQUA, hub.displayName(), hub.links().size());
                level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1f, 1.2f);
            });
            return;
        }
        LinkerItem.Selection sel = LinkerItem.selection(stack);
        // A selection carries the UUID of the player who made it, so a linker handed over by
        // someone else counts as unselected.
        if (sel == null || sel.by() == null || !sel.by().equals(player.getUUID())) {
            say(player, "smartphone.linker.select_first", ChatFormatting.YELLOW);
            return;
        }
        if (!sel.dimension().equals(level.dimension())) {
            say(player, "smartphone.linker.other_dimension", ChatFormatting.RED);
            return;
        }
        // `getChunkNow` does not load chunks, so a hub in an unloaded chunk counts as missing
        // instead of being loaded by this click.
        if (level.getChunkSource().getChunkNow(sel.hub().getX() >> 4, sel.hub().getZ() >> 4) == null
                || !(level.getBlockEntity(sel.hub()) instanceof StorageHubBlockEntity hub)) {
            say(player, "smartphone.linker.hub_missing", ChatFormatting.RED);
            return;
        }
        // Shift-klik = hoek kiezen voor gebiedselectie (ongeacht wat er te klikken was).
        if (player.isShiftKeyDown()) {
            // The first shift-click stores a corner for this dimension. The second clears it and
            // links the area between the stored corner and the clicked position.
            BlockPos first = LinkerItem.corner(stack, level.dimension());
            if (first == null) {
                LinkerItem.setCorner(stack, pos, level.dimension());
                say(player, "smartphone.linker.corner1", ChatFormatting.GOLD, pos.getX(), pos.getY(), pos.getZ());
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
            } else {
                LinkerItem.setCorner(stack, null, level.dimension());
                linkArea(player, level, hub, first, pos);
            }
            return;
        }
        if (!StorageNetwork.isStorage(clicked)) {
            say(player, "smartphone.linker.not_storage", ChatFormatting.YELLOW);
            return;
        }
        // Whether to unlink is decided by the clicked position alone, and unlinking then removes
        // both chest halves. Unlinking skips the range check, so links beyond the current range
        // can still be removed.
        List<BlockPos> targets = withChestPartner(level, pos);
        boolean unlink = hub.isLinked(pos);
        if (unlink) {
            for (BlockPos t : targets) {
                hub.unlink(t);
            }
            say(player, "smartphone.linker.unlinked", ChatFormatting.GRAY, hub.links().size());
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.6f, 0.8f);
            return;
        }
        if (!inRange(hub, pos)) {
            say(player, "smartphone.linker.too_far", ChatFormatting.RED, cfg().storageMaxRange);
            return;
        }
        // The link limit is checked before each half. With one slot free, a double chest gets its
        // first half linked and then reports full, returning without the "linked" message or
        // sound.
        for (BlockPos t : targets) {
            if (hub.links().size() >= cfg().storageMaxLinks) {
                say(player, "smartphone.linker.full", ChatFormatting.RED, cfg().storageMaxLinks);
                return;
            }
            hub.link(t);
        }
        say(player, "smartphone.linker.linked", ChatFormatting.GREEN, hub.links().size());
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.6f, 1.5f);
    }

    /**
     * Compares squared distances, so the range is a sphere. With range 16 the limit is 256, so an
     * offset of (10,10,10) gives 300 and is out of range even though each axis is under 16.
     */
    private static boolean inRange(StorageHubBlockEntity hub, BlockPos pos) {
        double r = cfg().storageMaxRange;
        return hub.getBlockPos().distSqr(pos) <= r * r;
    }

    /** Dubbele kist → beide helften meelinken in één klik. */
    private static List<BlockPos> withChestPartner(ServerLevel level, BlockPos pos) {
        List<BlockPos> out = new ArrayList<>(2);
        out.add(pos);
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE)
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
            if (StorageNetwork.isStorage(level.getBlockEntity(other))) {
                out.add(other);
            }
        }
        return out;
    }

    private static void linkArea(ServerPlayer player, ServerLevel level, StorageHubBlockEntity hub,
                                  BlockPos a, BlockPos b) {
        // Sizes are inclusive on both ends. For corners (0,64,0) and (15,70,3) the box is 16 × 7 ×
        // 4, which passes when `storageMaxAreaSize` is 16.
        int minX = Math.min(a.getX(), b.getX());
        int maxX = Math.max(a.getX(), b.getX());
        int minY = Math.min(a.getY(), b.getY());
        int maxY = Math.max(a.getY(), b.getY());
        int minZ = Math.min(a.getZ(), b.getZ());
        int maxZ = Math.max(a.getZ(), b.getZ());
        int max = cfg().storageMaxAreaSize;
        if (maxX - minX + 1 > max || maxY - minY + 1 > max || maxZ - minZ + 1 > max) {
            say(player, "smartphone.linker.area_too_big", ChatFormatting.RED, max);
            return;
        }
        int added = 0;
        int already = 0;
        int tooFar = 0;
        int unloaded = 0;
        boolean full = false;
        // Chunk-voor-chunk zodat niet-geladen chunks goedkoop overgeslagen worden.
        for (int cx = minX >> 4; cx <= maxX >> 4 && !full; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4 && !full; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    unloaded++;
                    continue;
                }
                List<BlockPos> found = new ArrayList<>();
                // Only the chunk's block entities are scanned, not every block in the box, and
                // each is filtered to the box and to storage types.
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
                    BlockPos p = e.getKey();
                    if (p.getX() < minX || p.getX() > maxX || p.getY() < minY || p.getY() > maxY
                            || p.getZ() < minZ || p.getZ() > maxZ
                            || !StorageNetwork.isStorage(e.getValue())) {
                        continue;
                    }
                    // `immutable()` keeps a stable copy of each key before it is stored in the
                    // list.
                    found.add(p.immutable());
                }
                found.sort(Vec3i::compareTo); // deterministisch: welke containers vallen weg bij 'full'
                // Each container is counted in the first category that matches: already linked,
                // then out of range, then the full limit, which stops everything. Sorting happens
                // inside each chunk, while chunks are taken in cx-then-cz order.
                for (BlockPos p : found) {
                    if (hub.isLinked(p)) {
                        already++;
                    } else if (!inRange(hub, p)) {
                        tooFar++;
                    } else if (hub.links().size() >= cfg().storageMaxLinks) {
                        full = true;
                        break;
                    } else {
                        hub.link(p);
                        added++;
                    }
                }
            }
        }
        // The overlay shows the added, already-linked and total counts. Too-far, unloaded and full
        // results each get a separate chat line only when they occur.
        say(player, "smartphone.linker.area_done", ChatFormatting.GREEN, added, already, hub.links().size());
        if (tooFar > 0) {
            player.sendSystemMessage(Component.translatable("smartphone.linker.area_too_far", tooFar,
                    cfg().storageMaxRange).withStyle(ChatFormatting.YELLOW));
        }
        if (unloaded > 0) {
            player.sendSystemMessage(Component.translatable("smartphone.linker.area_unloaded", unloaded)
                    .withStyle(ChatFormatting.YELLOW));
        }
        if (full) {
            player.sendSystemMessage(Component.translatable("smartphone.linker.full", cfg().storageMaxLinks)
                    .withStyle(ChatFormatting.RED));
        }
        level.playSound(null, b, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.5f, 1.4f);
    }

    // -- Partikels (elke 10 ticks) --------------------------------------------------------

    private static int tickCounter;

    /**
     * For each player holding a linker (main hand first), this shows flames at a pending area
     * corner and an end-rod at the selected hub if it is within 64 blocks. It also shows green
     * particles at linked positions within 24 blocks, at most 250 per player per pass.
     */
    private static void tick(MinecraftServer server) {
        if (++tickCounter % 10 != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ItemStack stack = player.getMainHandItem().is(ModItems.LINKER) ? player.getMainHandItem()
                    : player.getOffhandItem().is(ModItems.LINKER) ? player.getOffhandItem() : ItemStack.EMPTY;
            if (stack.isEmpty()) {
                continue;
            }
            ServerLevel level = player.level();
            BlockPos corner = LinkerItem.corner(stack, level.dimension());
            if (corner != null) {
                particle(player, ParticleTypes.FLAME, corner, 6, 0.35f);
            }
            LinkerItem.Selection sel = LinkerItem.selection(stack);
            // Markers are skipped when there is no selection, when it is in another dimension, or
            // when the hub's chunk is not loaded or no longer holds a hub. This means the tick
            // never loads chunks.
            if (sel == null || !sel.dimension().equals(level.dimension())
                    || level.getChunkSource().getChunkNow(sel.hub().getX() >> 4, sel.hub().getZ() >> 4) == null
                    || !(level.getBlockEntity(sel.hub()) instanceof StorageHubBlockEntity hub)) {
                continue;
            }
            if (player.blockPosition().distSqr(sel.hub()) < 64 * 64) {
                particle(player, ParticleTypes.END_ROD, sel.hub(), 4, 0.4f);
            }
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int sent = 0;
            BlockPos me = player.blockPosition();
            // `links()` holds packed longs, which are decoded into one reused mutable position
            // instead of a new object per link.
            for (long packed : hub.links()) {
                p.set(packed);
                if (p.distSqr(me) > 24 * 24) {
                    continue;
                }
                particle(player, ParticleTypes.HAPPY_VILLAGER, p, 2, 0.3f);
                if (++sent >= 250) {
                    break;
                }
            }
        }
    }

    /**
     * The packet goes to this player's connection only, so other players do not see the markers.
     * It is centred at x+0.5, y+0.75, z+0.5, with the same spread on all three axes and a speed of
     * 0.
     */
    private static void particle(ServerPlayer player, net.minecraft.core.particles.ParticleOptions type,
                                  BlockPos pos, int count, float spread) {
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket(
                type, false, true,
                pos.getX() + 0.5, pos.getY() + 0.75, pos.getZ() + 0.5,
                spread, spread, spread, 0f, count));
    }
}
