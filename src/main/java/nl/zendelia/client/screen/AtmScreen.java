package nl.zendelia.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.registry.ModSounds;
import nl.zendelia.screen.AtmMenu;
import nl.zendelia.screen.CurrencyEntry;

public class AtmScreen extends AbstractContainerScreen<AtmMenu> {
    private static final int MAX_ROWS = 3;
    private static final int TEXT = 0xFF404040;
    private static final int SLOT_X = 118;
    private static final int SLOT_Y = 78;
    private static final int SLOT_W = 48;

    // ---- animation state ----
    private record Anim(ItemStack stack, long start, int kind, int index) {}
    private record Floater(String text, int color, long start) {}
    private final List<Anim> anims = new ArrayList<>();
    private final List<Floater> floaters = new ArrayList<>();
    private double shownBalance = -1;
    private double countFrom;
    // Long.MIN_VALUE marks "no count target yet", so the first frame always starts a count.
    private long countTo = Long.MIN_VALUE;
    private long countStart;
    private long knownBalance = -1;
    private ItemStack lastDeposit = ItemStack.EMPTY;
    // Remembered on a withdraw click so the dispense animation can show the requested item.
    private ItemStack lastWithdraw = ItemStack.EMPTY;
    private long lastWithdrawAt;
    private long openedAt = System.currentTimeMillis();

    public AtmScreen(AtmMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 196);
        this.inventoryLabelY = 103;
    }

    @Override
    protected void init() {
        super.init();
        List<CurrencyEntry> currencies = menu.currencies();
        int rows = Math.min(MAX_ROWS, currencies.size());
        for (int i = 0; i < rows; i++) {
            CurrencyEntry c = currencies.get(i);
            int y = topPos + 32 + i * 22;
            for (int k = 0; k < AtmMenu.WITHDRAW_AMOUNTS.length; k++) {
                // Button ids run row by row, so row i and amount index k map to i *
                // WITHDRAW_AMOUNTS.length + k; the menu receives this id on click.
                int buttonId = i * AtmMenu.WITHDRAW_AMOUNTS.length + k;
                // The shown and requested amount is capped at the item's max stack size, e.g. 64
                // becomes 16 for an item that stacks to 16.
                int amount = Math.min(AtmMenu.WITHDRAW_AMOUNTS[k], new ItemStack(c.item()).getMaxStackSize());
                addRenderableWidget(Button.builder(Component.literal(Integer.toString(amount)), b -> {
                            // Remember the dispense so the items can be animated out of the
                            // outbox when the server's balance confirms it.
                            lastWithdraw = new ItemStack(c.item(), amount);
                            lastWithdrawAt = System.currentTimeMillis();
                            beep(ModSounds.ATM_BEEP, 1.0f); // UI beep: button click
                            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
                        })
                        .bounds(leftPos + 28 + k * 23, y, 22, 16)
                        .tooltip(Tooltip.create(Component.translatable("smartphone.atm.withdraw_tooltip",
                                amount, c.item().getName(new ItemStack(c.item())), amount * c.value())))
                        .build());
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x0 = leftPos, y0 = topPos;
        int x1 = leftPos + imageWidth, y1 = topPos + imageHeight;
        // Hard, beveled window chrome in the smartphone's palette (no rounded corners anywhere).
        g.fill(x0, y0, x1, y1, 0xFF000000);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFC6C6C6);
        g.fill(x0 + 1, y0 + 1, x1 - 2, y0 + 3, 0xFFFFFFFF);                   // top highlight
        g.fill(x0 + 1, y0 + 1, x0 + 3, y1 - 2, 0xFFFFFFFF);                   // left highlight
        g.fill(x0 + 3, y1 - 3, x1 - 1, y1 - 1, 0xFF555555);                   // bottom shadow
        g.fill(x1 - 3, y0 + 3, x1 - 1, y1 - 1, 0xFF555555);                   // right shadow
        // vault display recess + balance readout + a slow scanline sweep
        g.fill(leftPos + 7, topPos + 16, leftPos + 169, topPos + 28, 0xFF1D2B22);
        long now = System.currentTimeMillis();
        // Typewriter-reveal the welcome line once per open (the vault "wakes up").
        if (now - openedAt < 600) {
            String welcome = Component.translatable("smartphone.atm.welcome").getString();
            // One character every 25 ms, capped at the string length so substring never goes out
            // of range.
            int chars = (int) Math.min(welcome.length(), (now - openedAt) / 25L);
            g.text(font, welcome.substring(0, chars), leftPos + 10, topPos + 18, 0xFF7CFC9A, false);
        } else {
            g.text(font, Component.translatable("smartphone.atm.balance", Math.round(shownBalance)),
                leftPos + 10, topPos + 18, 0xFF7CFC9A, false);
        }
        // The glint cycles every 1.2 s (40 steps of 30 ms) but is only drawn for the first 12
        // steps, the height of the readout band.
        int scan = (int) ((now / 30) % 40);   // passing glint across the readout
        if (scan < 12) g.fill(leftPos + 7, topPos + 16 + scan, leftPos + 169, topPos + 16 + scan + 1, 0x1A7CFC9A);

        // Outbox dock, with a light that blinks while items are being dispensed.
        int ox = leftPos + SLOT_X, oy = topPos + SLOT_Y;
        g.fill(ox - 1, oy - 1, ox + SLOT_W + 1, oy + 5, 0xFF555555);
        g.fill(ox, oy, ox + SLOT_W, oy + 4, 0xFF111111);                       // mouth, deep relative to the rim
        // Kind 1 marks withdraw anims; the dock light blinks with a 240 ms period only while one
        // is live.
        boolean busy = anims.stream().anyMatch(an -> an.kind() == 1);
        g.fill(ox + SLOT_W + 3, oy, ox + SLOT_W + 6, oy + 4, busy && ((now / 120L) % 2 == 0) ? 0xFF4CFF6A : 0xFF2A4A30);

        // Slot frames; slot 0 is the deposit slot.
        for (var slot : menu.slots) drawSlot(g, leftPos + slot.x - 1, topPos + slot.y - 1);

        // withdraw rows
        List<CurrencyEntry> currencies = menu.currencies();
        for (int i = 0; i < Math.min(MAX_ROWS, currencies.size()); i++) {
            g.item(new ItemStack(currencies.get(i).item()), leftPos + 8, topPos + 32 + i * 22);
        }
    }

    private void beep(SoundEvent sound, float pitch) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, 0.6f));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Capture what was just deposited, so the "fly into the vault" animation has an icon.
        Slot deposit = menu.slots.get(0);
        // A copy is kept because the slot's stack is emptied once the server consumes it; it is
        // cleared again after a credit uses it.
        if (deposit.hasItem()) lastDeposit = deposit.getItem().copy();

        long balance = ClientPhoneState.balance;
        // For the first 800 ms after opening, and until a first balance is known, the balance is
        // adopted silently so an initial sync does not play a deposit or withdraw animation.
        if (knownBalance < 0 || System.currentTimeMillis() - openedAt < 800) { knownBalance = balance; shownBalance = balance; return; }
        if (balance == knownBalance) return;
        long diff = balance - knownBalance;
        long now = System.currentTimeMillis();
        if (diff > 0) {
            // FLYING INTO the vault: the deposited item arcs up into the display, shrinking away.
            ItemStack fly = lastDeposit.isEmpty() ? new ItemStack(Items.DIAMOND) : lastDeposit;
            anims.add(new Anim(fly, now, 0, 0));
            floaters.add(new Floater("+" + diff, 0xFF4CFF6A, now));   // amount rising above the display
            beep(ModSounds.ATM_COIN, 1.0f);                            // coin: bright tick = credit
            lastDeposit = ItemStack.EMPTY;
        } else {
            // RAINING OUT the FRONT MOUTH: staggered copies of the withdrawn item slide out of
            // the slot and fall with gravity.
            ItemStack cash = now - lastWithdrawAt < 3000 && !lastWithdraw.isEmpty()
                    ? lastWithdraw : new ItemStack(Items.DIAMOND);
            // One falling copy per eight items, rounded up and kept between 1 and 5, e.g. a count
            // of 16 gives 2 copies and 64 gives 5.
            int flutters = Math.max(1, Math.min(5, (cash.getCount() + 7) / 8));
            // Each copy starts 90 ms after the previous one; the render loop skips anims whose
            // start is still in the future, so the copies appear staggered.
            for (int i = 0; i < flutters; i++) anims.add(new Anim(cash.copyWithCount(1), now + i * 90L, 1, i));
            floaters.add(new Floater(Long.toString(diff), 0xFFFF6A5A, now));  // amount rising above the display
            beep(ModSounds.ATM_CASH, 1.0f);                                    // cash: clack = debit
        }
        knownBalance = balance;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Eased balance count-up from whatever it was showing to the live value.
        long target = ClientPhoneState.balance;
        if (shownBalance < 0) shownBalance = target;
        // A new target restarts the 700 ms count from whatever value is currently shown, so a
        // change mid-count continues smoothly instead of jumping.
        if (target != countTo) { countFrom = shownBalance; countTo = target; countStart = System.currentTimeMillis(); }
        float ct = Math.min(1f, (System.currentTimeMillis() - countStart) / 700f);
        // Ease-out curve 1 - (1 - t)^2: at ct = 0.5 the readout has covered 75% of the distance.
        shownBalance = countFrom + (countTo - countFrom) * (1 - (1 - ct) * (1 - ct));

        super.extractRenderState(g, mouseX, mouseY, partialTick);
        long now = System.currentTimeMillis();
        // 900 ms matches the longer (withdraw) duration; deposit anims are also skipped once their
        // 450 ms curve reaches t = 1.
        anims.removeIf(an -> now - an.start > 900);
        for (Anim an : anims) {
            float t = (now - an.start) / (an.kind == 0 ? 450f : 900f);
            if (t < 0) continue;
            t = Math.min(1f, t);
            float x, y, scale;
            if (an.kind == 0) {                 // deposit: arc INTO the vault, shrinking away
                float e = 1 - (1 - t) * (1 - t);
                x = leftPos + AtmMenu.DEPOSIT_X + (-54) * e;
                y = topPos + AtmMenu.DEPOSIT_Y + (-26) * e;
                scale = 1 - 0.7f * e;
                if (t >= 1) continue;
            } else {                             // withdraw: slide OUT of the front mouth, then fall
                // The first 35% of the time slides the item 14 px down out of the mouth; the
                // remaining 65% is a quadratic fall of up to 70 px.
                float slide = Math.min(1f, t / 0.35f);          // 0→14: clear of the mouth rim
                float drop = Math.max(0f, (t - 0.35f) / 0.65f); // accelerating fall past the tray
                // Each staggered copy is offset 7 px to the right by its index so they do not
                // overlap.
                x = leftPos + SLOT_X + 8 + an.index * 7;
                y = topPos + SLOT_Y - 10 + 14 * slide + drop * drop * 70f;
                scale = 1f;
            }
            // Scale around the item's centre so it stays in place while shrinking.
            g.pose().pushMatrix();
            // The item is drawn at -8,-8 after translating to its centre, so scaling shrinks it
            // around the middle of its 16 px icon.
            g.pose().translate(x + 8, y + 8);
            g.pose().scale(scale, scale);
            g.item(an.stack, -8, -8);
            g.pose().popMatrix();
        }
        // floating +/- amounts above the balance readout
        floaters.removeIf(f -> now - f.start > 1200);
        for (Floater f : floaters) {
            float t = (now - f.start) / 1200f;
            // Alpha stays at full for the first half of the 1200 ms life, then fades linearly,
            // never below 8.
            int alpha = Math.max(8, (int) (255 * Math.min(1f, (1 - t) * 2)));
            String s = f.text + " \u25c6";
            g.text(font, s, leftPos + 166 - font.width(s), (int) (topPos + 18 - t * 3),
                alpha << 24 | (f.color & 0xFFFFFF), false);
        }
    }

    private static void drawSlot(GuiGraphicsExtractor g, int sx, int sy) {
        g.fill(sx, sy, sx + 18, sy + 18, 0xFF8B8B8B);
        g.fill(sx, sy, sx + 17, sy + 1, 0xFF373737);
        g.fill(sx, sy, sx + 1, sy + 17, 0xFF373737);
        g.fill(sx + 1, sy + 17, sx + 18, sy + 18, 0xFFFFFFFF);
        g.fill(sx + 17, sy + 1, sx + 18, sy + 18, 0xFFFFFFFF);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        Component deposit = Component.translatable("smartphone.atm.deposit");
        // centred at x=142
        g.text(font, deposit, 142 - font.width(deposit) / 2, 33, TEXT, false);
        // Status message for 4s after it arrives, right-aligned on the title row.
        if (ClientPhoneState.statusTime > 0
                && System.currentTimeMillis() - ClientPhoneState.statusTime < 4000
                && !ClientPhoneState.statusKey.isEmpty()) {
            String arg = ClientPhoneState.statusArg;
            // Several format arguments arrive joined by '|'; an empty string means no arguments
            // instead of one empty argument.
            Object[] args = arg.isEmpty() ? new Object[0] : arg.split("\\|");
            Component status = Component.translatable(ClientPhoneState.statusKey, args);
            g.text(font, status, imageWidth - 8 - font.width(status), titleLabelY,
                ClientPhoneState.statusOk ? 0xFF1F7A35 : 0xFFB3261E, false);
        }
    }
}
