// Stand-in for Fabric's ExtendedMenuType: a menu type whose client menu is built from decoded opening data.
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class ExtendedMenuType<T extends AbstractContainerMenu, D> extends MenuType<T> {
    private final ExtendedFactory<T, D> factory;
    private final StreamCodec<? super RegistryFriendlyByteBuf, D> codec;

    public ExtendedMenuType(ExtendedFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> codec) {
        super((id, inv) -> {
            throw new IllegalStateException("an extended menu needs its opening data");
        });
        this.factory = factory;
        this.codec = codec;
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, D> streamCodec() {
        return codec;
    }

    @Override
    public T create(int id, Inventory inv, RegistryFriendlyByteBuf data) {
        return factory.create(id, inv, codec.decode(data));
    }

    public interface ExtendedFactory<T extends AbstractContainerMenu, D> {
        T create(int id, Inventory inventory, D data);
    }
}
