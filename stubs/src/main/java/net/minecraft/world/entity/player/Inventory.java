// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armour slots (36-39) and the offhand (40).
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;
    public static final int OFFHAND_SLOT = 40;
    private static final int SELECTION_SIZE = 9;

    public final Player player;
    private final NonNullList<ItemStack> slots = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    /** Number of hotbar slots. */
    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        // A slot outside the hotbar is ignored here; the game throws instead.
        if (slot >= 0 && slot < SELECTION_SIZE) selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    @Override
    public int getContainerSize() {
        return slots.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots.set(slot, stack);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = slots.get(slot);
        slots.set(slot, ItemStack.EMPTY);
        return stack;
    }

    /** Nothing watches the inventory for changes in the stand-in. */
    @Override
    public void setChanged() {
    }

    /**
     * Moves as much of {@code stack} as fits into the inventory and shrinks it by that much: first onto
     * matching stacks (selected slot, offhand, then main slots), then into empty main slots.
     * Returns true if anything was added.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        mergeInto(selected, stack);
        mergeInto(OFFHAND_SLOT, stack);
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) mergeInto(i, stack);
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                slots.set(i, stack.split(Math.min(stack.getCount(), getMaxStackSize(stack))));
            }
        }
        return stack.getCount() < before;
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack there = slots.get(slot);
        if (stack.isEmpty() || there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack)) return;
        int move = Math.min(stack.getCount(), getMaxStackSize(there) - there.getCount());
        if (move > 0) {
            there.grow(move);
            stack.shrink(move);
        }
    }

    /** Adds the stack back to the inventory; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false, prediction);
    }
}
