// Stand-in for Minecraft's MenuType: makes a menu of one kind for a container id.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CraftingMenu> CRAFTING = register("crafting", CraftingMenu::new);

    private final MenuSupplier<T> supplier;

    public MenuType(MenuSupplier<T> supplier) {
        this.supplier = supplier;
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String id, MenuSupplier<T> supplier) {
        MenuType<T> type = new MenuType<>(supplier);
        Registry.register(BuiltInRegistries.MENU, Identifier.withDefaultNamespace(id), type);
        return type;
    }

    public T create(int id, Inventory inventory) {
        return supplier.create(id, inventory);
    }

    /** Client side: builds the menu from the opening data; plain types carry none. */
    public T create(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        return create(id, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory);
    }
}
