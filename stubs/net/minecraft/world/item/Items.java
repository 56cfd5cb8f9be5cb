// Stand-in for Minecraft's Items: the items Nortefen names plus a few ordinary ones for runs and tests.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item HOPPER = block(Blocks.HOPPER);
    public static final Item ENDER_CHEST = block(Blocks.ENDER_CHEST);
    public static final Item LODESTONE = block(Blocks.LODESTONE);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item WRITTEN_BOOK = item("written_book", new Item.Properties().stacksTo(16));
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = item("snowball", new Item.Properties().stacksTo(16));
    public static final Item ENDER_EYE = item("ender_eye", new Item.Properties());
    public static final Item CLOCK = item("clock", new Item.Properties());
    public static final Item NETHER_STAR = item("nether_star", new Item.Properties());
    /**
     * Only durability is set here, while the game's iron pickaxe also gets its mining rules and
     * attack attributes from the iron tool material.
     */
    public static final Item IRON_PICKAXE = item("iron_pickaxe", new Item.Properties().durability(250));
    /**
     * Bread's food component holds only the number 5 here, while the game gives bread full food
     * properties: nutrition 5 plus saturation.
     */
    public static final Item BREAD = item("bread", new Item.Properties().component(DataComponents.FOOD, 5));

    static {
        // Each tag is bound to one item in code here, while the game fills its planks and logs
        // tags from data packs with every wood type.
        BuiltInRegistries.ITEM.bindTag(ItemTags.PLANKS, OAK_PLANKS);
        BuiltInRegistries.ITEM.bindTag(ItemTags.LOGS, OAK_LOG);
    }

    private Items() {}

    public static void bootstrap() {}

    private static Item block(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return register(id.getPath(), p -> new BlockItem(block, p), new Item.Properties().useBlockDescriptionPrefix());
    }

    private static Item item(String path, Item.Properties props) { return register(path, Item::new, props); }

    private static Item register(String path, Function<Item.Properties, Item> factory, Item.Properties props) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(props.setId(key)));
    }
}
