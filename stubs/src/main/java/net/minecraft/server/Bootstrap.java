// Stand-in for Minecraft's Bootstrap: loads the vanilla holder classes so their entries are registered.
package net.minecraft.server;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        // Registration happens in the static initialisers, so loading each class is enough; vanilla
        // entries go first, so their ids stay the same whatever the mod registers after them.
        for (String name : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.entity.EntityTypes",
                "net.minecraft.sounds.SoundEvents", "net.minecraft.core.component.DataComponents"}) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
