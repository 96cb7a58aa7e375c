// Stand-in for Minecraft's LivingEntity: equipment, body/head rotation and arm swings.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;

import nl.zendelia.mixin.LivingEntityAccessor;

/** Implements the mod's accessor mixin, as the Mixin transformer makes the game class do. */
public abstract class LivingEntity extends Entity implements LivingEntityAccessor {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** Replaced by a new object on every swing, so observers can tell swings apart by identity. */
    private SwingState swingState = new SwingState(null);

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        swingState.tick();
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /** Nothing gives status effects in the stand-in. */
    public boolean hasEffect(Holder<MobEffect> effect) {
        return false;
    }

    public boolean isBaby() {
        return false;
    }

    public boolean isSleeping() {
        return getPose() == Pose.SLEEPING;
    }

    public boolean isFallFlying() {
        return getPose() == Pose.FALL_FLYING;
    }

    /** Starts a new arm swing with the given hand. */
    public void swing(InteractionHand hand) {
        swingState = new SwingState(hand);
    }

    /** The client's form: the animation only changes how the swing is drawn. */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        // The updateSelf flag is ignored here; in the game it decides whether the swinging player
        // is also sent the swing.
        swing(hand);
    }

    /** The swing in progress, or null when the arm is at rest. */
    public SwingState getCurrentSwing() {
        return swingState.hand == null ? null : swingState;
    }

    @Override
    public SwingState smartphone$swingState() {
        return swingState;
    }

    /** One arm swing: which hand and how far along it is. */
    public static class SwingState {
        /**
         * Every swing lasts six ticks here; in the game, haste and mining fatigue change a swing's
         * length.
         */
        private static final int DURATION = 6;
        private InteractionHand hand;
        private int time;

        SwingState(InteractionHand hand) {
            this.hand = hand;
        }

        /** Advances the swing by one tick; a finished swing leaves the arm at rest. */
        public void tick() {
            if (hand != null && ++time >= DURATION) {
                hand = null;
                time = 0;
            }
        }
    }
}
