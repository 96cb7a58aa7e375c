// Stand-in for Minecraft's Block: a kind of block with its states, placement and breaking hooks and a state id table.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour {
    /** Every state of every block, in creation order; the index is the state's numeric id. */
    private static final List<BlockState> STATES = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private final String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
        this.descriptionId = properties.effectiveDescriptionId();
        synchronized (STATES) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                IDS.put(state, STATES.size());
                STATES.add(state);
            }
        }
    }

    /** A codec that builds the block from default properties, as block codecs do. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        Supplier<B> create = () -> factory.apply(BlockBehaviour.Properties.of());
        return MapCodec.unit(create);
    }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        synchronized (STATES) {
            return IDS.getOrDefault(state, 0);
        }
    }

    /** The state with this id; unknown ids give air. */
    public static BlockState stateById(int id) {
        synchronized (STATES) {
            if (id >= 0 && id < STATES.size()) return STATES.get(id);
        }
        return Blocks.AIR.defaultBlockState();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public MutableComponent getName() {
        return Component.translatable(descriptionId);
    }

    /** The state to place, or null if the block cannot be placed there. */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Runs right after the block was placed by an entity (or by nobody), with the stack used. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** Runs just before a player breaks the block; returns the state being broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only returns the state here; Minecraft's also spawns break particles and sends a
        // block-destroy game event.
        return state;
    }

    @Override
    public String toString() {
        // Shows the description id here; Minecraft shows the block's registry name.
        return "Block{" + descriptionId + "}";
    }
}
