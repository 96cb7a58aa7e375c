package nl.zendelia.client;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import nl.zendelia.ZendeLia;
import nl.zendelia.network.C2S;

import org.lwjgl.glfw.GLFW;

/** Keybinding for opening the smartphone. */
public final class PhoneKeys {

    private PhoneKeys() {
    }

    /** Category for the smartphone keybindings (Controls screen). */
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(ZendeLia.id("smartphone"));

    /**
     * P is the default key; players can rebind it on the Controls screen.
     */
    public static final KeyMapping OPEN = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.smartphone.open", GLFW.GLFW_KEY_P, CATEGORY));

    /**
     * Calling this only forces the class to load, which runs the static registration.
     */
    public static void register() {
        // Registering happens via the static field above.
    }

    public static void tick(Minecraft mc) {
        // The key is ignored while in walk mode.
        if (WalkMode.active()) {
            return;
        }
        // Drains every queued press this tick, so presses are not carried over.
        while (OPEN.consumeClick()) {
            // While in camera mode the key leaves it for the phone instead of asking the server to
            // open it.
            if (CameraMode.active()) {
                CameraMode.exitToPhone();
            } else if (mc.gui.screen() == null && mc.player != null
                    && ClientPlayNetworking.canSend(C2S.OpenRequest.ID)) {
                ClientPlayNetworking.send(C2S.OpenRequest.INSTANCE);
            }
        }
    }
}
