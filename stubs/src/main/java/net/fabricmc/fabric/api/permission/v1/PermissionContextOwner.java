// Stand-in for Fabric's PermissionContextOwner: something whose permissions can be checked by name.
package net.fabricmc.fabric.api.permission.v1;

import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionLevel;

public interface PermissionContextOwner {
    /** True if the named permission is granted; without a permissions mod, that means holding {@code defaultLevel}. */
    boolean checkPermission(Identifier permission, PermissionLevel defaultLevel);
}
