// Stand-in for Minecraft's BuiltInRegistries: the registries, filled with the built-in content on first use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    // Each registry's built-in content registers itself (its class initialises) before the registry's
    // first use, so vanilla entries come first (Items.AIR is id 0) whatever touches a registry first.
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            new Registry<>(Registries.DATA_COMPONENT_TYPE, DataComponents::bootstrap);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, Blocks::bootstrap);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, Items::bootstrap);
    /**
     * MENU and POINT_OF_INTEREST_TYPE start empty, unlike the game's filled ones.
     */
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, CreativeModeTabs::bootstrap);
    public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = new Registry<>(Registries.POINT_OF_INTEREST_TYPE);

    private BuiltInRegistries() {}
}
