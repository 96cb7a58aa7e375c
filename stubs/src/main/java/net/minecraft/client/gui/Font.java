// Stand-in for Minecraft's Font: measures and wraps text with a fixed width of 6 GUI pixels per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character; close to the game's default font, where most glyphs are 5 px plus 1 px spacing. */
    private static final int CHAR_WIDTH = 6;

    public int width(String text) {
        // Formatting codes count here too; the game gives them no width.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.chars());
    }

    /** Wraps {@code text} into lines no wider than {@code maxWidth}, breaking at spaces where it can. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // At least one character per line, so a too-narrow width cannot loop forever.
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        // getString drops styles; the game's split keeps each part's style.
        for (String paragraph : text.getString().split("\n", -1)) {
            int[] cps = paragraph.codePoints().toArray();
            int start = 0;
            while (cps.length - start > perLine) {
                // The last space within reach (a space right after a full line also counts).
                int cut = -1;
                for (int i = start + perLine; i > start; i--) {
                    if (cps[i] == ' ') {
                        cut = i;
                        break;
                    }
                }
                if (cut < 0) {
                    lines.add(line(cps, start, start + perLine));
                    start += perLine;
                } else {
                    lines.add(line(cps, start, cut));
                    start = cut + 1; // the space at the break is dropped
                }
            }
            lines.add(line(cps, start, cps.length));
        }
        return lines;
    }

    private static FormattedCharSequence line(int[] cps, int from, int to) {
        return FormattedCharSequence.forward(new String(cps, from, to - from));
    }

    /** How text drawn into the world is layered against the block behind it. */
    public enum DisplayMode {
        POLYGON_OFFSET
    }

    /** The font's glyph lookup, by font description (target of the mod's FontMixin). */
    public interface Provider {
        GlyphSource glyphs(FontDescription font);
    }
}
