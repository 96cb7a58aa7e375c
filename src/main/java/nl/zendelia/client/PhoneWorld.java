package nl.zendelia.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.network.C2S;
import nl.zendelia.registry.ModItems;
import nl.zendelia.registry.ModSounds;

/**
 * Client side of the phone's world presence: tells the server which pose to show, and turns
 * incoming flash pulses into a camera flash.
 */
public final class PhoneWorld {

    private PhoneWorld() {
    }

    /** Which pose an entity is currently in, stored under {@link #POSE} in the render state. */
    public record Pose(int use, HumanoidArm arm) {
    }

    public static final RenderStateDataKey<Pose> POSE =
            RenderStateDataKey.create(() -> "smartphone:phone_pose");

    /**
     * -1 matches no pose, so the first valid tick always sends.
     */
    private static int sent = -1;
    private static long flashAt;
    private static float flashStrength;

    /** Which pose this client currently has (0=idle, 1=screen, 2=camera). */
    public static int localUse(Minecraft mc) {
        if (CameraMode.active()) {
            // Camera mode wins over the screen pose.
            return 2;
        }
        if (mc.gui.screen() instanceof PhoneScreen || WalkMode.active()) {
            return 1;
        }
        return 0;
    }

    /** Sends the pose to the server when it changes. */
    public static void tick(Minecraft mc) {
        if (mc.player == null || !ClientPlayNetworking.canSend(C2S.PhoneUse.ID)) {
            // Resets so the pose is sent again once the channel becomes available.
            sent = -1;
            return;
        }
        int now = localUse(mc);
        // Sends only on change, not on every tick.
        if (now != sent) {
            sent = now;
            ClientPlayNetworking.send(new C2S.PhoneUse(now));
        }
    }

    /** The pose an entity should be rendered in, or {@code null}; reads the tracked state. */
    public static Pose poseFor(LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        // The local player's pose is worked out directly rather than from the server's tracked
        // copy.
        int use = player == mc.player
                ? localUse(mc)
                : ClientPhoneState.phoneUse.getOrDefault(player.getId(), 0);
        if (use == 0) {
            return null;
        }
        HumanoidArm arm;
        if (player.getMainHandItem().is(ModItems.SMARTPHONE)) {
            arm = player.getMainArm();
        } else if (player.getOffhandItem().is(ModItems.SMARTPHONE)) {
            // A phone in the offhand is held on the side opposite the main arm.
            arm = player.getMainArm().getOpposite();
        } else {
            // No phone in either hand means no special pose, even if a pose is reported.
            return null;
        }
        return new Pose(use, arm);
    }

    /** Camera flash at the photographing player (damped by distance and angle). */
    public static void flash(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // The flash needs the photographing player to be loaded on this client.
        if (mc.level == null || mc.player == null
                || !(mc.level.getEntity(entityId) instanceof Player other)) {
            return;
        }
        // Half a block in front of their eyes, slightly lower: where the phone is held.
        Vec3 eye = other.getEyePosition();
        // 0.5 along the view and 0.1 down places the effect at the held phone.
        Vec3 at = eye.add(other.getLookAngle().scale(0.5)).add(0, -0.1, 0);

        // Glow and shutter sound at the phone.
        mc.level.addParticle(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                at.x, at.y, at.z, 0, 0, 0);
        // Sound and particle play for every observer, before the distance and angle checks.
        mc.level.playLocalSound(at.x, at.y, at.z, ModSounds.SHUTTER, SoundSource.PLAYERS,
                0.7f, 1.0f, false);

        Vec3 toThem = at.subtract(mc.player.getEyePosition());
        double dist = toThem.length();
        // Beyond 24 blocks there is no overlay; under 0.01 the direction cannot be normalised.
        if (dist > 24 || dist < 0.01) {
            return;
        }
        double facing = mc.player.getLookAngle().dot(toThem.normalize());
        // facing is the cosine between view and flash; below 0.3 the flash is mostly out of view.
        if (facing < 0.3) {
            return;
        }
        // The screen overlay only shows when looking towards the flash.
        flashStrength = (float) ((1.0 - dist / 24.0) * Math.min(1.0, (facing - 0.3) / 0.5));
        flashAt = System.currentTimeMillis();
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        long age = System.currentTimeMillis() - flashAt;
        if (age > 400L || flashStrength <= 0) {
            return;
        }
        // Alpha fades linearly over 400 ms from 235 * strength.
        int a = (int) (235 * flashStrength * (1 - age / 400f));
        if (a > 0) {
            // Alpha goes in the top byte of the ARGB colour for a white fill.
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | 0xFFFFFF);
        }
    }
}
