// Stand-in for Minecraft's TicketType: a registered reason for keeping chunks loaded.
package net.minecraft.server.level;

public class TicketType {
    /**
     * {@code timeout} in ticks (0 = never expires); {@code flags} say what the ticket keeps loaded. The
     * stand-in never unloads chunks, so neither is kept.
     */
    public TicketType(long timeout, int flags) {
    }
}
