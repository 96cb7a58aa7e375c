package nl.zendelia.client.cctv;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.ZendeLia;
import nl.zendelia.cctv.CctvCameraBlockEntity;
import nl.zendelia.client.hud.Notifications;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/**
 * Client side of the CCTV fullscreen view: a {@link Marker} as camera entity
 * (real {@code camera.*} position/rotation interpolation for free), with the
 * HUD hidden while active.
 */
public final class CctvView {
    private CctvView() {}

    private static BlockPos pos;
    private static String name = "";
    private static boolean control;
    private static Marker eye;
    private static boolean oldHideGui;
    private static float zoom = 1F;
    private static float yaw;
    private static float pitch;
    private static long started;
    private static boolean ending;

    public static boolean active() {
        // A null pos means no view; end and reset clear it first.
        return pos != null;
    }

    public static BlockPos pos() {
        return pos;
    }
    public static String name() {
        return name;
    }
    public static boolean canControl() {
        return control;
    }
    /**
     * Set again on every start packet, including re-sends for the same view.
     */
    public static long started() {
        return started;
    }
    /** Magnification factor; 1 = normal view. */
    public static float zoom() {
        return zoom;
    }
    public static void zoom(float z) {
        // Zoom is limited to 1..6; fovFactor then ranges from 1 down to 1/6.
        zoom = Mth.clamp(z, 1F, 6F);
    }
    /** FOV multiplier (higher zoom ⇒ narrower FOV). */
    public static float fovFactor() {
        return active() ? 1F / zoom : 1F;
    }

    /** Current camera angle. */
    public static float yaw() {
        return yaw;
    }
    public static float pitch() {
        return pitch;
    }

    private enum Pending { NONE, REPLAY, CLIP }

    private static Pending pending = Pending.NONE;
    private static Path pendingClip;

    /** Last steer time; the block entity counts as client-steered for 600 ms after it. */
    private static long steeredAt;
    /** Throttle for outgoing rotation packets. */
    private static long lastSent;
    /**
     * NaN never equals any float, so the first flush always sends.
     */
    private static float sentYaw = Float.NaN, sentPitch = Float.NaN;

    static {
        // Lets the block entity ignore server angles for the camera being steered here, until 600
        // ms after the last local steer, so server echoes don't make the view jump back.
        CctvCameraBlockEntity.clientSteering =
                p -> p.equals(pos) && System.currentTimeMillis() - steeredAt < 600;
    }

    /** Pull the buffered recording from the block; it opens in a replay. */
    public static void requestReplay() {
        if (!active()) return;
        // Only one request is tracked; a second request replaces the first, and the reply is
        // handled per the latest one.
        pending = Pending.REPLAY;
        ClientPlayNetworking.send(C2S.CctvReplayRequest.INSTANCE);
    }

    /** Save a clip: from the current replay, or from the block (live). */
    public static void requestClip() {
        if (!active()) return;
        if (CctvReplay.active()) {
            saveClip(CctvReplay.recording());
        } else {
            pending = Pending.CLIP;
            ClientPlayNetworking.send(C2S.CctvReplayRequest.INSTANCE);
        }
    }

    /** Open a previously saved clip as a replay. */
    public static void openClip(CctvClips.Clip clip) {
        // Consumed by start() once the server confirms the view, which then opens the clip as a
        // replay.
        pendingClip = clip.file();
        ClientPlayNetworking.send(new C2S.CctvView(clip.dimension(), clip.pos()));
    }

    private static void saveClip(CctvReplay.Recording rec) {
        Minecraft mc = Minecraft.getInstance();
        try {
            Path file = CctvClips.save(name, mc.level.dimension().identifier().toString(), rec);
            Notifications.post("cctv", Component.translatable("smartphone.app.cctv"),
                    Component.translatable("smartphone.cctv.clip_saved", file.getFileName().toString()), false);
        } catch (IOException e) {
            ZendeLia.LOGGER.error("Could not save CCTV clip", e);
        }
    }

    /** Server sent back the buffered recording: start the replay or save the clip. */
    public static void onRecording(S2C.CctvRecording packet) {
        // Pending is cleared before the checks so a stale or unmatched reply can't be used later.
        Pending what = pending;
        pending = Pending.NONE;
        if (!active() || !packet.pos().equals(pos) || what == Pending.NONE) return;
        try {
            CctvReplay.Recording rec = CctvReplay.decode(packet.pos(), packet.data());
            if (what == Pending.CLIP) saveClip(rec);
            else CctvReplay.start(rec);
        } catch (IOException | RuntimeException e) {
            ZendeLia.LOGGER.error("Could not read CCTV recording", e);
        }
    }

    /** Switch to the view; re-sending this packet just updates position/rights. */
    public static void start(S2C.CctvViewStart packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return; // world changed under us
        boolean wasActive = active();
        pos = packet.pos();
        name = packet.name();
        control = packet.canControl();
        started = System.currentTimeMillis();
        // Every start, including a re-send, resets zoom.
        zoom = 1F;

        // A new marker is made when the world changed, since the old one belongs to the previous
        // level.
        if (eye == null || eye.level() != mc.level) eye = new Marker(EntityTypes.MARKER, mc.level);
        // HUD state is remembered only on the first start, so re-sends don't record the already
        // hidden HUD.
        if (!wasActive) oldHideGui = mc.gui.hud.isHidden();
        if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        // Snap sets old and new position alike so the first frame has no interpolation from a
        // stale place.
        update(true);
        mc.setCameraEntity(eye);
        if (!(mc.gui.screen() instanceof CctvScreen)) mc.gui.setScreen(new CctvScreen());
        // Any replay is left here; a pending clip below starts a new one after this.
        CctvReplay.stop(); // fresh live view: leave any replay mode
        if (pendingClip != null) {
            Path clip = pendingClip;
            pendingClip = null;
            try {
                CctvReplay.start(CctvReplay.decode(pos, CctvClips.readData(clip)));
            } catch (IOException | RuntimeException e) {
                ZendeLia.LOGGER.error("Could not open CCTV clip {}", clip, e);
            }
        }
    }

    /**
     * End the view and restore gameplay (player camera, HUD, current screen).
     * {@code reason} shows a notification.
     *
     * @param toServer     echo a stop packet so the server ends its view state too
     * @param backToPhone  reopen the smartphone on the normal path
     */
    public static void end(boolean toServer, boolean backToPhone, Component reason) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        CctvReplay.stop();
        pending = Pending.NONE;
        // Cleared before screen changes so removed() sees the view inactive and doesn't end it a
        // second time.
        pos = null;
        ending = true;
        try {
            if (mc.player != null) mc.setCameraEntity(mc.player);
            if (mc.gui.hud.isHidden() != oldHideGui) mc.gui.hud.toggle();
            if (mc.gui.screen() instanceof CctvScreen) mc.gui.setScreen(null);
        } finally {
            ending = false;
        }
        if (toServer) ClientPlayNetworking.send(C2S.CctvStop.INSTANCE);
        if (backToPhone) ClientPlayNetworking.send(C2S.OpenRequest.INSTANCE);
        if (reason != null) {
            Notifications.post("cctv", Component.translatable("smartphone.app.cctv"), reason, false);
        }
    }

    static boolean ending() {
        return ending;
    }

    /** Disconnect: drop everything without touching the (dying) player/world; the HUD comes back. */
    public static void reset() {
        Minecraft mc = Minecraft.getInstance();
        if (active() && mc.gui.hud.isHidden() != oldHideGui) mc.gui.hud.toggle();
        CctvReplay.stop();
        pos = null;
        eye = null;
        pending = Pending.NONE;
        pendingClip = null;
    }

    /** Client tick: drop the view when the world is gone, keep the camera attached. */
    public static void tick(Minecraft mc) {
        if (!active()) return;
        if (mc.level == null || mc.player == null) {
            reset();
            return;
        }
        // Reattaches the camera if something else switched it away.
        if (mc.getCameraEntity() != eye) mc.setCameraEntity(eye);
        update(false);
    }

    private static void update(boolean snap) {
        Minecraft mc = Minecraft.getInstance();
        // Track the angle stored in the block entity; keep the last known angle
        // while it isn't available.
        if (mc.level != null && mc.level.getBlockEntity(pos) instanceof CctvCameraBlockEntity cam) {
            yaw = cam.yaw();
            pitch = cam.pitch();
        }
        Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
        // Eye sits 0.42 blocks out from the block centre along the view direction.
        Vec3 at = Vec3.atCenterOf(pos).add(dir.scale(0.42));
        // Without snap, old position is stored first so the game interpolates between ticks; with
        // snap both match.
        if (!snap) eye.setOldPosAndRot();
        eye.setPos(at.x, at.y, at.z);
        eye.setYRot(yaw);
        eye.setXRot(pitch);
        if (snap) eye.setOldPosAndRot();
    }

    /**
     * Locally rotates the camera for instant feedback; {@link #flushSteer}
     * sends the angle to the server. Does nothing without steering rights.
     */
    public static void steer(float dYaw, float dPitch) {
        Minecraft mc = Minecraft.getInstance();
        if (!control || mc.level == null
                || !(mc.level.getBlockEntity(pos) instanceof CctvCameraBlockEntity cam)) return;
        cam.setViewClient(cam.yaw() + dYaw, cam.pitch() + dPitch);
        steeredAt = System.currentTimeMillis();
        if (eye != null) {
            yaw = cam.yaw();
            pitch = cam.pitch();
            eye.setYRot(yaw);
            eye.setXRot(pitch);
            // Old rotation set too, so steering shows at once without interpolation lag.
            eye.yRotO = yaw;
            eye.xRotO = pitch;
        }
    }

    /** Send the current angle at most every 100 ms; {@code force} skips the throttle. */
    public static void flushSteer(boolean force) {
        Minecraft mc = Minecraft.getInstance();
        if (!control || mc.level == null
                || !(mc.level.getBlockEntity(pos) instanceof CctvCameraBlockEntity cam)) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastSent < 100) return; // throttle to 10×/s
        // Skipped when the angle is unchanged since the last send, even with force.
        if (cam.yaw() == sentYaw && cam.pitch() == sentPitch) return; // same angle already sent
        lastSent = now;
        sentYaw = cam.yaw();
        sentPitch = cam.pitch();
        ClientPlayNetworking.send(new C2S.CctvRotate(cam.yaw(), cam.pitch()));
    }
}
