package nl.zendelia.storage;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModMenus;
import nl.zendelia.server.PhoneServer;

/** The aggregated-inventory menu behind a storage hub: the network contents are pushed to the
 *  client as a snapshot, and the player's own inventory sits below. Every item movement runs the
 *  network methods below on the server. Remote variant (opened without using the block):
 *  {@link #stillValid} gates on config + a phone + a loaded hub. */
public class StorageMenu extends AbstractContainerMenu {

    /**
     * A 9 x 6 grid of 18-pixel cells starting at (8, 30) ends at y = 138. The player inventory
     * starts at y = 154.
     */
    public static final int GRID_X = 8;
    public static final int GRID_Y = 30;
    public static final int COLS = 9;
    public static final int ROWS = 6;
    public static final int CELL = 18;
    public static final int INV_Y = 154;
    public static final int WIDTH = 194;
    public static final int HEIGHT = 236;

    /** Client → server: store the main inventory into the network. */
    public static final int BUTTON_STORE_INVENTORY = 0;

    /** Per-menu payload sent to the client when the menu opens. */
    public record OpenData(BlockPos hub, boolean remote, String name) {
        /**
         * The hub name is capped at 64 characters on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenData> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenData::hub, ByteBufCodecs.BOOL, OpenData::remote,
                ByteBufCodecs.stringUtf8(64), OpenData::name, OpenData::new);
    }

    private final OpenData data;
    private final Player player;
    /** Level the hub lives in; null on the client. */
    private final ServerLevel hubLevel;
    /**
     * Counts broadcastChanges calls since the last sync.
     */
    private int ticks;
    /**
     * Starts true so the first broadcast syncs at once.
     */
    private boolean dirty = true;
    /**
     * Long.MIN_VALUE means nothing has been sent yet. 0 means the empty "hub missing" contents
     * were last sent.
     */
    private long lastHash = Long.MIN_VALUE;

    /** Client-side copy of the network contents. */
    public List<S2C.StorageEntry> entries = List.of();
    public int linked, unavailable, usedSlots, totalSlots;
    public long contentsVersion;

    /** Client side: no hub level. */
    public StorageMenu(int containerId, Inventory inventory, OpenData data) {
        this(containerId, inventory, data, null);
    }

    public StorageMenu(int containerId, Inventory inventory, OpenData data, ServerLevel hubLevel) {
        super(ModMenus.STORAGE, containerId);
        this.data = data;
        this.player = inventory.player;
        this.hubLevel = hubLevel;
        addStandardInventorySlots(inventory, GRID_X, INV_Y);
    }

    public OpenData data() {
        return data;
    }

    public boolean remote() {
        return data.remote();
    }

    /**
     * Returns null on the client, when the chunk is not loaded, or when no hub is at the position.
     * For remote menus, every call re-adds a radius-0 ticket on the hub's chunk.
     */
    private StorageHubBlockEntity hub() {
        if (hubLevel == null) return null;
        BlockPos pos = data.hub();
        if (data.remote()) {
            // Keep the hub's chunk ticketed while a remote menu uses it.
            hubLevel.getChunkSource().addTicketWithRadius(StorageNetwork.TICKET, ChunkPos.containing(pos), 0);
        }
        // Never sync-load chunks: a hub whose chunk is not loaded right now counts as missing.
        if (hubLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return null;
        return hubLevel.getBlockEntity(pos) instanceof StorageHubBlockEntity hub ? hub : null;
    }

    private List<Container> containers() {
        StorageHubBlockEntity hub = hub();
        return hub == null ? List.of() : StorageNetwork.resolve(hubLevel, hub, true).containers();
    }

    @Override
    public void broadcastChanges() {
        if (!(player instanceof ServerPlayer sp)) {
            super.broadcastChanges();
            return;
        }
        // Re-sync right after a change, otherwise once a second.
        if (hubLevel != null && (dirty || ++ticks >= 20)) {
            ticks = 0;
            dirty = false;
            sync(sp);
        }
        super.broadcastChanges();
    }

    private void sync(ServerPlayer player) {
        StorageHubBlockEntity hub = hub();
        if (hub == null) {
            // Hub is gone (broken / chunk unloaded): send empty contents once.
            if (lastHash != 0L) {
                ServerPlayNetworking.send(
                        player, new S2C.StorageContents(
                                containerId, List.of(), 0, 0, 0, 0));
            }
            lastHash = 0L;
            return;
        }
        StorageNetwork.Resolved r = StorageNetwork.resolve(hubLevel, hub, true);
        StorageNetwork.Snapshot snap = StorageNetwork.scan(r.containers());
        // The hash folds items AND sizes; nothing is sent while it stays the same.
        long hash = 1469598103934665603L;
        hash = hash * 31 + r.linked();
        hash = hash * 31 + r.unavailable();
        hash = hash * 31 + snap.usedSlots();
        hash = hash * 31 + snap.totalSlots();
        List<S2C.StorageEntry> list = new ArrayList<>(snap.totals().size());
        var it = snap.totals().object2LongEntrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // The fold depends on map iteration order. Equal contents seen in a different order
            // only cause one extra send.
            hash = hash * 1_000_003 + (ItemStack.hashItemAndComponents(e.getKey()) * 31L + e.getLongValue());
            list.add(new S2C.StorageEntry(e.getKey(), e.getLongValue()));
        }
        if (hash == lastHash) return;
        // Skipped only right after a "hub missing" sync. Otherwise the hub dashboard is asked to
        // refresh soon.
        if (lastHash != 0L) {
            hub.displayDirty();
        }
        lastHash = hash;
        ServerPlayNetworking.send(player,
                new S2C.StorageContents(
                        containerId, list, r.linked(), r.unavailable(),
                        snap.usedSlots(), snap.totalSlots()));
    }

    // --- item movement (server-authoritative) ---

    /** Withdraw up to {@code amount} of the item matching {@code proto} from the network.
     *  {@code toInventory} → straight into the player's inventory; what doesn't fit goes back into
     *  the network, and anything left after that is dropped. Otherwise → onto the cursor (only if
     *  it's empty). */
    public void extract(ServerPlayer player, ItemStack proto, int amount, boolean toInventory) {
        if (proto.isEmpty()) return;
        // Withdrawing to the cursor is refused while it holds something, so the carried stack is
        // never overwritten.
        if (!toInventory && !getCarried().isEmpty()) return;
        // Clamped to 1 up to the stack size. For example, 100 with a 64-stack gives 64, and 0
        // gives 1.
        amount = Math.max(1, Math.min(amount, proto.getMaxStackSize()));
        var containers = containers();
        ItemStack got = StorageNetwork.extract(containers, proto, amount);
        // Set even when nothing was extracted, so the client view is resent.
        dirty = true;
        if (got.isEmpty()) return;
        if (toInventory) {
            // Inventory.add shrinks got in place, leaving only what did not fit.
            player.getInventory().add(got);
            // Leftovers go back into the same containers. Only what still remains is dropped at
            // the player, on the server only.
            if (!got.isEmpty()) got = StorageNetwork.insert(containers, got);
            if (!got.isEmpty()) player.drop(got, false, Prediction.SERVER_ONLY);
        } else {
            setCarried(got);
        }
    }

    /** Deposit what's on the cursor (all of it, or one item when {@code single}); leftovers stay
     *  on the cursor. */
    public void insertCarried(boolean single) {
        ItemStack carried = getCarried();
        if (carried.isEmpty()) return;
        var containers = containers();
        if (single) {
            ItemStack one = carried.copyWithCount(1);
            // The single item is taken off the cursor only if the network accepted it fully.
            if (StorageNetwork.insert(containers, one).isEmpty()) carried.shrink(1);
        } else {
            // insert returns the remainder, which becomes the new cursor stack.
            setCarried(StorageNetwork.insert(containers, carried));
        }
        dirty = true;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_STORE_INVENTORY && player instanceof ServerPlayer) {
            var containers = containers();
            Inventory inv = player.getInventory();
            // Main inventory without the hotbar: deposit everything into the network; leftovers stay.
            for (int i = Inventory.getSelectionSize(); i < 36; i++) {
                ItemStack s = inv.getItem(i);
                if (!s.isEmpty()) inv.setItem(i, StorageNetwork.insert(containers, s));
            }
            dirty = true;
            return true;
        }
        return false;
    }

    /** Shift-click from the player's inventory → network; leftovers stay in the slot. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The client predicts nothing. The server's result reaches it through normal slot sync.
        if (player.level().isClientSide()) return ItemStack.EMPTY;
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack rest = StorageNetwork.insert(containers(), slot.getItem());
        slot.setByPlayer(rest);
        dirty = true;
        // Always returns EMPTY, so the caller does not repeat the shift-click move.
        return ItemStack.EMPTY;
    }

    /** Local: same level, hub must still exist, player within 8 blocks. Remote: phone server
     *  running + the player has a phone + config toggle on + hub still present. */
    @Override
    public boolean stillValid(Player player) {
        if (hubLevel == null) return true; // client side
        if (data.remote()) {
            // The checks short-circuit, so hub() and its chunk ticket are reached only when every
            // other condition holds.
            return player instanceof ServerPlayer sp
                    && PhoneServer.isRunning()
                    && PhoneServer.hasPhone(sp)
                    && SmartphoneConfig.get().storageRemoteAccess
                    && hub() != null;
        }
        // Squared distance from the hub block's centre: 8 * 8 = 64, i.e. within 8 blocks.
        return player.level() == hubLevel
                && hub() != null
                && player.distanceToSqr(Vec3.atCenterOf(data.hub())) <= 8.0 * 8.0;
    }
}
