// Stand-in for Minecraft's KeyEvent: a key press or release. Key codes are USB HID usage ids
// (41 = Escape, 40 = Enter), the numbering the mod's call sites compare against.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == 41;
    }

    /** Enter or keypad Enter. */
    public boolean isConfirmation() {
        return key == 40 || key == 88;
    }
}
