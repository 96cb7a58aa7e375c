/*
 * Wires up the client side at startup: loads the config, registers networking, models and
 * keybinds, attaches menu screens and block entity renderers, adds four HUD layers after the
 * existing ones, and installs one end-of-tick callback that advances each per-tick system in a
 * fixed order.
 */
package nl.zendelia.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.block.AtmRenderer;
import nl.zendelia.client.block.StorageHubRenderer;
import nl.zendelia.client.cctv.CctvCameraRenderer;
import nl.zendelia.client.cctv.CctvMp4;
import nl.zendelia.client.cctv.CctvReplay;
import nl.zendelia.client.cctv.CctvView;
import nl.zendelia.client.hud.Notifications;
import nl.zendelia.client.item.PhoneScreenModel;
import nl.zendelia.client.screen.AtmScreen;
import nl.zendelia.client.screen.StorageScreen;
import nl.zendelia.registry.ModBlockEntities;
import nl.zendelia.registry.ModMenus;

public final class SmartphoneClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientConfig.load();
        ClientNetworking.register();
        PhoneScreenModel.register();
        VideoRecorder.init();
        // The method body is empty; calling it forces PhoneKeys to load, which runs its static
        // initializers and so registers the key mapping during startup.
        PhoneKeys.register();

        MenuScreens.register(ModMenus.ATM, AtmScreen::new);
        MenuScreens.register(ModMenus.STORAGE, StorageScreen::new);

        BlockEntityRenderers.register(ModBlockEntities.CCTV_CAMERA, CctvCameraRenderer::new);
        BlockEntityRenderers.register(ModBlockEntities.ATM, AtmRenderer::new);
        BlockEntityRenderers.register(ModBlockEntities.STORAGE_HUB, StorageHubRenderer::new);

        // addLast places each layer after those already registered, so the flash overlay, added
        // last, draws over notifications and the camera HUD.
        HudElementRegistry.addLast(CameraMode.HUD_ID, CameraMode::render);
        HudElementRegistry.addLast(Notifications.HUD_ID, Notifications::render);
        HudElementRegistry.addLast(ZendeLia.id("walk_mode"), WalkMode::render);
        HudElementRegistry.addLast(ZendeLia.id("flash"), PhoneWorld::render);

        // Runs at the end of every client tick; ClockState.tick here is what ends a running
        // countdown, so the timer notification can lag expiry by up to one tick.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            CameraCapture.tick(mc);
            CameraMode.tick(mc);
            PhoneWorld.tick(mc);
            WalkMode.tick(mc);
            PhoneKeys.tick(mc);
            ClockState.tick();
            CctvView.tick(mc);
            CctvReplay.tick();
            CctvMp4.tick(mc);
        });
    }
}
