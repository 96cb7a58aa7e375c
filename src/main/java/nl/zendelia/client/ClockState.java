/*
 * Keeps the phone clock's client-side state in static fields: a stopwatch that adds the live
 * segment since its last start to a banked total, a newest-first lap list, and a countdown that
 * stores an absolute deadline while running and the remaining time while paused. The client tick
 * calls tick() to end the countdown and post a notification.
 */
package nl.zendelia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import nl.zendelia.client.hud.Notifications;

/** Client-side stopwatch, lap list and countdown timer. */
public final class ClockState {

    private ClockState() {
    }

    public static boolean swRunning;
    public static long swStart;
    public static long swAccumulated;
    public static final List<Long> laps = new ArrayList<>();

    public static long timerSetMs = 300_000;
    public static long timerEnd;
    public static long timerLeftMs = timerSetMs;
    public static boolean timerRunning;

    public static long stopwatchMs() {
        return swAccumulated + (swRunning ? System.currentTimeMillis() - swStart : 0);
    }

    public static void stopwatchToggle() {
        if (swRunning) {
            // Bank the segment that just ended so stopwatchMs() stays correct after the clock
            // stops.
            swAccumulated += System.currentTimeMillis() - swStart;
        } else {
            swStart = System.currentTimeMillis();
        }
        swRunning = !swRunning;
    }

    /** Records a lap while running; resets the stopwatch while stopped. */
    public static void stopwatchLapOrReset() {
        if (swRunning) {
            // Index 0 keeps laps newest first; each value is the total elapsed time, not the split
            // since the previous lap.
            laps.add(0, stopwatchMs());
        } else {
            swAccumulated = 0;
            laps.clear();
        }
    }

    public static long timerMs() {
        return timerRunning ? Math.max(0, timerEnd - System.currentTimeMillis()) : timerLeftMs;
    }

    public static void timerToggle() {
        if (timerRunning) {
            timerLeftMs = timerMs();
            timerRunning = false;
        } else if (timerLeftMs > 0) {
            timerEnd = System.currentTimeMillis() + timerLeftMs;
            timerRunning = true;
        }
    }

    public static void timerAdjust(long deltaMs) {
        if (timerRunning) {
            return;
        }
        // Clamps to 10 s to 99 min: 300000 + 60000 gives 360000, while 10000 - 60000 stops at
        // 10000.
        timerSetMs = Math.max(10_000, Math.min(99 * 60_000L, timerSetMs + deltaMs));
        timerLeftMs = timerSetMs;
    }

    public static void timerReset() {
        timerRunning = false;
        timerLeftMs = timerSetMs;
    }

    /** Fires the notification when the countdown ran out. */
    public static void tick() {
        if (timerRunning && System.currentTimeMillis() >= timerEnd) {
            timerRunning = false;
            // Refills to the set duration so the next toggle starts a fresh countdown.
            timerLeftMs = timerSetMs;
            Notifications.post("clock", Component.translatable("smartphone.clock.timer"),
                    Component.translatable("smartphone.clock.timer_done"), true);
        }
    }

    /**
     * Minutes are not wrapped into hours: 75430 ms with hundredths gives 01:15,43 (75 s, then 7543
     * % 100).
     */
    public static String format(long ms, boolean hundredths) {
        long totalSec = ms / 1000;
        String base = String.format("%02d:%02d", totalSec / 60, totalSec % 60);
        return hundredths ? base + String.format(",%02d", (ms / 10) % 100) : base;
    }
}
