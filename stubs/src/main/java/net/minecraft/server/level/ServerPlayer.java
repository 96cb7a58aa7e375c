// Stand-in for Minecraft's ServerPlayer: a player on the server, with inventory, open menu, messages and permission level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.permission.v1.PermissionContextOwner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements PermissionContextOwner {
    /** Set by the host when the player joins. */
    public ServerGamePacketListenerImpl connection;
    private final List<Component> messages = new ArrayList<>();
    private int permissionLevel;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;
    private OpenScreen openScreen;

    /** The server is reached through the level; the parameter keeps the game's constructor shape. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Each tick the open menu syncs its changes, and closes once it is no longer valid (block gone, too far). */
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    // --- messages ---

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        messages.add(message);
    }

    /** Stand-in API: every system and overlay message this player was told, in order. */
    public List<Component> messages() {
        return messages;
    }

    // --- permissions and game mode ---

    /** Stand-in API: the operator level, 0 to 4 (2 = gamemasters). */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public PermissionSet permissions() {
        return permission -> permissionLevel >= permission.level().id();
    }

    @Override
    public boolean checkPermission(Identifier permission, PermissionLevel defaultLevel) {
        return permissionLevel >= defaultLevel.id();
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        if (mode != GameType.CREATIVE && mode != GameType.SPECTATOR) getAbilities().flying = false;
        if (mode == GameType.SPECTATOR) getAbilities().flying = true;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    // --- menus ---

    /** Stand-in API: what the game's open-screen packet carries, with Fabric's opening data, and how many payloads came before it. */
    public record OpenScreen(AbstractContainerMenu menu, Component title, Object data, int payloadsBefore) {
    }

    /**
     * Opens the provider's menu on the server: closes the current one, creates the new menu with the
     * next container id (1 to 100) and makes it the open menu. The host tells the client.
     */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // Fabric takes an extended provider's opening data inside openMenu, and the screen is sent before any later payload.
        if (provider instanceof ExtendedMenuProvider<?> extended) {
            openScreen = new OpenScreen(menu, provider.getDisplayName(), extended.getScreenOpeningData(this),
                    connection.payloads().size());
        }
        return OptionalInt.of(containerCounter);
    }

    /** Stand-in API: the open menu's screen as sent to the client (null with none, or one without opening data). */
    public OpenScreen openScreen() {
        return openScreen != null && openScreen.menu() == containerMenu ? openScreen : null;
    }

    // --- movement ---

    /** Moves the player, into another level if needed; always succeeds in the stand-in. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<?> relative,
                              float yRot, float xRot, boolean resetCamera) {
        if (target != level()) {
            level().takePlayerOut(this);
            setLevel(target);
            target.addNewPlayer(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }
}
