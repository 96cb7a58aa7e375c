// Stand-in for Minecraft's GlyphSource: where a font takes its glyphs from (the stand-in draws no glyphs).
package net.minecraft.client.gui;

public interface GlyphSource {
}
