// Stand-in for Minecraft's Entity: id, UUID, position, rotation, pose and the state flags the mod reads.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private double x, y, z;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    private boolean removed;
    private Pose pose = Pose.STANDING;
    private boolean shiftKeyDown, sprinting, invisible;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** Called once per game tick by the level the entity is in. */
    public void tick() {
        tickCount++;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }

    /** Moving an entity to another level (teleports) swaps the level it belongs to. */
    protected void setLevel(Level level) { this.level = level; }

    public RandomSource getRandom() { return random; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Places the entity and turns it in one go, also setting the "previous" values so nothing interpolates. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    /**
     * Only the rotations; the game also copies the position into its previous-position fields.
     */
    public void setOldPosAndRot() {
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    /** Entities without a head turn report 0, as in the game; living entities override this. */
    public float getYHeadRot() { return 0.0F; }

    /**
     * Always 0 here; the game derives it from the entity's size and pose.
     */
    public float getEyeHeight() { return 0.0F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    /** The stand-in has no physics, falling or fire, so these keep nothing. */
    public void setDeltaMovement(Vec3 motion) {}
    public void resetFallDistance() {}
    public void clearFire() {}
    public void setNoGravity(boolean value) {}

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean value) { shiftKeyDown = value; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean value) { sprinting = value; }
    /** Nothing swims without liquid blocks. */
    public boolean isSwimming() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean value) { invisible = value; }

    public boolean isSpectator() { return false; }

    /** The stand-in has no vehicles to ride. */
    public boolean isPassenger() { return false; }

    /** The stand-in has no liquid blocks. */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }

    public boolean isRemoved() { return removed; }

    /** Marks the entity removed; its level stops returning it and forgets it on the next tick. */
    public void discard() { removed = true; }
}
