package com.nortefen.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * What tabs an item could be in. Computed rather than shipped: the tabs are read
 * from the creative menu's own display stacks, so the index follows whatever other
 * mods add tabs and items, and it follows the features the world enables.
 *
 * <p>Only the category tabs are indexed, numbered by their position among the
 * category tabs of {@code CreativeModeTabs.tabs()}. The other tab types are left
 * out.
 */
public final class CreativeTabIndex {
  /**
   * Index is the tab's position among category tabs only, so it is the value stored in the item
   * arrays and is dense from zero.
   */
  public record Tab(CreativeModeTab tab, int index) {
  }

  /**
   * Shared empty result for items no category tab carries; callers get the same array each time
   * and must not write to it.
   */
  private static final int[] NONE = new int[0];

  /**
   * Built lazily on first get and kept until invalidate; a build with no world still caches the
   * empty index.
   */
  private static @Nullable CreativeTabIndex built;

  private final List<Tab> tabs;
  private final Map<Item, int[]> byItem;

  private CreativeTabIndex(List<Tab> tabs, Map<Item, int[]> byItem) {
    this.tabs = tabs;
    this.byItem = byItem;
  }

  /**
   * Returns the cached index, building it on first use or after invalidate.
   */
  public static CreativeTabIndex get() {
    if (built == null) {
      built = build();
    }
    return built;
  }

  /**
   * Forget the index so the next {@link #get} walks the tabs again.
   */
  public static void invalidate() {
    built = null;
  }

  private static CreativeTabIndex build() {
    Minecraft mc = Minecraft.getInstance();
    List<Tab> tabs = new ArrayList<>();
    Map<Item, TreeSet<Integer>> sets = new HashMap<>();
    // No world, no registries to walk, and no tabs to read: the index is empty.
    if (mc.level == null) {
      return new CreativeTabIndex(tabs, Map.of());
    }
    HolderLookup.Provider registries = mc.level.registryAccess();
    // The tab contents may not have been built yet. When this call rebuilds them,
    // the search trees are brought up to date with the new contents as well.
    if (CreativeModeTabs.tryRebuildTabContents(mc.level.enabledFeatures(), false, registries)) {
      ClientPacketListener connection = mc.getConnection();
      if (connection != null) {
        // One snapshot of the search tab's contents feeds both the tooltip and
        // the tag search.
        List<ItemStack> all = List.copyOf(CreativeModeTabs.searchTab().getDisplayItems());
        connection.searchTrees().updateCreativeTooltips(registries, all);
        connection.searchTrees().updateCreativeTags(all);
      }
    }
    for (CreativeModeTab tab : CreativeModeTabs.tabs()) {
      if (tab.getType() != CreativeModeTab.Type.CATEGORY) {
        continue;
      }
      // Taken before the add, so the first category tab is 0 and the next is 1, whatever
      // non-category tabs sit between them.
      int index = tabs.size();
      tabs.add(new Tab(tab, index));
      for (ItemStack s : tab.getDisplayItems()) {
        // A tab can show the same item in several stacks, e.g. one per
        // enchantment for enchanted books. The set keeps that to one entry per tab.
        sets.computeIfAbsent(s.getItem(), i -> new TreeSet<>()).add(index);
      }
    }
    Map<Item, int[]> byItem = new HashMap<>();
    for (Map.Entry<Item, TreeSet<Integer>> e : sets.entrySet()) {
      // A TreeSet reads back sorted, so the indexes come out ascending.
      byItem.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).toArray());
    }
    // The tab list is copied unmodifiable so callers of tabs() cannot change it; byItem stays
    // private.
    return new CreativeTabIndex(List.copyOf(tabs), byItem);
  }

  /** The category tabs, in display order, with the index the item data refers to. */
  public List<Tab> tabs() {
    return tabs;
  }

  /**
   * The tab indexes this item is in, ascending. Empty for an item no category
   * tab carries.
   */
  public int[] tabsOf(Item item) {
    // Missing items fall back to the shared empty array rather than null.
    return byItem.getOrDefault(item, NONE);
  }
}
