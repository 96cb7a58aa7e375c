/*
 * Runs the phone's player market with three tabs: buy others' listings, list an inventory item for
 * a price, and take back own listings. All tabs read the shared ClientPhoneState (listings,
 * balance, status fields). This class only sends requests and rebuilds on MARKET or BANK updates.
 * The sell tab depends on the InventoryGrid inner widget, which writes the chosen inventory index
 * into selectedSlot for sellTab and sell to read.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;

/** Player market: browse and buy listings, list items from an inventory grid, take back own listings. */
public class MarketApp extends PhoneApp {
    private int tab; // 0 buy, 1 sell, 2 mine
    /**
     * Player inventory index of the item to sell: 0..8 for the hotbar, 9..35 for the bag, or -1
     * for none.
     */
    private int selectedSlot = -1;
    /**
     * Makes the initial listing request only once per app instance.
     */
    private boolean requested;

    @Override
    public String id() {
        return "market";
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.translatable("smartphone.app.market"), null);
        if (!requested) {
            requested = true;
            // Clears any old status message before the first load, then requests listings with an
            // empty search string.
            ClientPhoneState.marketStatusKey = "";
            ClientPlayNetworking.send(new C2S.MarketRequest(""));
        }

        // The Mine tab label shows the own-listing count, e.g. " (2)", and nothing when the count
        // is zero.
        long mine = ClientPhoneState.listings.stream().filter(S2C.ListingEntry::mine).count();
        col.addChild(new UiKit.Segmented(w, List.of(
                Component.translatable("smartphone.market.tab.buy"),
                Component.translatable("smartphone.market.tab.sell"),
                Component.translatable("smartphone.market.tab.mine")
                        .append(mine > 0 ? " (" + mine + ")" : "")),
                tab, i -> {
                    tab = i;
                    // A status message from one tab is not carried over to another.
                    ClientPhoneState.marketStatusKey = "";
                    phone.refresh();
                }));

        // Any tab value other than 1 or 2 falls back to the buy tab.
        switch (tab) {
            case 1 -> sellTab(col);
            case 2 -> mineTab(col);
            default -> buyTab(col);
        }
    }

    /**
     * Forwards the shared market status fields to the inherited status helper.
     */
    private void status(LinearLayout col) {
        status(col, ClientPhoneState.marketStatusKey, ClientPhoneState.marketStatusArg,
                ClientPhoneState.marketStatusOk, ClientPhoneState.marketStatusTime);
    }

    /**
     * Centres the 16-pixel item inside a rounded square; e.g. size 24 gives a 4-pixel offset on
     * both axes. Decorations such as the count are drawn at the same spot.
     */
    private static UiKit.ListRow.Leading itemIcon(ItemStack stack) {
        return (g, x, y, size) -> {
            UiKit.roundRect(g, x, y, size, size, 5, UiKit.SURFACE_2);
            g.item(stack, x + (size - 16) / 2, y + (size - 16) / 2);
            g.itemDecorations(Minecraft.getInstance().font, stack, x + (size - 16) / 2, y + (size - 16) / 2);
        };
    }

    private void buyTab(LinearLayout col) {
        LinearLayout search = LinearLayout.horizontal().spacing(4);
        // The field, the 40-pixel button and 4-pixel spacing fill w; submitting the field and
        // pressing the button both run search.
        search.addChild(field("q", w - 4 - 40, Component.translatable("smartphone.market.search"), 32,
                this::search));
        search.addChild(new UiKit.Button(40, 18, Component.translatable("smartphone.market.find"), UiKit.Style.GREY,
                UiKit.BLUE, this::search));
        col.addChild(search);
        status(col);

        UiKit.ScrollList list = list("buy", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        // Own listings are left out here and appear only on the Mine tab.
        List<S2C.ListingEntry> others = ClientPhoneState.listings.stream()
                .filter(l -> !l.mine()).toList();
        if (others.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.market.empty"), UiKit.TEXT_3));
        }
        for (var l : others) {
            // Compared against the locally known balance; e.g. balance 100 and price 120 colour
            // the price red and grey out the buy button.
            boolean affordable = ClientPhoneState.balance >= l.price();
            rows.add(new UiKit.ListRow(itemIcon(l.item()), l.item().getHoverName(),
                    Component.translatable("smartphone.market.by", l.seller()),
                    Component.literal(l.price() + " \u25C6"), affordable ? UiKit.TEXT : UiKit.RED, null)
                    .button(Component.translatable("smartphone.market.buy"),
                            affordable ? UiKit.GREEN : UiKit.TEXT_3,
                            () -> ClientPlayNetworking.send(new C2S.MarketAction(l.id(), true)))
                    .tooltip(Component.literal(l.item().getCount() + "x ").append(l.item().getHoverName())));
        }
        list.rows(rows);
    }

    private void search() {
        ClientPlayNetworking.send(new C2S.MarketRequest(text("q")));
    }

    private void sellTab(LinearLayout col) {
        col.addChild(new UiKit.Label(Component.translatable("smartphone.market.pick_item"),
                UiKit.TEXT_2, w));
        col.addChild(new InventoryGrid(w));

        // Read from the live inventory on each build, so if the chosen slot has been emptied
        // meanwhile, no price form is shown.
        ItemStack selected = selectedSlot >= 0 && mc.player != null
                ? mc.player.getInventory().getItem(selectedSlot) : ItemStack.EMPTY;
        if (!selected.isEmpty()) {
            col.addChild(new UiKit.Label(Component.literal(selected.getCount() + "x ")
                    .append(selected.getHoverName()), UiKit.TEXT, w));
            LinearLayout row = LinearLayout.horizontal().spacing(4);
            // Submitting the price field and pressing the List button both call sell.
            row.addChild(numberField("price", w - 4 - 56,
                    Component.translatable("smartphone.market.price"), 9, this::sell));
            row.addChild(new UiKit.Button(56, 18, Component.translatable("smartphone.market.list"),
                    UiKit.Style.FILLED, UiKit.BLUE, this::sell));
            col.addChild(row);
            // The hint shows the fee truncated to a whole percent, e.g. 2.5 becomes 2, and is
            // hidden at zero.
            double fee = ClientPhoneState.serverInfo.marketFeePercent();
            if (fee > 0) {
                col.addChild(new UiKit.Label(
                        Component.translatable("smartphone.market.fee_hint", (int) fee),
                        UiKit.TEXT_2, w));
            }
        }
        status(col);
    }

    private void sell() {
        long price = number("price");
        // Needs a selected slot and a positive price; any price of 0 or below sends nothing.
        if (selectedSlot < 0 || price <= 0) return;
        // Only the slot index and the price are sent, not the stack itself.
        ClientPlayNetworking.send(new C2S.MarketSell(selectedSlot, price));
        // Selection and price are cleared right away; no refresh happens here.
        selectedSlot = -1;
        fields.put("price", "");
    }

    private void mineTab(LinearLayout col) {
        status(col);
        UiKit.ScrollList list = list("mine", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        List<S2C.ListingEntry> mine = ClientPhoneState.listings.stream()
                .filter(S2C.ListingEntry::mine).toList();
        if (mine.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.market.none_mine"), UiKit.TEXT_3));
        }
        for (var l : mine) {
            rows.add(new UiKit.ListRow(itemIcon(l.item()), l.item().getHoverName(),
                    Component.translatable("smartphone.market.for_sale"),
                    Component.literal(l.price() + " \u25C6"), UiKit.TEXT, null)
                    .button(Component.translatable("smartphone.market.take_back"), UiKit.ORANGE,
                            () -> ClientPlayNetworking.send(new C2S.MarketAction(l.id(), false))));
        }
        list.rows(rows);
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // BANK is included because a balance change alters the affordable colouring on the buy
        // tab.
        if (update == PhoneScreen.Update.MARKET || update == PhoneScreen.Update.BANK) {
            phone.refresh();
        }
    }

    /** Bag + hotbar as one clickable grid; selected slot gets a highlight. */
    private class InventoryGrid extends UiKit.Widget {
        /**
         * Side length of one square cell in pixels, at most 18.
         */
        private final int cell;

        InventoryGrid(int width) {
            super(width, 0);
            // For example, width 150 gives 16 pixels per cell, while width 200 caps at 18. Height
            // is four rows plus the 3-pixel hotbar gap, 67 for cell 16.
            this.cell = Math.min(18, width / 9);
            this.height = cell * 4 + 3;
            // Marks the widget active so it receives clicks.
            this.active = true;
        }

        // Display order: bag rows first (9..35), hotbar last (0..8).
        private int slotAt(double mx, double my) {
            // Column from the horizontal offset; columns outside 0..8 are rejected below.
            int col = (int) ((mx - getX()) / cell);
            // The hotbar row sits below a 3-pixel gap, which hits no slot.
            double dy = my - getY();
            // With cell 16: dy 20 gives row 1, dy 48 to 50 is the gap (-1), and dy 60 gives (57 /
            // 16) = row 3, the hotbar.
            int row = dy < cell * 3 ? (int) (dy / cell) : dy < cell * 3 + 3 ? -1 : (int) ((dy - 3) / cell);
            if (col < 0 || col >= 9 || row < 0 || row >= 4) return -1;
            // For example, row 1, column 2 maps to bag slot 20, and row 3, column 2 maps to hotbar
            // slot 2.
            return row == 3 ? col : 9 + row * 9 + col;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            int slot = slotAt(event.x(), event.y());
            if (slot < 0 || mc.player == null) return;
            ItemStack stack = mc.player.getInventory().getItem(slot);
            // Empty slots and the phone held in the main hand can't be selected.
            if (stack.isEmpty()) return;
            // The identity comparison excludes only the exact held stack, not another phone
            // elsewhere in the inventory.
            if (stack.is(ModItems.SMARTPHONE) && stack == mc.player.getMainHandItem()) return;
            // Clicking the selected slot again clears the selection.
            selectedSlot = slot == selectedSlot ? -1 : slot;
            UiKit.click();
            phone.refresh();
        }

        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            if (mc.player == null) return;
            // A hover slot only counts while the mouse is over the widget.
            int hover = isHovered() ? slotAt(mouseX, mouseY) : -1;
            for (int row = 0; row < 4; row++) {
                for (int c = 0; c < 9; c++) {
                    // Uses the same mapping as slotAt, so drawing and clicking agree on which slot
                    // a cell shows.
                    int slot = row == 3 ? c : 9 + row * 9 + c;
                    int x = getX() + c * cell;
                    // The hotbar row is drawn 3 pixels lower, matching the gap that slotAt treats
                    // as no slot.
                    int y = getY() + row * cell + (row == 3 ? 3 : 0);
                    int bg = slot == selectedSlot ? UiKit.BLUE
                            : slot == hover ? UiKit.SURFACE_3 : UiKit.SURFACE_2;
                    // Drawing at cell - 1 leaves a 1-pixel gap between cells.
                    UiKit.roundRect(g, x, y, cell - 1, cell - 1, 3, bg);
                    ItemStack stack = mc.player.getInventory().getItem(slot);
                    if (!stack.isEmpty()) {
                        g.pose().pushMatrix();
                        // Scales the 16-pixel item to fit the cell with a margin, e.g. cell 16
                        // gives 14/16 = 0.875. The push and pop keep the transform from leaking
                        // into the next cell.
                        float s = (cell - 2) / 16f;
                        g.pose().translate(x, y);
                        g.pose().scale(s, s);
                        g.item(stack, 0, 0);
                        g.itemDecorations(font, stack, 0, 0);
                        g.pose().popMatrix();
                    }
                }
            }
            if (hover >= 0) {
                ItemStack stack = mc.player.getInventory().getItem(hover);
                // Shows the item tooltip only for a non-empty hovered slot.
                if (!stack.isEmpty()) g.setTooltipForNextFrame(font, stack, mouseX, mouseY);
            }
        }
    }
}
