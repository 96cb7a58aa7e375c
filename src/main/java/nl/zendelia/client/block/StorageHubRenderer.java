/*
 * Renders a storage hub's front display: a title, a chest count, a three-by-three grid of item
 * icons with compact counts, a fill gauge, and a fading flash on the block's top.
 * extractRenderState copies the block entity's display data into State, resolving item models and
 * count strings only when the camera is within 32 blocks. It also tracks each hub's remote-open
 * counter in a static map to time the flash. submit draws purely from State; the gauge and flash
 * appear at any distance, the text and items only when near.
 */
package nl.zendelia.client.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.storage.StorageHubBlock;
import nl.zendelia.storage.StorageHubBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The storage hub's display: up to nine items with counts, the chest count,
 * a fill gauge, and a short flash whenever the hub is opened remotely.
 */
public class StorageHubRenderer implements BlockEntityRenderer<StorageHubBlockEntity, StorageHubRenderer.State> {

    /**
     * Length of the flash; the pulse formula scales both its oscillation and its fade by this
     * value.
     */
    private static final long PULSE_MILLIS = 1_500;

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * Nine reusable item slots matching the grid; shown says how many hold data this frame.
         */
        final ItemStackRenderState[] items = new ItemStackRenderState[9];
        final String[] counts = new String[9];
        int shown;
        int chests;
        int fill;
        float pulse;
        boolean near;

        State() {
            for (int i = 0; i < items.length; i++) items[i] = new ItemStackRenderState();
        }
    }

    private static final ScreenText.Plane DISPLAY = new ScreenText.Plane(15f, 15f, 1f);

    /**
     * Keyed by hub position: index 0 is the last seen remote-open counter, index 1 is the time the
     * flash began; shared by all renderer instances.
     */
    private static final Map<BlockPos, long[]> PULSES = new HashMap<>();

    private final ItemModelResolver resolver;

    public StorageHubRenderer(BlockEntityRendererProvider.Context context) {
        this.resolver = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /** Abbreviates a count with a k or M suffix. */
    static String compact(long n) {
        // Examples: 999 stays "999", 1500 gives "1,5k", 2000 gives "2k", 250000 gives "250k";
        // from 999500 the count would round to "1000k", so it reads "1M".
        if (n < 1_000) return Long.toString(n);
        // 999499 gives 999.499, which trim rounds to "999k"; 999500 would round to 1000 and so
        // falls through to the M branch.
        if (n < 999_500) return trim(n / 1_000.0) + "k";
        return trim(n / 1_000_000.0) + "M";
    }

    /**
     * Values of 100 or more are rounded to a whole number; smaller ones get one decimal with a
     * German comma and a trailing ",0" dropped, so 99.96 formats as "100,0" and returns "100".
     */
    private static String trim(double v) {
        return v >= 100 ? Long.toString(Math.round(v))
                : String.format(Locale.GERMANY, "%.1f", v).replace(",0", "");
    }

    @Override
    public void extractRenderState(StorageHubBlockEntity be, State state, float partialTicks,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPos, crumbling);
        BlockState bs = be.getBlockState();
        state.facing = bs.hasProperty(StorageHubBlock.FACING) ? bs.getValue(StorageHubBlock.FACING) : Direction.NORTH;
        // 32 * 32 compares the squared camera distance against 32 blocks.
        state.near = cameraPos.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) < 32 * 32;

        var display = be.display();
        // Capped at nine because the State arrays hold nine slots.
        state.shown = Math.min(9, display.size());
        // Slots are only refreshed when near, since submit only draws them then; far away they
        // keep stale data.
        if (state.near) {
            for (int i = 0; i < state.shown; i++) {
                resolver.updateForTopItem(state.items[i], display.get(i).item(),
                        ItemDisplayContext.GUI, be.getLevel(), null, i);
                state.counts[i] = compact(display.get(i).count());
            }
        }
        state.chests = be.displayChests();
        state.fill = be.displayFill();

        // a change in the remote-open counter restarts the flash
        long now = System.currentTimeMillis();
        // The position is copied as immutable so the key cannot change later. A new entry stores
        // the current counter with start time 0, so a hub seen for the first time does not flash.
        long[] pulse = PULSES.computeIfAbsent(be.getBlockPos().immutable(), pos -> new long[]{be.remoteOpens(), 0});
        if (pulse[0] != be.remoteOpens()) {
            pulse[0] = be.remoteOpens();
            pulse[1] = now;
        }
        long age = now - pulse[1];
        // Three full sine cycles over 1500 ms, multiplied by a linear fade. At 125 ms the sine
        // peaks at 1 and the fade leaves 0.917.
        state.pulse = age < PULSE_MILLIS
                ? (float) (0.5 + 0.5 * Math.sin(age / (double) PULSE_MILLIS * Math.PI * 6)) * (1f - age / (float) PULSE_MILLIS)
                : 0f;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam) {
        pose.pushPose();
        ScreenText.face(pose, state.facing);

        if (state.near) {
            ScreenText.draw(pose, out, DISPLAY,
                    Component.translatableWithFallback("smartphone.hub.screen.title", "Opslag")
                            .withStyle(s -> s.withFont(ScreenText.UI)),
                    1.10f, 0.45f, 0.075f, 0xFFEBF5F5, false);
            Component kisten = Component.translatableWithFallback("smartphone.hub.screen.chests", "%s kisten", state.chests)
                    .withStyle(s -> s.withFont(ScreenText.UI));
            ScreenText.draw(pose, out, DISPLAY, kisten,
                    13.20f, 0.62f, 0.055f, 0xFF8CDCCD, true);
            for (int i = 0; i < state.shown; i++) {
                // Cells are 4.2 pixels apart across and 3.55 down; slot 4 is column 1, row 1, so x
                // 5.0, y 5.55.
                float x = 0.8f + (i % 3) * 4.2f;
                float y = 2.0f + (i / 3) * 3.55f;
                pose.pushPose();
                // Mirrors Plane.at for the cell centre x + 1.95, y + 1.2, but at depth 0.85 and
                // without the y flip used for text.
                pose.translate((15f - (x + 1.95f)) / 16f, (15f - (y + 1.2f)) / 16f, 0.85f / 16f);
                pose.rotate(Axis.YP.rotationDegrees(180));
                float s = 1.9f / 16f;
                // Shrinking z to 2% flattens the item model against the screen.
                pose.scale(s, s, s * 0.02f);
                state.items[i].submit(pose, out, ScreenText.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
                pose.popPose();
                Component n = ScreenText.ui(state.counts[i]);
                // Centres the count under its icon, 2.30 pixels below the cell top, using half its
                // width at size 0.05.
                ScreenText.draw(pose, out, DISPLAY, n, x + 1.95f - ScreenText.width(n) * 0.05f / 2f, y + 2.30f, 0.050f, 0xFFE6F0F0, false);
            }
        }

        // fill gauge
        float fillW = 12.4f * Math.max(0, Math.min(100, state.fill)) / 100f;
        // fill is clamped to 0..100 and mapped onto 12.4 pixels, so 50 gives a bar from 0.8 to
        // 7.0; widths of 0.05 or less, including fill 0, draw nothing.
        if (fillW > 0.05f) {
            ScreenText.rect(pose, out, DISPLAY, 0.8f, 12.9f, 0.8f + fillW, 13.45f, 0xFF2EE6C8);
        }

        if (state.pulse > 0.01f) {
            // flash on the top of the block
            pose.pushPose();
            // 1.01875 puts the square just above the block top, the -90 degree X rotation lays it
            // flat, and at 1/128 scale the 32-unit square spans a quarter block.
            pose.translate(0.375f, 1.01875f, 0.625f);
            pose.rotate(Axis.XP.rotationDegrees(-90));
            pose.scale(1f / 128f, 1f / 128f, 1f / 128f);
            // pulse maps to an alpha of 0..230 in the top byte; a pulse of 0.5 gives 115.
            int a = (int) (state.pulse * 230);
            out.submitTextBackground(pose, 0f, 0f, 32f, 32f, (a << 24) | 0xE8FFFB,
                    Font.DisplayMode.POLYGON_OFFSET, ScreenText.FULL_BRIGHT);
            pose.popPose();
        }
        pose.popPose();
    }
}
