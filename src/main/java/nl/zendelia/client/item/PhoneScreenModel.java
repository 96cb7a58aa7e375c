package nl.zendelia.client.item;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperties;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.PhoneWorld;

import org.jspecify.annotations.Nullable;

/**
 * The smartphone item's screen: a condition its item model can test to draw the screen lit while
 * the player holding it is using the phone, and dark otherwise.
 */
public final class PhoneScreenModel {
    /** The condition's id, as the item model names it in {@code "property"}. */
    public static final Identifier SCREEN_ON = ZendeLia.id("screen_on");

    private PhoneScreenModel() {}

    /** Makes the condition known to the item model loader; runs before the models load. */
    public static void register() {
        // The id must be in the mapper before any model naming it is parsed.
        ConditionalItemModelProperties.ID_MAPPER.put(SCREEN_ON, ScreenOn.MAP_CODEC);
    }

    /**
     * True while the entity holding the phone has it out on its screen or camera: the same state
     * that poses its arms, so the lit screen and the raised phone always go together.
     */
    public record ScreenOn() implements ConditionalItemModelProperty {
        /**
         * The condition has no fields, so the model names only the property id.
         */
        public static final MapCodec<ScreenOn> MAP_CODEC = MapCodec.unit(new ScreenOn());

        @Override
        public boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity,
                           int seed, ItemDisplayContext context) {
            // The hotbar and inventory show the phone put away, even while its owner uses it.
            return context != ItemDisplayContext.GUI && entity != null && PhoneWorld.poseFor(entity) != null;
        }

        @Override
        public MapCodec<ScreenOn> type() {
            // The type is the codec registered under SCREEN_ON.
            return MAP_CODEC;
        }
    }
}
