/*
 * Draws an ATM's screen text on its front face. extractRenderState copies facing, clock time,
 * player distance and a formatted balance into State, and while the player is near it also sends a
 * rate-limited balance request to the server. submit then draws only from State: the clock, the
 * labels, and either the balance or a welcome text.
 */
package nl.zendelia.client.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.block.AtmBlock;
import nl.zendelia.block.AtmBlockEntity;
import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.network.C2S;

import org.jspecify.annotations.Nullable;

/**
 * The ATM screen. Within six blocks of the player it shows the balance,
 * asking the server for it at most every eight seconds; further away it
 * shows a welcome text.
 */
public class AtmRenderer implements BlockEntityRenderer<AtmBlockEntity, AtmRenderer.State> {

    /**
     * Per-frame snapshot filled by extractRenderState and read by submit; amount is only set, and
     * only read, while near is true.
     */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        String amount;
        String time;
        boolean near;
    }

    /**
     * Pixel units: the top edge at 27 sits above the 16-pixel block top, so the text is drawn
     * higher than the base block, 3.4 pixels in from the face.
     */
    private static final ScreenText.Plane SCREEN = new ScreenText.Plane(14f, 27f, 3.4f);
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Static, so one request every eight seconds covers every ATM in view, not each one
     * separately.
     */
    private static long lastPeek;

    public AtmRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(AtmBlockEntity be, State state, float partialTicks,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPos, crumbling);
        BlockState bs = be.getBlockState();
        // Falls back to north when the state lacks the facing property, so face() always gets a
        // direction.
        state.facing = bs.hasProperty(AtmBlock.FACING) ? bs.getValue(AtmBlock.FACING) : Direction.NORTH;
        state.time = LocalTime.now().format(HM);
        LocalPlayer player = Minecraft.getInstance().player;
        // 36 is six squared: the squared distance to the block centre is compared, so no square
        // root is taken.
        state.near = player != null && player.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) < 36;
        if (state.near) {
            long now = System.currentTimeMillis();
            // Because lastPeek starts at zero, the first near frame always sends; after that, a
            // request goes out only once more than 8000 ms have passed.
            if (now - lastPeek > 8_000) {
                lastPeek = now;
                ClientPlayNetworking.send(new C2S.AtmPeek(be.getBlockPos()));
            }
            // German grouping uses dots, so a balance of 1234567 reads 1.234.567; until a balance
            // is known, dots are shown.
            state.amount = ClientPhoneState.balanceKnown
                    ? String.format(Locale.GERMANY, "%,d", ClientPhoneState.balance) : "···";
        }
    }

    private static Component tr(String key, String fallback) {
        return Component.translatableWithFallback(key, fallback).withStyle(s -> s.withFont(ScreenText.UI));
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam) {
        pose.pushPose();
        ScreenText.face(pose, state.facing);

        // Right-aligned, so the clock's right edge stays at x 11.4 whatever its width.
        ScreenText.draw(pose, out, SCREEN, ScreenText.ui(state.time),
                11.4f, 0.55f, 0.075f, 0xFFBFC8DC, true);

        ScreenText.draw(pose, out, SCREEN, tr("smartphone.atm.screen.balance", "Saldo"),
                1.2f, 2.5f, 0.060f, 0xFFDCE4FF, false);
        Component deposit = tr("smartphone.atm.screen.deposit", "Storten");
        Component withdraw = tr("smartphone.atm.screen.withdraw", "Opnemen");
        // Centres each label on x 3.25 or 8.75 by subtracting half its scaled width: a 30-unit
        // label at size 0.065 starts at 2.275.
        ScreenText.draw(pose, out, SCREEN, deposit,
                3.25f - ScreenText.width(deposit) * 0.065f / 2f, 6.85f, 0.065f, 0xFF141E3C, false);
        ScreenText.draw(pose, out, SCREEN, withdraw,
                8.75f - ScreenText.width(withdraw) * 0.065f / 2f, 6.85f, 0.065f, 0xFFFFFFFF, false);

        Component amount = state.near
                ? ScreenText.ui(state.amount)
                : Component.translatableWithFallback("smartphone.atm.screen.welcome", "Welkom")
                        .withStyle(s -> s.withFont(ScreenText.UI));
        ScreenText.draw(pose, out, SCREEN, amount, 2.6f, 3.75f,
                state.near ? 0.160f : 0.130f, 0xFFFFFFFF, false);
        pose.popPose();
    }

    /**
     * Returning true keeps the screen drawn when the block's own bounds are out of view.
     */
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }
}
