package nl.zendelia.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import nl.zendelia.server.PhoneServer;

/** The smartphone: using it opens the phone, the same way the open key does. */
public class SmartphoneItem extends Item {

    public SmartphoneItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The server loads balance and unread count first and then tells the client to open, so
        // the client does nothing here.
        if (player instanceof ServerPlayer sp) PhoneServer.openPhone(sp);
        // Both sides report success, also the client where nothing else happens.
        return InteractionResult.SUCCESS;
    }
}
