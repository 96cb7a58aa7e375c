// Stand-in for Minecraft's TicketType: a registered reason for keeping chunks loaded.
package net.minecraft.server.level;

public class TicketType {
    private final long timeout;
    private final int flags;

    /** {@code timeout} in ticks (0 = never expires); {@code flags} say what the ticket keeps loaded. */
    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() {
        return timeout;
    }

    public int flags() {
        return flags;
    }
}
