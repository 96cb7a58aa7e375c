// Stand-in for Minecraft's Style: colour, bold, font and click/hover events of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Every field is null when unset. {@code colorName} keeps the name of a named colour, so it
 * survives serialization as the name.
 */
public record Style(Integer color, String colorName, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent,
                    FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    public Style withColor(ChatFormatting formatting) {
        if (formatting == null || !formatting.isColor()) return new Style(null, null, bold, clickEvent, hoverEvent, font);
        return new Style(formatting.getColor(), formatting.getName(), bold, clickEvent, hoverEvent, font);
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, null, bold, clickEvent, hoverEvent, font);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, colorName, bold, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, colorName, bold, clickEvent, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, colorName, bold, clickEvent, hoverEvent, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, colorName, bold, clickEvent, hoverEvent, font);
    }

    /** A colour replaces the colour; a format switches it on. */
    public Style applyFormat(ChatFormatting formatting) {
        // Any format but bold clears the colour and sets nothing here, unlike Minecraft, where
        // italic, underline and the like set their own flag and reset gives an empty style.
        return formatting == ChatFormatting.BOLD ? withBold(true) : withColor(formatting);
    }

    /** This style on top of {@code base}: fields set here win, the rest come from {@code base}. */
    public Style applyTo(Style base) {
        return new Style(color != null ? color : base.color, color != null ? colorName : base.colorName,
                bold != null ? bold : base.bold, clickEvent != null ? clickEvent : base.clickEvent,
                hoverEvent != null ? hoverEvent : base.hoverEvent, font != null ? font : base.font);
    }

    public boolean isEmpty() {
        return equals(EMPTY);
    }

    /** Only the fields that are set. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        if (color != null) out.append("color=").append(colorName != null ? colorName : String.format("#%06X", color)).append(',');
        if (bold != null) out.append("bold=").append(bold).append(',');
        if (clickEvent != null) out.append("clickEvent=").append(clickEvent).append(',');
        if (hoverEvent != null) out.append("hoverEvent=").append(hoverEvent).append(',');
        if (font != null) out.append("font=").append(font).append(',');
        if (out.length() > 1) out.setLength(out.length() - 1);
        return out.append('}').toString();
    }
}
