/*
 * Places a CCTV camera on a floor, wall or ceiling and hands it to the camera service. Placement
 * turns the clicked face into FACE and FACING. Then, on the server only, setPlacedBy gives the
 * block entity its owner and a starting direction from the placer's yaw before
 * CctvService.cameraPlaced is told about it.
 */
package nl.zendelia.cctv;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A CCTV camera, mounted on a floor, wall or ceiling. {@link CctvCameraBlockEntity} reads FACE
 * and FACING for its pitch and yaw limits.
 */
public class CctvCameraBlock extends BaseEntityBlock {
    public static final MapCodec<CctvCameraBlock> CODEC = simpleCodec(CctvCameraBlock::new);
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CctvCameraBlock(Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(FACE, AttachFace.WALL)
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face decides the mount; a wall camera looks out of the wall it hangs on.
        Direction clicked = ctx.getClickedFace();
        AttachFace face = switch (clicked) {
            // Clicking the top of a block mounts the camera on the floor and clicking the bottom
            // hangs it from the ceiling, while any side face gives a wall mount.
            case UP -> AttachFace.FLOOR;
            case DOWN -> AttachFace.CEILING;
            default -> AttachFace.WALL;
        };
        // For a wall mount the clicked face is the way out of the wall; for example, clicking a
        // block's east side gives FACING east. Floor and ceiling mounts take the player's own
        // horizontal direction instead, not its opposite.
        Direction facing = face == AttachFace.WALL ? clicked : ctx.getHorizontalDirection();
        return defaultBlockState().setValue(FACE, face).setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Nothing runs on the client, nor when the position holds no CctvCameraBlockEntity.
        if (!(level instanceof ServerLevel sl) || !(level.getBlockEntity(pos) instanceof CctvCameraBlockEntity cam)) {
            return;
        }
        if (placer instanceof Player p) cam.setOwner(p.getUUID());
        // A null placer skips the owner and the starting direction, yet the camera is still
        // registered below.
        if (placer != null) cam.initFrom(placer.getYRot());
        CctvService.cameraPlaced(sl, cam);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CctvCameraBlockEntity(pos, state);
    }
}
