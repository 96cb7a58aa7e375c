// Stand-in for Minecraft's SoundEvent: a sound by id (the stand-in plays nothing).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
    /** A sound whose hearing range follows its volume when played. */
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
