/*
 * Server-side ATM container menu that turns currency items put into a single deposit slot into
 * bank balance, and pays out currency items when a withdraw button is clicked. Item values come
 * from the currency list, which is copied once and used both to filter the deposit slot and to
 * decode button ids. Conversion runs in broadcastChanges and again when the menu closes, so a
 * deposited stack is taken out of the slot on the next server sync. The client builds the same
 * layout with an empty one-slot container and ContainerLevelAccess.NULL. Deposits and withdrawals
 * are both passed to BankService with a precomputed total.
 */
package nl.zendelia.screen;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.registry.ModBlocks;
import nl.zendelia.registry.ModMenus;
import nl.zendelia.server.BankService;

/** Menu for the ATM: one deposit slot plus the player inventory; withdrawals go through menu buttons. */
public class AtmMenu extends AbstractContainerMenu {
	/**
	 * Button ids are decoded by dividing by this array's length (3), so changing its length
	 * changes every button id.
	 */
	public static final int[] WITHDRAW_AMOUNTS = {1, 16, 64};
	public static final int DEPOSIT_X = 134, DEPOSIT_Y = 44, INV_Y = 114;

	private final List<CurrencyEntry> currencies;
	private final Container deposit;
	private final ContainerLevelAccess access;
	private final Player player;

	/** Client factory. */
	public AtmMenu(int containerId, Inventory inv, List<CurrencyEntry> currencies) {
		this(containerId, inv, currencies, new SimpleContainer(1), ContainerLevelAccess.NULL);
	}

	public AtmMenu(int containerId, Inventory inv, List<CurrencyEntry> currencies, Container deposit, ContainerLevelAccess access) {
		super(ModMenus.ATM, containerId);
		checkContainerSize(deposit, 1);
		// Copied once so the slot filter and button decoding always look values up in the same
		// list.
		this.currencies = List.copyOf(currencies);
		this.deposit = deposit;
		this.access = access;
		this.player = inv.player;

		deposit.startOpen(player);
		// Only items whose configured value is positive may be placed, because valueOf returns 0
		// for any item that is not listed.
		addSlot(new Slot(deposit, 0, DEPOSIT_X, DEPOSIT_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return CurrencyEntry.valueOf(AtmMenu.this.currencies, stack.getItem()) > 0;
			}
		});
		// The player inventory slots come after the deposit slot and so start at index 1, which
		// quickMoveStack relies on.
		addStandardInventorySlots(inv, 8, INV_Y);
	}

	public List<CurrencyEntry> currencies() {
		return currencies;
	}

	// Converts anything in the deposit slot to balance before changes are sent to the client.
	@Override
	public void broadcastChanges() {
		digitise();
		super.broadcastChanges();
	}

	/**
	 * Runs only on the server. It empties the slot first, then either returns the stack to the
	 * player or deposits its value; for example, 10 items worth 5 each deposit 50.
	 */
	private void digitise() {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		ItemStack stack = deposit.getItem(0);
		if (stack.isEmpty()) {
			return;
		}
		long unit = CurrencyEntry.valueOf(currencies, stack.getItem());
		ItemStack taken = deposit.removeItemNoUpdate(0);
		deposit.setChanged();
		// The stack has already been taken out of the slot, so an item worth 0 is handed back here
		// rather than lost.
		if (unit <= 0) {
			player.getInventory().placeItemBackInInventory(taken, Prediction.SERVER_ONLY);
			return;
		}
		long total;
		try {
			total = Math.multiplyExact(unit, taken.getCount());
		} catch (ArithmeticException e) {
			// Total would overflow; hand the items back instead of depositing.
			player.getInventory().placeItemBackInInventory(taken, Prediction.SERVER_ONLY);
			return;
		}
		BankService.deposit(serverPlayer, total, taken);
	}

	@Override
	public boolean clickMenuButton(Player clicker, int id) {
		if (!(clicker instanceof ServerPlayer serverPlayer)) return true;
		// A negative id would give a negative index, so it is rejected before decoding.
		if (id < 0) return false;
		// Button ids pack currency and amount as currencyIndex * 3 + amountIndex; id 7 means
		// currency index 2, amount 16.
		int index = id / WITHDRAW_AMOUNTS.length;
		int amountIndex = id % WITHDRAW_AMOUNTS.length;
		// For any non-negative id, amountIndex is always between 0 and 2, so only the currency
		// index needs a bounds check.
		if (index >= currencies.size()) return false;
		CurrencyEntry currency = currencies.get(index);
		// Never withdraw more than one stack of the item.
		int count = Math.min(WITHDRAW_AMOUNTS[amountIndex], new ItemStack(currency.item()).getMaxStackSize());
		long cost;
		try {
			cost = Math.multiplyExact(currency.value(), count);
		} catch (ArithmeticException e) {
			// Cost would overflow; ignore the click.
			return false;
		}
		// The cost is value times count; for example, a value of 5 and a count of 16 cost 80.
		BankService.withdraw(serverPlayer, new ItemStack(currency.item(), count), cost);
		return true;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		Slot slot = slots.get(slotIndex);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		// Slot index 0 is the deposit slot; everything else is the player inventory.
		if (slotIndex == 0) {
			// Fills the inventory slots starting from the end of the list.
			if (!moveItemStackTo(stack, 1, this.slots.size(), true)) return ItemStack.EMPTY;
		} else {
			// Stacks that are not currency stay where they are, and returning EMPTY stops the
			// repeated shift-click loop.
			if (!slots.get(0).mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return original;
	}

	@Override
	public boolean stillValid(Player player) {
		return stillValid(access, player, ModBlocks.ATM);
	}

	@Override
	public void removed(Player player) {
		// Deposits whatever is still in the slot before the container's stopOpen runs.
		if (player instanceof ServerPlayer) {
			digitise();
		}
		super.removed(player);
		deposit.stopOpen(player);
	}
}
