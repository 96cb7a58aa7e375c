// Stand-in for Minecraft's Mob: a living entity that can be a baby (the CCTV replay copies that flag).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean baby;

    protected Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * This stub keeps the flag; the game's Mob ignores setBaby.
     */
    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    @Override
    public boolean isBaby() {
        return baby;
    }
}
