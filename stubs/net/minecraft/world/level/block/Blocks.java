// Stand-in for Minecraft's Blocks: the few built-in blocks runs and tests place.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    /**
     * Air here only skips occlusion, while the game's air also has no collision and is flagged as
     * air.
     */
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block STONE = register("stone", Block::new, stone());
    /**
     * This gives cobblestone hardness 1.5 through stone(), while the game gives it 2.
     */
    public static final Block COBBLESTONE = register("cobblestone", Block::new, stone());
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, wood());
    public static final Block OAK_LOG = register("oak_log", Block::new, wood());
    /**
     * This gives hardness 2 through wood(), while the game's crafting table has 2.5.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", CraftingTableBlock::new, wood());
    public static final Block HOPPER = register("hopper", HopperBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3f, 4.8f).sound(SoundType.METAL).noOcclusion());
    public static final Block ENDER_CHEST = register("ender_chest", Block::new, stone().strength(22.5f, 600f));
    public static final Block LODESTONE = register("lodestone", Block::new, stone().strength(3.5f, 3.5f));
    public static final Block TORCH = register("torch", Block::new, BlockBehaviour.Properties.of().sound(SoundType.WOOD).noOcclusion());

    private Blocks() {}

    public static void bootstrap() {}

    private static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6f).sound(SoundType.STONE);
    }

    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2f, 3f).sound(SoundType.WOOD);
    }

    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(props.setId(key)));
    }
}
