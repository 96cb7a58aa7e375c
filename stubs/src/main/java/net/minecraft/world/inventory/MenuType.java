// Stand-in for Minecraft's MenuType: a registered kind of menu (the mod's are all ExtendedMenuTypes).
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
