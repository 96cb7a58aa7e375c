/*
 * Holds a storage hub's state: the linked container positions, an owner, a custom name and a
 * dashboard read-model of the network. serverTick throttles how often refreshDisplay runs.
 * refreshDisplay resolves and scans the network through StorageNetwork, keeps the nine largest
 * item totals, the linked count and a fill percentage, and pushes a block update only when these
 * changed. The update tag carries just those dashboard fields plus the remote-open count, while
 * the saved data also holds links, owner and name. openRemote raises a flag for the length of the
 * openMenu call, so the opening data sent to the menu marks it as remote. Removing the block
 * reports the position to StorageService on the server.
 */
package nl.zendelia.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.LongStream;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.zendelia.registry.ModBlockEntities;

import org.slf4j.LoggerFactory;

public class StorageHubBlockEntity extends BlockEntity implements ExtendedMenuProvider<StorageMenu.OpenData> {

    /**
     * Linked positions as packed BlockPos longs; the set rejects duplicates, which is why link
     * returns false on a repeat, and it keeps insertion order for saving.
     */
    private final LongLinkedOpenHashSet links = new LongLinkedOpenHashSet();

    private UUID owner;
    private String ownerName = "";
    private String name = "";
    /**
     * True only during player.openMenu inside openRemote, and reset in finally even if opening
     * throws; saveAdditional never writes it.
     */
    private transient boolean openingRemote;

    // Dashboard read-model. Refreshed server-side at most every 5 seconds, and only while a
    // player is within 24 blocks, then synced to the client through the update tag.
    public record DisplayEntry(ItemStack item, long count) {
        public static final Codec<DisplayEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.CODEC.fieldOf("item").forGetter(DisplayEntry::item),
                Codec.LONG.fieldOf("count").forGetter(DisplayEntry::count)).apply(i, DisplayEntry::new));
    }
    private List<DisplayEntry> display = List.of();
    private int displayChests;
    private int displayFill; // 0..100
    private int remoteOpens;
    /**
     * Wall-clock milliseconds, not saved, starting at 0, so the first eligible check after load
     * refreshes at once.
     */
    private transient long nextRefresh;

    public List<DisplayEntry> display() { return display; }
    public int displayChests() { return displayChests; }
    public int displayFill() { return displayFill; }
    public int remoteOpens() { return remoteOpens; }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StorageHubBlockEntity hub) {
        if (!(level instanceof ServerLevel sl)) return;
        // Each hub passes this gate once per 20 game ticks, and the position hash spreads hubs at
        // different positions across different ticks.
        if ((level.getGameTime() + pos.hashCode()) % 20 != 0L) return;
        long now = System.currentTimeMillis();
        if (now < hub.nextRefresh) return;
        // Refresh only while a player is close — it scans every linked container, so it must not
        // cost a busy server anything when nobody is looking.
        boolean near = false;
        for (ServerPlayer p : sl.players()) {
            if (p.blockPosition().distSqr(pos) <= 24 * 24) { near = true; break; }
        }
        if (!near) return;
        // Set before refreshing, so the next refresh waits five seconds whether or not anything
        // changed, unless displayDirty pulls it closer.
        hub.nextRefresh = now + 5_000L;
        hub.refreshDisplay(sl);
    }

    /** Rebuilds the dashboard read-model from the live network; syncs only if it changed. */
    public void refreshDisplay(ServerLevel level) {
        StorageNetwork.Resolved r = StorageNetwork.resolve(level, this, false);
        StorageNetwork.Snapshot snap = StorageNetwork.scan(r.containers());
        List<DisplayEntry> top = new ArrayList<>();
        // Sorts totals by count, largest first, and keeps the top nine; each item is copied with
        // count 1, and its real total goes in the entry's count.
        snap.totals().object2LongEntrySet().stream()
                .sorted((a, b) -> Long.compare(b.getLongValue(), a.getLongValue()))
                .limit(9)
                .forEach(e -> top.add(new DisplayEntry(e.getKey().copyWithCount(1), e.getLongValue())));
        // Percentage of used slots, rounded: 27 of 54 gives 50 and 1 of 3 gives 33. A network with
        // no slots reads 0 and avoids dividing by zero.
        int fill = snap.totalSlots() == 0 ? 0 : (int) Math.round(snap.usedSlots() * 100.0 / snap.totalSlots());
        // Returning here when nothing changed avoids a block update and client resync on every
        // refresh.
        if (fill == displayFill && r.linked() == displayChests && sameDisplay(top)) return;
        display = List.copyOf(top);
        displayChests = r.linked();
        displayFill = fill;
        sync();
    }

    /**
     * Compares in order by count and by item with components, so the same entries in a new order
     * count as a change.
     */
    private boolean sameDisplay(List<DisplayEntry> other) {
        if (other.size() != display.size()) return false;
        for (int i = 0; i < other.size(); i++) {
            DisplayEntry a = other.get(i), b = display.get(i);
            if (a.count() != b.count()
                    || !ItemStack.isSameItemSameComponents(a.item(), b.item())) return false;
        }
        return true;
    }

    /** After the network contents changed: ask the scanner for a quick refresh (0.5 s). */
    public void displayDirty() {
        // min keeps an earlier pending time. The refresh still waits for the next staggered tick
        // check and needs a player within 24 blocks.
        nextRefresh = Math.min(nextRefresh, System.currentTimeMillis() + 500L);
    }

    /** Marks BE state for vanilla block-entity sync (block update packet + the update tag below). */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Shared by saving and by the update tag, so clients receive exactly these fields.
     */
    private void writeDisplay(ValueOutput output) {
        output.store("Display", DisplayEntry.CODEC.listOf(), display);
        output.putInt("DisplayChests", displayChests);
        output.putInt("DisplayFill", displayFill);
        output.putInt("RemoteOpens", remoteOpens);
    }
    private void readDisplay(ValueInput input) {
        // Missing keys fall back to an empty list and zeros.
        display = input.read("Display", DisplayEntry.CODEC.listOf()).orElse(List.of());
        displayChests = input.getIntOr("DisplayChests", 0);
        displayFill = input.getIntOr("DisplayFill", 0);
        remoteOpens = input.getIntOr("RemoteOpens", 0);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the dashboard fields go into the client tag; links, owner and name stay on the
        // server. The reporter is closed by try-with-resources.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(problemPath(), LoggerFactory.getLogger("smartphone"))) {
            TagValueOutput out = TagValueOutput.createWithContext(reporter, registries);
            writeDisplay(out);
            return out.buildResult();
        }
    }

    public StorageHubBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STORAGE_HUB, pos, state);
    }

    public LongLinkedOpenHashSet links() {
        return links;
    }

    public boolean isLinked(BlockPos pos) {
        return links.contains(pos.asLong());
    }

    public boolean link(BlockPos pos) {
        boolean added = links.add(pos.asLong());
        if (added) setChanged();
        return added;
    }

    public boolean unlink(BlockPos pos) {
        boolean removed = links.remove(pos.asLong());
        if (removed) setChanged();
        return removed;
    }

    /** Drops the given links; marks the hub changed only if any was removed. */
    public void unlinkAll(Collection<Long> positions) {
        boolean changed = false;
        // Takes packed longs like the links set; one setChanged covers the whole batch.
        for (long p : positions) changed |= links.remove(p);
        if (changed) setChanged();
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public void setOwner(UUID owner, String ownerName) {
        this.owner = owner;
        this.ownerName = ownerName == null ? "" : ownerName;
        setChanged();
    }

    public String displayName() {
        return name.isBlank() ? Component.translatable("block.smartphone.storage_hub").getString() : name;
    }

    public String rawName() {
        return name;
    }

    public void setName(String name) {
        // Trims and caps at 32 characters: "  Main  " becomes "Main", and a 40-character name
        // keeps its first 32. Null becomes "".
        this.name = name == null ? "" : name.strip();
        if (this.name.length() > 32) this.name = this.name.substring(0, 32);
        setChanged();
    }

    /** Opens the network menu for {@code player} without using the block, as a remote menu.
     *  Counted in the dashboard's "remote opens" number. */
    public void openRemote(ServerPlayer player) {
        // The count is raised and synced before opening, so it is recorded even if the menu fails
        // to open.
        remoteOpens++;
        sync();
        openingRemote = true;
        try {
            player.openMenu(this);
        } finally {
            openingRemote = false;
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(displayName());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Builds a server menu only; the player is cast to ServerPlayer to obtain the same opening
        // data that is sent to the client.
        return level instanceof ServerLevel sl
                ? new StorageMenu(containerId, inventory, getScreenOpeningData((ServerPlayer) player), sl)
                : null;
    }

    @Override
    public StorageMenu.OpenData getScreenOpeningData(ServerPlayer player) {
        return new StorageMenu.OpenData(worldPosition, openingRemote, displayName());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Written as a long stream in set order, which loadAdditional adds back in the same order.
        output.store("Links", Codec.LONG_STREAM, LongStream.of(links.toLongArray()));
        if (owner != null) output.store("Owner", UUIDUtil.CODEC, owner);
        output.putString("OwnerName", ownerName);
        output.putString("HubName", name);
        writeDisplay(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Cleared first so that reloading replaces the links instead of merging with stale ones.
        links.clear();
        input.read("Links", Codec.LONG_STREAM).ifPresent(s -> s.forEach(links::add));
        owner = input.read("Owner", UUIDUtil.CODEC).orElse(null);
        ownerName = input.getStringOr("OwnerName", "");
        name = input.getStringOr("HubName", "");
        readDisplay(input);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Runs only on a server level, before the block entity goes away.
        if (level instanceof ServerLevel sl) StorageService.hubRemoved(sl, pos);
    }
}
