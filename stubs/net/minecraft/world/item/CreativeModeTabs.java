// Stand-in for Minecraft's CreativeModeTabs: a few category tabs over Items plus the search tab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import org.jspecify.annotations.Nullable;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> SEARCH = key("search");

    private static @Nullable List<Object> builtWith;

    static {
        // Item lists are read on use: Items may still be initialising when this class does.
        category(BUILDING_BLOCKS, () -> List.of(Items.STONE, Items.COBBLESTONE, Items.OAK_LOG, Items.OAK_PLANKS));
        category(FUNCTIONAL_BLOCKS, () -> List.of(Items.CRAFTING_TABLE, Items.TORCH, Items.ENDER_CHEST, Items.LODESTONE, Items.HOPPER));
        category(TOOLS_AND_UTILITIES, () -> List.of(Items.IRON_PICKAXE, Items.CLOCK, Items.ENDER_PEARL, Items.ENDER_EYE, Items.BOOK, Items.WRITTEN_BOOK));
        category(FOOD_AND_DRINKS, () -> List.of(Items.BREAD));
        register(SEARCH, new CreativeModeTab(Component.translatable("itemGroup.search"), CreativeModeTab.Type.SEARCH,
                () -> new ItemStack(Items.CLOCK), ArrayList::new));
    }

    private CreativeModeTabs() {}

    /**
     * Does nothing in this stub; the tabs register when the class is first loaded, whereas
     * Minecraft registers them from its bootstrap.
     */
    public static void bootstrap() {}

    public static List<CreativeModeTab> tabs() { return BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList(); }

    public static CreativeModeTab searchTab() { return Objects.requireNonNull(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(SEARCH)); }

    /**
     * Rebuilds every tab's stacks when the parameters differ from the last build (or nothing was built):
     * each category tab generates its stacks, then its modify-output event edits them; the search tab
     * gets every category stack once. Returns whether it rebuilt.
     */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider registries) {
        List<Object> params = Arrays.asList(features, hasPermissions, registries);
        if (params.equals(builtWith)) return false;
        builtWith = params;
        List<ItemStack> all = new ArrayList<>();
        for (CreativeModeTab tab : tabs()) {
            if (tab.getType() != CreativeModeTab.Type.CATEGORY) continue;
            // Feature flags and permissions only decide whether to rebuild here. Minecraft also
            // leaves out items whose feature flags are off, and operator-only entries when the
            // player lacks permission.
            List<ItemStack> items = tab.buildContents();
            CreativeModeTabEvents.modifyOutputEvent(BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElseThrow())
                    .invoker().modifyOutput(new CreativeModeTabEvents.Output(items));
            for (ItemStack s : items)
                if (all.stream().noneMatch(o -> ItemStack.isSameItemSameComponents(o, s))) all.add(s);
        }
        searchTab().setDisplayItems(all);
        return true;
    }

    /** A category tab; its icon is its first item. */
    private static void category(ResourceKey<CreativeModeTab> key, Supplier<List<Item>> items) {
        register(key, new CreativeModeTab(Component.translatable("itemGroup." + key.identifier().getPath()), CreativeModeTab.Type.CATEGORY,
                () -> new ItemStack(items.get().getFirst()), () -> items.get().stream().map(ItemStack::new).toList()));
    }

    private static void register(ResourceKey<CreativeModeTab> key, CreativeModeTab tab) {
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, tab);
    }

    private static ResourceKey<CreativeModeTab> key(String path) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(path));
    }
}
