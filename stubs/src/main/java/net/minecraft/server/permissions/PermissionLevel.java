// Stand-in for Minecraft's PermissionLevel: an operator level; the mod names only gamemasters (2).
package net.minecraft.server.permissions;

public enum PermissionLevel {
    GAMEMASTERS(2);

    private final int id;

    PermissionLevel(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
