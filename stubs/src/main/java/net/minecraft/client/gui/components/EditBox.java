// Stand-in for Minecraft's EditBox: a one-line text field that really edits its value from typed characters
// and editing keys while focused, and tells its responder about every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * No selection is kept: moveCursorToEnd ignores its select flag, and every move only sets the
 * cursor, where the game's field can extend a highlight. Only Backspace, Delete, Left, Right, Home
 * and End are handled. Shortcuts such as Ctrl+A, copy, cut and paste return false here, where the
 * game acts on them. A click measures from the start of the whole value, with no scrolled display
 * offset.
 */
public class EditBox extends AbstractWidget {
    // Editing keys, as GLFW key codes like every KeyEvent.
    private static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE, KEY_DELETE = GLFW.GLFW_KEY_DELETE,
            KEY_RIGHT = GLFW.GLFW_KEY_RIGHT, KEY_LEFT = GLFW.GLFW_KEY_LEFT, KEY_HOME = GLFW.GLFW_KEY_HOME,
            KEY_END = GLFW.GLFW_KEY_END;

    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean bordered = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the maximum length) and puts the cursor at its end. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void moveCursorToEnd(boolean select) {
        cursor = value.length();
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    // Nothing is drawn, so the hint and the text look are not kept.
    public void setHint(Component hint) {
    }

    public void setTextColor(int color) {
    }

    public void setTextShadow(boolean shadow) {
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canEdit()) return false;
        int cp = event.codepoint();
        // Control characters and the formatting sign are not text.
        if (cp < 32 || cp == 127 || cp == '\u00a7') return false;
        String add = Character.toString(cp);
        if (value.length() + add.length() > maxLength) return true;
        replace(value.substring(0, cursor) + add + value.substring(cursor), cursor + add.length());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canEdit()) return false;
        switch (event.key()) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) {
                    int from = value.offsetByCodePoints(cursor, -1);
                    replace(value.substring(0, from) + value.substring(cursor), from);
                }
            }
            case KEY_DELETE -> {
                if (cursor < value.length()) {
                    replace(value.substring(0, cursor) + value.substring(value.offsetByCodePoints(cursor, 1)), cursor);
                }
            }
            case KEY_LEFT -> cursor = cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0;
            case KEY_RIGHT -> cursor = cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor;
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor before the character under the mouse. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int dx = (int) event.x() - getX() - (bordered ? 4 : 0);
        int i = 0;
        while (i < value.length()) {
            int next = value.offsetByCodePoints(i, 1);
            if (font.width(value.substring(0, next)) > dx) break;
            i = next;
        }
        cursor = i;
    }

    // Clicking into a text field makes no click sound.
    @Override
    public void playDownSound(SoundManager soundManager) {
    }

    private boolean canEdit() {
        return visible && isFocused();
    }

    private void replace(String text, int newCursor) {
        value = text;
        cursor = newCursor;
        if (responder != null) responder.accept(value);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
