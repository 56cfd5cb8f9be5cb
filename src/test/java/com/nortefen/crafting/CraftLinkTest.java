/*
 * Drives bank-linked crafting on a running test server with one player, a crafting table and a
 * coffer. Each test starts the host, banks planks or sticks straight into ledger accounts, and
 * opens the table. It then calls the CraftLink hooks in the order the menus would: moveToGrid
 * before vanilla placement, placeBack while clearing, and beforeClick and beforeTake before a
 * click with afterTake and afterClick after it. Assertions compare balances of the personal,
 * shared and per-source grid escrow accounts with grid and inventory counts, so each move shows up
 * as items leaving one account and arriving in another.
 */
package com.nortefen.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortefen.NortefenAttachments;
import com.nortefen.TestHost;
import com.nortefen.client.ClientCraft;
import com.nortefen.core.ReasonCode;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Account.Kind;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Ledger;
import com.nortefen.core.ledger.Txn;
import com.nortefen.item.ItemKey;
import com.nortefen.registry.NortefenRegistry;
import com.nortefen.server.CraftLink;
import com.nortefen.server.NortefenServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crafting from the bank: link and counts, grid fill and clear, taking the result, closing. */
class CraftLinkTest {
    /**
     * The coffer stands seven blocks along x from the table, and the craftRadius checks hinge on
     * that: a radius of 6 leaves the shared source out and 8 brings it back.
     */
    static final BlockPos TABLE = new BlockPos(5, 0, 0), COFFER = new BlockPos(12, 0, 0);
    static final Item PLANKS = Items.OAK_PLANKS, STICK = Items.STICK;

    /**
     * Per-test state set by start; each test builds its own server in its own temporary folder and
     * stops it at the end.
     */
    MinecraftServer server;
    NortefenServer s;
    ServerPlayer p;
    CraftLink link;
    Ledger ledger;

    /**
     * Must run first in every test. Authentication is off so the joined player passes
     * verification; the guest who joins after it is turned on in the link test gets no link. Both
     * blocks are placed at fixed positions after the player joins.
     */
    void start(Path dir) {
        server = TestHost.start(dir);
        server.setUsesAuthentication(false);
        s = NortefenServer.of(server);
        link = s.craftLink();
        ledger = s.store().ledger();
        p = TestHost.join(server, "Crafter");
        server.overworld().setBlock(TABLE, Blocks.CRAFTING_TABLE.defaultBlockState());
        server.overworld().setBlock(COFFER, NortefenRegistry.COFFER.defaultBlockState());
    }

    /**
     * Opens the table as the player would and fails unless a vanilla CraftingMenu is open, whose
     * slot 0 is the result slot and whose next nine slots are the 3x3 grid.
     */
    CraftingMenu table() {
        p.useBlock(TABLE);
        return assertInstanceOf(CraftingMenu.class, p.containerMenu);
    }

    /**
     * Bank item id for a plain stack of the item; every balance and transaction below is keyed by
     * it.
     */
    int id(Item item) {
        return s.keys().idFor(ItemKey.of(new ItemStack(item))).getAsInt();
    }

    /** Deposits from the inventory the way Bank books a deposit. */
    void bank(Account to, Item item, int n) {
        // The assert makes a refused transaction fail the setup instead of skewing later balances.
        assertTrue(ledger.apply(Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()), to, id(item), n)).ok());
    }

    Account personal() {
        return Account.personal(p.getUUID());
    }

    long bal(Account a, Item item) {
        return ledger.balance(a, id(item));
    }

    long escrow(Kind source, Item item) {
        // Grid escrow is kept per player and per source kind, so planks drawn from personal and
        // from shared can each go back to the account they came from.
        return bal(Account.escrow(p.getUUID(), "grid", source), item);
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Sources once the cache window has passed. */
    List<Kind> sources(AbstractCraftingMenu m) {
        // Ten ticks: in the first test the client still shows the old total after nine ticks and
        // the new one after the tenth.
        ticks(10);
        return link.sources(p, m);
    }

    /** ServerPlaceRecipe.moveItemToGrid with the bank-first handler at its head. */
    int fill(AbstractCraftingMenu m, int gridSlot, Item item, int n) {
        Slot slot = m.getInputGridSlots().get(gridSlot);
        // A result of -2 passes the request to vanilla's ServerPlaceRecipe, which places from the
        // player's inventory; any other value is returned as the number the link could not place.
        int left = link.moveToGrid(p, slot, item.builtInRegistryHolder(), n);
        return left != -2 ? left : new ServerPlaceRecipe(p.getInventory(), m.getInputGridSlots())
                .moveItemToGrid(slot, item.builtInRegistryHolder(), n);
    }

    /** ServerPlaceRecipe.clearGrid with placeBack wrapped around placeItemBackInInventory. */
    void clearGrid(AbstractCraftingMenu m) {
        for (Slot slot : m.getInputGridSlots()) {
            // Works on a copy because placeBack shrinks the stack it is given by what it puts
            // away; what is left of the copy is written back, or the slot is emptied.
            ItemStack st = slot.getItem().copy();
            if (st.isEmpty()) continue;
            link.placeBack(p.getInventory(), st, x -> p.getInventory().placeItemBackInInventory(x, false, Prediction.NONE));
            slot.set(st.isEmpty() ? ItemStack.EMPTY : st);
        }
    }

    /** A click with the AbstractContainerMenu and ResultSlot hooks around it. */
    void click(AbstractCraftingMenu m, int slot, int button, ContainerInput input) {
        CraftingContainer grid = grid(m);
        // The pattern is null when no refill should follow (see the refill test), and afterClick
        // gets it after the vanilla click has run.
        CraftLink.Pattern pattern = link.beforeClick(p, m, slot, input);
        // Slot 0 is the result slot: only a take from it is bracketed by beforeTake and afterTake,
        // and the map beforeTake returns is handed to afterTake.
        Map<Integer, Integer> before = slot == 0 ? link.beforeTake(p, grid) : null;
        m.clicked(slot, button, input, p);
        if (slot == 0) link.afterTake(p, grid, before);
        link.afterClick(p, m, pattern);
    }

    static CraftingContainer grid(AbstractCraftingMenu m) {
        // All input slots of a crafting menu share one container, so the first slot's container is
        // the whole grid.
        return (CraftingContainer) m.getInputGridSlots().getFirst().container;
    }

    static int count(AbstractCraftingMenu m, int gridSlot) {
        return m.getInputGridSlots().get(gridSlot).getItem().getCount();
    }

    @Test
    void linkedTableSendsBankCountsToTheClientRecipeBook(@TempDir Path dir) {
        start(dir);
        // Planks 5 personal plus 7 shared make 12 and sticks 3 shared; account merges both sources
        // into one count per item.
        bank(personal(), PLANKS, 5);
        bank(Account.SHARED, PLANKS, 7);
        bank(Account.SHARED, STICK, 3);
        CraftingMenu menu = table();
        StackedItemContents onServer = new StackedItemContents();
        link.account(p, menu, onServer);
        assertEquals(12, onServer.getCount(PLANKS));
        assertEquals(3, onServer.getCount(STICK));

        // After the sync window the client menu is marked linked and the client callback reports
        // the same totals, while the player's own inventory menu gets nothing.
        ticks(10);
        var client = Minecraft.getInstance().player;
        AbstractCraftingMenu shown = assertInstanceOf(AbstractCraftingMenu.class, client.containerMenu);
        assertTrue(ClientCraft.linked(shown.containerId));
        StackedItemContents contents = new StackedItemContents();
        CraftLink.clientAccount.accept(shown, contents);
        assertEquals(12, contents.getCount(PLANKS));
        assertEquals(3, contents.getCount(STICK));
        StackedItemContents other = new StackedItemContents();
        CraftLink.clientAccount.accept(client.inventoryMenu, other);
        assertTrue(other.counts().isEmpty());

        // One more personal plank: nine ticks later the client still sees 12, and only the tenth
        // tick brings 13.
        bank(personal(), PLANKS, 1);
        ticks(9);
        contents.clear();
        CraftLink.clientAccount.accept(shown, contents);
        assertEquals(12, contents.getCount(PLANKS));
        ticks(1);
        contents.clear();
        CraftLink.clientAccount.accept(shown, contents);
        assertEquals(13, contents.getCount(PLANKS));

        // Closing the table clears the client-side link after the next sync.
        p.closeContainer();
        ticks(10);
        assertFalse(ClientCraft.linked(shown.containerId));
        server.stop();
    }

    @Test
    void linkNeedsVerificationConfigPermissionAndACofferInRange(@TempDir Path dir) throws IOException {
        start(dir);
        CraftingMenu menu = table();
        // The table draws from both sources; the inventory grid where the player joined reaches
        // only personal, until the player stands at x=6, six blocks from the coffer.
        assertEquals(List.of(Kind.PERSONAL, Kind.SHARED), sources(menu));
        assertEquals(List.of(Kind.PERSONAL), sources(p.inventoryMenu));
        p.setPos(6, 0, 0);
        assertEquals(List.of(Kind.PERSONAL, Kind.SHARED), sources(p.inventoryMenu));
        // craftInventoryGrid affects only the 2x2 inventory grid; the table keeps both sources.
        s.setConfig("craftInventoryGrid", "false");
        assertEquals(List.of(), sources(p.inventoryMenu));
        assertEquals(List.of(Kind.PERSONAL, Kind.SHARED), sources(menu));
        // The table is seven blocks from the coffer, so radius 6 drops shared and 8 takes it back.
        s.setConfig("craftRadius", "6");
        assertEquals(List.of(Kind.PERSONAL), sources(menu));
        s.setConfig("craftRadius", "8");
        // With shared withdrawal limited to owner_and_ops the shared source stays off until the
        // player is made an operator.
        s.setConfig("sharedWithdraw", "owner_and_ops");
        assertEquals(List.of(Kind.PERSONAL), sources(menu));
        server.getPlayerList().op(p.nameAndId());
        assertEquals(List.of(Kind.PERSONAL, Kind.SHARED), sources(menu));
        // craftLink off removes every source, personal included.
        s.setConfig("craftLink", "false");
        assertEquals(List.of(), sources(menu));
        s.setConfig("craftLink", "true");

        // The guest joins with authentication on and stands one block from the table, yet the
        // opened table is not linked.
        server.setUsesAuthentication(true);
        ServerPlayer guest = TestHost.join(server, "Guest");
        guest.setPos(5, 0, 1);
        guest.useBlock(TABLE);
        assertFalse(link.linked(guest, (AbstractCraftingMenu) guest.containerMenu));
        server.stop();
    }

    @Test
    void recipeFillDrawsPersonalThenSharedAndClearingPutsItBack(@TempDir Path dir) {
        start(dir);
        // Personal first: a request of 6 takes all 3 personal and 3 of the 5 shared, recorded as 3
        // in each grid escrow, leaving shared at 2.
        bank(personal(), PLANKS, 3);
        bank(Account.SHARED, PLANKS, 5);
        CraftingMenu menu = table();
        assertEquals(0, fill(menu, 0, PLANKS, 6));
        assertEquals(6, count(menu, 0));
        assertEquals(0, bal(personal(), PLANKS));
        assertEquals(2, bal(Account.SHARED, PLANKS));
        assertEquals(3, escrow(Kind.PERSONAL, PLANKS));
        assertEquals(3, escrow(Kind.SHARED, PLANKS));

        // A slot set directly to 62 has room for 2 more; those come from the last 2 shared planks
        // and 8 of the 10 requested are reported back.
        menu.getInputGridSlots().get(1).set(new ItemStack(PLANKS, 62));
        assertEquals(8, link.moveToGrid(p, menu.getInputGridSlots().get(1), PLANKS.builtInRegistryHolder(), 10));
        assertEquals(64, count(menu, 1));
        // Both bank accounts are empty by now, so the only planks are the 2 put in inventory slot
        // 0, and 1 of the 3 requested is left over.
        p.getInventory().setItem(0, new ItemStack(PLANKS, 2));
        assertEquals(1, fill(menu, 2, PLANKS, 3));
        assertEquals(2, count(menu, 2));

        // canClear refuses while the ledger is frozen and allows again once it is unfrozen.
        ledger.freeze(ReasonCode.STORAGE_UNSAFE);
        assertFalse(link.canClear(p, menu.getInputGridSlots()));
        ledger.unfreeze();
        assertTrue(link.canClear(p, menu.getInputGridSlots()));
        // Logs fill the inventory except slot 1, which holds 60 planks, so only 4 more planks fit
        // anywhere.
        for (int i = 0; i < 36; i++) if (i != 1) p.getInventory().setItem(i, new ItemStack(Items.OAK_LOG, 64));
        p.getInventory().setItem(1, new ItemStack(PLANKS, 60));
        // Clearing returns the 8 escrowed planks to their sources (personal 3, shared 3 + 2 = 5);
        // of the 64 unescrowed ones (62 set directly, 2 from the inventory) 4 top up slot 1 and 60
        // are banked to personal, giving 3 + 58 + 2 = 63.
        clearGrid(menu);
        assertTrue(grid(menu).isEmpty());
        assertEquals(0, escrow(Kind.PERSONAL, PLANKS) + escrow(Kind.SHARED, PLANKS));
        assertEquals(5, bal(Account.SHARED, PLANKS));
        assertEquals(64, p.getInventory().getItem(1).getCount());
        assertEquals(3 + 58 + 2, bal(personal(), PLANKS));
        server.stop();
    }

    @Test
    void takingTheResultBooksTheCraftThenRefillsTheGrid(@TempDir Path dir) {
        start(dir);
        bank(personal(), PLANKS, 3);
        bank(Account.SHARED, PLANKS, 3);
        CraftingMenu menu = table();
        // Two planks go into grid slot 0 from personal and two into slot 3 (1 personal, 1 shared),
        // leaving escrow personal 3, shared 1 and shared bank 2. Slots 0 and 3 sit one above the
        // other, so the result is 4 sticks.
        fill(menu, 0, PLANKS, 2);
        fill(menu, 3, PLANKS, 2);
        click(menu, 0, 0, ContainerInput.PICKUP);
        // The craft uses one plank per slot, charged to personal escrow first (3 to 1); the refill
        // draws the last 2 shared planks, raising shared escrow to 3 and leaving both accounts at
        // 0.
        assertEquals(4, menu.getCarried().getCount());
        assertEquals(2, count(menu, 0));
        assertEquals(2, count(menu, 3));
        assertEquals(0, bal(personal(), PLANKS) + bal(Account.SHARED, PLANKS));
        assertEquals(4, escrow(Kind.PERSONAL, PLANKS) + escrow(Kind.SHARED, PLANKS));
        assertEquals(1, escrow(Kind.PERSONAL, PLANKS));

        // With nothing left to refill from, each slot drops to 1; the two planks used take the
        // last personal escrow and one shared, 3 to 2.
        click(menu, 0, 0, ContainerInput.PICKUP);
        assertEquals(8, menu.getCarried().getCount());
        assertEquals(1, count(menu, 0));
        assertEquals(1, count(menu, 3));
        assertEquals(2, escrow(Kind.SHARED, PLANKS));
        assertEquals(0, escrow(Kind.PERSONAL, PLANKS));
        server.stop();
    }

    @Test
    void refillNeedsTheResultSlotThePreferenceAndALink(@TempDir Path dir) {
        start(dir);
        CraftingMenu menu = table();
        // beforeClick returns null for a grid slot, for THROW on the result slot, and when the
        // refillGrid preference is off.
        assertNull(link.beforeClick(p, menu, 1, ContainerInput.PICKUP));
        assertNull(link.beforeClick(p, menu, 0, ContainerInput.THROW));
        p.setAttached(NortefenAttachments.PREFS, NortefenAttachments.prefs(p).withRefillGrid(false));
        assertNull(link.beforeClick(p, menu, 0, ContainerInput.PICKUP));
        server.stop();
    }

    @Test
    void gridItemsTakenByHandLeaveEscrowAndDropsAreBanked(@TempDir Path dir) throws IOException {
        start(dir);
        bank(personal(), PLANKS, 1);
        bank(Account.SHARED, PLANKS, 3);
        CraftingMenu menu = table();
        // Escrow is personal 1 and shared 3. The right button on menu slot 1 (grid slot 0) picks
        // up half the stack, 2, and the taken planks leave escrow personal first: personal 1 to 0,
        // shared 3 to 2.
        fill(menu, 0, PLANKS, 4);
        click(menu, 1, 1, ContainerInput.PICKUP);
        assertEquals(2, menu.getCarried().getCount());
        assertEquals(2, escrow(Kind.SHARED, PLANKS));
        assertEquals(0, escrow(Kind.PERSONAL, PLANKS));

        ItemStack leftover = new ItemStack(STICK, 3);
        // With the table open, a stack that would be dropped is banked to personal, emptied, and
        // true is returned.
        assertTrue(link.bankInsteadOfDrop(p, leftover));
        assertTrue(leftover.isEmpty());
        assertEquals(3, bal(personal(), STICK));
        // With the table closed and the inventory grid switched off, false is returned and the
        // stack is left whole.
        p.closeContainer();
        s.setConfig("craftInventoryGrid", "false");
        ticks(10);
        ItemStack dropped = new ItemStack(STICK, 3);
        assertFalse(link.bankInsteadOfDrop(p, dropped));
        assertEquals(3, dropped.getCount());
        server.stop();
    }

    @Test
    void closingTheTableReturnsGridEscrowToItsAccounts(@TempDir Path dir) {
        start(dir);
        bank(personal(), PLANKS, 2);
        bank(Account.SHARED, PLANKS, 2);
        CraftingMenu menu = table();
        // The fill draws 2 personal and 1 shared; the 5 planks set straight into slot 4 carry no
        // escrow.
        fill(menu, 0, PLANKS, 3);
        menu.getInputGridSlots().get(4).set(new ItemStack(PLANKS, 5));
        // returnGrid puts escrowed planks back in their source accounts; the 5 unescrowed ones end
        // in the inventory, checked as the sum of its first two slots.
        link.returnGrid(p, grid(menu));
        p.closeContainer();
        assertEquals(2, bal(personal(), PLANKS));
        assertEquals(2, bal(Account.SHARED, PLANKS));
        assertEquals(0, escrow(Kind.PERSONAL, PLANKS) + escrow(Kind.SHARED, PLANKS));
        assertEquals(5, p.getInventory().getItem(0).getCount() + p.getInventory().getItem(1).getCount());
        server.stop();
    }
}
