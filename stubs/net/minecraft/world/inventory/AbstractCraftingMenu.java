// Stand-in for Minecraft's AbstractCraftingMenu: a crafting grid, its result slot and a tiny built-in recipe set.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    protected final CraftingContainer craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();
    private final List<Slot> inputGridSlots = new ArrayList<>();
    private Slot resultSlot;

    protected AbstractCraftingMenu(@Nullable MenuType<?> type, int containerId, int width, int height) {
        super(type, containerId);
        this.craftSlots = new TransientCraftingContainer(this, width, height);
    }

    protected void addResultSlot(Player player, int x, int y) {
        resultSlot = addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, x, y));
    }

    protected void addCraftingGridSlots(int x, int y) {
        int w = craftSlots.getWidth();
        for (int r = 0; r < craftSlots.getHeight(); r++)
            for (int c = 0; c < w; c++)
                inputGridSlots.add(addSlot(new Slot(craftSlots, c + r * w, x + c * 18, y + r * 18)));
    }

    public List<Slot> getInputGridSlots() {
        return inputGridSlots;
    }

    public Slot getResultSlot() {
        return resultSlot;
    }

    protected abstract Player owner();

    /** Counts every grid stack into the recipe finder's contents. */
    public void fillCraftSlotsStackedContents(StackedItemContents contents) {
        for (ItemStack s : craftSlots.getItems()) contents.accountStack(s, Integer.MAX_VALUE);
    }

    /** The server recomputes the result whenever the grid changes; clients get it synced. */
    @Override
    public void slotsChanged(Container container) {
        if (container == craftSlots && !owner().level().isClientSide())
            resultSlots.setItem(0, craft(craftSlots));
    }

    /**
     * Shift-click shared by the crafting table and the inventory: the result goes into the inventory
     * (what does not fit is dropped), inventory stacks go into the grid (when intoGrid) or between the
     * main rows and the hotbar (the last 9 of [invStart, invEnd)), anything else into the inventory.
     */
    protected ItemStack quickMoveCraft(Player player, int index, int invStart, int invEnd, boolean intoGrid) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack st = slot.getItem(), orig = st.copy();
        int hotbar = invEnd - 9;
        boolean ok;
        if (index == 0) ok = moveItemStackTo(st, invStart, invEnd, true);
        else if (index >= invStart && index < invEnd)
            ok = intoGrid && moveItemStackTo(st, 1, 1 + inputGridSlots.size(), false)
                    || (index < hotbar ? moveItemStackTo(st, hotbar, invEnd, false) : moveItemStackTo(st, invStart, hotbar, false));
        else ok = moveItemStackTo(st, invStart, invEnd, false);
        if (!ok) return ItemStack.EMPTY;
        if (st.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, st);
        if (index == 0 && !st.isEmpty()) player.drop(st, false, Prediction.NONE);
        return orig;
    }

    /** Matches the grid, trimmed to its filled cells, against the built-in shaped recipes. */
    static ItemStack craft(CraftingContainer g) {
        int w = g.getWidth(), x0 = w, y0 = g.getHeight(), x1 = -1, y1 = -1;
        for (int i = 0; i < g.getContainerSize(); i++)
            if (!g.getItem(i).isEmpty()) {
                x0 = Math.min(x0, i % w);
                x1 = Math.max(x1, i % w);
                y0 = Math.min(y0, i / w);
                y1 = Math.max(y1, i / w);
            }
        if (x1 < 0) return ItemStack.EMPTY;
        int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
        // Only these oak items and exact, unmirrored shapes match; Minecraft takes recipes from
        // the recipe manager, with tags and mirroring.
        for (Recipe r : Recipe.ALL) {
            boolean ok = r.w == bw && r.cells.length == bw * bh;
            for (int i = 0; ok && i < r.cells.length; i++) {
                ItemStack s = g.getItem(x0 + i % bw + (y0 + i / bw) * w);
                ok = r.cells[i] == null ? s.isEmpty() : s.is(r.cells[i]);
            }
            if (ok) return new ItemStack(r.result, r.count);
        }
        return ItemStack.EMPTY;
    }

    /** A shaped recipe: w columns, cells row by row (null = empty). */
    private record Recipe(int w, Item[] cells, Item result, int count) {
        static final List<Recipe> ALL = List.of(
                new Recipe(1, new Item[] {Items.OAK_LOG}, Items.OAK_PLANKS, 4),
                new Recipe(1, new Item[] {Items.OAK_PLANKS, Items.OAK_PLANKS}, Items.STICK, 4),
                new Recipe(2, new Item[] {Items.OAK_PLANKS, Items.OAK_PLANKS, Items.OAK_PLANKS, Items.OAK_PLANKS},
                        Items.CRAFTING_TABLE, 1));
    }
}
