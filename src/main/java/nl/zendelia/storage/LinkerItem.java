/*
 * Stores a storage hub selection and a corner position in the held stack's custom data component.
 * The hub selection is its packed position, dimension id, display name and the selecting player's
 * UUID string; the corner is a packed position with its own dimension id. select and setCorner
 * write these keys; selection and corner read them back from a copy of the tag and return null
 * when anything needed is absent. Choosing a hub discards the corner, and sneak-using the item
 * wipes all custom data. The glint and the tooltip both follow whether a selection can be read.
 */
package nl.zendelia.storage;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import nl.zendelia.server.PhoneDatabase;

/** The Storage Linker. Holds two pieces of state in its custom data:
 *  a selected storage hub and a stored corner position. */
public class LinkerItem extends Item {

    public LinkerItem(Properties props) {
        super(props);
    }

    /** Immutable view of a linker item's hub-selected state. */
    public record Selection(BlockPos hub, ResourceKey<Level> dimension, String name, UUID by) {}

    /**
     * A stored HubPos marks a selection; without it, or with an unparsable HubDim, the result is
     * null. A missing HubName becomes "", and the By string goes through PhoneDatabase.uuid as
     * read.
     */
    public static Selection selection(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        if (tag.getLong("HubPos").isEmpty()) return null;
        Identifier dim = Identifier.tryParse(tag.getStringOr("HubDim", ""));
        if (dim == null) return null;
        UUID by = PhoneDatabase.uuid(tag.getStringOr("By", ""));
        return new Selection(BlockPos.of(tag.getLongOr("HubPos", 0L)),
                ResourceKey.create(Registries.DIMENSION, dim),
                tag.getStringOr("HubName", ""), by);
    }

    /**
     * Needs a hub with a non-null level; the name written is displayName(), so a blank hub name is
     * stored as its fallback text.
     */
    public static void select(ItemStack stack, StorageHubBlockEntity hub, ServerPlayer by) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putLong("HubPos", hub.getBlockPos().asLong());
            tag.putString("HubDim", hub.getLevel().dimension().identifier().toString());
            tag.putString("HubName", hub.displayName());
            tag.putString("By", by.getUUID().toString());
            // Selecting a hub drops any stored corner.
            tag.remove("Corner");
            tag.remove("CornerDim");
        });
    }

    /**
     * Removes the whole custom data component, which drops the selection, the corner and any other
     * custom keys on the stack.
     */
    public static void clear(ItemStack stack) {
        stack.remove(DataComponents.CUSTOM_DATA);
    }

    /**
     * A corner counts only in the dimension it was stored for: one saved in one dimension and
     * asked for with another key returns null.
     */
    public static BlockPos corner(ItemStack stack, ResourceKey<Level> dim) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        if (tag.getLong("Corner").isEmpty()) return null;
        if (!dim.identifier().toString().equals(tag.getStringOr("CornerDim", ""))) return null;
        return BlockPos.of(tag.getLongOr("Corner", 0L));
    }

    /**
     * A null pos removes both corner keys; otherwise dim must be non-null, since its id is written
     * alongside.
     */
    public static void setCorner(ItemStack stack, BlockPos pos, ResourceKey<Level> dim) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (pos == null) {
                tag.remove("Corner");
                tag.remove("CornerDim");
            } else {
                tag.putLong("Corner", pos.asLong());
                tag.putString("CornerDim", dim.identifier().toString());
            }
        });
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneak-use only acts while a hub is selected; without one the result is PASS.
        if (player.isShiftKeyDown() && selection(stack) != null) {
            // The data is cleared on the server only, but both sides return SUCCESS so the use
            // counts as handled.
            if (!level.isClientSide()) {
                clear(stack);
                player.sendOverlayMessage(Component.translatable("smartphone.linker.cleared")
                        .withStyle(ChatFormatting.YELLOW));
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Re-parses the custom data on every call, so the glint disappears as soon as the
        // selection is cleared or becomes unreadable.
        return selection(stack) != null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> tip, TooltipFlag flag) {
        // Shows either the hub line, with its stored name and x, y and z, or the "none" line,
        // followed by three fixed hint lines.
        Selection sel = selection(stack);
        if (sel == null) {
            tip.accept(Component.translatable("smartphone.linker.tip.none").withStyle(ChatFormatting.GRAY));
        } else {
            BlockPos p = sel.hub();
            tip.accept(Component.translatable("smartphone.linker.tip.hub",
                    sel.name(), p.getX(), p.getY(), p.getZ()).withStyle(ChatFormatting.AQUA));
        }
        tip.accept(Component.translatable("smartphone.linker.tip.1").withStyle(ChatFormatting.DARK_GRAY));
        tip.accept(Component.translatable("smartphone.linker.tip.2").withStyle(ChatFormatting.DARK_GRAY));
        tip.accept(Component.translatable("smartphone.linker.tip.3").withStyle(ChatFormatting.DARK_GRAY));
    }
}
