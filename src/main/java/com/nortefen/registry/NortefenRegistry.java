/*
 * Registers the coffer content: a wooden block, its block item, a menu type that carries opening
 * data to the client, and a point-of-interest type. All of these are static fields, so
 * registration happens when the class is first loaded. Static initializers run in source order, so
 * the static block that registers the point of interest sees COFFER already set. init() adds the
 * item to the vanilla functional blocks creative tab, right after the ender chest.
 */
package com.nortefen.registry;

import com.nortefen.Nortefen;
import com.nortefen.block.CofferBlock;
import com.nortefen.menu.CofferMenu;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.fabric.api.object.builder.v1.world.poi.PoiHelper;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** All content registrations. */
public final class NortefenRegistry {

    private NortefenRegistry() {}

    /**
     * Block and item share the path "coffer" in separate registries, and each setId below must
     * match the key it is registered under.
     */
    private static final ResourceKey<Block> COFFER_BLOCK_KEY =
            ResourceKey.create(Registries.BLOCK, Nortefen.id("coffer"));
    private static final ResourceKey<Item> COFFER_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, Nortefen.id("coffer"));

    /**
     * Hardness 2.5 and blast resistance 6.0; noOcclusion stops the block hiding its neighbours'
     * faces.
     */
    public static final Block COFFER = Registry.register(
            BuiltInRegistries.BLOCK,
            COFFER_BLOCK_KEY,
            new CofferBlock(BlockBehaviour.Properties.of()
                    .setId(COFFER_BLOCK_KEY)
                    .mapColor(MapColor.WOOD)
                    .strength(2.5f, 6.0f)
                    .sound(SoundType.WOOD)
                    .noOcclusion()));

    /**
     * useBlockDescriptionPrefix makes the item use the block's translation key.
     */
    public static final Item COFFER_ITEM = Registry.register(
            BuiltInRegistries.ITEM,
            COFFER_ITEM_KEY,
            new BlockItem(COFFER, new Item.Properties()
                    .setId(COFFER_ITEM_KEY)
                    .useBlockDescriptionPrefix()));

    /**
     * The server writes CofferMenu.Opening with its STREAM_CODEC when the menu opens, and the
     * client decodes it and passes it to the CofferMenu constructor.
     */
    public static final ExtendedMenuType<CofferMenu, CofferMenu.Opening> COFFER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    Nortefen.id("coffer"),
                    new ExtendedMenuType<>(CofferMenu::new, CofferMenu.Opening.STREAM_CODEC));

    public static final ResourceKey<PoiType> COFFER_POI =
            ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Nortefen.id("coffer"));

    static {
        // Point of interest for coffer blocks: no tickets, search distance 1.
        PoiHelper.register(COFFER_POI.identifier(), 0, 1, COFFER);
    }

    /**
     * Key of the existing vanilla tab; nothing is registered under it here.
     */
    private static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("functional_blocks"));

    public static void init() {
        // The listener runs whenever the tab's contents are built, not once at call time.
        CreativeModeTabEvents.modifyOutputEvent(FUNCTIONAL_BLOCKS)
                .register(out -> out.insertAfter(Items.ENDER_CHEST, COFFER_ITEM));
    }
}
