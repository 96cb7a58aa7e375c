/*
 * Block entity for a CCTV camera that stores its yaw, pitch, name, owner and viewer count.
 * Server-side setters clamp values to the mount's range and call sync, which marks the block
 * entity as changed and sends a block update. The update tag is the custom saved data, so clients
 * load the same fields through loadAdditional. While the local player steers a camera,
 * setViewClient moves it at once, and clientSteering makes loadAdditional skip the yaw and pitch
 * in incoming packets. Pitch limits depend on whether the camera hangs on a ceiling, floor or
 * wall, and wall cameras also have a limited yaw.
 */
package nl.zendelia.cctv;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.zendelia.registry.ModBlockEntities;

/**
 * Holds a camera's orientation, name, owner and viewer count. The yaw/pitch
 * are synced to clients through block-entity updates and persist, so a camera
 * faces where it was left.
 */
public class CctvCameraBlockEntity extends BlockEntity {
    /**
     * Yaw in degrees, kept wrapped to -180..180 by clampYaw.
     */
    private float yaw;
    /**
     * Pitch in degrees, where positive looks down; setters clamp it to minPitch..maxPitch.
     */
    private float pitch;
    /**
     * An empty name means unnamed, and displayName then shows coordinates, such as "Camera 10, 64,
     * -3".
     */
    private String name = "";
    /**
     * Null until setOwner is called; it is saved only when set.
     */
    private UUID owner;
    private int viewers;

    public CctvCameraBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CCTV_CAMERA, pos, state);
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public String name() {
        return name;
    }

    public String displayName() {
        return name.isBlank()
                ? "Camera " + worldPosition.getX() + ", " + worldPosition.getY() + ", " + worldPosition.getZ()
                : name;
    }

    public UUID owner() {
        return owner;
    }

    public int viewers() {
        return viewers;
    }

    /**
     * Falls back to WALL, and facing falls back to NORTH, when the block state lacks the property.
     */
    private AttachFace face() {
        BlockState s = getBlockState();
        return s.hasProperty(CctvCameraBlock.FACE) ? s.getValue(CctvCameraBlock.FACE) : AttachFace.WALL;
    }

    private Direction facing() {
        BlockState s = getBlockState();
        return s.hasProperty(CctvCameraBlock.FACING) ? s.getValue(CctvCameraBlock.FACING) : Direction.NORTH;
    }

    /**
     * Ceiling cameras range from 5 to 89, so they always tilt down; floor cameras from -60 to 35;
     * wall cameras from -40 to 75.
     */
    public float minPitch() {
        return switch (face()) {
            case CEILING -> 5;
            case FLOOR -> -60;
            default -> -40;
        };
    }

    public float maxPitch() {
        return switch (face()) {
            case CEILING -> 89;
            case FLOOR -> 35;
            default -> 75;
        };
    }

    /** Wall cameras sweep only 160° around their facing; floor/ceiling free. */
    public float clampYaw(float y) {
        // Worked example for a wall camera facing north (base 180): an input of -90 gives d =
        // wrap(-270) = 90, which clamps to 80, and the result is wrap(260) = -100.
        y = Mth.wrapDegrees(y);
        if (face() != AttachFace.WALL) return y;
        float base = facing().toYRot();
        float d = Mth.wrapDegrees(y - base);
        return Mth.wrapDegrees(base + Mth.clamp(d, -80, 80));
    }

    /** Sets the view within the mount's range; syncs only on a real change. */
    public void setView(float newYaw, float newPitch) {
        float y = clampYaw(newYaw);
        float p = Mth.clamp(newPitch, minPitch(), maxPitch());
        // The wrapped difference treats 179.999 and -180 as equal, so small or wrap-around changes
        // send no packet.
        if (Math.abs(Mth.wrapDegrees(y - yaw)) < 0.01F && Math.abs(p - pitch) < 0.01F) return;
        yaw = y;
        pitch = p;
        sync();
    }

    public void setName(String n) {
        // Null becomes empty, then the name is stripped and cut to 24 characters before clients
        // are updated.
        name = n == null ? "" : n.strip();
        if (name.length() > 24) name = name.substring(0, 24);
        sync();
    }

    public void setOwner(UUID owner) {
        // Only marks the block entity as changed, so clients learn of the new owner with the next
        // sync.
        this.owner = owner;
        setChanged();
    }

    public void setViewers(int v) {
        // An unchanged count returns early and sends no update.
        if (v == viewers) return;
        viewers = v;
        sync();
    }

    /** Initial orientation: wall cameras look out of the wall, others face back toward the given yaw. */
    public void initFrom(float playerYaw) {
        // Sets yaw and pitch directly, without clamping or a client sync. A player yaw of 90 gives
        // a ceiling or floor camera a yaw of wrap(270) = -90, facing back toward the player.
        switch (face()) {
            case CEILING -> {
                yaw = Mth.wrapDegrees(playerYaw + 180F);
                pitch = 40;
            }
            case FLOOR -> {
                yaw = Mth.wrapDegrees(playerYaw + 180F);
                pitch = 0;
            }
            case WALL -> {
                yaw = facing().toYRot();
                pitch = 20;
            }
        }
        setChanged();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 3 updates neighbours and sends the change to clients, which then receive the
            // packet from getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Answers "is this position one the local viewer is steering?". Installed
     * by the client; for such cameras the yaw/pitch carried by update packets
     * are ignored.
     */
    public static Predicate<BlockPos> clientSteering = p -> false;

    /** Local steer while a viewer holds this camera: immediate, unsynced. */
    public void setViewClient(float y, float p) {
        // Neither saved nor synced; the next update packet overwrites it unless clientSteering
        // reports this position.
        yaw = clampYaw(y);
        pitch = Mth.clamp(p, minPitch(), maxPitch());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putFloat("Yaw", yaw);
        output.putFloat("Pitch", pitch);
        output.putString("CamName", name);
        output.putInt("Viewers", viewers);
        // Written only when set; on load, a missing Owner reads back as null.
        if (owner != null) output.store("Owner", UUIDUtil.CODEC, owner);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Keep the local orientation of a camera the local viewer is steering.
        if (level == null || !level.isClientSide() || !clientSteering.test(worldPosition)) {
            yaw = input.getFloatOr("Yaw", 0F);
            pitch = input.getFloatOr("Pitch", 0F);
        }
        name = input.getStringOr("CamName", "");
        viewers = input.getIntOr("Viewers", 0);
        owner = input.read("Owner", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives exactly the fields from saveAdditional, including viewers and owner.
        return saveCustomOnly(registries);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Only the server tells CctvService that the camera is gone.
        if (level instanceof ServerLevel serverLevel) {
            CctvService.cameraRemoved(serverLevel, pos);
        }
    }
}
