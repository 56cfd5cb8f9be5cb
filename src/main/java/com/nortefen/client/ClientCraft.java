package com.nortefen.client;

import com.nortefen.net.Payloads;
import com.nortefen.server.CraftLink;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Client half of the craft-from-bank link: while the server reports the open crafting
 * menu as linked, the mirrored bank counts are added to that menu's stacked item
 * contents, so the recipe book accounts for them.
 */
public final class ClientCraft {
    private ClientCraft() {}

    /** Installs the accounting hook. Called once at client init. */
    static void init() {
        // The hook is a static in shared code; client-only logic is installed into it here.
        CraftLink.clientAccount = ClientCraft::account;
    }

    private static int containerId = -1;
    private static boolean linked;
    private static Map<Integer, Integer> counts = Map.of();

    /** Receiver: stores the server's link state. */
    static void onLink(Payloads.CraftLink p) {
        // Changed only when the id, link flag or counts differ, so identical updates do not mark
        // the inventory dirty.
        boolean changed = p.containerId() != containerId || p.linked() != linked || !p.counts().equals(counts);
        containerId = p.containerId();
        linked = p.linked();
        counts = p.counts();
        Minecraft mc = Minecraft.getInstance();
        // Mark the inventory changed so the recipe book re-reads the counts.
        if (changed && mc.player != null) mc.player.getInventory().setChanged();
    }

    /** Clears the link on disconnect. */
    static void reset() {
        containerId = -1;
        linked = false;
        counts = Map.of();
    }

    /** True while {@code menuId} is the menu the server has reported as linked. */
    public static boolean linked(int menuId) {
        // Counts apply only to the exact menu id the server linked, never to another open menu.
        return linked && menuId == containerId;
    }

    private static void account(AbstractCraftingMenu menu, StackedItemContents contents) {
        if (!linked(menu.containerId)) return;
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            Item item = BuiltInRegistries.ITEM.byId(e.getKey());
            // Keys are raw item registry ids; zero or negative counts are skipped. The max-value
            // limit lets the whole bank count be used.
            if (e.getValue() > 0) contents.accountStack(new ItemStack(item, e.getValue()), Integer.MAX_VALUE);
        }
    }
}
