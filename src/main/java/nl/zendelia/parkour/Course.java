package nl.zendelia.parkour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** A parkour course: a start, ordered checkpoints and a finish, in one dimension.
 *  All marker coordinates are block positions. */
public final class Course {

    /** One block marker with a facing yaw in degrees. */
    public static final class Marker {
        public int x;
        public int y;
        public int z;
        public float yaw;

        /**
         * No-argument constructor leaves the coordinates at zero and the yaw at 0 degrees.
         */
        public Marker() {}

        public Marker(BlockPos pos, float yaw) {
            this.x = pos.getX();
            this.y = pos.getY();
            this.z = pos.getZ();
            this.yaw = yaw;
        }

        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }

        public long packed() {
            // Packs the position into one long, handy as a map key or for quick equality checks on
            // marker blocks.
            return BlockPos.asLong(x, y, z);
        }
    }

    public String name;
    public String display;
    public String dimension = "minecraft:overworld";
    public Marker start;
    public List<Marker> checkpoints = new ArrayList<>();
    public Marker finish;
    /** Fall-back respawn/reset height. null = derived (lowest core marker y, minus 3). */
    public Integer resetY;
    public boolean waterReset = true;
    /** Optional hologram for the course. */
    public String hologram;
    /** Dimension of the hologram. */
    public String hologramDim;

    /** Course reward: items and money. */
    public List<String> rewardItems = new ArrayList<>();
    public long rewardMoney;

    /** Protection box {@code {minX, minY, minZ, maxX, maxY, maxZ}}, or null when unprotected. */
    public int[] protect;

    public boolean inProtected(BlockPos p) {
        final int[] b = protect;
        // Both bounds are inclusive on every axis, so a box of {0,0,0,0,0,0} still covers the
        // single block at the origin.
        return b != null && p.getX() >= b[0] && p.getY() >= b[1] && p.getZ() >= b[2]
                && p.getX() <= b[3] && p.getY() <= b[4] && p.getZ() <= b[5];
    }

    public boolean hasReward() {
        // A null item list counts as no items, so only a positive money amount makes the reward
        // exist then.
        return rewardMoney > 0 || rewardItems != null && !rewardItems.isEmpty();
    }

    /** True once both start and finish exist — the minimum for a playable course. */
    public boolean playable() {
        return start != null && finish != null;
    }

    /** The core markers: start, checkpoints and finish, in order. */
    public List<Marker> allMarkers() {
        final List<Marker> out = new ArrayList<>();
        if (start != null) out.add(start);
        // The checkpoint list is assumed non-null here; the start and finish may be missing and
        // are simply left out.
        out.addAll(checkpoints);
        if (finish != null) out.add(finish);
        return out;
    }

    /** Fall-back reset height: explicit value, else 3 below the lowest core marker block. When there
     *  are no markers either, an impossible height disables the fall-off check. */
    public int effectiveResetY() {
        if (resetY != null) return resetY;
        int min = Integer.MAX_VALUE;
        for (Marker m : allMarkers()) min = Math.min(min, m.y);
        // With no markers the minimum stays at MAX_VALUE, so MIN_VALUE is returned instead of
        // subtracting 3; e.g. markers at y 64, 70 and 58 give 55.
        return min == Integer.MAX_VALUE ? Integer.MIN_VALUE : min - 3;
    }
}
