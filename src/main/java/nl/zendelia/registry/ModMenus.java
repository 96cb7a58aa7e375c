/*
 * Registers the ATM and storage menu types as static fields at class initialization. Each is a
 * Fabric ExtendedMenuType: when the server opens the menu, the extra data is encoded with the
 * given codec, and the client factory receives it decoded as data.
 */
package nl.zendelia.registry;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;

import nl.zendelia.ZendeLia;
import nl.zendelia.screen.AtmMenu;
import nl.zendelia.screen.CurrencyEntry;
import nl.zendelia.storage.StorageMenu;

public final class ModMenus {
    /**
     * The ATM menu's opening data is a list of currency entries.
     */
    public static final MenuType<AtmMenu> ATM = Registry.register(
            BuiltInRegistries.MENU,
            ZendeLia.id("atm"),
            new ExtendedMenuType<>(
                    (containerId, inventory, data) -> new AtmMenu(containerId, inventory, data),
                    CurrencyEntry.LIST_CODEC));

    public static final MenuType<StorageMenu> STORAGE = Registry.register(
            BuiltInRegistries.MENU,
            ZendeLia.id("storage"),
            new ExtendedMenuType<>(
                    (containerId, inventory, data) ->
                            new StorageMenu(containerId, inventory, data),
                    StorageMenu.OpenData.CODEC));

    private ModMenus() {}

    public static void register() {
        // Class-load registers the menu types.
    }
}
