/*
 * Exercises the coffer end to end on one server and a connected client. Players open it by block
 * use, the /nortefen command or a key, then drive it with Act frames and container clicks. Tests
 * assert on ledger balances, the player's slots and cursor, and the client bank's mirror. Every
 * Act carries the client's container id and the next number from the shared seq counter. agree()
 * ties the sides together: cursor escrow must equal what the cursor holds of the bank's items, and
 * the client's cursor must match the server's. Further tests cover refusals, preference
 * persistence, catalog streaming under a byte budget, large item bodies, fences and base counts.
 */
package com.nortefen.coffer;

import static org.junit.jupiter.api.Assertions.*;

import com.nortefen.NortefenAttachments;
import com.nortefen.TestHost;
import com.nortefen.api.NortefenApi;
import com.nortefen.client.ClientBank;
import com.nortefen.client.CofferScreen;
import com.nortefen.core.ReasonCode;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Txn;
import com.nortefen.core.view.ViewIndex;
import com.nortefen.item.ItemKey;
import com.nortefen.menu.CofferMenu;
import com.nortefen.net.Payloads.Act;
import com.nortefen.net.Payloads.BodyRequest;
import com.nortefen.net.Payloads.Catalog;
import com.nortefen.net.Payloads.Entry;
import com.nortefen.net.Payloads.Op;
import com.nortefen.net.Payloads.OpenPersonal;
import com.nortefen.player.Prefs;
import com.nortefen.player.Rule;
import com.nortefen.registry.NortefenRegistry;
import com.nortefen.server.NortefenServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The coffer jobs driven as the game does: block use, commands and Act frames from the client half. */
class CofferJobsTest {
    /**
     * A fresh folder per test; tests that restart call start() again on it, so saved data is still
     * there.
     */
    @TempDir Path dir;
    MinecraftServer server;
    NortefenServer s;
    ServerPlayer p;
    BlockPos coffer;
    /**
     * Pre-incremented, so the first Act sends 1.
     */
    int seq;

    static Minecraft mc() { return Minecraft.getInstance(); }

    void start() {
        server = TestHost.start(dir);
        // Re-read on each start so s follows the running server.
        s = NortefenServer.of(server);
    }

    /** Joins {@code name}; an owner's identity is verified, anyone else's (offline id) is not. */
    ServerPlayer join(String name, boolean owner) {
        // Each join replaces p and points the client connection at the new player, so helpers such
        // as mine() and carried() refer to the last one joined.
        p = server.getPlayerList().placeNewPlayer(name);
        // Only the owner is marked; Guest, who never is, gets identity_unverified refusals.
        if (owner) server.setSingleplayerOwner(p.nameAndId());
        mc().connect(p);
        // The coffer is placed one block east of the player, and each join moves it.
        coffer = p.blockPosition().offset(1, 0, 0);
        p.level().setBlock(coffer, NortefenRegistry.COFFER.defaultBlockState());
        return p;
    }

    @AfterEach
    void stop() {
        // Checks that the mod's server state is still present, which covers the base-counts test
        // that stops the server itself.
        if (server != null && NortefenServer.of(server) != null) server.stop();
    }

    void act(Op op, int key, int slot, List<Integer> skip) {
        // Uses the client's current container id and the next seq; skip lists inventory slots the
        // op leaves out, as DEPOSIT_INVENTORY with slot 10 shows.
        ClientPlayNetworking.send(new Act(mc().player.containerMenu.containerId, ++seq, op, key, slot, skip));
    }

    void act(Op op, int key, int slot) { act(op, key, slot, List.of()); }

    void click(int slot, int button, ContainerInput input) {
        // A vanilla container click; slot -999 is the outside-the-window slot, which drops the
        // cursor.
        mc().getConnection().sendContainerClick(mc().player.containerMenu.containerId, slot, button, input);
    }

    /**
     * getAsInt throws if the item has no key id.
     */
    int id(Item item) { return s.keys().idFor(ItemKey.of(new ItemStack(item))).getAsInt(); }

    long bal(Account a, Item item) { return s.store().ledger().balance(a, id(item)); }

    Account mine() { return Account.personal(p.getUUID()); }

    long escrow(Item item) {
        // There is one cursor escrow per account kind; summing both covers a stack taken from
        // shared or personal.
        return bal(Account.escrow(p.getUUID(), "cursor", Account.Kind.SHARED), item)
                + bal(Account.escrow(p.getUUID(), "cursor", Account.Kind.PERSONAL), item);
    }

    void fill(Account a, Item item, long n) {
        // A ledger move from the inventory account only; no real slot changes, so balances appear
        // without items leaving the player.
        assertTrue(s.store().ledger().apply(Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()), a, id(item), n)).ok());
    }

    ItemStack inv(int slot) { return p.getInventory().getItem(slot); }

    void put(int slot, Item item, int n) { p.getInventory().setItem(slot, new ItemStack(item, n)); }

    ItemStack carried() { return p.containerMenu.getCarried(); }

    /** The client mirrors the server's cursor, and the cursor escrow is exactly what the cursor holds of the bank's. */
    void agree(Item item, long escrowed) {
        assertEquals(escrowed, escrow(item));
        // ItemStack.matches compares item, count and components of the server and client cursors.
        assertTrue(ItemStack.matches(carried(), mc().player.containerMenu.getCarried()));
    }

    long seen(int account, Item item) {
        ViewIndex.Entry e = ClientBank.INSTANCE.view(account).get(id(item));
        // A missing view entry counts as zero.
        return e == null ? 0 : e.count();
    }

    static String text(String key) { return Component.translatable(key).getString(); }

    String overlay() {
        var m = mc().player.overlayMessages;
        // Empty when nothing has been shown, so refused() fails its assertion instead of throwing.
        return m.isEmpty() ? "" : m.getLast().getString();
    }

    void refused(String reason) { assertEquals(text("nortefen.reason." + reason), overlay()); }

    CofferMenu menu() { return (CofferMenu) p.containerMenu; }

    @Test
    void aPlayerDepositsAtTheCofferAndTakesAStackFromTheirOwn() {
        start();
        join("Alex", true);
        put(9, Items.STONE, 64);
        put(10, Items.STONE, 10);
        put(0, Items.BREAD, 3);
        p.useBlock(coffer);
        // Switching to personal is allowed at the bank with an empty cursor.
        act(Op.SWITCH_ACCOUNT, 0, CofferMenu.PERSONAL);
        assertEquals(CofferMenu.PERSONAL, ((CofferMenu) mc().player.containerMenu).account());
        // Takes main-inventory slots 9 and 10 (64 + 10 = 74) but leaves the bread in hotbar slot
        // 0.
        act(Op.DEPOSIT_INVENTORY, 0, 0);
        // The client view shows 74 only after this tick.
        server.tick();
        assertEquals(74, bal(mine(), Items.STONE));
        assertTrue(inv(9).isEmpty() && inv(10).isEmpty());
        assertEquals(3, inv(0).getCount());
        assertEquals(74, seen(1, Items.STONE));
        // Closing the screen on the client returns the server player to the inventory menu.
        mc().setScreen(null);
        assertSame(p.inventoryMenu, p.containerMenu);

        // Away from any block use, the command reopens the coffer; TAKE_STACK puts 64 on the
        // cursor, all of it held in escrow.
        server.runCommand(p, "/nortefen");
        assertInstanceOf(CofferScreen.class, mc().screen);
        act(Op.TAKE_STACK, id(Items.STONE), 0);
        assertEquals(64, carried().getCount());
        agree(Items.STONE, 64);
        // Menu slot 0 is inventory slot 9; placing the stack there empties escrow and leaves 10 in
        // personal.
        click(0, 0, ContainerInput.PICKUP);
        server.tick();
        agree(Items.STONE, 0);
        assertEquals(64, inv(9).getCount());
        assertEquals(64, mc().player.getInventory().getItem(9).getCount());
        assertEquals(10, bal(mine(), Items.STONE));
        assertEquals(10, seen(1, Items.STONE));
    }

    @Test
    void usingTheCofferOpensSharedOnBothSidesSyncsItsCatalogAndClosesOutOfReach() {
        start();
        join("Alex", true);
        fill(Account.SHARED, Items.STONE, 20);
        p.useBlock(coffer);
        // Block use opens the shared account and marks the menu as at the bank.
        assertEquals(CofferMenu.SHARED, menu().account());
        assertTrue(menu().atBank());
        assertInstanceOf(CofferScreen.class, mc().screen);
        // The same container id on both sides shows the client opened the server's menu.
        assertEquals(p.containerMenu.containerId, mc().player.containerMenu.containerId);
        server.tick();
        assertEquals(20, seen(0, Items.STONE));
        // Moving 20 blocks away closes the coffer on both sides after a tick.
        p.setPos(p.getX() + 20, p.getY(), p.getZ());
        server.tick();
        assertSame(p.inventoryMenu, p.containerMenu);
        assertNull(mc().screen);
    }

    @Test
    void noHelloOrADegradedStoreOpensNoCoffer() throws Exception {
        start();
        join("Alex", true);
        // Mute is placed but never connected to the client, so block use sends a no_client message
        // instead of a menu.
        ServerPlayer mute = server.getPlayerList().placeNewPlayer("Mute");
        mute.useBlock(coffer);
        assertSame(mute.inventoryMenu, mute.containerMenu);
        assertEquals(text("nortefen.message.no_client"), mute.systemMessages.getLast().getString());
        server.stop();

        // Three bytes overwrite the first log file, so the restarted store reports degraded.
        Files.write(dir.resolve("world/nortefen/ledger/log-0.bin"), new byte[] {1, 2, 3});
        start();
        assertTrue(s.store().degraded());
        join("Alex", true);
        p.useBlock(coffer);
        // Both the block use and the OpenPersonal request are refused, each adding one degraded
        // message.
        ClientPlayNetworking.send(new OpenPersonal());
        assertSame(p.inventoryMenu, p.containerMenu);
        assertNull(mc().screen);
        assertEquals(List.of(text("nortefen.reason.degraded"), text("nortefen.reason.degraded")),
                p.systemMessages.stream().map(Component::getString).toList());
    }

    @Test
    void thePersonalCofferOpensAnywhereForAVerifiedPlayerWithNoOtherMenu() {
        start();
        join("Alex", true);
        mc().pressKey(5, 0); // the open key's default binding sends OpenPersonal
        mc().tick();
        assertEquals(CofferMenu.PERSONAL, menu().account());
        assertFalse(menu().atBank());
        assertInstanceOf(CofferScreen.class, mc().screen);
        int first = p.containerMenu.containerId;
        // The command with the coffer already open keeps the same menu.
        server.runCommand(p, "/nortefen");
        assertEquals(first, p.containerMenu.containerId);
        mc().setScreen(null);
        // With shared open from the block, the command also leaves it as is; only with no menu
        // open does it open personal.
        p.useBlock(coffer);
        server.runCommand(p, "/nortefen");
        assertEquals(CofferMenu.SHARED, menu().account());
        mc().setScreen(null);
        server.runCommand(p, "/nortefen");
        assertEquals(CofferMenu.PERSONAL, menu().account());
        // Personal is not tied to a position, so moving 50 blocks keeps it open.
        p.setPos(p.getX() + 50, p.getY(), p.getZ());
        server.tick();
        assertInstanceOf(CofferMenu.class, p.containerMenu);

        // Guest's offline identity is unverified, so both the request and the command are refused,
        // giving two overlay messages.
        join("Guest", false);
        ClientPlayNetworking.send(new OpenPersonal());
        server.runCommand(p, "/nortefen");
        assertSame(p.inventoryMenu, p.containerMenu);
        assertEquals(2, mc().player.overlayMessages.size());
        refused("identity_unverified");
    }

    @Test
    void everyBankActionKeepsTheLedgerAndTheSlotsInAgreement() {
        start();
        join("Alex", true);
        int stone = id(Items.STONE);
        fill(Account.SHARED, Items.STONE, 100);
        p.useBlock(coffer);
        // TAKE_ONE then TAKE_HALF leave 33 on the cursor.
        act(Op.TAKE_ONE, stone, 0);
        act(Op.TAKE_HALF, stone, 0);
        assertEquals(33, carried().getCount());
        act(Op.TAKE_STACK, stone, 0);
        act(Op.DEPOSIT_CURSOR_ONE, 0, 0);
        // TAKE_STACK tops the cursor up to 64 and DEPOSIT_CURSOR_ONE returns one, so 63 are
        // escrowed and 100 - 63 = 37 stay shared.
        assertEquals(63, carried().getCount());
        agree(Items.STONE, 63);
        assertEquals(37, bal(Account.SHARED, Items.STONE));
        act(Op.DEPOSIT_CURSOR, 0, 0);
        agree(Items.STONE, 0);
        assertTrue(carried().isEmpty());

        // Slot 9 gets 64 and hotbar slot 3 gets the remaining 36, which empties shared.
        act(Op.TAKE_TO_INVENTORY, stone, 0);
        act(Op.TAKE_TO_HOTBAR, stone, 3);
        assertEquals(64, inv(9).getCount());
        assertEquals(36, inv(3).getCount());
        assertEquals(0, bal(Account.SHARED, Items.STONE));
        // Menu slot 27 + 3 is hotbar slot 3; shift-clicking it deposits its 36.
        click(27 + 3, 0, ContainerInput.QUICK_MOVE);
        assertTrue(inv(3).isEmpty());
        assertEquals(36, bal(Account.SHARED, Items.STONE));

        // Stick is a favourite and slot 10 is skipped, so the deposit takes only the 64 stone and
        // leaves the cobblestone and sticks.
        put(10, Items.COBBLESTONE, 7);
        put(11, Items.STICK, 5);
        act(Op.TOGGLE_FAVOURITE, id(Items.STICK), 0);
        act(Op.DEPOSIT_INVENTORY, 0, 0, List.of(10));
        assertEquals(100, bal(Account.SHARED, Items.STONE));
        assertTrue(inv(9).isEmpty());
        assertEquals(7, inv(10).getCount());
        assertEquals(5, inv(11).getCount());

        // Moves one stack of 64 from the open shared account to personal.
        act(Op.TRANSFER_STACK, stone, 0);
        assertEquals(64, bal(mine(), Items.STONE));
        act(Op.SWITCH_ACCOUNT, 0, CofferMenu.PERSONAL);
        // Menu slot 2 is inventory slot 11; shift-clicking deposits its five sticks to personal.
        click(2, 0, ContainerInput.QUICK_MOVE);
        // The first send leaves the 64 stone in personal.
        act(Op.SEND_TO_SHARED, 0, 0);
        assertEquals(64, bal(mine(), Items.STONE));
        // After two rule cycles, send moves all 64.
        act(Op.CYCLE_RULE, stone, 0);
        act(Op.CYCLE_RULE, stone, 0);
        act(Op.SEND_TO_SHARED, 0, 0);
        assertEquals(0, bal(mine(), Items.STONE));
        // From personal, the sticks go to shared.
        act(Op.TRANSFER_STACK, id(Items.STICK), 0);
        assertEquals(5, bal(Account.SHARED, Items.STICK));
        // Back on shared, sticks and stone return to personal; send with slot 1 then moves the
        // stone but leaves the five sticks.
        act(Op.SWITCH_ACCOUNT, 0, CofferMenu.SHARED);
        act(Op.TRANSFER_STACK, id(Items.STICK), 0);
        act(Op.TRANSFER_STACK, stone, 0);
        act(Op.SEND_TO_SHARED, 0, 1);
        assertEquals(0, bal(mine(), Items.STONE));
        assertEquals(5, bal(mine(), Items.STICK));

        // Menu slot 3 is inventory slot 12; its 10 stone go onto the cursor, and TAKE_ONE adds one
        // bank stone, so escrow is 1 of the 11 carried.
        put(12, Items.STONE, 10);
        click(3, 0, ContainerInput.PICKUP);
        act(Op.TAKE_ONE, stone, 0);
        agree(Items.STONE, 1);
        // Dropping outside returns the escrowed stone to shared (99 + 1 = 100) and drops only the
        // player's own 10 as an item entity.
        click(-999, 0, ContainerInput.PICKUP);
        assertEquals(100, bal(Account.SHARED, Items.STONE));
        assertEquals(10, p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(3)).getFirst().getItem().getCount());
        agree(Items.STONE, 0);

        // Same setup with TAKE_STACK, which tops the cursor up from the bank.
        put(12, Items.STONE, 10);
        click(3, 0, ContainerInput.PICKUP);
        act(Op.TAKE_STACK, stone, 0);
        // Fills every empty slot with bread, so nothing carried fits back into the inventory.
        for (int i = 0; i < 36; i++) if (inv(i).isEmpty()) put(i, Items.BREAD, 1);
        mc().setScreen(null);
        // Closing still empties the cursor: the bank's part returns to shared and the player's 10
        // go to personal.
        assertTrue(carried().isEmpty());
        agree(Items.STONE, 0);
        assertEquals(100, bal(Account.SHARED, Items.STONE));
        assertEquals(10, bal(mine(), Items.STONE));
    }

    @Test
    void refusedActionsChangeNothingAndShowOnTheActionBar() throws Exception {
        start();
        join("Alex", true);
        int stone = id(Items.STONE);
        fill(Account.SHARED, Items.STONE, 10);
        p.useBlock(coffer);
        // With a stone on the cursor, the switch is refused with cursor_busy and the account stays
        // shared.
        act(Op.TAKE_ONE, stone, 0);
        act(Op.SWITCH_ACCOUNT, 0, CofferMenu.PERSONAL);
        refused("cursor_busy");
        assertEquals(CofferMenu.SHARED, menu().account());
        mc().setScreen(null);
        // Opened by command away from the bank, switching to shared is refused with not_at_bank.
        server.runCommand(p, "/nortefen");
        act(Op.SWITCH_ACCOUNT, 0, CofferMenu.SHARED);
        refused("not_at_bank");
        assertEquals(CofferMenu.PERSONAL, menu().account());
        mc().setScreen(null);

        // Limits shared withdrawal and blocks creative deposits; the Guest who joins next is
        // refused under these settings.
        s.setConfig("sharedWithdraw", "owner_and_ops");
        s.setConfig("allowCreativeDeposit", "false");
        join("Guest", false);
        p.useBlock(coffer);
        act(Op.SWITCH_ACCOUNT, 0, CofferMenu.PERSONAL);
        refused("identity_unverified");
        act(Op.TAKE_STACK, stone, 0);
        refused("not_allowed");
        // Clearing makes the next check see a new message rather than an equal leftover one.
        mc().player.overlayMessages.clear();
        act(Op.TAKE_TO_INVENTORY, stone, 0);
        refused("not_allowed");
        assertEquals(10, bal(Account.SHARED, Items.STONE));
        assertTrue(carried().isEmpty() && inv(9).isEmpty());

        // In creative, both the deposit op and a shift-click on menu slot 0 are refused, and slot
        // 9 keeps its 5 stone.
        p.setGameMode(GameType.CREATIVE);
        put(9, Items.STONE, 5);
        act(Op.DEPOSIT_INVENTORY, 0, 0);
        refused("not_allowed");
        mc().player.overlayMessages.clear();
        click(0, 0, ContainerInput.QUICK_MOVE);
        refused("not_allowed");
        assertEquals(5, inv(9).getCount());
        assertEquals(10, bal(Account.SHARED, Items.STONE));
    }

    @Test
    void preferenceOpsReachTheClientAndSurviveRespawnAndReload() {
        start();
        join("Alex", true);
        p.useBlock(coffer);
        // Each toggle flips one default, so want lists the results; one rule cycle gives stone
        // KEEP.
        for (Op op : List.of(Op.TOGGLE_AUTO_COLLECT, Op.TOGGLE_MAGNET, Op.TOGGLE_REFILL_GRID,
                Op.TOGGLE_REFILL_HOTBAR, Op.TOGGLE_AUTO_FORWARD)) act(op, 0, 0);
        act(Op.CYCLE_RULE, id(Items.STONE), 0);
        act(Op.TOGGLE_FAVOURITE, id(Items.STICK), 0);
        var want = Prefs.DEFAULT.withAutoCollect(true).withMagnet(true).withRefillGrid(false)
                .withRefillHotbar(false).withAutoForward(true).withRule("minecraft:stone", Rule.KEEP)
                .toggleFavourite(Identifier.withDefaultNamespace("stick"));
        assertEquals(want, NortefenAttachments.prefs(p));
        assertEquals(want, ClientBank.INSTANCE.prefs());

        // Respawn makes a new ServerPlayer, and the prefs carry over to it and stay on the client.
        ServerPlayer fresh = server.getPlayerList().respawn(p);
        assertEquals(want, NortefenAttachments.prefs(fresh));
        assertEquals(want, ClientBank.INSTANCE.prefs());
        // A full stop and restart on the same folder reloads the prefs and sends them to the
        // client on join.
        server.stop();
        start();
        join("Alex", true);
        assertEquals(want, NortefenAttachments.prefs(p));
        assertEquals(want, ClientBank.INSTANCE.prefs());
    }

    ItemStack named(int i, int length) {
        // The index followed by length x characters, so every key differs and each definition is
        // large.
        ItemStack st = new ItemStack(Items.STONE);
        st.set(DataComponents.CUSTOM_NAME, Component.literal(i + "x".repeat(length)));
        return st;
    }

    @Test
    void theCatalogSendsChangesWithinTheBudgetSplitIntoBodiesAfterAReset() throws Exception {
        start();
        join("Alex", true);
        // 1 << 20 = 1,048,576 bytes per tick.
        s.setConfig("catalogBytesPerTick", String.valueOf(1 << 20));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Eight stones named with about 150,000 characters each, with shared balances 1 to 8.
            ids.add(s.keys().idFor(ItemKey.of(named(i, 150_000))).getAsInt());
            assertTrue(s.store().ledger().apply(Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()), Account.SHARED, ids.getLast(), i + 1)).ok());
        }
        // An entry for id 999 fed straight into the client bank; the catalog sent on opening must
        // remove it.
        ClientBank.INSTANCE.onCatalog(new Catalog(0, false, 0, List.of(new Entry(999, new ItemStack(Items.BREAD), false, 3, 0))));
        p.useBlock(coffer);
        ViewIndex view = ClientBank.INSTANCE.view(0);
        int v = ClientBank.INSTANCE.version();
        // The first tick brings three version steps and seven of the eight entries, and the next
        // tick brings the last.
        server.tick();
        assertEquals(3, ClientBank.INSTANCE.version() - v);
        assertNull(view.get(999));
        assertEquals(7, view.size());
        server.tick();
        assertEquals(8, view.size());
        // With no change, a tick sends nothing and the version stays the same.
        v = ClientBank.INSTANCE.version();
        server.tick();
        assertEquals(v, ClientBank.INSTANCE.version());
        // Two changes in one tick arrive as one version step; the third named stone goes from 3 to
        // 13.
        fill(Account.SHARED, Items.STONE, 5);
        assertTrue(s.store().ledger().apply(Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()), Account.SHARED, ids.get(2), 10)).ok());
        server.tick();
        assertEquals(v + 1, ClientBank.INSTANCE.version());
        assertEquals(13, view.get(ids.get(2)).count());
        assertEquals(5, seen(0, Items.STONE));
    }

    @Test
    void aHeavyItemTravelsLightAndItsBodyComesOnRequestUnlessTooBig() {
        start();
        join("Alex", true);
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
            // Book 0's page is just p0, while book 1's is p1 followed by 600,000 y characters.
            book.set(DataComponents.WRITTEN_BOOK_CONTENT, List.of("p" + i + "y".repeat(i * 600_000)));
            ids[i] = s.keys().idFor(ItemKey.of(book)).getAsInt();
            assertTrue(s.store().ledger().apply(Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()), Account.SHARED, ids[i], 1)).ok());
        }
        p.useBlock(coffer);
        // Sent before any catalog reaches the client, which does not know item 0 yet.
        ClientPlayNetworking.send(new BodyRequest(List.of(ids[0])));
        assertNull(ClientBank.INSTANCE.item(ids[0]));
        server.tick();
        var bank = ClientBank.INSTANCE;
        // After a tick, both books are listed without page content and both await a body.
        assertNull(bank.item(ids[0]).get(DataComponents.WRITTEN_BOOK_CONTENT));
        assertTrue(bank.awaitingBody(ids[0]) && bank.awaitingBody(ids[1]));
        // Book 0 gets its page back, book 1 is marked too big, and neither waits any longer.
        bank.requestBodies(List.of(ids[0], ids[1]));
        assertEquals(List.of("p0"), bank.item(ids[0]).get(DataComponents.WRITTEN_BOOK_CONTENT));
        assertTrue(bank.bodyTooBig(ids[1]));
        assertFalse(bank.awaitingBody(ids[0]) || bank.awaitingBody(ids[1]));
    }

    /**
     * Read by the first fence, so setting it fences CofferFenced without adding another fence.
     */
    static volatile boolean fence;

    @Test
    void aFenceKeepsNortefenOutButForEscrowReturnsAndAThrowingFenceFences() {
        NortefenApi.addFence(pl -> fence && pl.getPlainTextName().equals("CofferFenced"));
        // The test expects a fence that throws to fence the player.
        NortefenApi.addFence(pl -> {
            if (pl.getPlainTextName().equals("CofferThrows")) throw new IllegalStateException("boom");
            return false;
        });
        start();
        join("CofferThrows", true);
        // CofferThrows never completes the handshake, and the ledger refuses moves into its
        // personal account with FENCED.
        assertFalse(s.handshakes().said(p));
        var ledger = s.store().ledger();
        assertEquals(ReasonCode.FENCED, ledger.apply(Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()), mine(), id(Items.STONE), 1)).refused());
        join("CofferFenced", true);
        fill(Account.SHARED, Items.STONE, 10);
        p.useBlock(coffer);
        // The stack is taken before the fence goes up.
        act(Op.TAKE_STACK, id(Items.STONE), 0);
        fence = true;
        try {
            assertFalse(s.handshakes().said(p));
            // Once fenced, the cursor deposit is refused and the 10 stay carried; base counts come
            // back empty.
            act(Op.DEPOSIT_CURSOR, 0, 0);
            assertEquals(10, carried().getCount());
            assertEquals(ReasonCode.FENCED, ledger.apply(Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()), mine(), id(Items.STONE), 1)).refused());
            assertEquals(Map.of(), NortefenApi.baseCounts(p, List.of(Items.STONE)));
            // Closing still returns the escrowed 10 to shared, leaving no escrow.
            mc().setScreen(null);
            assertTrue(p.containerMenu.getCarried().isEmpty());
            assertEquals(10, bal(Account.SHARED, Items.STONE));
            assertEquals(0, escrow(Items.STONE));
        } finally {
            // The finally block resets the static flag even if an assertion fails.
            fence = false;
        }
    }

    @Test
    void baseCountsAddSharedOnlyForWhoMayWithdrawAndOnlyOnTheServerThread() throws Exception {
        start();
        join("Alex", true);
        ServerPlayer owner = p;
        fill(mine(), Items.STONE, 40);
        fill(Account.SHARED, Items.STONE, 25);
        join("Guest", false);
        fill(mine(), Items.STONE, 3);
        s.setConfig("sharedWithdraw", "owner_and_ops");
        // The owner sees personal 40 plus shared 25 = 65, and an item never deposited reports 0.
        assertEquals(Map.of(Items.STONE, 65L, Items.NETHER_STAR, 0L), NortefenApi.baseCounts(owner, List.of(Items.STONE, Items.NETHER_STAR)));
        // Guest may not withdraw from shared under owner_and_ops, so only its own 3 count.
        assertEquals(Map.of(Items.STONE, 3L), NortefenApi.baseCounts(p, List.of(Items.STONE)));
        // Called off the server thread, the API throws IllegalStateException, which join wraps as
        // the cause of its exception.
        var off = CompletableFuture.runAsync(() -> NortefenApi.baseCounts(owner, List.of(Items.STONE)));
        assertInstanceOf(IllegalStateException.class, assertThrows(Exception.class, off::join).getCause());
        server.stop();
        // With the server stopped, the result is an empty map.
        assertEquals(Map.of(), NortefenApi.baseCounts(owner, List.of(Items.STONE)));
    }
}
