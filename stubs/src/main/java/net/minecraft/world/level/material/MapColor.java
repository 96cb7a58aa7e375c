// Stand-in for Minecraft's MapColor: the colour a block shows on maps, with light/dark shades.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor COLOR_CYAN = new MapColor(0x4C7F99);

    /** Shade for a map pixel: darker when lower than the northern neighbour, brighter when higher. */
    public enum Brightness {
        LOW(180),
        NORMAL(220),
        HIGH(255);

        final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }

    /** Opaque ARGB of this colour at the given shade (NONE stays fully transparent). */
    public int calculateARGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int m = brightness.modifier;
        int r = ((col >> 16) & 0xFF) * m / 255;
        int g = ((col >> 8) & 0xFF) * m / 255;
        int b = (col & 0xFF) * m / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
