// Stand-in host: what the game and Fabric Loader do around the mod (entry points, server, players, ticks, commands).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin");
    private static boolean loaded;

    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private Component lastRefusal;
    /** The player the client is attached to, and how many of its payloads the client has been handed. */
    private ServerPlayer clientPlayer;
    private int clientDelivered;
    /** The server menu whose client copy was last opened for that player. */
    private AbstractContainerMenu shownMenu;

    private Host(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Starts a server on {@code <runDir>/world}; the first start in a JVM also loads the mod, with its
     * configs in {@code <runDir>/config}.
     */
    public static Host start(Path runDir) {
        Bootstrap.bootStrap();
        loadEntryPoints(runDir);
        Host host = new Host(new MinecraftServer(runDir.resolve("world")));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(host.server);
        CommandRegistrationCallback.EVENT.invoker().register(host.commands, new CommandBuildContext(),
                Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server);
        return host;
    }

    /** Once per JVM, as Fabric Loader does: the mod registers its content when its classes load. */
    private static synchronized void loadEntryPoints(Path runDir) {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            // Fabric Loader creates the config folder before any mod runs.
            FabricLoader.getInstance().setConfigDir(Files.createDirectories(runDir.resolve("config")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (InputStream in = Objects.requireNonNull(Host.class.getResourceAsStream("/fabric.mod.json"),
                "fabric.mod.json is not on the classpath")) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            FabricLoader.getInstance().addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
            Language.getInstance().loadMod(mod.get("id").getAsString());
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                // Takes only plain class names; Fabric Loader also accepts objects with an adapter
                // and Class::member references.
                Class<?> type = Class.forName(entry.getAsString());
                ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
            }
            // As in single-player, the client starts after the common entry points, in the same JVM.
            new Minecraft(runDir.toFile());
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Class<?> type = Class.forName(entry.getAsString());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * Joins a player (offline-mode id from the name) after the configuration phase. A modded client has
     * this build of the mod, a vanilla client has none. Returns null if the server refused the player.
     */
    public ServerPlayer join(String name, boolean moddedClient) {
        var configuration = new ServerConfigurationPacketListenerImpl(moddedClient);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(configuration, server);
        if (configuration.refusal() != null) {
            lastRefusal = configuration.refusal();
            return null;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.connection = new ServerGamePacketListenerImpl(server, player);
        server.getPlayerList().add(player);
        server.overworld().addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                new PacketSender() {}, server);
        for (ServerPlayer other : PlayerLookup.tracking(player)) {
            EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(player, other);
            EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(other, player);
        }
        return player;
    }

    /** Why the last refused join was refused. */
    public Component lastRefusal() {
        return lastRefusal;
    }

    /**
     * Attaches the JVM's client to a joined player, as the game does when the local player enters a world:
     * from then on that player's clientbound payloads go to the client's receivers, and what the client
     * sends reaches the server's.
     */
    public LocalPlayer attachClient(ServerPlayer player) {
        ClientPacketListener connection = new ClientPacketListener(new ClientPacketListener.ServerConnection() {
            @Override
            public boolean canReceive(CustomPacketPayload.Type<?> type) {
                return PayloadTypeRegistry.serverboundPlay().has(type);
            }

            @Override
            public void send(CustomPacketPayload payload) {
                Host.this.send(player, payload);
            }

            @Override
            public void clickMenuButton(int containerId, int buttonId) {
                server.execute(() -> {
                    // Checks only the container id; the game's server also ignores spectators and
                    // menus no longer stillValid for the player.
                    if (player.containerMenu.containerId == containerId) {
                        player.containerMenu.clickMenuButton(player, buttonId);
                    }
                });
            }

            @Override
            public void closeContainer(int containerId) {
                server.execute(player::closeContainer);
            }
        });
        ClientLevel level = new ClientLevel(player.level().dimension(), server.registryAccess());
        LocalPlayer local = new LocalPlayer(level, player.getGameProfile(), connection);
        local.setId(player.getId());
        local.setPos(player.getX(), player.getY(), player.getZ());
        clientPlayer = player;
        // The game connects the client before the join events run, so it gets all that was sent since the join.
        clientDelivered = 0;
        shownMenu = player.containerMenu;
        Minecraft.getInstance().joinWorld(connection, level, local);
        syncClient();
        return local;
    }

    /** One tick of the server, then of the client: the attached player's payloads and world, its tick and a frame. */
    public void tick() {
        server.tickServer();
        Minecraft client = Minecraft.getInstance();
        // The client ticks on without a world too, as it does on the title screen.
        if (clientPlayer != null) {
            List<CustomPacketPayload> sent = clientPlayer.connection.payloads();
            while (clientDelivered < sent.size()) {
                // A menu's screen reaches the client before the payloads sent after the menu opened.
                if (clientPlayer.openScreen() instanceof ServerPlayer.OpenScreen open && open.payloadsBefore() == clientDelivered) {
                    syncMenu();
                }
                client.getConnection().handlePayload(sent.get(clientDelivered++));
            }
            syncClient();
        }
        client.tick();
        client.render(0, 0, 1.0F);
    }

    /** Mirrors the server's time, players and changed blocks (with their block entities' update data) to the client. */
    private void syncClient() {
        ServerLevel level = clientPlayer.level();
        ClientLevel mirror = Minecraft.getInstance().level;
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        mirror.setTimeFromServer(level.getGameTime(), level.getOverworldClockTime());
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (connection.getOnlinePlayers().stream().noneMatch(info -> info.getProfile().id().equals(other.getUUID()))) {
                connection.addPlayer(other.getGameProfile());
            }
            if (other != clientPlayer && other.level() == level && mirror.getEntity(other.getId()) == null) {
                RemotePlayer remote = new RemotePlayer(mirror, other.getGameProfile());
                remote.setId(other.getId());
                mirror.addEntity(remote);
            }
            if (mirror.getEntity(other.getId()) instanceof Entity copy && copy != Minecraft.getInstance().player) {
                copy.setPos(other.getX(), other.getY(), other.getZ());
            }
        }
        // The game sends the player's changed inventory slots, and opens the client's copy of a menu the server opened.
        Inventory from = clientPlayer.getInventory(), to = Minecraft.getInstance().player.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            ItemStack stack = from.getItem(i);
            if (stack.getCount() != to.getItem(i).getCount() || !ItemStack.isSameItemSameComponents(stack, to.getItem(i))) {
                to.setItem(i, stack.copy());
            }
        }
        to.setSelectedSlot(from.getSelectedSlot());
        syncMenu();
        for (BlockPos pos : level.takeBlockUpdates()) {
            mirror.setBlock(pos, level.getBlockState(pos), 3);
            BlockEntity source = level.getBlockEntity(pos);
            BlockEntity copy = mirror.getBlockEntity(pos);
            if (source != null && copy != null && source.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
                copy.loadWithComponents(TagValueInput.create(
                        new ProblemReporter.ScopedCollector(copy.problemPath(), LOGGER),
                        server.registryAccess(), packet.tag()));
            }
        }
    }

    /** Opens the client's copy of a menu the server opened since the last look. */
    private void syncMenu() {
        if (clientPlayer.containerMenu != shownMenu) {
            shownMenu = clientPlayer.containerMenu;
            if (clientPlayer.openScreen() != null) {
                openMenuScreen(clientPlayer.openScreen());
            }
        }
    }

    /** Builds the client's menu from the opening data, sent through the menu type's codec, and opens its screen. */
    @SuppressWarnings("unchecked")
    private <D> void openMenuScreen(ServerPlayer.OpenScreen open) {
        ExtendedMenuType<?, D> type = (ExtendedMenuType<?, D>) open.menu().getType();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        type.getPacketCodec().encode(buf, (D) open.data());
        LocalPlayer local = Minecraft.getInstance().player;
        local.containerMenu = type.create(open.menu().containerId, local.getInventory(), type.getPacketCodec().decode(buf));
        Minecraft.getInstance().gui.setScreen(MenuScreens.create(type, local.containerMenu, local.getInventory(), open.title()));
    }

    /** Ticks until the condition holds, pausing a millisecond between ticks for the database thread; true if it did. */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            tick();
            LockSupport.parkNanos(1_000_000);
        }
        return condition.getAsBoolean();
    }

    /** Runs a typed command line (leading '/' optional) as the player; a parse error is told to the player. */
    public int command(ServerPlayer player, String line) {
        CommandSourceStack source = new CommandSourceStack(player);
        try {
            return commands.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /** Sends a payload as the player's client: through its serverbound codec, received on the next tick. */
    public void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().copy(payload, server.registryAccess());
        server.execute(() -> ServerPlayNetworking.receive(player, copy));
    }

    /** The player uses the item in a hand (right-click in the air). */
    public InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        // Makes no spectator or item cooldown check, which the game makes before calling use.
        return result != InteractionResult.PASS ? result
                : player.getItemInHand(hand).getItem().use(player.level(), player, hand);
    }

    /** The player right-clicks a block: the Fabric callback, then the block itself, then placing a held block item. */
    public InteractionResult useBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = player.level();
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (result == InteractionResult.PASS) {
            // Unlike the game's server, this skips the held item's useItemOn and the sneaking
            // check, and calls useWithoutItem for either hand, where the game does so only for the
            // main hand.
            result = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
        }
        ItemStack stack = player.getItemInHand(hand);
        // Only block items act here; the game calls useOn of any held item that is not on
        // cooldown.
        if (result == InteractionResult.PASS && stack.getItem() instanceof BlockItem item) {
            result = item.place(new BlockPlaceContext(player, hand, stack, hit));
        }
        return result;
    }

    /** The player breaks a block, unless a PlayerBlockBreakEvents.BEFORE listener forbids it. */
    public boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
            // Fabric also fires PlayerBlockBreakEvents.CANCELED when a BEFORE listener forbids the
            // break.
            return false;
        }
        state.getBlock().playerWillDestroy(level, pos, state, player);
        // No drops, no tool damage and no PlayerBlockBreakEvents.AFTER, which the game's break
        // gives after removing the block.
        return level.removeBlock(pos, false);
    }

    public void leave(ServerPlayer player) {
        if (player == clientPlayer) {
            Minecraft.getInstance().disconnect();
            clientPlayer = null;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        server.getPlayerList().remove(player);
        player.level().removePlayerImmediately(player);
    }

    /** Stops the server; players still online leave first, as the game disconnects them. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        List.copyOf(server.getPlayerList().getPlayers()).forEach(this::leave);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
