package nl.zendelia.cctv;

import java.lang.reflect.Method;

import net.fabricmc.fabric.api.permission.v1.PermissionContextOwner;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;

import nl.zendelia.ZendeLia;

/**
 * Permission nodes for the CCTV app.
 *
 * <p>When fabric-permissions-api (e.g. with LuckPerms) is installed it is used,
 * looked up reflectively so it is not a dependency. Otherwise the vanilla
 * permission check at gamemaster level applies, with plain op level as the
 * last fallback.</p>
 */
public final class CctvPerms {
    private CctvPerms() {
    }

    /** View others' networks / watch cameras. */
    public static final String VIEW = "smartphone.cctv.view";
    /** Manage a network. */
    public static final String MANAGE = "smartphone.cctv.manage";

    /** Plain vanilla op check. */
    private static boolean op(ServerPlayer p) {
        // Last fallback: requires gamemaster level through vanilla permissions.
        return p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** The fabric-permissions-api bridge, resolved lazily and reflectively:
     *  `check(entity, node, defaultLevel)` when present, else null. */
    private static Method lucko;
    /**
     * The lookup runs once; a failed lookup is not tried again until restart. The fields are not
     * synchronized, so a concurrent first call may repeat the lookup.
     */
    private static boolean luckoChecked;

    /** Permission check that prefers an installed permissions plugin
     *  (LuckPerms via fabric-permissions-api) and falls back to vanilla. */
    public static boolean has(ServerPlayer p, String node) {
        if (!luckoChecked) {
            luckoChecked = true;
            try {
                // Loaded by name, so the mod works without the permissions API present.
                Class<?> c = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
                lucko = c.getMethod("check", Entity.class, String.class, int.class);
                ZendeLia.LOGGER.info("CCTV permissions via fabric-permissions-api (LuckPerms)");
            } catch (ReflectiveOperationException | LinkageError e) {
                lucko = null; // no permission plugin
            }
        }
        if (lucko != null) {
            try {
                // The last argument 2 is the op level granted by default when the plugin has no
                // value for the node.
                return (boolean) lucko.invoke(null, p, node, 2); // gamemaster default
            } catch (ReflectiveOperationException | RuntimeException e) {
                // fall through to the vanilla check
            }
        }
        // Vanilla permission smartphone:cctv.*, granted at gamemaster level by default.
        try {
            // Expects nodes prefixed with "smartphone."; VIEW becomes smartphone:cctv.view.
            String path = node.substring("smartphone.".length()); // smartphone.cctv.x -> cctv.x
            return ((PermissionContextOwner) p)
                    .checkPermission(Identifier.fromNamespaceAndPath("smartphone", path), PermissionLevel.GAMEMASTERS);
        } catch (ClassCastException | LinkageError e) {
            // Used when the player does not implement PermissionContextOwner or that API is
            // missing at runtime.
            return op(p);
        }
    }

    public static boolean canView(ServerPlayer p) {
        // Manage rights include view rights.
        return has(p, VIEW) || canManage(p);
    }

    public static boolean canManage(ServerPlayer p) {
        return has(p, MANAGE);
    }
}
