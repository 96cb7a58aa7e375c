// Stand-in for Minecraft's ContainerHelper: saves and loads a list of slots through ValueOutput/ValueInput.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Each non-empty slot is stored under its own key ("Slot<n>"), so empty slots take no room. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            // The game writes one "Items" list holding each slot's number.
            if (!stack.isEmpty()) output.store("Slot" + i, ItemStack.CODEC, stack);
        }
    }

    /** Only slots present in the saved data are set; the others keep what they hold. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (int i = 0; i < items.size(); i++) {
            int slot = i;
            input.read("Slot" + i, ItemStack.CODEC).ifPresent(stack -> items.set(slot, stack));
        }
    }
}
