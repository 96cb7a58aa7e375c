// Stand-in for Minecraft's CommandSourceStack: who runs a command (here always a player) and where replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public MinecraftServer getServer() {
        return player.level().getServer();
    }

    /**
     * Never throws in this stub, because every source is a player; in the game a source that is
     * not a player makes this throw a CommandSyntaxException.
     */
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        return player;
    }

    public ServerLevel getLevel() {
        return player.level();
    }

    public Vec3 getPosition() {
        return player.position();
    }

    public String getTextName() {
        return player.getName().getString();
    }

    boolean hasPermission(Permission permission) {
        return player.permissions().hasPermission(permission);
    }

    /**
     * broadcastToOps is ignored here; in the game, true also sends the message to other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        player.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        // The game shows failures in red.
        player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
