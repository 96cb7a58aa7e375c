/*
 * Phone clock app with three tabs chosen by a segmented control: a live wall clock with in-game
 * time and day, a stopwatch with laps, and a countdown timer. The tab index is held in this
 * instance, and each tab change calls phone.refresh so build recreates the whole column. Stopwatch
 * and timer values come from ClockState rather than from fields here. Live labels poll them
 * through suppliers. Button labels, colors and enabled states are fixed when build runs, so every
 * action refreshes the phone afterward.
 */
package nl.zendelia.client.phone.apps;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.layouts.SpacerElement;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientConfig;
import nl.zendelia.client.ClockState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.ui.UiKit;

public class ClockApp extends PhoneApp {

    /**
     * Selected tab: 0 is the clock, 1 the stopwatch and 2 the timer. Any other value falls back to
     * the clock.
     */
    private int tab;

    @Override
    public String id() {
        return "clock";
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.translatable("smartphone.app.clock"), null);
        col.addChild(new UiKit.Segmented(w,
                List.of(Component.translatable("smartphone.clock.tab.clock"),
                        Component.translatable("smartphone.clock.tab.stopwatch"),
                        Component.translatable("smartphone.clock.tab.timer")),
                tab, i -> {
                    tab = i;
                    phone.refresh();
                }));
        switch (tab) {
            case 1 -> stopwatch(col);
            case 2 -> timer(col);
            default -> clock(col);
        }
    }

    private void clock(LinearLayout col) {
        col.addChild(SpacerElement.height(10));
        // The supplier rereads the 24-hour setting on each evaluation, so a config change takes
        // effect without a rebuild.
        col.addChild(new UiKit.LiveLabel(
                () -> Component.literal(LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern(ClientConfig.get().use24h ? "HH:mm:ss" : "hh:mm:ss a"))),
                UiKit.TEXT, w).centered().scale(2.2f));
        col.addChild(new UiKit.LiveLabel(
                () -> Component.literal(LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", HomeApp.locale()))),
                UiKit.TEXT_2, w).centered());
        col.addChild(SpacerElement.height(12));
        col.addChild(new UiKit.Label(
                Component.translatable("smartphone.clock.ingame"), UiKit.TEXT_2, w).centered());
        col.addChild(new UiKit.LiveLabel(this::gameTime, UiKit.ORANGE, w).centered().scale(1.8f));
        col.addChild(new UiKit.LiveLabel(
                () -> {
                    // Day numbers count from 1 at 24000 ticks per day; clock time 50000 gives day
                    // 3.
                    long day = mc.level == null ? 0 : mc.level.getOverworldClockTime() / 24000L + 1;
                    return Component.translatable("smartphone.home.day", day);
                }, UiKit.TEXT_2, w).centered());
    }

    /** Minecraft day time: tick 0 is 06:00. */
    private Component gameTime() {
        if (mc.level == null) {
            return Component.literal("--:--");
        }
        // Adding 6000 ticks moves tick 0 to 06:00, and the 1440/24000 ratio converts ticks to
        // minutes of the day. Time 1000 gives 7000 ticks, 420 minutes and 07:00; time 18000 wraps
        // to 0 and gives 00:00.
        long ticks = (mc.level.getOverworldClockTime() + 6000L) % 24000L;
        long minutes = ticks * 1440L / 24000L;
        return Component.literal(String.format("%02d:%02d", minutes / 60, minutes % 60));
    }

    private void stopwatch(LinearLayout col) {
        col.addChild(SpacerElement.height(10));
        col.addChild(new UiKit.LiveLabel(() -> Component.literal(ClockState.format(ClockState.stopwatchMs(), true)),
                UiKit.TEXT, w).centered().scale(2.6f));

        // A spacing of w - 104 pushes the two 52-wide buttons to opposite edges of the column.
        LinearLayout buttons = LinearLayout.horizontal().spacing(w - 104);
        buttons.addChild(new UiKit.Button(52, 22,
                Component.translatable(ClockState.swRunning ? "smartphone.clock.lap" : "smartphone.clock.reset"),
                UiKit.Style.GREY, UiKit.TEXT, () -> {
                    // The left button acts as lap while running and as reset otherwise, matching
                    // the label chosen when build ran.
                    ClockState.stopwatchLapOrReset();
                    phone.refresh();
                }).radius(11));
        buttons.addChild(new UiKit.Button(52, 22,
                Component.translatable(ClockState.swRunning ? "smartphone.clock.stop" : "smartphone.clock.start"),
                UiKit.Style.TINTED, ClockState.swRunning ? UiKit.RED : UiKit.GREEN, () -> {
                    ClockState.stopwatchToggle();
                    phone.refresh();
                }).radius(11));
        col.addChild(buttons, s -> s.paddingTop(6));

        UiKit.ScrollList list = list("laps", 2, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        // Laps are listed newest first. Each row shows the difference from the next, older entry,
        // and the oldest entry subtracts 0. The lap number counts down from the list size: laps
        // 90000 and 50000 show lap 2 as 40000 ms and lap 1 as 50000 ms.
        for (int i = 0; i < ClockState.laps.size(); i++) {
            long t = ClockState.laps.get(i);
            long prev = i + 1 < ClockState.laps.size() ? ClockState.laps.get(i + 1) : 0;
            rows.add(new UiKit.ListRow(null,
                    Component.translatable("smartphone.clock.lap_n", ClockState.laps.size() - i),
                    null, Component.literal(ClockState.format(t - prev, true)), UiKit.TEXT, null));
        }
        list.rows(rows);
    }

    private void timer(LinearLayout col) {
        col.addChild(SpacerElement.height(10));
        // The orange-or-plain color is picked at build time, so it changes only after a refresh.
        col.addChild(new UiKit.LiveLabel(() -> Component.literal(ClockState.format(ClockState.timerMs(), false)),
                ClockState.timerRunning ? UiKit.ORANGE : UiKit.TEXT, w).centered().scale(3.0f));

        LinearLayout adjust = LinearLayout.horizontal().spacing(4);
        // Four buttons and three 4-pixel gaps share the column width, so each button gets (w - 12)
        // / 4.
        int bw = (w - 12) / 4;
        // Each label is paired with its delta in milliseconds as a string, which is parsed into
        // the lambda's captured delta.
        for (String[] a : new String[][] {
                {"−1m", "-60000"}, {"+1m", "60000"}, {"+5m", "300000"}, {"+15m", "900000"}}) {
            long delta = Long.parseLong(a[1]);
            UiKit.Button b = new UiKit.Button(bw, 18, Component.literal(a[0]), UiKit.Style.GREY, UiKit.TEXT, () -> {
                ClockState.timerAdjust(delta);
                phone.refresh();
            });
            // Adjustments are disabled while the timer runs; the state is read at build time.
            b.setEnabled(!ClockState.timerRunning);
            adjust.addChild(b);
        }
        col.addChild(adjust, s -> s.paddingTop(8));

        LinearLayout buttons = LinearLayout.horizontal().spacing(w - 104);
        buttons.addChild(new UiKit.Button(52, 22, Component.translatable("smartphone.clock.reset"),
                UiKit.Style.GREY, UiKit.TEXT, () -> {
                    ClockState.timerReset();
                    phone.refresh();
                }).radius(11));
        buttons.addChild(new UiKit.Button(52, 22,
                Component.translatable(ClockState.timerRunning ? "smartphone.clock.pause" : "smartphone.clock.start"),
                UiKit.Style.TINTED, ClockState.timerRunning ? UiKit.ORANGE : UiKit.GREEN, () -> {
                    ClockState.timerToggle();
                    phone.refresh();
                }).radius(11));
        col.addChild(buttons, s -> s.paddingTop(6));
    }
}
