/*
 * Checks that bank state and player files are committed together and come back intact after a
 * restart or a simulated crash. Helpers reproduce the save paths: saveAll brackets a round of
 * onSave calls with beginSaveAll and endSaveAll, leave closes menus, saves and removes one player,
 * and crash stops only the mod so nothing is saved. Each commit has a generation stamped in the
 * player file and tracked by the store, and gate compares that stamp to admit a player or refuse
 * them with the degraded reason. Assertions read store reports, balances, file bytes and the
 * journal files.
 */
package com.nortefen.saving;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;
import com.nortefen.NortefenAttachments;
import com.nortefen.TestHost;
import com.nortefen.core.ReasonCode;
import com.nortefen.core.commit.Store;
import com.nortefen.core.ledger.Account;
import com.nortefen.item.ItemKey;
import com.nortefen.menu.CofferMenu;
import com.nortefen.net.Payloads;
import com.nortefen.registry.NortefenRegistry;
import com.nortefen.server.NortefenServer;
import com.nortefen.server.PlayerFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Committing the bank with player files, recovery on restart, and the join gate. */
class SavingTest {
    /**
     * Reason the gate returns when a player's file lacks the committed stamp.
     */
    private static final Component DEGRADED = Component.translatable("nortefen.reason.degraded");
    /**
     * A persistent String attachment whose encoder always throws, so any save of a player carrying
     * it fails in serialisation; decoding passes the value through.
     */
    private static final AttachmentType<String> UNSAVEABLE = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("saving", "unsaveable"),
            b -> b.persistent(Codec.STRING.xmap(s -> s, s -> { throw new IllegalStateException(s); })));

    private static NortefenServer core(MinecraftServer server) {
        return NortefenServer.of(server);
    }

    /** PlayerList.saveAll as PlayerListMixin and PlayerDataStorageMixin bracket it; vanilla's write is skipped. */
    private static void saveAll(MinecraftServer server) {
        NortefenServer s = core(server);
        s.beginSaveAll();
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) assertTrue(s.onSave(p));
        s.endSaveAll();
    }

    /** PlayerList.remove as the mixins run it. */
    private static void leave(MinecraftServer server, ServerPlayer p) {
        NortefenServer s = core(server);
        // closeForSave runs before onSave, and left is called only after the player is removed and
        // the client disconnected.
        s.closeForSave(p);
        assertTrue(s.onSave(p));
        server.getPlayerList().getPlayers().remove(p);
        p.markDisconnected();
        Minecraft.getInstance().disconnect();
        s.left(p.getUUID());
    }

    /** The process dies: no save, only the journal is let go. */
    private static void crash(MinecraftServer server) {
        Minecraft.getInstance().disconnect();
        NortefenServer.stop(server);
    }

    private static CofferMenu coffer(ServerPlayer p) {
        // Places a coffer one block along x and opens it; the cast fails if anything else opened.
        var at = p.blockPosition().offset(1, 0, 0);
        p.level().setBlock(at, NortefenRegistry.COFFER.defaultBlockState());
        p.useBlock(at);
        return (CofferMenu) p.containerMenu;
    }

    private static void act(CofferMenu m, Payloads.Op op, int netId) {
        ClientPlayNetworking.send(new Payloads.Act(m.containerId, 0, op, netId, 0, List.of()));
    }

    private static int id(MinecraftServer server, ItemStack st) {
        return core(server).keys().idFor(ItemKey.of(st)).getAsInt();
    }

    private static long balance(MinecraftServer server, Account a, ItemStack st) {
        return core(server).store().ledger().balance(a, id(server, st));
    }

    private static Path dat(Path dir, UUID u) {
        return dir.resolve("world").resolve(Store.dat(u));
    }

    private static String journal(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("nortefen"))) {
            // Joins every journal file so a check finds an event whichever file it went to; the
            // IOException is rethrown unchecked because the stream lambda cannot throw it.
            return files.map(f -> { try { return Files.readString(f); } catch (IOException e) { throw new RuntimeException(e); } })
                    .collect(Collectors.joining());
        }
    }

    @Test
    void saveAllCommitsPlayersWithTheBankAndDepositsSurviveARestart(@TempDir Path dir) {
        MinecraftServer server = TestHost.start(dir);
        NortefenServer s = core(server);
        ServerPlayer alex = TestHost.join(server, "Alex");
        ServerPlayer bo = server.getPlayerList().placeNewPlayer("Bo");
        CofferMenu m = coffer(alex);
        // The coffer deposit books all 40 stone to shared.
        alex.getInventory().setItem(9, new ItemStack(Items.STONE, 40));
        act(m, Payloads.Op.DEPOSIT_INVENTORY, 0);
        ItemStack stone = new ItemStack(Items.STONE);
        assertEquals(40, balance(server, Account.SHARED, stone));

        // nextGen is read before the round: beginSaveAll takes that generation and it is still the
        // last one after both saves and endSaveAll, so one round uses a single generation for its
        // players.
        long gen = s.store().nextGen();
        s.beginSaveAll();
        assertEquals(gen, s.store().lastGen());
        assertTrue(s.onSave(alex));
        assertTrue(s.onSave(bo));
        s.endSaveAll();
        assertEquals(gen, s.store().lastGen()); // one generation for the round
        // Nothing is left pending, and both the store's expected stamp and the one on disk equal
        // the round's generation.
        assertTrue(s.store().ledger().pending().isEmpty());
        for (ServerPlayer p : List.of(alex, bo)) {
            assertEquals(gen, s.store().expectedGen(p.getUUID()).getAsLong());
            assertEquals(gen, PlayerFiles.stampOnDisk(server, p.getUUID()).getAsLong());
        }

        // A leave commits on its own, taking the next generation, gen + 1, and clears the player's
        // handshake.
        leave(server, bo);
        assertEquals(gen + 1, s.store().expectedGen(bo.getUUID()).getAsLong());
        assertEquals(gen + 1, PlayerFiles.stampOnDisk(server, bo.getUUID()).getAsLong());
        assertFalse(s.handshakes().said(bo));
        leave(server, alex);
        server.stop();

        // After the restart nothing is refused, the deposit is still there and the gate admits
        // Alex, who returns stamped gen + 2 from that leave and with slot 9 empty, since file and
        // ledger were committed together.
        server = TestHost.start(dir);
        s = core(server);
        assertTrue(s.store().report().refused().isEmpty());
        assertEquals(40, balance(server, Account.SHARED, stone));
        assertNull(s.gate(alex.nameAndId()));
        ServerPlayer back = TestHost.join(server, "Alex");
        assertEquals(gen + 2, back.getAttached(NortefenAttachments.GEN));
        assertTrue(back.getInventory().getItem(9).isEmpty());
        server.stop();
    }

    @Test
    void recoveryRollsForwardDropsStraysAndReturnsEscrowAndAnnex(@TempDir Path dir) throws IOException {
        MinecraftServer server = TestHost.start(dir);
        ServerPlayer alex = TestHost.join(server, "Alex");
        UUID u = alex.getUUID();
        CofferMenu m = coffer(alex);
        // 64 stone go to shared, then all 64 onto the cursor, held in the cursor escrow; 5 sticks
        // go into the inventory menu's slot 1, a crafting grid slot.
        alex.getInventory().setItem(9, new ItemStack(Items.STONE, 64));
        act(m, Payloads.Op.DEPOSIT_INVENTORY, 0);
        ItemStack stone = new ItemStack(Items.STONE), stick = new ItemStack(Items.STICK);
        act(m, Payloads.Op.TAKE_STACK, id(server, stone));
        assertEquals(64, m.getCarried().getCount());
        alex.inventoryMenu.getSlot(1).set(new ItemStack(Items.STICK, 5));
        // Two rounds, the second after a change, so the backup file holds the first commit and the
        // live file the second.
        saveAll(server);
        alex.getInventory().setItem(0, new ItemStack(Items.BREAD));
        saveAll(server);
        long gen = core(server).store().lastGen();
        // Moving the committed file to its staged name and the backup into its place rebuilds a
        // commit that was logged but never moved in; a staged file for the next generation stands
        // for one written before its log entry.
        Path dat = dat(dir, u), old = dir.resolve("world").resolve(Store.datOld(u));
        byte[] committed = Files.readAllBytes(dat);
        Files.move(dat, dir.resolve("world").resolve(Store.staged(u, gen)));
        Files.move(old, dat); // the commit's file was never moved in
        Path stray = dir.resolve("world").resolve(Store.staged(u, gen + 1));
        Files.write(stray, new byte[]{1, 2, 3}); // staged, then the crash before the log
        crash(server);

        server = TestHost.start(dir);
        var r = core(server).store().report();
        // Recovery rolls Alex forward to the committed bytes, deletes the stray, admits Alex,
        // returns the cursor escrow to shared (64) and credits the 5 grid sticks to personal.
        assertEquals(List.of(u), r.rolledForward());
        assertArrayEquals(committed, Files.readAllBytes(dat));
        assertFalse(Files.exists(stray));
        assertEquals(1, r.strayTemps());
        assertNull(core(server).gate(alex.nameAndId()));
        assertEquals(64, balance(server, Account.SHARED, stone));
        assertEquals(0, balance(server, Account.escrow(u, "cursor", Account.Kind.SHARED), stone));
        assertEquals(5, balance(server, Account.personal(u), stick));
        server.stop();
        // Journal counts match: one stray temp, one escrow returned, one annex credited.
        assertTrue(journal(dir).contains("\"strayTemps\":1,\"escrowReturned\":1,\"annexCredited\":1"));
    }

    @Test
    void gateLetsInOnlyTheCommittedStamp(@TempDir Path dir) throws IOException {
        MinecraftServer server = TestHost.start(dir);
        NortefenServer s = core(server);
        ServerPlayer alex = server.getPlayerList().placeNewPlayer("Alex");
        NameAndId who = alex.nameAndId();
        // Before and after a committed round the gate admits Alex.
        assertNull(s.gate(who)); // nothing committed yet
        saveAll(server);
        assertNull(s.gate(who));

        var vanilla = server.getPlayerList().playerDataStorage();
        // Files written by vanilla storage behind the store's back, stamped one generation ahead
        // or with no stamp, are refused with the degraded reason.
        alex.setAttached(NortefenAttachments.GEN, s.store().lastGen() + 1);
        vanilla.save(alex); // written behind the store's back
        assertEquals(DEGRADED, s.gate(who));
        alex.setAttached(NortefenAttachments.GEN, null);
        vanilla.save(alex);
        assertEquals(DEGRADED, s.gate(who));

        // fileOwner maps the singleplayer owner to the world's singleplayer UUID and any other
        // profile to its own id; both settings are reset before the crash.
        UUID single = UUID.randomUUID();
        server.getWorldData().setSinglePlayerUUID(single);
        server.setSingleplayerOwner(who);
        assertEquals(single, PlayerFiles.fileOwner(server, who));
        NameAndId bo = NameAndId.offline("Bo");
        assertEquals(bo.id(), PlayerFiles.fileOwner(server, bo));
        server.setSingleplayerOwner(null);
        server.getWorldData().setSinglePlayerUUID(null);
        crash(server);

        // The refusal survives a restart: recovery marks Alex refused and the journal records why
        // as recovery.
        server = TestHost.start(dir);
        assertTrue(core(server).store().isRefused(alex.getUUID()));
        assertEquals(DEGRADED, core(server).gate(who));
        server.stop();
        assertTrue(journal(dir).contains("\"why\":\"recovery\""));
    }

    @Test
    void aSaveAllRoundOnAnUnusableLogLeavesEachPlayerToVanilla(@TempDir Path dir) throws IOException {
        MinecraftServer server = TestHost.start(dir);
        server.stop();
        Path ledger = dir.resolve("world").resolve(Store.LEDGER_DIR);
        // Renaming the first log segment leaves a gap in history; on that log onSave returns false
        // for Alex.
        Files.move(ledger.resolve("log-0.bin"), ledger.resolve("log-1.bin")); // a gap in history

        server = TestHost.start(dir);
        NortefenServer s = core(server);
        ServerPlayer alex = server.getPlayerList().placeNewPlayer("Alex");
        s.beginSaveAll();
        assertFalse(s.onSave(alex));
        s.endSaveAll();
        server.stop();
    }

    @Test
    void anUnserialisablePlayerFreezesTheBankUntilAGoodCommit(@TempDir Path dir) throws IOException {
        MinecraftServer server = TestHost.start(dir);
        NortefenServer s = core(server);
        ServerPlayer alex = TestHost.join(server, "Alex");
        ServerPlayer bo = server.getPlayerList().placeNewPlayer("Bo");
        CofferMenu m = coffer(alex);
        // Bo's attachment makes its serialisation fail; onSave still returns true for both, and
        // the round ends with the ledger frozen as STORAGE_UNSAFE and nextGen unchanged, so the
        // generation was not used.
        bo.setAttached(UNSAVEABLE, "no");
        long gen = s.store().nextGen();
        s.beginSaveAll();
        assertTrue(s.onSave(alex));
        assertTrue(s.onSave(bo));
        s.endSaveAll();
        assertEquals(ReasonCode.STORAGE_UNSAFE, s.store().ledger().frozen());
        assertEquals(gen, s.store().nextGen());
        // While frozen, the deposit is refused and the 8 stone stay in slot 9.
        alex.getInventory().setItem(9, new ItemStack(Items.STONE, 8));
        act(m, Payloads.Op.DEPOSIT_INVENTORY, 0);
        assertEquals(8, alex.getInventory().getItem(9).getCount());

        // Once Bo saves cleanly, a full round unfreezes the ledger and moves nextGen on, and the
        // deposit goes through.
        bo.setAttached(UNSAVEABLE, null);
        saveAll(server);
        assertNull(s.store().ledger().frozen());
        assertNotEquals(gen, s.store().nextGen());
        act(m, Payloads.Op.DEPOSIT_INVENTORY, 0);
        assertTrue(alex.getInventory().getItem(9).isEmpty());
        crash(server);
        // split with limit -1 keeps trailing empty strings, so pieces minus one counts every
        // occurrence; exactly one means the failure is journaled once per round.
        assertEquals(1, journal(dir).split("commit.serialize_failed", -1).length - 1); // once per round
    }
}
