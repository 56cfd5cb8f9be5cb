// Stand-in for Minecraft's CreativeModeTab: a named tab with an icon and the stacks it displays.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Type type;
    private final Supplier<ItemStack> icon;
    private final Supplier<List<ItemStack>> generator;
    private List<ItemStack> displayItems = List.of();

    public CreativeModeTab(Component displayName, Type type, Supplier<ItemStack> icon, Supplier<List<ItemStack>> generator) {
        this.displayName = displayName;
        this.type = type;
        this.icon = icon;
        this.generator = generator;
    }

    public Component getDisplayName() { return displayName; }

    public Type getType() { return type; }

    /**
     * Gives a new stack each call, where Minecraft builds the icon once.
     */
    public ItemStack getIconItem() { return icon.get(); }

    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    /** Regenerates the display stacks; returns the new (mutable) list so listeners can edit it in place. */
    List<ItemStack> buildContents() {
        displayItems = new ArrayList<>(generator.get());
        return displayItems;
    }

    void setDisplayItems(List<ItemStack> items) { displayItems = items; }

    public enum Type { CATEGORY, SEARCH }
}
