/*
 * Mod entry point: when the loader calls onInitialize, it loads the config, registers game
 * content, network payloads and services, then hooks server lifecycle, player connection, tick and
 * command events. The phone server starts while the server is starting, backed by a database file
 * in the world folder, and stops once the server has stopped. Economy and backup services start
 * only after the server has fully started. Each tick begins with Perf.tick, and at the end GPS and
 * economy run inside Perf.timed wrappers while backup runs untimed.
 */
package nl.zendelia;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.LevelResource;

import nl.zendelia.cctv.CctvService;
import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.ModNetworking;
import nl.zendelia.parkour.ParkourCommands;
import nl.zendelia.parkour.ParkourService;
import nl.zendelia.registry.ModBlockEntities;
import nl.zendelia.registry.ModBlocks;
import nl.zendelia.registry.ModItems;
import nl.zendelia.registry.ModMenus;
import nl.zendelia.registry.ModSounds;
import nl.zendelia.server.AdminCommands;
import nl.zendelia.server.BackupService;
import nl.zendelia.server.EconomyService;
import nl.zendelia.server.GpsService;
import nl.zendelia.server.Perf;
import nl.zendelia.server.PhoneDatabase;
import nl.zendelia.server.PhoneServer;
import nl.zendelia.server.PhoneUseService;
import nl.zendelia.storage.StorageService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZendeLia implements ModInitializer {
    public static final String MOD_ID = "smartphone";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Builds an identifier in the "smartphone" namespace, so id("atm") gives smartphone:atm.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // The config is loaded before any registration below, so every register and init call
        // already sees its values.
        SmartphoneConfig.load();

        ModSounds.register();
        ModItems.register();
        ModBlocks.register();
        ModBlockEntities.register();
        ModMenus.register();
        // Payload types are registered before the server receivers that handle them.
        ModNetworking.registerPayloadTypes();
        ModNetworking.registerServerReceivers();
        StorageService.register();
        ParkourService.register();
        CctvService.register();

        PhoneUseService.init();

        // ---- server lifecycle ----
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // The database lives in a "smartphone" folder under the world root, for example
            // <world>/smartphone/smartphone.db, so each world keeps its own data.
            Path dir = server.getWorldPath(LevelResource.ROOT).resolve(MOD_ID);
            PhoneServer.start(server, PhoneDatabase.open(dir.resolve("smartphone.db")));
        });
        // Runs after SERVER_STARTING, so the phone server is already up when economy and backup
        // start.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            EconomyService.start();
            BackupService.start();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PhoneServer.stop());

        // Each join and disconnect is passed to PhoneServer with the connection's player.
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> PhoneServer.onJoin(h.getPlayer()));
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> PhoneServer.onLeave(h.getPlayer()));

        // ---- periodic services ----
        ServerTickEvents.START_SERVER_TICK.register(s -> Perf.tick());
        // Perf.timed wraps the tick under a label, and the method reference to its accept fits the
        // wrapper to the end-of-tick callback.
        ServerTickEvents.END_SERVER_TICK.register(Perf.timed("gps", GpsService::tick)::accept);
        ServerTickEvents.END_SERVER_TICK.register(Perf.timed("economy", EconomyService::tick)::accept);
        // Backup ticks are not wrapped in Perf.timed, so they get no timing label.
        ServerTickEvents.END_SERVER_TICK.register(BackupService::tick);

        // ---- commands ----
        CommandRegistrationCallback.EVENT.register((dispatcher, ctx, sel) -> {
            AdminCommands.register(dispatcher);
            ParkourCommands.register(dispatcher);
        });

        LOGGER.info("Smartphone initialised");
    }
}
