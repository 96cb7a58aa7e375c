// Stand-in for Minecraft's MouseButtonEvent: a mouse button going down or up at a GUI position.
package net.minecraft.client.input;

/** {@code button}: 0 left, 1 right, 2 middle. {@code modifiers}: bit 0 is Shift. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
