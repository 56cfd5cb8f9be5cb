/*
 * Drives the coffer screen with real mouse and key input on a client connected to a locally
 * started server. It then checks both sides: the server player's cursor and inventory, the client
 * bank's preferences, and what the grid shows. open() prepares every test: it sizes the canvas,
 * starts the server, joins a player, places and uses a coffer, and deposits five stacks. click()
 * follows each input with one server tick and one client tick, so the answer to the Act frame has
 * arrived before any assertion. Cells are found by the item they show, and tabs by offsets from
 * cell 0. stop() undoes the window and shift state that the static client carries between tests.
 */
package com.nortefen.clientui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortefen.TestHost;
import com.nortefen.client.ClientBank;
import com.nortefen.client.CofferScreen;
import com.nortefen.menu.CofferLayout;
import com.nortefen.player.Prefs;
import com.nortefen.player.Rule;
import com.nortefen.registry.NortefenRegistry;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The coffer screen on the stand-in client, fed real input; the server answers its Act frames. */
class CofferScreenTest {
    /**
     * A static initialiser that goes through client(), so TestHost is initialised before the
     * client is fetched; every test then shares this one client and its window.
     */
    static final Minecraft MC = client();
    /**
     * Button codes and modifier bits; SHIFT and CTRL are OR-ed together in one click, so they must
     * stay distinct bits.
     */
    static final int LEFT = 0, RIGHT = 1, MIDDLE = 2, SHIFT = 1, CTRL = 2;
    MinecraftServer server;
    ServerPlayer p;
    CofferScreen s;

    /** The client, made once TestHost has set the game folder and initialised the mods. */
    static Minecraft client() {
        try {
            // ensureInitialized runs TestHost's static initialiser first; its checked access
            // exception is rethrown unchecked because this runs from a static field initialiser.
            MethodHandles.lookup().ensureInitialized(TestHost.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return Minecraft.getInstance();
    }

    @AfterEach
    void stop() {
        // server stays null if open() failed before TestHost.start returned.
        if (server != null) server.stop();
        // MC is static, so the 300x300 size set by open() would otherwise carry into later tests.
        MC.getWindow().setGuiScaledSize(427, 240);
        MC.setShiftDown(false);
    }

    /** Opens the shared coffer on a 300x300 canvas and deposits five stacks with its button. */
    private void open(Path dir) {
        // Set before the screen opens, so CofferLayout.forGui(300, 300) in the first test
        // describes the same grid the screen builds.
        MC.getWindow().setGuiScaledSize(300, 300);
        server = TestHost.start(dir);
        server.setUsesAuthentication(false);
        p = TestHost.join(server, "Alex");
        ItemStack worn = new ItemStack(Items.IRON_PICKAXE);
        // A damaged pickaxe beside a fresh one gives two stacks of the same item that differ only
        // by a component; the grid shows them as one entry, and the variant strip later splits
        // them into two.
        worn.set(DataComponents.DAMAGE, 7);
        List<ItemStack> stacks = List.of(new ItemStack(Items.STONE, 64), new ItemStack(Items.TORCH, 10),
                new ItemStack(Items.STICK, 5), worn, new ItemStack(Items.IRON_PICKAXE));
        // Slots 9 to 13 are main inventory, not hotbar; the first test checks that slot 9 is empty
        // after the deposit button.
        for (int i = 0; i < stacks.size(); i++) p.getInventory().setItem(9 + i, stacks.get(i));
        BlockPos pos = p.blockPosition().offset(1, 0, 0);
        p.level().setBlock(pos, NortefenRegistry.COFFER.defaultBlockState());
        // MC.screen is read straight after, so block use must already have opened the screen on
        // the client.
        p.useBlock(pos);
        s = (CofferScreen) MC.screen;
        click(at(widget(s, "nortefen.ui.deposit_inventory")), LEFT, 0);
        // Selects the tab that lists every entry, so each test starts from the full grid of four
        // entries.
        s.selectAllTab();
    }

    private void tick() {
        // Ticking the server before the client lets the client handle any reply the server queued
        // in the same call.
        server.tick();
        MC.tick();
    }

    private void click(int[] at, int button, int mods) {
        // false marks the click as not a double click.
        MC.screen.mouseClicked(new MouseButtonEvent(at[0], at[1], button, mods), false);
        tick();
    }

    static AbstractWidget widget(Screen screen, String key) {
        // Widgets are matched by their translated label, so the lookup follows the loaded
        // language; the first match wins, and a missing label throws NoSuchElementException.
        String text = Component.translatable(key).getString();
        return screen.widgets().stream().filter(w -> w.getMessage().getString().equals(text)).findFirst().orElseThrow();
    }

    static int[] at(AbstractWidget w) {
        // Aims two pixels inside the top-left corner, which hits any widget at least three pixels
        // wide and tall.
        return new int[] {w.getX() + 2, w.getY() + 2};
    }

    private int[] cell(Item item) {
        // Scans visible cells in order and returns the centre of the first whose entry is item;
        // the two pickaxes share one entry, and an item not shown throws.
        return s.cellCenter(IntStream.range(0, s.shownEntries())
                .filter(c -> ClientBank.INSTANCE.item(s.keyAt(c)).is(item)).findFirst().orElseThrow());
    }

    /** Centre of a tab in the strip, from the panel origin the grid cells give. */
    private int[] tab(int id) {
        // From cell 0's centre (cx, cy): x = cx - 16 + 4 + index * 22 + 10 and y = cy - 38. With
        // cx = 100, the first tab is at 98 and the second at 120. These offsets copy the screen's
        // own layout and must change with it.
        int[] c = s.cellCenter(0);
        return new int[] {c[0] - 16 + 4 + s.visibleTabs().indexOf(id) * 22 + 10, c[1] - 50 + 12};
    }

    private List<Item> shown() {
        List<Item> items = new ArrayList<>();
        // Items of the visible cells in display order, so assertions can check ordering after
        // sorting.
        for (int c = 0; c < s.shownEntries(); c++) items.add(ClientBank.INSTANCE.item(s.keyAt(c)).getItem());
        return items;
    }

    /** A frame drawn with the pointer there. */
    private void hover(int[] at) {
        // Drawing one frame with the pointer at the point records it as hovered; the later hotbar
        // keys and shift right-click act on that hovered cell.
        s.extractRenderState(new GuiGraphicsExtractor(), at[0], at[1], 0);
    }

    private ItemStack carried() {
        // Read from the server player's menu, so it reflects what the server applied.
        return p.containerMenu.getCarried();
    }

    @Test
    void screenLaysOutShowsTheCatalogAndSendsActs(@TempDir Path dir) {
        open(dir);
        CofferLayout l = CofferLayout.forGui(300, 300);
        // The screen fills every cell of the layout computed for the same 300x300 canvas.
        assertEquals(l.rows() * l.cols(), s.visibleCells());
        assertTrue(p.getInventory().getItem(9).isEmpty());
        // Tab ids in strip order; the second test treats 0 as building and 2 as tools.
        assertEquals(List.of(-1, -2, 0, 1, 2, -4), s.visibleTabs());
        // Five deposited stacks show as four entries because both pickaxes share one.
        assertEquals(4, s.shownEntries());

        // A left click on a cell takes a full stack, here all 64 stone.
        click(cell(Items.STONE), LEFT, 0);
        assertTrue(carried().is(Items.STONE) && carried().getCount() == 64);
        // Side button 1 switches account; with stone on the cursor the server refuses, and the
        // reason appears on the action bar.
        click(s.sideCenter(1), LEFT, 0);
        assertEquals(Component.translatable("nortefen.reason.cursor_busy").getString(), MC.player.overlayMessages.getLast().getString());
        // Clicking a cell while carrying deposits the cursor.
        click(s.cellCenter(0), LEFT, 0);
        assertTrue(carried().isEmpty());

        // Side button 3 toggles the magnet preference, and the client bank shows the change after
        // the tick.
        click(s.sideCenter(3), LEFT, 0);
        assertTrue(ClientBank.INSTANCE.prefs().magnet());
        // Account 1 is personal, where the send-to-shared button is visible.
        click(s.sideCenter(1), LEFT, 0);
        assertEquals(1, s.getMenu().account());
        assertTrue(widget(s, "nortefen.ui.send_shared").visible);
    }

    @Test
    void tabsSearchSortAndVariantGroups(@TempDir Path dir) {
        open(dir);
        int building = 0, tools = 2;
        // The building tab shows only stone, and tab -4 shows only stick.
        click(tab(building), LEFT, 0);
        assertEquals(List.of(Items.STONE), shown());
        click(tab(-4), LEFT, 0);
        assertEquals(List.of(Items.STICK), shown());
        // Tab -2 lists all four entries again.
        click(tab(-2), LEFT, 0);
        assertEquals(4, s.shownEntries());
        // A middle click on torch adds tab -3 to the strip, and that tab lists only torch.
        click(cell(Items.TORCH), MIDDLE, 0);
        assertTrue(s.visibleTabs().contains(-3));
        click(tab(-3), LEFT, 0);
        assertEquals(List.of(Items.TORCH), shown());

        click(tab(tools), LEFT, 0);
        // A non-empty search lists matches outside the selected tools tab: "sto" finds stone and
        // "@minecraft" matches all four. Clearing it returns to the tools tab's pickaxe.
        s.setSearchText("sto");
        assertEquals(List.of(Items.STONE), shown());
        s.setSearchText("@minecraft");
        assertEquals(4, s.shownEntries());
        s.setSearchText("");
        assertEquals(List.of(Items.IRON_PICKAXE), shown());

        s.selectAllTab();
        // The sort-mode and direction buttons are taken by position, so the screen's widget order
        // matters.
        AbstractWidget sort = s.widgets().get(1), direction = s.widgets().get(2);
        String byNameLabel = Component.translatable("nortefen.ui.sort.name").getString();
        // Cycles the sort button until its label reads the name mode; the bound of four clicks
        // stops the loop if that label never appears.
        for (int i = 0; i < 4 && !sort.getMessage().getString().equals(byNameLabel); i++) click(at(sort), LEFT, 0);
        List<Item> before = shown();
        List<Item> byName = before.stream().sorted(Comparator.comparing(i -> new ItemStack(i).getHoverName().getString())).toList();
        // The starting direction is not fixed, so either ascending or descending order by hover
        // name passes.
        assertTrue(before.equals(byName) || before.equals(byName.reversed()), before.toString());
        click(at(direction), LEFT, 0);
        // Flipping direction must reverse exactly the current list.
        assertEquals(before.reversed(), shown());

        // Shift right-click on the hovered pickaxe opens a strip of its two variants; the point 18
        // right and 20 below the cell is used as a strip cell, and a left click there takes a
        // pickaxe.
        int[] pick = cell(Items.IRON_PICKAXE);
        hover(pick);
        click(pick, RIGHT, SHIFT);
        assertEquals(2, s.stripSize());
        click(new int[] {pick[0] + 18, pick[1] + 20}, LEFT, 0);
        assertTrue(carried().is(Items.IRON_PICKAXE));
        // 256 is GLFW's Escape key code; here it closes the strip, leaving zero entries.
        s.keyPressed(new KeyEvent(256, 0, 0));
        assertEquals(0, s.stripSize());
    }

    @Test
    void mouseButtonsModifiersHotbarKeysAndToggles(@TempDir Path dir) {
        open(dir);
        // Right click takes 32 of the 64; a second right click with stone held returns one,
        // leaving 31, and a left click then deposits the rest.
        click(cell(Items.STONE), RIGHT, 0);
        assertEquals(32, carried().getCount());
        click(cell(Items.STONE), RIGHT, 0);
        assertEquals(31, carried().getCount());
        click(cell(Items.STONE), LEFT, 0);
        assertTrue(carried().isEmpty());
        // Shift left click moves the sticks into the player's inventory; any of the 36 slots
        // passes.
        click(cell(Items.STICK), LEFT, SHIFT);
        assertTrue(IntStream.range(0, 36).anyMatch(i -> p.getInventory().getItem(i).is(Items.STICK)));

        int[] torch = cell(Items.TORCH);
        hover(torch);
        // 49 is GLFW's code for the 1 key, so 49 + 4 is the 5 key; it puts the hovered torch into
        // hotbar slot index 4.
        MC.pressKey(49 + 4, 0);
        assertTrue(p.getInventory().getItem(4).is(Items.TORCH));
        hover(cell(Items.IRON_PICKAXE));
        MC.pressKey(49 + 7, 0); // the 8 key is hotbar slot 8, not a search shortcut
        assertTrue(p.getInventory().getItem(7).is(Items.IRON_PICKAXE));
        // 70 is GLFW's F key; Ctrl+F focuses widget 0, and Escape then leaves it.
        MC.pressKey(70, CTRL);
        assertTrue(s.widgets().get(0).isFocused());
        MC.pressKey(256, 0);

        // Ctrl right click sets stone's rule to KEEP.
        click(cell(Items.STONE), RIGHT, CTRL);
        assertEquals(Rule.KEEP, ClientBank.INSTANCE.prefs().ruleOf("minecraft:stone"));
        Prefs b = ClientBank.INSTANCE.prefs();
        // Side buttons 2 to 6 each flip one preference; each is compared against the snapshot b
        // taken before.
        for (int t = 2; t <= 6; t++) click(s.sideCenter(t), LEFT, 0);
        Prefs a = ClientBank.INSTANCE.prefs();
        assertEquals(List.of(!b.autoCollect(), !b.magnet(), !b.refillGrid(), !b.refillHotbar(), !b.autoForward()),
                List.of(a.autoCollect(), a.magnet(), a.refillGrid(), a.refillHotbar(), a.autoForward()));

        // After a Shift+Ctrl left click, the personal account holds only stone, so that click
        // transferred the stone there.
        click(cell(Items.STONE), LEFT, SHIFT | CTRL);
        click(s.sideCenter(1), LEFT, 0);
        assertEquals(List.of(Items.STONE), shown());
        // With shift held, the send button empties the personal view, even though stone's rule is
        // KEEP.
        MC.setShiftDown(true);
        click(at(widget(s, "nortefen.ui.send_shared")), LEFT, 0);
        assertEquals(0, s.shownEntries());
    }
}
