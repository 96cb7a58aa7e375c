/*
 * Shows a client-side container screen with a scrollable 9×6 grid of aggregated storage entries,
 * plus a search box, a sort toggle, a store-all button, a scrollbar and a capacity bar. The menu's
 * entries are filtered and sorted into the cached `visible` list. That list is rebuilt lazily
 * during background rendering, only when the menu's contents version, the normalized search text
 * or the sort mode changes. The `row` scroll offset selects which six rows of `visible` are drawn,
 * hit-tested and clicked. Grid clicks never go through vanilla slot handling; they send insert or
 * extract packets, and the matching mouse release is swallowed. The sort mode and search text are
 * static, so all instances share them and a reopened screen keeps them.
 */
package nl.zendelia.client.screen;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.client.phone.apps.HomeApp;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.storage.StorageMenu;

/** A virtual view over every linked inventory. */
public class StorageScreen extends AbstractContainerScreen<StorageMenu> {
    private static final int TEXT = 0xFF404040;

    /**
     * Grid origin is relative to leftPos/topPos; BAR_X puts the scrollbar 4px right of the grid,
     * at 8 + 9*18 + 4 = 174.
     */
    private static final int GX = 8;
    private static final int GY = 30;
    private static final int COLS = 9;
    private static final int ROWS = 6;
    private static final int CELL = 18;
    private static final int BAR_X = GX + COLS * CELL + 4;
    private static final int BAR_W = 8;

    private static int sortMode;
    private static String lastSearch = "";

    private EditBox search;
    private Button sortButton;
    /**
     * Cache of filtered, sorted entries, keyed by the three built* fields below; builtSearch
     * starts null so the first rebuild always runs, since the query string is never null.
     */
    private List<S2C.StorageEntry> visible = List.of();
    private long builtFrom = -1;
    private String builtSearch = null;
    private int builtSort = -1;
    /**
     * Index of the first grid row shown, kept within 0..maxRow().
     */
    private int row;
    /**
     * True from a left press on the scrollbar until any mouse release.
     */
    private boolean draggingBar;
    /**
     * Set by grid clicks so the matching release is consumed and never reaches vanilla slot
     * handling.
     */
    private boolean swallowRelease;

    public StorageScreen(StorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, StorageMenu.WIDTH, StorageMenu.HEIGHT);
        // Moves the vanilla player-inventory label far off-screen so it is not drawn.
        this.inventoryLabelY = -1000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();
        search = new EditBox(font, leftPos + GX + 1, topPos + GY - 13, 104, 11,
                Component.translatable("smartphone.storage.search"));
        search.setMaxLength(50);
        search.setBordered(true);
        search.setHint(Component.translatable("smartphone.storage.search").withColor(0xFF8A8A8A));
        // Restores the previous query; every edit also jumps back to the top row, and the list
        // itself is rebuilt on the next frame.
        search.setValue(lastSearch);
        search.setResponder(v -> {
            lastSearch = v;
            row = 0;
        });
        addRenderableWidget(search);

        sortButton = addRenderableWidget(Button.builder(sortLabel(), b -> {
            // Cycles 0 (count), 1 (name), 2 (mod); the changed sortMode no longer matches
            // builtSort, so the next frame re-sorts.
            sortMode = (sortMode + 1) % 3;
            b.setMessage(sortLabel());
        }).bounds(leftPos + GX + 110, topPos + GY - 14, 44, 13)
          .tooltip(Tooltip.create(Component.translatable("smartphone.storage.sort_tip"))).build());

        // Sends the store-inventory button id to the server through the vanilla menu button
        // channel; the move itself happens server-side.
        addRenderableWidget(Button.builder(Component.literal("⇩"),
                b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, StorageMenu.BUTTON_STORE_INVENTORY))
                .bounds(leftPos + GX + 158, topPos + GY - 14, 18, 13)
                .tooltip(Tooltip.create(Component.translatable("smartphone.storage.store_all_tip"))).build());
    }

    private static Component sortLabel() {
        return Component.translatable(switch (sortMode) {
            case 1 -> "smartphone.storage.sort.name";
            case 2 -> "smartphone.storage.sort.mod";
            default -> "smartphone.storage.sort.count";
        });
    }

    /**
     * The query is stripped and lower-cased before comparing, so "Iron " and "iron" share one
     * cached result and do not trigger a rebuild.
     */
    private void rebuildIfNeeded() {
        String q = search == null ? "" : search.getValue().strip().toLowerCase(Locale.ROOT);
        if (builtFrom == menu.contentsVersion && q.equals(builtSearch) && builtSort == sortMode) return;
        builtFrom = menu.contentsVersion;
        builtSearch = q;
        builtSort = sortMode;

        List<S2C.StorageEntry> out = new ArrayList<>();
        // With an "@" prefix the rest is matched against the item's registry namespace; otherwise
        // it is matched against the hover name or the registry path. An empty needle, including
        // "@" alone, keeps every entry.
        boolean modSearch = q.startsWith("@");
        String needle = modSearch ? q.substring(1) : q;
        for (S2C.StorageEntry e : menu.entries) {
            if (needle.isEmpty()) {
            } else if (modSearch) {
                if (!BuiltInRegistries.ITEM.getKey(e.item().getItem()).getNamespace().contains(needle)) continue;
            } else if (!e.item().getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle)
                    && !BuiltInRegistries.ITEM.getKey(e.item().getItem()).getPath().contains(needle)) {
                continue;
            }
            out.add(e);
        }

        Comparator<S2C.StorageEntry> byName = Comparator.comparing(e ->
                e.item().getHoverName().getString().toLowerCase(Locale.ROOT));
        Comparator<S2C.StorageEntry> byId = Comparator.comparing(e ->
                BuiltInRegistries.ITEM.getKey(e.item().getItem()).toString());
        // Count mode sorts descending by count, with ties broken by name; mod mode sorts by the
        // full "namespace:path" id, then by name.
        Comparator<S2C.StorageEntry> comparator = switch (sortMode) {
            case 1 -> byName;
            case 2 -> byId.thenComparing(byName);
            default -> Comparator.comparingLong(S2C.StorageEntry::count).reversed().thenComparing(byName);
        };
        out.sort(comparator);

        visible = out;
        // Re-clamps the scroll offset because a narrower filter can leave fewer rows than before.
        row = Math.max(0, Math.min(row, maxRow()));
    }

    private int maxRow() {
        // Rows needed minus the six visible rows. Examples: 60 entries need ceil(60/9) = 7 rows,
        // giving 1; 54 entries need 6 rows, giving 0.
        return Math.max(0, (visible.size() + COLS - 1) / COLS - ROWS);
    }

    /** @return entry index at a mouse position, {@code -1} for an empty cell, {@code -2} if outside the grid */
    private int cellAt(double mx, double my) {
        // Flooring before the int cast keeps a position like -0.5 outside the grid; a plain cast
        // would truncate it to 0 and count it as inside.
        int x = (int) Math.floor(mx) - leftPos - GX;
        int y = (int) Math.floor(my) - topPos - GY;
        if (x < 0 || y < 0 || x >= COLS * CELL || y >= ROWS * CELL) return -2;
        // Example: row = 2, relative x = 40, y = 20 gives column 2 and screen row 1, so index
        // (2+1)*9+2 = 29.
        int index = (row + y / CELL) * COLS + x / CELL;
        return index < visible.size() ? index : -1;
    }

    private boolean overBar(double mx, double my) {
        return mx >= leftPos + BAR_X && mx < leftPos + BAR_X + BAR_W
                && my >= topPos + GY && my < topPos + GY + ROWS * CELL;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Rebuilt here, before any drawing, so the grid, scrollbar and later tooltips in the same
        // frame all read the same list.
        rebuildIfNeeded();

        int x0 = leftPos, y0 = topPos, x1 = leftPos + imageWidth, y1 = topPos + imageHeight;
        // Draws a raised panel: a black outline, a grey face, white top and left edges, and dark
        // bottom and right edges.
        graphics.fill(x0, y0, x1, y1, 0xFF000000);
        graphics.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFC6C6C6);
        graphics.fill(x0 + 1, y0 + 1, x1 - 2, y0 + 3, 0xFFFFFFFF);
        graphics.fill(x0 + 1, y0 + 1, x0 + 3, y1 - 2, 0xFFFFFFFF);
        graphics.fill(x0 + 3, y1 - 3, x1 - 1, y1 - 1, 0xFF555555);
        graphics.fill(x1 - 3, y0 + 3, x1 - 1, y1 - 1, 0xFF555555);

        int gx = leftPos + GX;
        int gy = topPos + GY;
        graphics.fill(gx - 1, gy - 1, gx + COLS * CELL + 1, gy + ROWS * CELL + 1, 0xFF373737);

        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int sx = gx + c * CELL;
                int sy = gy + r * CELL;
                drawSlot(graphics, sx, sy);
                int index = (row + r) * COLS + c;
                if (index < visible.size()) {
                    graphics.item(visible.get(index).item(), sx + 1, sy + 1);
                }
            }
        }

        // Counts on top of the items.
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int index = (row + r) * COLS + c;
                if (index >= visible.size()) break;
                String s = shortCount(visible.get(index).count());
                int sx = gx + c * CELL + 1;
                int sy = gy + r * CELL + 1;
                // Text wider than 16px is scaled to 0.66. The translate to the cell's bottom-right
                // corner plus the -width offset right-aligns the count there.
                float scale = font.width(s) > 16 ? 0.66f : 1f;
                graphics.pose().pushMatrix();
                graphics.pose().translate(sx + 17, sy + 17);
                graphics.pose().scale(scale, scale);
                graphics.text(font, s, -font.width(s), -8, 0xFFFFFFFF, true);
                graphics.pose().popMatrix();
            }
        }

        // With no linked inventories, a wrapped hint is centred in the grid, at 10px per line and
        // about half the total height above the middle.
        if (menu.linked == 0) {
            Component hint = Component.translatable("smartphone.storage.empty_hint");
            List<FormattedCharSequence> lines = font.split(hint, COLS * CELL - 16);
            int y = gy + ROWS * CELL / 2 - lines.size() * 5;
            for (FormattedCharSequence line : lines) {
                graphics.text(font, line, gx + (COLS * CELL - font.width(line)) / 2, y, 0xFFFFFFFF, true);
                y += 10;
            }
        }

        // Scrollbar.
        int bx = leftPos + BAR_X;
        int by = gy;
        int bh = ROWS * CELL;
        graphics.fill(bx, by - 1, bx + BAR_W, by + bh + 1, 0xFF373737);
        graphics.fill(bx + 1, by, bx + BAR_W - 1, by + bh, 0xFF8B8B8B);
        int max = maxRow();
        // The knob's share of the track equals the visible rows' share of all rows, with a 12px
        // minimum. Example: max 4 gives 108*6/10 = 64px, and at row 2 it sits (108-64)*2/4 = 22px
        // down.
        int knobH = max == 0 ? bh : Math.max(12, bh * ROWS / (ROWS + max));
        int knobY = max == 0 ? by : by + (bh - knobH) * row / max;
        graphics.fill(bx + 1, knobY, bx + BAR_W - 1, knobY + knobH, max == 0 ? 0xFFA0A0A0 : 0xFFE0E0E0);
        graphics.fill(bx + 1, knobY + knobH - 1, bx + BAR_W - 1, knobY + knobH, 0xFF707070);

        // Player inventory slots.
        for (Slot slot : menu.slots) {
            drawSlot(graphics, leftPos + slot.x - 1, topPos + slot.y - 1);
        }

        // Capacity bar along the bottom edge of the grid.
        int fy = topPos + GY + ROWS * CELL + 1, fw = COLS * CELL;
        graphics.fill(gx, fy, gx + fw, fy + 2, 0xFF8B8B8B);
        if (menu.totalSlots > 0) {
            // The fill fraction is capped at 1. The bar turns red above 90% used, amber above 70%,
            // and green otherwise.
            float frac = Math.min(1f, (float) menu.usedSlots / menu.totalSlots);
            int color = frac > 0.9f ? 0xFFD9443A : frac > 0.7f ? 0xFFE0A030 : 0xFF3FA34D;
            graphics.fill(gx, fy, gx + Math.round(fw * frac), fy + 2, color);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int gx = leftPos + GX;
        int gy = topPos + GY;

        // Hover tint on the grid.
        int hovered = cellAt(mouseX, mouseY);
        // -1 (an empty cell) still gets the tint, so every cell in the grid highlights under the
        // cursor.
        if (hovered >= -1) {
            int cx = (mouseX - gx) / CELL;
            int cy = (mouseY - gy) / CELL;
            graphics.fill(gx + cx * CELL + 1, gy + cy * CELL + 1,
                    gx + cx * CELL + 17, gy + cy * CELL + 17, 0x80FFFFFF);
        }

        // The capacity tooltip covers the 4px band under the grid where the capacity bar is drawn.
        if (menu.totalSlots > 0 && mouseX >= leftPos + GX && mouseX < leftPos + GX + COLS * CELL
                && mouseY >= gy + ROWS * CELL && mouseY < gy + ROWS * CELL + 4 && hovered == -2) {
            graphics.setTooltipForNextFrame(font, Component.translatable("smartphone.storage.capacity",
                    fmt(menu.usedSlots), fmt(menu.totalSlots),
                    Math.round(100f * menu.usedSlots / menu.totalSlots)), mouseX, mouseY);
        }

        // The item tooltip is suppressed while a stack is carried, so it doesn't cover the cursor
        // item; it adds the exact count and a click hint.
        if (hovered >= 0 && menu.getCarried().isEmpty()) {
            S2C.StorageEntry e = visible.get(hovered);
            List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(e.item()));
            lines.add(Component.translatable("smartphone.storage.tip.count", fmt(e.count()))
                    .withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable("smartphone.storage.tip.click").withStyle(ChatFormatting.DARK_GRAY));
            graphics.setTooltipForNextFrame(font, lines, e.item().getTooltipImage(), mouseX, mouseY);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, TEXT, false);
        if (menu.remote()) {
            Component r = Component.translatable("smartphone.storage.remote");
            // Right-aligned on the title line, 8px from the panel's right edge.
            graphics.text(font, r, imageWidth - 8 - font.width(r), titleLabelY, 0xFF2D6CDF, false);
        }
        long items = 0;
        // Summed as long because entry counts are long and the total across many inventories can
        // be large.
        for (S2C.StorageEntry e : menu.entries) items += e.count();
        int y = ROWS * CELL + GY + 5;
        MutableComponent info = Component.translatable(
                "smartphone.storage.info", fmt(items), menu.entries.size(), menu.linked).copy();
        if (menu.unavailable > 0) {
            info.append(" · ").append(Component.translatable("smartphone.storage.unloaded", menu.unavailable)
                    .withColor(0xFFB86E00));
        }
        graphics.text(font, info, 8, y, TEXT, false);
    }

    /**
     * Draws an 18×18 sunken slot: dark top and left edges, white bottom and right edges.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int sx, int sy) {
        graphics.fill(sx, sy, sx + 18, sy + 18, 0xFF8B8B8B);
        graphics.fill(sx, sy, sx + 17, sy + 1, 0xFF373737);
        graphics.fill(sx, sy, sx + 1, sy + 17, 0xFF373737);
        graphics.fill(sx + 1, sy + 17, sx + 18, sy + 18, 0xFFFFFFFF);
        graphics.fill(sx + 17, sy + 1, sx + 18, sy + 18, 0xFFFFFFFF);
    }

    private static String fmt(long n) {
        // Uses the locale from HomeApp.locale(), so thousands separators follow that locale.
        return NumberFormat.getIntegerInstance(HomeApp.locale()).format(n);
    }

    /** 1234 → "1.2k", 12345 → "12k". One decimal below 10, truncated so a count never rounds up past itself. */
    static String shortCount(long n) {
        // Traces: 1000 gives 1.0, shown as "1k"; 1999 gives floor(19.99)/10 = 1.9, shown as
        // "1.9k"; 5,000,000,000,000 stops at the last unit with v = 5000, shown as "5000G".
        if (n < 1000) return Long.toString(n);
        String[] units = {"k", "M", "G"};
        double v = n;
        int u = -1;
        while (v >= 1000 && u < units.length - 1) {
            v /= 1000;
            u++;
        }
        // From 10 upward the value is truncated, not rounded, by the long cast: 12,999 becomes
        // "12k".
        String num = v < 10 ? String.format(Locale.ROOT, "%.1f", Math.floor(v * 10) / 10) : Long.toString((long) v);
        // Drops a trailing ".0" so whole values read "1k" rather than "1.0k".
        if (num.endsWith(".0")) num = num.substring(0, num.length() - 2);
        return num + units[u];
    }

    private void click() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.25f));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // A right click on the search box clears it and focuses it.
        if (search.isMouseOver(mx, my) && event.button() == 1) {
            search.setValue("");
            setFocused(search);
            search.setFocused(true);
            return true;
        }
        if (overBar(mx, my) && event.button() == 0) {
            draggingBar = true;
            scrollToMouse(my);
            return true;
        }
        int cell = cellAt(mx, my);
        // Only left and right clicks inside the grid (-1 or above) are handled here; other buttons
        // fall through to vanilla.
        if (cell >= -1 && (event.button() == 0 || event.button() == 1)) {
            // Grid clicks are handled here and never reach the vanilla slot logic.
            if (search.isFocused()) {
                // Drops search focus so later key presses go back to the screen.
                search.setFocused(false);
                setFocused(null);
            }
            swallowRelease = true;
            ItemStack carried = menu.getCarried();
            if (!carried.isEmpty()) {
                // Put back the carried stack; the flag marks a right click.
                ClientPlayNetworking.send(new C2S.StorageInsert(menu.containerId, event.button() == 1));
                click();
                return true;
            }
            // An empty cell with nothing carried is still consumed so vanilla sees no click.
            if (cell < 0) return true;
            S2C.StorageEntry e = visible.get(cell);
            int max = e.item().getMaxStackSize();
            boolean shift = event.hasShiftDown();
            // Left or shift clicks ask for a full stack. A right click asks for half of min(count,
            // max stack), rounded up, with at least 1. Examples: count 37, max 64 gives 19; count
            // 100, max 64 gives 32.
            int amount = shift || event.button() == 0 ? max : (int) Math.max(1,
                    (Math.min(e.count(), max) + 1L) / 2L);
            // Sends a one-item copy of the stack to identify the item, with the wanted amount
            // passed separately.
            ClientPlayNetworking.send(new C2S.StorageExtract(menu.containerId, e.item().copyWithCount(1), amount, shift));
            click();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared on every release, whichever button, so a drag never sticks.
        draggingBar = false;
        if (swallowRelease) {
            swallowRelease = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingBar) {
            scrollToMouse(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    private void scrollToMouse(double my) {
        int max = maxRow();
        if (max == 0) return;
        // Maps the cursor to a row with 6px dead zones at each end of the 108px track. Example: y
        // 54px below the grid top gives t = 48/96 = 0.5, so with max 4 the view jumps to row 2.
        double t = (my - topPos - GY - 6) / (ROWS * CELL - 12);
        row = (int) Math.round(Math.max(0, Math.min(1, t)) * max);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (cellAt(x, y) >= -1 || overBar(x, y)) {
            // Moves one row per wheel event, whatever its magnitude; a positive scrollY scrolls up
            // by lowering row.
            row = Math.max(0, Math.min(maxRow(), row - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box is focused it consumes every key; Escape only unfocuses it and does
        // not close the screen.
        if (search.isFocused()) {
            if (event.isEscape()) {
                search.setFocused(false);
                setFocused(null);
                return true;
            }
            if (search.keyPressed(event)) return true;
            return true; // keep the inventory key from closing the screen mid-typing
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters reach the search box only while it is focused; otherwise vanilla
        // handles them.
        if (search.isFocused() && search.charTyped(event)) return true;
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        super.onClose();
        // When the view is remote, sends an OpenRequest to the server after the vanilla close.
        if (menu.remote()) ClientPlayNetworking.send(C2S.OpenRequest.INSTANCE);
    }
}
