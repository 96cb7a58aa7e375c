// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Runs a command as the clicking player. */
    record RunCommand(String command) implements ClickEvent {
    }
}
