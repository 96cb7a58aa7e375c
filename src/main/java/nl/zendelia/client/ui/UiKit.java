package nl.zendelia.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import nl.zendelia.client.ClientConfig;
import nl.zendelia.registry.ModSounds;

/**
 * Shared drawing helpers, theme palette and custom-drawn widgets for the phone UI.
 */
public final class UiKit {

    // Mutable: applyTheme() swaps these in place.
    public static int BG = 0xFF000000;
    public static int SURFACE = 0xFF1C1C1E;
    public static int SURFACE_2 = 0xFF2C2C2E;
    public static int SURFACE_3 = 0xFF3A3A3C;
    public static int SEPARATOR = 0xFF38383A;
    public static int TEXT = 0xFFFFFFFF;
    public static int TEXT_2 = 0xFFAEAEB2;
    public static int TEXT_3 = 0xFF6E6E73;
    public static int BLUE = 0xFF0A84FF;
    public static int GREEN = 0xFF30D158;
    public static int RED = 0xFFFF453A;
    public static int ORANGE = 0xFFFF9F0A;
    public static int YELLOW = 0xFFFFD60A;
    public static int PURPLE = 0xFFBF5AF2;
    public static int TEAL = 0xFF40C8E0;
    public static int PINK = 0xFFFF375F;

    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLACK = 0xFF000000;
    private static boolean light;

    /** Swap the palette in place. Returns true if the theme actually changed. */
    public static boolean applyTheme(boolean lightTheme) {
        // Calling with the current theme is a no-op and returns false, so callers can use the
        // result to decide whether to rebuild.
        if (lightTheme == light) return false;
        light = lightTheme;
        if (lightTheme) {
            BG = 0xFFF2F2F7; SURFACE = 0xFFFFFFFF; SURFACE_2 = 0xFFE5E5EA; SURFACE_3 = 0xFFD1D1D6;
            SEPARATOR = 0xFFC6C6C8; TEXT = 0xFF000000; TEXT_2 = 0xFF6C6C70; TEXT_3 = 0xFF9C9CA1;
            BLUE = 0xFF007AFF; GREEN = 0xFF28A745; RED = 0xFFFF3B30; ORANGE = 0xFFF08A00; YELLOW = 0xFFD9A400;
            PURPLE = 0xFFAF52DE; TEAL = 0xFF20A4C0; PINK = 0xFFFF2D55;
        } else {
            BG = 0xFF000000; SURFACE = 0xFF1C1C1E; SURFACE_2 = 0xFF2C2C2E; SURFACE_3 = 0xFF3A3A3C;
            SEPARATOR = 0xFF38383A; TEXT = 0xFFFFFFFF; TEXT_2 = 0xFFAEAEB2; TEXT_3 = 0xFF6E6E73;
            BLUE = 0xFF0A84FF; GREEN = 0xFF30D158; RED = 0xFFFF453A; ORANGE = 0xFFFF9F0A; YELLOW = 0xFFFFD60A;
            PURPLE = 0xFFBF5AF2; TEAL = 0xFF40C8E0; PINK = 0xFFFF375F;
        }
        return true;
    }

    public static boolean isLight() { return light; }

    /** Readable label colour for content painted on a fill: black on light fills, white otherwise. */
    public static int onColor(int fill) {
        // The luma uses the Rec. 601 weights. For 0xFFFFD60A (r 255, g 214, b 10): 76.2 + 125.6 +
        // 1.1 ≈ 203, which is above 170, so black text is chosen.
        int r = (fill >> 16) & 255, g = (fill >> 8) & 255, b = fill & 255;
        double luma = 0.299 * r + 0.587 * g + 0.114 * b;
        return luma > 170 ? BLACK : WHITE;
    }

    private UiKit() {}

    public static Font font() {
        return Minecraft.getInstance().font;
    }

    // ---------------------------------------------------------------- colours

    /** Applies an alpha byte (0-255) to an opaque colour. */
    public static int withAlpha(int color, int alpha) {
        // The alpha is expected to be 0-255; any alpha already in `color` is discarded.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /** Shade a colour (below 1 darkens, 1 and above lightens). */
    public static int shade(int color, float factor) {
        // The unsigned shift keeps alpha in 0-255 even when the top bit is set (0xFF...).
        int a = (color >>> 24);
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        if (factor >= 1f) {
            // Lightening moves each channel toward 255 by the fraction t. With factor 1.15,
            // channel 100 becomes 100 + 155 × 0.15 = 123.
            float t = factor - 1f;
            r = (int) (r + (255 - r) * t);
            g = (int) (g + (255 - g) * t);
            b = (int) (b + (255 - b) * t);
        } else {
            r = (int) (r * factor);
            g = (int) (g * factor);
            b = (int) (b * factor);
        }
        // Math.min caps channels when factor exceeds 2, where t above 1 would push them past 255.
        return (a << 24) | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    // ---------------------------------------------------------------- sound

    /**
     * Plays the phone's soft tap on click. Widgets' {@code playDownSound} overrides play this instead of the
     * vanilla UI-button click, so every on-screen tap sounds the same.
     */
    public static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                ModSounds.TAP, 1.0f, 0.5f));
    }

    /** A clean colour for an avatar initial, derived from a deterministic hash. */
    public static int avatarColor(String seed) {
        // The palette is built on each call, so it picks up the current theme's accents after
        // applyTheme.
        int[] palette = {BLUE, GREEN, ORANGE, PURPLE, TEAL, PINK, RED, 0xFF5E5CE6, 0xFFAC8E68};
        // floorMod keeps the index non-negative because hashCode can be negative. The same seed
        // always maps to the same colour within one theme.
        return palette[Math.floorMod(seed.hashCode(), palette.length)];
    }

    // ---------------------------------------------------------------- shapes

    /**
     * Rounded rectangle. When the GUI scale is at least 2 and the classic font is off, it draws at DOUBLE resolution
     * (halving the scale and doubling the coordinates) so the corner arcs stay smooth; otherwise it draws at the
     * natural 1:1 GUI resolution.
     */
    public static void roundRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        // The radius is clamped to half the shorter side so opposite arcs never overlap; w=10,
        // h=30, radius 8 becomes 5. Negative radii become 0, a plain fill.
        radius = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        // Drawing under a 0.5 scale with doubled coordinates covers the same on-screen area but
        // gives the arcs twice as many scanlines. The push/pop pair keeps the scale from leaking
        // into later draws.
        if (radius > 0 && hiRes()) {
            g.pose().pushMatrix();
            g.pose().scale(0.5f, 0.5f);
            roundRectRaw(g, x * 2, y * 2, w * 2, h * 2, radius * 2, color);
            g.pose().popMatrix();
        } else {
            roundRectRaw(g, x, y, w, h, radius, color);
        }
    }

    /** True when shapes are drawn at double resolution: guiScale ≥2 and the classic font off. */
    private static boolean hiRes() {
        return Minecraft.getInstance().getWindow().getGuiScale() >= 2 && !ClientConfig.get().classicFont;
    }

    /** Rounded rect drawn in the CURRENT (full-resolution) space. */
    private static void roundRectRaw(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        if (radius == 0) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        // The middle band spans the full width; only the top and bottom `radius` rows are drawn
        // per scanline with insets.
        g.fill(x, y + radius, x + w, y + h - radius, color);
        for (int i = 0; i < radius; i++) {
            double dy = radius - i - 0.5;
            // Each scanline's inset is sampled at the row's vertical centre (dy = radius - i -
            // 0.5). For radius 4, row 0 has dy = 3.5, sqrt(16 - 12.25) ≈ 1.94, so the inset is
            // round(2.06) = 2. Row 3 has dy = 0.5, so the inset is 0. Math.max(0, ...) keeps sqrt
            // from seeing a negative.
            int inset = (int) Math.round(radius - Math.sqrt(Math.max(0, radius * (double) radius - dy * dy)));
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, color);
            // This mirrors the top row: bottom row i is the same inset from the bottom edge.
            g.fill(x + inset, y + h - 1 - i, x + w - inset, y + h - i, color);
        }
    }

    /**
     * Paints the four outer CORNER wedges (outside the corner arcs) of a {@code radius}-cornered rect in {@code
     * color}. This rounds the corners of a SHARP-edged overlay drawn over content beneath it. No centre is filled,
     * so content inside stays untouched.
     */
    public static void cornerMask(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        // Unlike roundRect, the radius is not clamped here, so callers must keep it within half
        // the shorter side.
        if (radius > 0 && hiRes()) {
            g.pose().pushMatrix();
            g.pose().scale(0.5f, 0.5f);
            cornerMaskRaw(g, x * 2, y * 2, w * 2, h * 2, radius * 2, color);
            g.pose().popMatrix();
        } else {
            cornerMaskRaw(g, x, y, w, h, radius, color);
        }
    }

    /** Corner wedges in the CURRENT (full-resolution) space. */
    private static void cornerMaskRaw(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius, int color) {
        // This uses the same inset formula as roundRectRaw, so the wedges exactly fill what
        // roundRectRaw leaves empty.
        for (int i = 0; i < radius; i++) {
            double dy = radius - i - 0.5;
            int inset = (int) Math.round(radius - Math.sqrt(Math.max(0, radius * (double) radius - dy * dy)));
            // Rows with no inset have nothing outside the arc; this skips zero-width fills.
            if (inset <= 0) continue;
            g.fill(x, y + i, x + inset, y + i + 1, color);                  // top-left wedge
            g.fill(x + w - inset, y + i, x + w, y + i + 1, color);          // top-right
            g.fill(x, y + h - 1 - i, x + inset, y + h - i, color);          // bottom-left
            g.fill(x + w - inset, y + h - 1 - i, x + w, y + h - i, color);  // bottom-right
        }
    }

    /** A filled circle centred on {@code (cx, cy)}. */
    public static void circle(GuiGraphicsExtractor g, int cx, int cy, int radius, int color) {
        roundRect(g, cx - radius, cy - radius, radius * 2, radius * 2, radius, color);
    }

    /**
     * An avatar: a coloured circle with the seed's initial in white, or a two-dot glyph on a grey circle for groups.
     * The colour is derived deterministically from the seed string.
     */
    public static void avatar(GuiGraphicsExtractor g, int x, int y, int size, String letterSeed, boolean group) {
        int color = group ? SURFACE_3
                : avatarColor(letterSeed);
        circle(g, x + size / 2, y + size / 2, size / 2, color);
        // An empty seed shows "?" because substring(0, 1) would throw on an empty string.
        String glyph = group ? "●●" : (letterSeed.isEmpty() ? "?" : letterSeed.substring(0, 1).toUpperCase());
        int tw = font().width(glyph);
        // (size - 8) / 2 centres an 8-pixel-tall glyph line vertically in the circle.
        g.text(font(), glyph, x + (size - tw) / 2, y + (size - 8) / 2, group ? TEXT_2 : WHITE, false);
    }

    // ---------------------------------------------------------------- text

    public static void text(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
        g.text(font(), text, x, y, color, false);
    }

    public static void textRight(GuiGraphicsExtractor g, Component text, int rightX, int y, int color) {
        g.text(font(), text, rightX - font().width(text), y, color, false);
    }

    public static void textCentered(GuiGraphicsExtractor g, Component text, int centerX, int y, int color) {
        g.text(font(), text, centerX - font().width(text) / 2, y, color, false);
    }

    /**
     * A solid play triangle of the given pixel {@code height}, around {@code (cx, cy)} and pointing right. Drawn
     * as stacked scanline rows in the given colour.
     */
    public static void playIcon(GuiGraphicsExtractor g, int cx, int cy, int height, int color) {
        int half = height / 2;
        int x0 = cx - height / 3;
        for (int i = 0; i <= half; i++) {
            int row = half - i;
            // Row lengths scale by 1.6 of the remaining height, so the triangle is wider than it
            // is tall. The tip row still gets a length of 1.
            int len = Math.max(1, (int) Math.round(row * 1.6)); // rows shorten towards the tip
            g.fill(x0, cy - i, x0 + len, cy - i + 1, color);
            // Row 0 is the centre line; it is drawn once, and every other row is mirrored above
            // and below it.
            if (i > 0) g.fill(x0, cy + i, x0 + len, cy + i + 1, color);
        }
    }

    /** Draw text scaled by {@code scale} at its left edge; {@code (x, y)} is the top-left of the scaled glyphs. */
    public static void bigText(GuiGraphicsExtractor g, Component text, int x, int y, float scale, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font(), text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /** Returns {@code text} trimmed with an ellipsis so it fits within {@code maxWidth} pixels. */
    public static String ellipsize(String text, int maxWidth) {
        if (font().width(text) <= maxWidth) return text;
        String ellipsis = "\u2026";
        String s = text;
        // The loop drops one character at a time until text plus ellipsis fits. If nothing fits,
        // the result is the ellipsis alone.
        while (!s.isEmpty() && font().width(s + ellipsis) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ellipsis;
    }

    // ---------------------------------------------------------------- widgets

    /** Button visual style. */
    public enum Style {
        /** Solid accent fill with a readable label -- the primary action. */
        FILLED,
        /** A soft tint of the accent with coloured label -- secondary actions. */
        TINTED,
        /** No background; the label lightens on hover -- icon/ghost buttons. */
        PLAIN,
        /** A muted-grey surface like our cards, with coloured text -- call/route action buttons. */
        GREY
    }

    /** Base for the phone's custom-drawn widgets: tap sound and click relaying shared by all. */
    public abstract static class Widget extends AbstractWidget {
        protected Runnable onClick;

        protected Widget(int w, int h) {
            super(0, 0, w, h, Component.empty());
        }

        public Widget onClick(Runnable action) {
            this.onClick = action;
            // A widget without an action is inactive, so it takes no clicks.
            this.active = action != null;
            return this;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            if (onClick != null) onClick.run();
        }

        @Override
        public void playDownSound(SoundManager sm) {
            // The tap sound plays only when there is an action, so inert widgets stay silent.
            if (onClick != null) UiKit.click();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {}
    }

    /** Escape hatch: paint anything at (x, y) sized w × h, relative to hover state. */
    public static class Canvas extends Widget {
        public interface Painter {
            void paint(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hovered, int mouseX, int mouseY);
        }

        private final Painter painter;

        public Canvas(int w, int h, Painter painter) {
            super(w, h);
            this.painter = painter;
            // Canvas stays inactive even if onClick is later called, because only the constructor
            // sets this.
            this.active = false; // purely drawn; does not take clicks
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            painter.paint(g, getX(), getY(), width, height, isHovered(), mouseX, mouseY);
        }
    }

    /** A static, non-interactive label. Colour is swappable for selection states. */
    public static class Label extends Widget {
        private Component text;
        private int color;
        private final int maxWidth;
        private boolean centered;
        private float scale = 1f;
        private List<FormattedCharSequence> lines = List.of();

        public Label(Component text, int color, int maxWidth) {
            super(0, 0);
            this.color = color;
            this.maxWidth = maxWidth;
            this.active = false;
            setText(text);
        }

        /** Centre every line within {@code maxWidth} instead of left-aligning. */
        public Label centered() {
            this.centered = true;
            setText(this.text);
            return this;
        }

        /** Render at {@code scale}×; {@code maxWidth} then bounds the UNSCALED text. */
        public Label scale(float scale) {
            this.scale = scale;
            setText(this.text);
            return this;
        }

        public void setText(Component text) {
            this.text = text;
            // Wrapping happens in unscaled units. maxWidth 100 at scale 2 wraps at 50, so the
            // drawn text is at most 100 wide.
            this.lines = font().split(text, (int) (maxWidth / scale));
            int w = 0;
            for (FormattedCharSequence line : lines) w = Math.max(w, font().width(line));
            // A centred label takes the full maxWidth so lines can centre within it; otherwise the
            // width hugs the widest line, with a minimum of 1.
            this.width = centered ? maxWidth : Math.max(1, (int) Math.ceil(w * scale));
            // Lines are 10 apart and the last has no trailing gap, so 3 lines give 29 × scale; a
            // single line never goes below 9 × scale.
            this.height = Math.max((int) (9 * scale), (int) Math.ceil(((lines.size() * 10) - 1) * scale));
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            g.pose().pushMatrix();
            g.pose().translate(getX(), getY());
            g.pose().scale(scale, scale);
            int y = 0;
            // Inverting the scale gives the centring width in the same unscaled units the lines
            // were measured in.
            int innerW = (int) (width / scale);
            for (FormattedCharSequence line : lines) {
                int x = centered ? (innerW - font().width(line)) / 2 : 0;
                g.text(font(), line, x, y, color, false);
                y += 10;
            }
            g.pose().popMatrix();
        }
    }

    /** A label whose text is re-evaluated every frame (e.g. a clock). */
    public static class LiveLabel extends Label {
        private final Supplier<Component> supplier;

        public LiveLabel(Supplier<Component> supplier, int color, int maxWidth) {
            // The supplier is read once here so the initial size is correct before the first
            // frame.
            super(supplier.get(), color, maxWidth);
            this.supplier = supplier;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // The text is re-split every frame, so the width and height can change between frames.
            setText(supplier.get());
            super.extractWidgetRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    /** A styled, tappable button. */
    public static class Button extends Widget {
        private Component label;
        private int color;
        private Style style;
        private int radius;
        private boolean enabled = true;

        public Button(int w, int h, Component label, Style style, int color, Runnable onClick) {
            super(w, h);
            this.label = label;
            this.style = style;
            this.color = color;
            // The default corner radius is at most 8 and at most half the height, giving a pill
            // shape for short buttons.
            this.radius = Math.min(8, h / 2);
            onClick(onClick);
        }

        public Button radius(int radius) {
            this.radius = radius;
            return this;
        }

        /** Swap label / style / colour in place (e.g. a play↔pause button). */
        public void set(Component label, Style style, int color) {
            this.label = label;
            this.style = style;
            this.color = color;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            // Enabling a button with no action still leaves it inactive.
            this.active = enabled && onClick != null;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            boolean hover = this.isHovered() && enabled;
            int textCol;
            switch (style) {
                case FILLED -> {
                    roundRect(g, getX(), getY(), width, height, radius,
                            enabled ? (hover ? shade(color, 1.15f) : color) : SURFACE_3);
                    // Accent fills can be pale (Light Theme); pick a readable label. Grey when disabled.
                    textCol = enabled ? onColor(color) : TEXT_3;
                }
                case TINTED -> {
                    roundRect(g, getX(), getY(), width, height, radius,
                            withAlpha(color, hover ? 85 : 51));
                    textCol = enabled ? color : TEXT_3;
                }
                case GREY -> {
                    roundRect(g, getX(), getY(), width, height, radius, hover ? SURFACE_3 : SURFACE_2);
                    textCol = enabled ? color : TEXT_3; // accent-coloured text on muted grey
                }
                default -> { // PLAIN
                    textCol = enabled ? (hover ? shade(color, 1.25f) : color) : TEXT_3;
                }
            }
            int tw = font().width(label);
            g.text(font(), label, getX() + (width - tw) / 2, getY() + (height - 8) / 2, textCol, false);
        }
    }

    /** iOS-style segmented control: equal segments on a muted track, the selected one a lighter pill. Label
     * strings too wide to fit render smaller, then ellipsize if still too wide. */
    public static class Segmented extends Widget {
        private final List<Component> options;
        private final int selected;
        private final IntConsumer onSelect;

        public Segmented(int w, List<Component> options, int selected, IntConsumer onSelect) {
            super(w, 16);
            this.options = options;
            this.selected = selected;
            this.onSelect = onSelect;
            this.active = true;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // The segment index is the click offset times the count divided by the width. With
            // width 90 and 3 options, an offset of 45 gives index 1. Clicking the already-selected
            // segment fires nothing.
            int i = (int) ((event.x() - getX()) * options.size() / width);
            if (i >= 0 && i < options.size() && i != selected) onSelect.accept(i);
        }

        @Override
        public void playDownSound(SoundManager sm) {
            // Unlike the base Widget, the tap sound always plays here, even when the click lands
            // on the selected segment.
            UiKit.click();
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            roundRect(g, getX(), getY(), width, height, 6, SURFACE_2);
            // This divides by options.size(), so an empty option list would fail here.
            int seg = width / options.size();
            for (int i = 0; i < options.size(); i++) {
                // The last segment takes the rounding remainder. For width 100 with 3 segments,
                // the widths are 33, 33 and 34.
                int sx = getX() + i * seg, sw = (i == options.size() - 1) ? width - i * seg : seg;
                if (i == selected) roundRect(g, sx + 1, getY() + 1, sw - 2, height - 2, 5, SURFACE_3);
                String raw = options.get(i).getString();
                // An over-wide label is drawn at 0.8× first. It is then ellipsized against the
                // width divided by 0.8, so after scaling it fits sw - 4.
                float sc = font().width(raw) > sw - 4 ? 0.8f : 1f; // shrink rather than truncate
                String s = ellipsize(raw, (int) ((sw - 4) / sc));
                int tw = (int) (font().width(s) * sc);
                g.pose().pushMatrix();
                // The scaled text is nudged down 1 pixel to stay visually centred in the 16-pixel
                // track.
                g.pose().translate(sx + (sw - tw) / 2f, getY() + (sc < 1f ? 5 : 4));
                g.pose().scale(sc, sc);
                g.text(font(), s, 0, 0, i == selected ? TEXT : TEXT_2, false);
                g.pose().popMatrix();
            }
        }
    }

    /** A toggle row: label on the left, pill switch on the right. */
    public static class ToggleRow extends Widget {
        private final Component label;
        private final boolean on;

        public ToggleRow(int w, Component label, boolean on, Runnable onToggle) {
            super(w, 22);
            this.label = label;
            this.on = on;
            onClick(onToggle);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            roundRect(g, getX(), getY(), width, height, 7, isHovered() ? SURFACE_2 : SURFACE);
            g.text(font(), label, getX() + 8, getY() + 7, TEXT, false);

            int sw = 22, sh = 13;
            int sx = getX() + width - sw - 6, sy = getY() + (height - sh) / 2;
            roundRect(g, sx, sy, sw, sh, sh / 2, on ? GREEN : SURFACE_3);
            // The knob sits flush right when on and flush left when off, inset by 1 pixel inside
            // the track.
            int knobX = on ? sx + sw - sh + 1 : sx + 1;
            circle(g, knobX + (sh - 2) / 2, sy + sh / 2, (sh - 2) / 2, WHITE);
        }
    }

    /** A vertical value slider, bottom-filled like a progress bar with the percentage and a caption inside. */
    public static class VSlider extends Widget {
        private final Component name;
        private final Supplier<Float> get;
        private final Consumer<Float> set;

        public VSlider(int width, int height, Component name,
                       Supplier<Float> get, Consumer<Float> set) {
            super(width, height);
            this.name = name;
            this.get = get;
            this.set = set;
            this.active = true;
        }

        private void setFrom(double mouseY) {
            // The fraction is measured up from the bottom edge and clamped to 0-1. On a height of
            // 100, a point 25 above the bottom gives 0.25.
            float frac = (float) Math.max(0, Math.min(1, (getY() + height - mouseY) / height));
            // Snapping rounds to the nearest 1/20; 0.27 becomes 0.25.
            set.accept(Math.round(frac * 20f) / 20f); // snap to 5 % steps
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            setFrom(event.y());
        }

        @Override
        protected void onDrag(MouseButtonEvent event, double dx, double dy) {
            setFrom(event.y());
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            float v = get.get();
            roundRect(g, getX(), getY(), width, height, 9, isHovered() ? 0x55FFFFFF : 0x38FFFFFF);
            // The fill is drawn as a full white rounded rect clipped by a scissor to its bottom
            // `fill` pixels, so its corners match the track.
            int fill = Math.round(height * v);
            if (fill > 0) {
                g.enableScissor(getX(), getY() + height - fill, getX() + width, getY() + height);
                roundRect(g, getX(), getY(), width, height, 9, WHITE);
                g.disableScissor();
            }
            String pct = Math.round(v * 100) + "%";
            int dark = 0xFF111111; // dark label colour on the light fill
            // The percentage sits near the top, so it switches to dark only once the fill reaches
            // it, above 85%.
            int col = v > 0.85f ? dark : WHITE;
            g.text(font(), pct, getX() + (width - font().width(pct)) / 2, getY() + 5, col, false);
            String n = ellipsize(name.getString(), width - 4);
            g.text(font(), n, getX() + (width - font().width(n)) / 2, getY() + height - 12,
                    fill > 10 ? dark : WHITE, false);
        }
    }

    /** An app-grid tile: a centered icon with an optional unread badge and caption below. */
    public static class AppTile extends Widget {
        private final Identifier icon;
        private final Component name;
        private final int badge;
        private final int iconSize;
        private final boolean showLabel;

        public AppTile(Identifier icon, Component name, int badge, int iconSize,
                       boolean showLabel, Runnable onOpen) {
            // The default width is the icon plus 6, but never below 40.
            this(Math.max(iconSize + 6, 40), icon, name, badge, iconSize, showLabel, onOpen);
        }

        // Explicit width; the icon centres inside it.
        public AppTile(int width, Identifier icon, Component name, int badge, int iconSize,
                       boolean showLabel, Runnable onOpen) {
            // The height allows 13 extra pixels for the caption, or 2 without it.
            super(width, iconSize + (showLabel ? 13 : 2));
            this.icon = icon;
            this.name = name;
            this.badge = badge;
            this.iconSize = iconSize;
            this.showLabel = showLabel;
            onClick(onOpen);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float p) {
            int ix = getX() + (width - iconSize) / 2, iy = getY() + 1;
            // 64px source blit-scaled to iconSize.
            g.blit(RenderPipelines.GUI_TEXTURED, icon,
                    ix, iy, 0, 0, iconSize, iconSize, 64, 64, 64, 64);
            if (this.isHovered()) roundRect(g, ix, iy, iconSize, iconSize, iconSize / 4, 0x33000000);
            if (badge > 0) {
                // Counts above 99 are shown as "99+" to keep the badge narrow.
                String s = badge > 99 ? "99+" : Integer.toString(badge);
                int bw = Math.max(11, font().width(s) + 6);
                int bx = ix + iconSize - bw + 4, by = iy - 3;
                roundRect(g, bx, by, bw, 11, 5, RED);
                g.text(font(), s, bx + (bw - font().width(s)) / 2, by + 2, WHITE, false);
            }
            if (showLabel) {
                // Caption drawn at a fixed 0.8x scale, ellipsized to the tile width.
                int maxW = (int) ((width + 4) / 0.8f);
                String s = ellipsize(name.getString(), maxW);
                int tw = font().width(s);
                g.pose().pushMatrix();
                g.pose().translate(getX() + width / 2f, iy + iconSize + 3);
                g.pose().scale(0.8f, 0.8f);
                g.text(font(), s, -(tw / 2), 0, WHITE, true);
                g.pose().popMatrix();
            }
        }
    }

    // ---------------------------------------------------------------- lists

    /** A row inside a {@link ScrollList}: the row produces its own size and handles its own clicks. */
    public interface Row {
        int height(int rowWidth);

        void draw(GuiGraphicsExtractor g, int x, int y, int w, boolean hovered, int mouseX, int mouseY);

        default boolean clickable() {
            return false;
        }

        default void click(int mouseX, int mouseY, int rowWidth) {}

        default Component tooltip() {
            return null;
        }
    }

    /**
     * A scrollable list of {@link Row}s: mouse-wheel scrolls, clicks route to the row under the cursor, and a thin
     * scroll bar tracks the position.
     */
    public static class ScrollList extends Widget {
        private final List<Row> rows = new ArrayList<>();
        private final int gap;
        private double scroll;
        private int contentHeight;
        private Runnable onScroll;

        public ScrollList(int width, int height, int gap) {
            super(width, height);
            this.gap = gap;
            this.active = true;
        }

        /** Resize the viewport; clamps the scroll back into range. */
        public void setHeightTo(int h) {
            // The viewport height has a floor of 10.
            this.height = Math.max(10, h);
            clampScroll();
        }

        public ScrollList rows(List<Row> rows) {
            this.rows.clear();
            this.rows.addAll(rows);
            int rowWidth = rowWidth(), h = 0;
            // Each row is measured at rowWidth, the same width used for drawing and clicks, so
            // heights agree.
            for (Row r : this.rows) h += r.height(rowWidth) + gap;
            // The trailing gap after the last row is removed. Two 20-pixel rows with gap 2 give
            // 42. An empty list gives 0.
            this.contentHeight = Math.max(0, h - gap);
            clampScroll();
            return this;
        }

        public double scroll() { return scroll; }

        public void setScroll(double scroll) { this.scroll = scroll; clampScroll(); }

        /** Called after a wheel-scroll. */
        public void onScroll(Runnable r) { onScroll = r; }

        /**
         * This does not clamp; it sets the exact bottom offset, or 0 when the content fits.
         */
        public void scrollToBottom() { scroll = Math.max(0, contentHeight - height); }

        /**
         * A 2-pixel tolerance absorbs fractional wheel scroll near the end.
         */
        public boolean atBottom() { return scroll >= contentHeight - height - 2; }

        /**
         * The right 3 pixels are reserved for the scroll bar; clicks there reach no row.
         */
        private int rowWidth() { return width - 3; } // room for the scroll bar

        private void clampScroll() { scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - height)); }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!this.isMouseOver(mouseX, mouseY)) return false;
            // Each wheel notch scrolls 16 pixels.
            scroll -= scrollY * 16.0;
            clampScroll();
            if (onScroll != null) onScroll.run();
            return true;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            int rowWidth = rowWidth();
            // Row positions are rebuilt in the same order and with the same gaps as in drawing, so
            // hit-testing matches what is on screen. This uses unrounded scroll, while drawing
            // rounds.
            double y = getY() - scroll;
            for (Row r : rows) {
                int h = r.height(rowWidth);
                if (event.y() >= y && event.y() < y + h && event.x() < getX() + rowWidth) {
                    // A tap sound whenever a clickable row is hit.
                    if (r.clickable()) {
                        UiKit.click();
                        r.click((int) (event.x() - getX()), (int) (event.y() - y), rowWidth);
                    }
                    // The first row hit ends the search, and gaps between rows hit nothing.
                    return;
                }
                y += h + gap;
            }
        }

        @Override
        public void playDownSound(SoundManager sm) {
            // Sound is row-conditional and handled in onClick.
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int rowWidth = rowWidth();
            g.enableScissor(getX(), getY(), getX() + width, getY() + height);
            // Rounding keeps rows on whole pixels during fractional scroll.
            int y = getY() - (int) Math.round(scroll);
            Row hover = null;
            for (Row r : rows) {
                int h = r.height(rowWidth);
                // Rows entirely outside the viewport are skipped; the scissor clips partly visible
                // ones.
                if (y + h >= getY() && y <= getY() + height) {
                    boolean hovered = this.isHovered() && mouseY >= y && mouseY < y + h
                            && mouseX < getX() + rowWidth;
                    if (hovered) hover = r;
                    // The mouse coordinates are row-relative only when hovered, and -1 otherwise,
                    // so rows never see a stale hover.
                    r.draw(g, getX(), y, rowWidth, hovered, hovered ? mouseX - getX() : -1, hovered ? mouseY - y : -1);
                }
                y += h + gap;
            }
            g.disableScissor();
            if (contentHeight > height) {
                // The bar is proportional to the visible fraction. A height of 100 over content of
                // 400 gives 25, with a minimum of 12.
                int barH = Math.max(12, height * height / contentHeight);
                // This is only reached when contentHeight > height, so the divisor is positive.
                int barY = getY() + (int) ((height - barH) * (scroll / (contentHeight - height)));
                // A light bar in the dark theme; a dark translucent one in the light theme.
                roundRect(g, getX() + width - 2, barY, 2, barH, 1, light ? 0x66000000 : 0x88FFFFFF);
            }
            if (hover != null && hover.tooltip() != null) {
                g.setTooltipForNextFrame(font(), hover.tooltip(), mouseX, mouseY);
            }
        }
    }

    /** A plain (non-clickable) text row, wrapped to the list width. */
    public static Row textRow(Component text, int color) {
        return new Row() {
            public int height(int rowWidth) {
                // Wrapped lines are 10 apart, minus the last gap, with a 9-pixel minimum even for
                // empty text.
                return Math.max(9, font().split(text, rowWidth).size() * 10 - 1);
            }

            public void draw(GuiGraphicsExtractor g, int x, int y, int w, boolean hovered, int mouseX, int mouseY) {
                for (FormattedCharSequence line : font().split(text, w)) {
                    g.text(font(), line, x, y, color, false);
                    y += 10;
                }
            }
        };
    }

    /** A bold section header row in muted text, bumped down from its section, no tap highlight. */
    public static Row headerRow(Component text) {
        return new Row() {
            public int height(int rowWidth) { return 14; }

            public void draw(GuiGraphicsExtractor g, int x, int y, int w, boolean hovered, int mouseX, int mouseY) {
                g.text(font(), PhoneFont.bold(text), x + 2, y + 4, TEXT_2, false);
            }
        };
    }

    /** One action chip on a {@link ListRow}. */
    public record RowButton(Component label, int color, Runnable action) {}

    /**
     * The standard settings-style list row: a leading avatar/icon, a title with an optional small second line,
     * an optional right-edge value, an optional unread badge and any number of trailing action buttons.
     * The row is clickable when it has an action or buttons.
     */
    public static class ListRow implements Row {
        public interface Leading {
            void paint(GuiGraphicsExtractor g, int x, int y, int size);
        }

        private final Leading leading;
        private final Component title, subtitle, right;
        private final int rightColor, height;
        private final Runnable onClick;
        private final List<RowButton> buttons = new ArrayList<>();
        private Component tooltip;
        /**
         * Counts of zero or below clear the badge by setting it to null.
         */
        private Integer badge; // unread-style count, null when hidden

        public ListRow(Leading leading, Component title, Component subtitle, Component right, int rightColor,
                       Runnable onClick) {
            this.leading = leading;
            this.title = title;
            this.subtitle = subtitle;
            this.right = right;
            this.rightColor = rightColor;
            this.onClick = onClick;
            // The height is fixed per row: 28 with a subtitle, 22 without.
            this.height = subtitle != null ? 28 : 22;
        }

        public ListRow button(Component label, int color, Runnable action) {
            buttons.add(new RowButton(label, color, action));
            return this;
        }

        public ListRow tooltip(Component t) { this.tooltip = t; return this; }

        /** Shows a red unread-style pill just left of the trailing text. */
        public ListRow badge(int count) { this.badge = count > 0 ? count : null; return this; }

        @Override public int height(int rowWidth) { return height; }

        // Buttons are laid out right-to-left with fixed padding; returns {x, y, w, h} relative to the row.
        private int[] buttonBounds(int index, int rowWidth) {
            // Buttons are placed leftwards from 4 pixels inside the right edge, each as wide as
            // its label plus 10 and 3 apart. Index 0 ends up leftmost.
            int bx = rowWidth - 4;
            for (int i = buttons.size() - 1; i >= index; i--) {
                int bw = font().width(buttons.get(i).label()) + 10;
                bx -= bw;
                if (i == index) return new int[]{bx, (height - 14) / 2, bw, 14};
                bx -= 3;
            }
            // This is only reached for an index outside the list; the zero box matches nothing.
            return new int[]{0, 0, 0, 0};
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, boolean hovered, int mouseX, int mouseY) {
            // Hovering one of the buttons suppresses the row's own hover highlight.
            boolean overButton = false;
            for (int i = 0; i < buttons.size(); i++) {
                int[] b = buttonBounds(i, w);
                boolean over = mouseX >= b[0] && mouseX < b[0] + b[2] && mouseY >= b[1] && mouseY < b[1] + b[3];
                overButton |= over;
            }
            roundRect(g, x, y, w, height, 7, hovered && onClick != null && !overButton ? SURFACE_2 : SURFACE);
            int tx = x + 6;
            if (leading != null) {
                int size = height - 8;
                leading.paint(g, x + 4, y + 4, size);
                tx = x + 4 + size + 6;
            }
            int textRight = x + w - 6;
            // The text area stops 4 pixels left of the leftmost button.
            if (!buttons.isEmpty()) textRight = x + buttonBounds(0, w)[0] - 4;
            if (right != null) {
                int rw = font().width(right);
                g.text(font(), right, textRight - rw, y + (height - 8) / 2, rightColor, false);
                textRight -= rw + 4;
            }
            if (badge != null) {
                String s = Integer.toString(badge);
                int bw = Math.max(11, font().width(s) + 6);
                roundRect(g, textRight - bw, y + (height - 11) / 2, bw, 11, 5, RED);
                g.text(font(), s, textRight - bw + (bw - font().width(s)) / 2, y + (height - 11) / 2 + 2, WHITE, false);
                textRight -= bw + 4;
            }
            // The title keeps at least 10 pixels even when trailing items crowd it out.
            int maxText = Math.max(10, textRight - tx);
            if (subtitle == null) {
                g.text(font(), ellipsize(title.getString(), maxText), tx, y + 7, TEXT, false);
            } else {
                g.text(font(), ellipsize(title.getString(), maxText), tx, y + 5, TEXT, false);
                g.pose().pushMatrix();
                g.pose().translate(tx, y + 16);
                g.pose().scale(0.85f, 0.85f);
                // The subtitle draws at 0.85×, so its ellipsis width is divided by 0.85 to fill
                // the same on-screen space.
                g.text(font(), ellipsize(subtitle.getString(), (int) (maxText / 0.85f)), 0, 0, TEXT_2, false);
                g.pose().popMatrix();
            }
            for (int i = 0; i < buttons.size(); i++) {
                RowButton b = buttons.get(i);
                int[] r = buttonBounds(i, w);
                boolean bhov = mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
                roundRect(g, x + r[0], y + r[1], r[2], r[3], 7, withAlpha(b.color(), bhov ? 0x66 : 0x33));
                g.text(font(), b.label(), x + r[0] + 5, y + r[1] + 3, b.color(), false);
            }
        }

        /**
         * Buttons alone make the row clickable, even with no row action.
         */
        @Override public boolean clickable() { return onClick != null || !buttons.isEmpty(); }

        @Override
        public void click(int mouseX, int mouseY, int rowWidth) {
            // Buttons are tested before the row action, so a tap on a button never also runs
            // onClick.
            for (int i = 0; i < buttons.size(); i++) {
                int[] r = buttonBounds(i, rowWidth);
                if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]) {
                    buttons.get(i).action().run();
                    return;
                }
            }
            if (onClick != null) onClick.run();
        }

        @Override public Component tooltip() { return tooltip; }
    }

    /** An avatar leading for a {@link ListRow}: the initial disc, or the group glyph. */
    public static ListRow.Leading avatarOf(String nameSeed, boolean group) {
        return (g, x, y, size) -> avatar(g, x, y, size, nameSeed, group);
    }
}
