// Stand-in for Minecraft's FormattedCharSequence: one piece of text ready to draw; here just its characters.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters in drawing order (styles are not kept: the stand-in font measures plain text). */
    String chars();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
