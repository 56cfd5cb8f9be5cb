/*
 * Runs the server-side pickup features on a live test server: auto-collect on pickup, the item
 * magnet, timed auto-forward to the shared coffer, and refill of a used-up or broken hand item.
 * Each test gets a fresh server from the BeforeEach method and stops it in AfterEach. Players join
 * with Prefs built from the defaults and a connected client, balances are read from the ledger by
 * bank item id, and config changes through setConfig or the nortefen command apply to the next
 * pickup or tick.
 */
package com.nortefen.pickup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortefen.NortefenAttachments;
import com.nortefen.TestHost;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Txn;
import com.nortefen.item.ItemKey;
import com.nortefen.player.Prefs;
import com.nortefen.player.Rule;
import com.nortefen.registry.NortefenRegistry;
import com.nortefen.server.AutoCollect;
import com.nortefen.server.NortefenServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.minecart.MinecartHopper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.anti_ad.mc.ipn.api.access.IPN;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto-collect, magnet, auto-forward and hotbar refill, driven as the game runs them. */
class PickupTest {
    /**
     * JUnit fills this with a fresh temporary folder for each test before start runs.
     */
    @TempDir Path dir;
    MinecraftServer server;
    NortefenServer s;

    @BeforeEach
    void start() {
        server = TestHost.start(dir);
        server.setUsesAuthentication(false);
        s = NortefenServer.of(server);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Preferences start from Prefs.DEFAULT and are attached before the client connects.
     */
    ServerPlayer join(String name, UnaryOperator<Prefs> prefs) {
        ServerPlayer p = server.getPlayerList().placeNewPlayer(name);
        p.setAttached(NortefenAttachments.PREFS, prefs.apply(Prefs.DEFAULT));
        Minecraft.getInstance().connect(p);
        return p;
    }

    int id(Item item) {
        return s.keys().idFor(ItemKey.of(new ItemStack(item))).getAsInt();
    }

    long bal(Account a, Item item) {
        return s.store().ledger().balance(a, id(item));
    }

    /**
     * Credits an account straight from the world account, booked as a pickup, and fails the test
     * if refused.
     */
    void give(Account a, Item item, int n) {
        assertTrue(s.store().ledger().apply(Txn.move(Cause.PICKUP, Account.WORLD, a, id(item), n)).ok());
    }

    static Account mine(ServerPlayer p) {
        return Account.personal(p.getUUID());
    }

    /** What the ItemEntity mixin does with the stack vanilla would add. */
    static boolean pickup(ServerPlayer p, ItemStack stack) {
        // The fallback puts whatever auto-collect does not take into the inventory as vanilla
        // would; the passed stack is shrunk by what was taken.
        return AutoCollect.pickup(p, stack, st -> p.getInventory().add(st));
    }

    void coffer(ServerPlayer p, int dx) {
        // Places a coffer dx blocks along x from the player's block.
        p.level().setBlock(p.blockPosition().offset(dx, 0, 0), NortefenRegistry.COFFER.defaultBlockState());
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    static UnaryOperator<Prefs> collect(String item, Rule rule) {
        return pr -> pr.withAutoCollect(true).withRule(item, rule);
    }

    @Test
    void autoCollectTopsUpHotbarAndOffhandThenDeposits() throws IOException {
        ServerPlayer p = join("A", collect("minecraft:stick", Rule.FORWARD));
        // Hotbar slot 3 needs 4 to fill, the offhand (slot 40) 2, and main-inventory slot 20 is
        // not topped up: of 16 stone, 4 + 2 go to hand slots and 10 are deposited to personal.
        p.getInventory().setItem(3, new ItemStack(Items.STONE, 60));
        p.getInventory().setItem(40, new ItemStack(Items.STONE, 62));
        p.getInventory().setItem(20, new ItemStack(Items.STONE, 1));
        ItemStack stone = new ItemStack(Items.STONE, 16);
        assertTrue(pickup(p, stone));
        assertTrue(stone.isEmpty());
        assertEquals(64, p.getInventory().getItem(3).getCount());
        assertEquals(64, p.getInventory().getItem(40).getCount());
        assertEquals(1, p.getInventory().getItem(20).getCount());
        assertEquals(10, bal(mine(p), Items.STONE));

        // A FORWARD-ruled stick goes to shared with no coffer near while remoteForward is on; with
        // it off it falls back to personal (4), and a coffer 8 blocks away sends the next 3 to
        // shared (5 + 3 = 8).
        assertTrue(pickup(p, new ItemStack(Items.STICK, 5)));
        assertEquals(5, bal(Account.SHARED, Items.STICK)); // remoteForward is on by default
        s.setConfig("remoteForward", "false");
        assertTrue(pickup(p, new ItemStack(Items.STICK, 4)));
        assertEquals(4, bal(mine(p), Items.STICK));
        coffer(p, 8);
        assertTrue(pickup(p, new ItemStack(Items.STICK, 3)));
        assertEquals(8, bal(Account.SHARED, Items.STICK));
        assertEquals(4, bal(mine(p), Items.STICK));
    }

    @Test
    void autoCollectRulesLeaveIgnoredOnTheGroundAndKeepTheKept() {
        ServerPlayer p = join("A", pr -> collect("minecraft:stick", Rule.IGNORE).apply(pr).withRule("minecraft:book", Rule.KEEP));
        ItemStack stick = new ItemStack(Items.STICK, 5);
        // IGNORE leaves the stack on the ground untouched and returns false.
        assertFalse(pickup(p, stick));
        assertEquals(5, stick.getCount());
        assertTrue(p.getInventory().getItem(0).isEmpty());

        ItemStack named = new ItemStack(Items.STONE, 3);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Mine"));
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        // A KEEP-ruled book, a custom-named stack and a pickaxe all go into the inventory, in
        // order, rather than the bank.
        for (ItemStack st : List.of(new ItemStack(Items.BOOK, 2), named, pick)) {
            assertTrue(pickup(p, st));
            assertTrue(st.isEmpty());
        }
        assertEquals(List.of(2, 3, 1), List.of(p.getInventory().getItem(0).getCount(),
                p.getInventory().getItem(1).getCount(), p.getInventory().getItem(2).getCount()));
        assertEquals(0, bal(mine(p), Items.BOOK));

        // Once all 36 main slots are full, the unstackable pickaxe is banked instead.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.TORCH, 64));
        assertTrue(pickup(p, new ItemStack(Items.IRON_PICKAXE)));
        assertEquals(1, bal(mine(p), Items.IRON_PICKAXE)); // unstackable with no free slot
    }

    @Test
    void vanillaPickupWithoutTheSwitchesVerificationOrTheMod() throws IOException {
        // Stone goes into the inventory as vanilla for a creative player while
        // allowCreativeDeposit is off, a player without autoCollect, Bare who never connects a
        // client, and Cracked who joined after authentication was turned on.
        ServerPlayer p = join("A", pr -> pr.withAutoCollect(true));
        ServerPlayer off = join("Off", UnaryOperator.identity());
        ServerPlayer bare = server.getPlayerList().placeNewPlayer("Bare");
        bare.setAttached(NortefenAttachments.PREFS, Prefs.DEFAULT.withAutoCollect(true));
        server.setUsesAuthentication(true);
        ServerPlayer unverified = join("Cracked", pr -> pr.withAutoCollect(true));
        p.setGameMode(GameType.CREATIVE);
        s.setConfig("allowCreativeDeposit", "false");
        for (ServerPlayer who : List.of(p, off, bare, unverified)) {
            assertTrue(pickup(who, new ItemStack(Items.STONE, 7)), who.getPlainTextName());
            assertEquals(7, who.getInventory().getItem(0).getCount(), who.getPlainTextName());
        }
        // Allowing creative deposit banks the 7 cobblestone; back in survival, the server-wide
        // autoCollect switch off sends 2 cobblestone to inventory slot 1, after the stone in slot
        // 0.
        s.setConfig("allowCreativeDeposit", "true");
        assertTrue(pickup(p, new ItemStack(Items.COBBLESTONE, 7)));
        assertEquals(7, bal(mine(p), Items.COBBLESTONE));
        p.setGameMode(GameType.SURVIVAL);
        s.setConfig("autoCollect", "false");
        assertTrue(pickup(p, new ItemStack(Items.COBBLESTONE, 2)));
        assertEquals(2, p.getInventory().getItem(1).getCount());
        assertEquals(0, bal(mine(off), Items.STONE) + bal(mine(bare), Items.STONE) + bal(mine(unverified), Items.STONE));
    }

    ItemEntity drop(ServerPlayer p, double dx, double dy, double dz) {
        ItemEntity e = new ItemEntity(p.level(), p.getX() + dx, p.getY() + dy, p.getZ() + dz, new ItemStack(Items.STONE));
        p.level().addFreshEntity(e);
        return e;
    }

    @Test
    void magnetPullsFreeItemsEveryOtherTick() {
        ServerPlayer p = join("A", pr -> pr.withMagnet(true));
        ServerPlayer other = join("B", UnaryOperator.identity());
        // Only free, 2.5 blocks along x, qualifies; far is about 3.5 blocks off diagonally, and
        // the rest are excluded by pickup delay, a target, a thrower, a hopper block inside or
        // below, or a hopper minecart beside.
        ItemEntity free = drop(p, 2.5, 0, 0);
        ItemEntity far = drop(p, 2.5, 0, 2.5);
        ItemEntity delayed = drop(p, -2.5, 0, 0);
        delayed.setPickUpDelay(40);
        ItemEntity addressed = drop(p, 0, 0, 2.5);
        addressed.setTarget(other.getUUID());
        ItemEntity thrown = drop(p, 0, 0, -2.5);
        thrown.setThrower(p);
        ItemEntity inHopper = drop(p, 2.5, 2.5, 0);
        p.level().setBlock(inHopper.blockPosition(), Blocks.HOPPER.defaultBlockState());
        ItemEntity overHopper = drop(p, -2.5, 2.5, 0);
        p.level().setBlock(overHopper.blockPosition().below(), Blocks.HOPPER.defaultBlockState());
        ItemEntity byCart = drop(p, 2.5, -2.5, 0);
        p.level().addFreshEntity(new MinecartHopper(p.level(), byCart.getX() + 1, byCart.getY(), byCart.getZ()));

        // The first tick leaves free at rest and the second moves it toward the player (negative
        // x, since it lies at +2.5), so the pull runs every other tick.
        ticks(1);
        assertEquals(0, free.getDeltaMovement().lengthSqr());
        ticks(1);
        assertTrue(free.getDeltaMovement().x < 0, "toward the player");
        for (ItemEntity e : List.of(far, delayed, addressed, thrown, inHopper, overHopper, byCart))
            assertEquals(0, e.getDeltaMovement().lengthSqr());

        // Turning magnetAllowed off through the command stops the pull for a newly dropped item
        // over the next two ticks.
        server.runCommand(null, "nortefen config magnetAllowed false");
        ItemEntity later = drop(p, -1.5, 0, 1.5);
        ticks(2);
        assertEquals(0, later.getDeltaMovement().lengthSqr());
    }

    @Test
    void autoForwardMovesForwardRuledBalancesNearACoffer() throws IOException {
        UnaryOperator<Prefs> forward = pr -> pr.withAutoForward(true).withRule("minecraft:stick", Rule.FORWARD);
        ServerPlayer p = join("A", forward);
        // B has the rule without autoForward, C stands 100 blocks away, D joins after
        // authentication is turned on; only A has a coffer three blocks off.
        ServerPlayer optedOut = join("B", pr -> pr.withRule("minecraft:stick", Rule.FORWARD));
        ServerPlayer far = join("C", forward);
        far.setPos(100, 0, 0);
        server.setUsesAuthentication(true);
        ServerPlayer unverified = join("D", forward);
        coffer(p, 3);
        for (ServerPlayer who : List.of(p, optedOut, far, unverified)) {
            give(mine(who), Items.STICK, 9);
            give(mine(who), Items.STONE, 4);
        }
        // Forwarding runs on the hundredth tick: after 99 A still holds 9 sticks, after 100 all 9
        // are in shared while A's stone, with no FORWARD rule, stays.
        ticks(99);
        assertEquals(9, bal(mine(p), Items.STICK));
        ticks(1);
        assertEquals(0, bal(mine(p), Items.STICK));
        assertEquals(4, bal(mine(p), Items.STONE));
        assertEquals(9, bal(Account.SHARED, Items.STICK));
        // Shared ends at exactly 9, and each other player keeps their own 9.
        for (ServerPlayer who : List.of(optedOut, far, unverified))
            assertEquals(9, bal(mine(who), Items.STICK), who.getPlainTextName());
        // Flushed first so the file holds the forward.auto event for A with its item count.
        s.journal().flush();
        assertTrue(Files.readString(s.journal().file()).contains(
                "\"type\":\"forward.auto\",\"player\":\"" + p.getUUID() + "\",\"items\":9,"));
    }

    void useUp(ServerPlayer p, Item item) {
        // Empties the selected slot and reports the main-hand item used up; the refill itself
        // happens on a later tick.
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), ItemStack.EMPTY);
        s.refill().used(p, InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    @Test
    void refillFromInventoryThenPersonalThenShared() throws IOException {
        ServerPlayer p = join("A", UnaryOperator.identity());
        // Inventory first: the 5 bread in slot 20 move into the emptied hotbar slot 0 on the next
        // tick.
        p.getInventory().setItem(20, new ItemStack(Items.BREAD, 5));
        useUp(p, Items.BREAD);
        ticks(1);
        assertEquals(5, p.getInventory().getItem(0).getCount());
        assertTrue(p.getInventory().getItem(20).isEmpty());

        // With no bread left in the inventory, personal comes next: 64 of 70 fill the slot,
        // leaving 6, and the overlay names the personal coffer.
        give(mine(p), Items.BREAD, 70);
        give(Account.SHARED, Items.BREAD, 3);
        useUp(p, Items.BREAD);
        ticks(1);
        assertEquals(64, p.getInventory().getItem(0).getCount());
        assertEquals(6, bal(mine(p), Items.BREAD));
        assertTrue(p.overlayMessages.getLast().getString().endsWith("from your personal coffer"));

        // Shared sticks only: the sharedWithdraw change between the use and the tick already
        // applies, so nothing is refilled; with everyone allowed, 3 come from shared.
        give(Account.SHARED, Items.STICK, 3);
        useUp(p, Items.STICK);
        s.setConfig("sharedWithdraw", "owner_and_ops");
        ticks(1);
        assertTrue(p.getInventory().getItem(0).isEmpty());
        s.setConfig("sharedWithdraw", "everyone");
        useUp(p, Items.STICK);
        ticks(1);
        assertEquals(3, p.getInventory().getItem(0).getCount());
        assertTrue(p.overlayMessages.getLast().getString().endsWith("from the shared coffer"));

        // sharedRefill off stops refill from shared even though withdrawal is allowed.
        s.setConfig("sharedRefill", "false");
        give(Account.SHARED, Items.STICK, 3);
        useUp(p, Items.STICK);
        ticks(1);
        assertTrue(p.getInventory().getItem(0).isEmpty());
    }

    static ItemStack pick(int damage, boolean enchanted) {
        ItemStack st = new ItemStack(Items.IRON_PICKAXE);
        st.setDamageValue(damage);
        if (enchanted) st.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(Map.of(Identifier.withDefaultNamespace("efficiency"), 3)));
        return st;
    }

    @Test
    void brokenToolPrefersMatchingEnchantmentsThenLeastDamage() {
        ServerPlayer p = join("A", UnaryOperator.identity());
        // Candidates are a plain undamaged pickaxe in slot 9 and enchanted ones with damage 100,
        // 50 and 80 in slots 10 to 12. The broken tool is enchanted, so the enchanted one with
        // least damage (slot 11, 50) beats the undamaged plain one and moves into slot 0.
        p.getInventory().setItem(9, pick(0, false));
        p.getInventory().setItem(10, pick(100, true));
        p.getInventory().setItem(11, pick(50, true));
        p.getInventory().setItem(12, pick(80, true));
        s.refill().broke(p, EquipmentSlot.MAINHAND, pick(249, true));
        ticks(1);
        assertEquals(50, p.getInventory().getItem(0).getDamageValue());
        assertTrue(p.getInventory().getItem(11).isEmpty());
    }

    @Test
    void withIpnTheRefillWaitsSkipsTheInventoryAndNeverFillsLockedSlots(@TempDir Path mod) throws Exception {
        // A fabric.mod.json on the context class loader makes the mod id it names visible to
        // lookups through that loader; the finally block restores the loader and unlocks the
        // slots.
        Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\":\"inventoryprofilesnext\"}");
        Thread t = Thread.currentThread();
        ClassLoader before = t.getContextClassLoader();
        t.setContextClassLoader(new URLClassLoader(new URL[] {mod.toUri().toURL()}, before));
        try {
            ServerPlayer p = join("A", UnaryOperator.identity());
            // Slot 1 is locked, and the client is ticked twenty times before the refill is tried.
            IPN.getInstance().setLockedSlots(List.of(1));
            for (int i = 0; i < 20; i++) Minecraft.getInstance().tick();
            p.getInventory().setItem(20, new ItemStack(Items.BREAD, 5));
            give(mine(p), Items.BREAD, 10);
            useUp(p, Items.BREAD);
            // With IPN present the refill waits: slot 0 is still empty after 5 ticks and filled on
            // the sixth with the 10 bread from personal, while the 5 in slot 20 stay put.
            ticks(5);
            assertTrue(p.getInventory().getItem(0).isEmpty());
            ticks(1);
            assertEquals(10, p.getInventory().getItem(0).getCount());
            assertEquals(5, p.getInventory().getItem(20).getCount());

            give(mine(p), Items.BREAD, 10);
            // A locked selected slot is not refilled: after 6 ticks slot 1 stays empty despite 10
            // bread in personal.
            p.getInventory().setSelectedSlot(1);
            useUp(p, Items.BREAD);
            ticks(6);
            assertTrue(p.getInventory().getItem(1).isEmpty());
        } finally {
            IPN.getInstance().setLockedSlots(List.of());
            t.setContextClassLoader(before);
        }
    }
}
