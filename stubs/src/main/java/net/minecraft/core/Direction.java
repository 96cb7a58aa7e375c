// Stand-in for Minecraft's Direction: the six block faces, with their step and yaw.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    /** Quarter turns of yaw from south (0 = south, 1 = west, 2 = north, 3 = east); -1 for up/down. */
    private final int quarter;

    Direction(int stepX, int stepY, int stepZ, int quarter) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.quarter = quarter;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Yaw in degrees that faces this way (south 0, west 90, north 180, east 270); 0 for up/down. */
    public float toYRot() {
        // Up and down give 0 here; the game gives 270 for them.
        return quarter < 0 ? 0F : quarter * 90F;
    }

    public enum Axis {
        X, Y, Z
    }
}
