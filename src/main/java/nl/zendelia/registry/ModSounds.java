package nl.zendelia.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import nl.zendelia.ZendeLia;

/** Sound events of the mod, registered as variable range events. */
public final class ModSounds {
    /** Notification sound. */
    public static final SoundEvent NOTIFY = register("phone.notify");
    /** Incoming message. */
    public static final SoundEvent MESSAGE = register("phone.message");
    /** Vibration. */
    public static final SoundEvent VIBRATE = register("phone.vibrate");
    /** Camera shutter click. */
    public static final SoundEvent SHUTTER = register("phone.shutter");
    /** Alarm. */
    public static final SoundEvent ALARM = register("phone.alarm");
    /** Tap sound. */
    public static final SoundEvent TAP = register("phone.tap");
    /** ATM keypad beep. */
    public static final SoundEvent ATM_BEEP = register("atm.beep");
    /** ATM notes. */
    public static final SoundEvent ATM_CASH = register("atm.cash");
    /** ATM coins. */
    public static final SoundEvent ATM_COIN = register("atm.coin");

    /** All selectable ringtone names; "classic" plays MESSAGE. */
    public static final String[] RINGTONES = {
        "classic", "marimba", "bells", "digital", "harp", "pop"
    };

    /**
     * Order has to match RINGTONES index by index; this array is declared after the named events
     * so MESSAGE is already set when it is read.
     */
    private static final SoundEvent[] RING_EVENTS = {
        MESSAGE,
        register("phone.ring.marimba"),
        register("phone.ring.bells"),
        register("phone.ring.digital"),
        register("phone.ring.harp"),
        register("phone.ring.pop")
    };

    /** The sound of a named ringtone; unknown names fall back to MESSAGE. */
    public static SoundEvent ringtone(String name) {
        // Uses a linear search, which is fine for six names; a null name matches nothing and falls
        // back to MESSAGE.
        for (int i = 0; i < RINGTONES.length; i++) {
            if (RINGTONES[i].equals(name)) return RING_EVENTS[i];
        }
        return MESSAGE;
    }

    private ModSounds() {}

    /**
     * A variable range event takes its hearing distance from the volume at play time instead of a
     * fixed range.
     */
    private static SoundEvent register(String name) {
        final Identifier id = ZendeLia.id(name);
        return Registry.register(
                BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    public static void register() {
        // Class init registers the sound events.
    }
}
