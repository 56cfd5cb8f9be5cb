// Stand-in for Fabric's CreativeModeTabEvents: per-tab event that edits the tab's item list.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new ConcurrentHashMap<>();

    private CreativeModeTabEvents() {}

    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, k -> EventFactory.createArrayBacked(ModifyOutput.class,
                ls -> out -> { for (ModifyOutput l : ls) l.modifyOutput(out); }));
    }

    public interface ModifyOutput {
        void modifyOutput(Output output);
    }

    /** A tab's display items, edited in place. */
    public static final class Output {
        private final List<ItemStack> items;

        public Output(List<ItemStack> items) {
            this.items = items;
        }

        /** Inserts the items right after the last stack of {@code after}, or at the end when it is absent. */
        public void insertAfter(Item after, Item... toAdd) {
            int at = items.size();
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getItem() == after) {
                    at = i + 1;
                    break;
                }
            }
            for (Item item : toAdd) items.add(at++, new ItemStack(item));
        }
    }
}
