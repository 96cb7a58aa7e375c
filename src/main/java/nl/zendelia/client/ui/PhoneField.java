package nl.zendelia.client.ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A text box drawn with a rounded frame that matches the rest of the phone UI.
 * The text is clipped to the inside of the frame.
 */
public class PhoneField extends EditBox {

    /** Key identifying this field. */
    private final String key;
    private Runnable onEnter;
    /** Whether this field suggests player names. */
    private boolean suggestPlayers;
    private Consumer<String> onPick;

    public PhoneField(Font font, String key, int width, int height, Component hint) {
        super(font, width, height, hint);
        this.key = key;
        // Hint text in the theme's muted colour.
        setHint(hint.copy().withColor(UiKit.TEXT_3));
        setTextColor(UiKit.TEXT);
        // Shadow only on dark themes.
        setTextShadow(!UiKit.isLight());
    }

    public String key() {
        return key;
    }

    /**
     * Replaces any previous action; returns this for chaining.
     */
    public PhoneField onEnter(Runnable action) {
        this.onEnter = action;
        return this;
    }

    /**
     * Mark this field as a player picker; {@code onPick} receives the field's value
     * when a suggestion is picked.
     */
    public PhoneField suggestPlayers(Consumer<String> onPick) {
        this.suggestPlayers = true;
        this.onPick = onPick;
        return this;
    }

    public boolean hasSuggestions() {
        return suggestPlayers;
    }

    /**
     * Does nothing unless suggestPlayers was called with a callback; passes the current text, not
     * a separate suggestion value.
     */
    public void pickedSuggestion() {
        if (onPick != null) {
            onPick.accept(getValue());
        }
    }

    /** Fire the Enter action; returns whether this field had one. */
    public boolean enter() {
        if (onEnter == null) {
            return false;
        }
        onEnter.run();
        return true;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }

        // Outer rect is the border colour, blue while focused; the inset rect then fills the
        // inside, leaving a 1-pixel ring.
        UiKit.roundRect(g, getX(), getY(), getWidth(), getHeight(), 7,
                isFocused() ? UiKit.BLUE : UiKit.SURFACE_3);
        UiKit.roundRect(g, getX() + 1, getY() + 1, getWidth() - 2, getHeight() - 2, 6, UiKit.SURFACE_2);

        int x = getX();
        int y = getY();
        int w = getWidth();

        // The frame is drawn above, so the vanilla border is turned off and the widget is shrunk
        // to the inner area before the base class draws text.
        setBordered(false);
        setX(x + 5);
        // Centres an 8-pixel text line; a 20-high field puts the text 6 pixels below the top.
        setY(y + (getHeight() - 8) / 2);
        setWidth(w - 10);

        // Clips text a couple of pixels inside the frame so long values never draw over the
        // rounded border.
        g.enableScissor(x + 2, y, x + w - 3, y + getHeight());
        try {
            super.extractWidgetRenderState(g, mouseX, mouseY, partialTick);
        } finally {
            g.disableScissor();
            setX(x);
            setY(y);
            setWidth(w);
            setBordered(true);
        }
    }
}
