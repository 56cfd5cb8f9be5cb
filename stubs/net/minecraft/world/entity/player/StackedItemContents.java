// Stand-in for Minecraft's StackedItemContents: item counts gathered for recipe matching.
package net.minecraft.world.entity.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class StackedItemContents {
    private final Map<Item, Integer> counts = new LinkedHashMap<>();

    /** Adds the stack's count, at most max, to its item's total (saturating). */
    public void accountStack(ItemStack stack, int max) {
        if (stack.isEmpty() || max <= 0) return;
        counts.merge(stack.getItem(), Math.min(stack.getCount(), max),
                (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
    }

    public int getCount(Item item) {
        return counts.getOrDefault(item, 0);
    }

    public Map<Item, Integer> counts() {
        return Collections.unmodifiableMap(counts);
    }

    public void clear() {
        counts.clear();
    }
}
