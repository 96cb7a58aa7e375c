// Stand-in for Minecraft's Permissions: the named vanilla permissions the mod checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(PermissionLevel.GAMEMASTERS);

    private Permissions() {
    }
}
