// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses and knows whether it is held.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every mapping made, so the keyboard handler can find those bound to a key. */
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** Takes one queued press, if any; each press since the last call is returned once. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    /** Presses or releases this mapping; going down also queues one click. */
    public void setDown(boolean down) {
        // The game counts clicks in KeyMapping.click, not in setDown.
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    /** The bound key as shown in the controls screen; without key names, the translation key of the key code. */
    public Component getTranslatedKeyMessage() {
        return Component.translatable("key.keyboard." + key);
    }

    @Override
    public String toString() {
        return name + " (" + category.id() + ")";
    }

    /** Presses or releases every mapping bound to {@code key}, as the game's keyboard handler does. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                mapping.setDown(down);
            }
        }
    }

    /** A group of mappings on the controls screen. */
    public record Category(Identifier id) {
        public static final Category INVENTORY = register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
