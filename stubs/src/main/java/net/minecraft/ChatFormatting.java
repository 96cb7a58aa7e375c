// Stand-in for Minecraft's ChatFormatting: the named chat colours and the bold format the mod uses.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    YELLOW(0xFFFF55),
    GOLD(0xFFAA00),
    WHITE(0xFFFFFF),
    BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** RGB of a colour; null for a format such as BOLD. */
    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The formatting with this lower-case name, or null. */
    public static ChatFormatting getByName(String name) {
        // Exact match only, unlike the game, which first lower-cases the name.
        for (ChatFormatting f : values()) if (f.getName().equals(name)) return f;
        return null;
    }
}
