package nl.zendelia.storage;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenCustomHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import nl.zendelia.server.Perf;

/**
 * Item network over the containers linked to a storage hub. Linked containers are only read while
 * their chunk is already loaded; containers in unloaded chunks are counted as unavailable.
 */
public final class StorageNetwork {
    private StorageNetwork() {}

    /** Chunk ticket used to keep linked storage chunks loaded. */
    public static final TicketType TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("smartphone", "storage"), new TicketType(100L, 2));

    /** Forces class loading so the ticket type gets registered. */
    public static void init() {}

    /**
     * Ordinary containers only: chests (including trapped chests), barrels and shulker boxes.
     */
    public static boolean isStorage(BlockEntity be) {
        return be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity || be instanceof ShulkerBoxBlockEntity;
    }

    /** Hashes and compares stacks by item type and components, ignoring the count. */
    public static final Hash.Strategy<ItemStack> TYPE_AND_COMPONENTS = new Hash.Strategy<>() {
        @Override
        public int hashCode(ItemStack stack) {
            return ItemStack.hashItemAndComponents(stack);
        }

        @Override
        public boolean equals(ItemStack a, ItemStack b) {
            // Identical references and two nulls are equal. Emptiness must also match before item
            // and components are compared.
            return a == b || (a != null && b != null && a.isEmpty() == b.isEmpty()
                    && ItemStack.isSameItemSameComponents(a, b));
        }
    };

    /** Containers found for a hub, the number of remaining links, and links in unloaded chunks. */
    public record Resolved(List<Container> containers, int linked, int unavailable) {}

    /** Collect every linked, still-valid container; prune links whose block is gone. */
    public static Resolved resolve(ServerLevel level, StorageHubBlockEntity hub, boolean load) {
        List<Container> out = new ArrayList<>();
        LongArrayList gone = new LongArrayList();
        int unavailable = 0;
        // Consecutive links in the same chunk reuse the chunk looked up for the previous link.
        long lastChunk = Long.MIN_VALUE;
        LevelChunk chunk = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (LongListIterator it = hub.links().iterator(); it.hasNext();) {
            long packed = it.nextLong();
            pos.set(packed);
            // The arithmetic shift rounds toward negative infinity, so x = -1 maps to chunk -1,
            // not 0.
            int cx = pos.getX() >> 4;
            int cz = pos.getZ() >> 4;
            long chunkKey = ChunkPos.pack(cx, cz);
            if (chunkKey != lastChunk) {
                lastChunk = chunkKey;
                // getChunkNow only returns a chunk that is already loaded and never loads one. The
                // ticket below is added after this lookup, so a chunk it brings in is only read on
                // a later call.
                chunk = level.getChunkSource().getChunkNow(cx, cz);
                // When requested, keep the linked chunk loaded with a radius-0 ticket.
                if (load) {
                    level.getChunkSource().addTicketWithRadius(TICKET, new ChunkPos(cx, cz), 0);
                }
            }
            // Unloaded chunk => skip, never load it here.
            if (chunk == null) {
                unavailable++;
                continue;
            }
            BlockEntity be = chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
            // A link is pruned when its block entity is missing, removed or not one of the storage
            // kinds. The pattern also binds the Container.
            if (!isStorage(be) || !(be instanceof Container c) || be.isRemoved()) {
                gone.add(packed);
                continue;
            }
            out.add(c);
        }
        // Pruning happens after the loop so the links list is not changed while it is being
        // iterated.
        if (!gone.isEmpty()) hub.unlinkAll(gone);
        // The linked count is taken after pruning and still includes the links in unloaded chunks.
        return new Resolved(out, hub.links().size(), unavailable);
    }

    /** Combined content of all linked containers: type+components map to total count, plus space usage. */
    public record Snapshot(Object2LongLinkedOpenCustomHashMap<ItemStack> totals, int usedSlots, int totalSlots) {}

    /**
     * Aggregate every linked container. A first-seen type is stored as a single-item copy, so the key
     * does not share state with the scanned stack.
     */
    public static Snapshot scan(List<Container> containers) {
        long t0 = System.nanoTime();
        try {
            Object2LongLinkedOpenCustomHashMap<ItemStack> totals = new Object2LongLinkedOpenCustomHashMap<>(TYPE_AND_COMPONENTS);
            int used = 0, total = 0;
            for (Container c : containers) {
                int size = c.getContainerSize();
                total += size;
                for (int i = 0; i < size; i++) {
                    ItemStack s = c.getItem(i);
                    if (s.isEmpty()) continue;
                    used++;
                    long prev = totals.getLong(s);
                    // getLong returns 0 for a missing key, so containsKey tells a new type apart
                    // from a zero total. A new key is stored as a one-item copy, so shrinking the
                    // scanned stack later leaves the key unchanged. Otherwise only the value of
                    // the existing key is updated.
                    if (prev == 0 && !totals.containsKey(s)) totals.put(s.copyWithCount(1), s.getCount());
                    else totals.put(s, prev + s.getCount());
                }
            }
            return new Snapshot(totals, used, total);
        } finally {
            // The time is recorded even when the scan throws.
            Perf.add("storage.scan", System.nanoTime() - t0);
        }
    }

    /** Take {@code amount} of {@code proto} (type+components) from the containers; returns what was removed. */
    public static ItemStack extract(List<Container> containers, ItemStack proto, int amount) {
        // Nothing is taken for an empty prototype or an amount of zero or less.
        if (proto.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack got = ItemStack.EMPTY;
        // Take from the last containers and their last slots first.
        for (int ci = containers.size() - 1; ci >= 0 && amount > 0; ci--) {
            Container c = containers.get(ci);
            boolean dirty = false;
            for (int i = c.getContainerSize() - 1; i >= 0 && amount > 0; i--) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, proto)) continue;
                int take = Math.min(amount, s.getCount());
                // The first matching stack supplies the result's components, and the count comes
                // from this slot.
                if (got.isEmpty()) got = s.copyWithCount(take);
                else got.grow(take);
                s.shrink(take);
                // A stack shrunk to zero is replaced with EMPTY through setItem, so the container
                // sees the slot change.
                if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
                amount -= take;
                dirty = true;
            }
            // setChanged is called once per container, and only if a slot in it was modified.
            if (dirty) c.setChanged();
        }
        return got;
    }

    /**
     * Insert a copy of {@code stack} into the network; {@code stack} itself is left unchanged.
     * Returns the leftover (empty if it all fit). Order: existing stacks first, then empty slots.
     */
    public static ItemStack insert(List<Container> containers, ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // Only the copy is changed, so the caller's stack keeps its count.
        ItemStack rest = stack.copy();
        // Top up existing stacks first and remember the containers that already hold the item; their
        // empty slots are filled before those of other containers.
        List<Container> holdingItem = new ArrayList<>();
        for (Container c : containers) {
            boolean has = false, dirty = false;
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, rest)) continue;
                has = true;
                // The container is still recorded as holding the item after the rest is used up,
                // and then the method returns.
                if (rest.isEmpty()) break;
                // The limit is the smaller of the item's own maximum and the container's maximum.
                // A stack already above it gives a negative move, which is skipped.
                int max = Math.min(s.getMaxStackSize(), c.getMaxStackSize(s));
                int move = Math.min(rest.getCount(), max - s.getCount());
                if (move > 0) {
                    s.grow(move);
                    rest.shrink(move);
                    dirty = true;
                }
            }
            if (dirty) c.setChanged();
            if (has) holdingItem.add(c);
            if (rest.isEmpty()) return ItemStack.EMPTY;
        }
        // Containers that already hold the item get the leftover first. The second pass covers all
        // containers and revisits those already filled.
        rest = fillEmpty(holdingItem, rest);
        if (!rest.isEmpty()) rest = fillEmpty(containers, rest);
        return rest;
    }

    private static ItemStack fillEmpty(List<Container> containers, ItemStack rest) {
        for (Container c : containers) {
            boolean dirty = false;
            for (int i = 0; i < c.getContainerSize(); i++) {
                if (rest.isEmpty()) break;
                if (!c.getItem(i).isEmpty()) continue;
                // Only use empty slots that accept the item.
                if (!c.canPlaceItem(i, rest)) continue;
                int cap = Math.min(rest.getMaxStackSize(), c.getMaxStackSize(rest));
                // split takes the items out of rest, so rest shrinks by the amount placed.
                c.setItem(i, rest.split(Math.min(cap, rest.getCount())));
                dirty = true;
            }
            if (dirty) c.setChanged();
            if (rest.isEmpty()) return ItemStack.EMPTY;
        }
        return rest;
    }
}
