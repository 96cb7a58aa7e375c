/*
 * Block entity for an ATM that holds one item slot and opens AtmMenu on that slot. The list of
 * currency entries comes from the config each time, and the same list goes to the client as
 * screen-opening data so both sides build the menu from it. Slot changes mark the block entity as
 * changed so the item is saved with it. ContainerHelper writes the slot on save and reads it back
 * on load. The item is dropped into the world when the block is removed.
 */
package nl.zendelia.block;

import java.util.List;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.zendelia.registry.ModBlockEntities;
import nl.zendelia.screen.AtmMenu;
import nl.zendelia.screen.CurrencyEntry;

public class AtmBlockEntity extends BlockEntity implements ExtendedMenuProvider<List<CurrencyEntry>> {
    /** One slot, saved with the block and dropped when it is removed. */
    private final SimpleContainer container = new SimpleContainer(1) {
        // Forwards every slot change to the block entity; without it, inserting or taking an item
        // would not mark the block for saving.
        @Override
        public void setChanged() {
            super.setChanged();
            AtmBlockEntity.this.setChanged();
        }
    };

    public AtmBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ATM, pos, state);
    }

    public SimpleContainer getContainer() {
        return container;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.smartphone.atm");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The access object ties the menu to this level and position, so the menu can check
        // whether the player is still near the block.
        return new AtmMenu(containerId, inventory, CurrencyEntry.fromConfig(), container,
                ContainerLevelAccess.create(level, worldPosition));
    }

    @Override
    public List<CurrencyEntry> getScreenOpeningData(ServerPlayer player) {
        // The client receives the same list that createMenu passes to the server menu, so both
        // sides see the same currencies.
        return CurrencyEntry.fromConfig();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, container.getItems());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first empties the slot when the saved data holds no item; otherwise a stale
        // stack could survive a reload.
        container.getItems().clear();
        ContainerHelper.loadAllItems(input, container.getItems());
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The guard skips dropping when the block entity has no level, since there is nowhere to
        // spawn the item.
        if (level != null) {
            Containers.dropContents(level, pos, container);
        }
    }
}
