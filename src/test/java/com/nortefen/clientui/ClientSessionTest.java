package com.nortefen.clientui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortefen.TestHost;
import com.nortefen.client.ClientBank;
import com.nortefen.client.ClientCraft;
import com.nortefen.client.CofferScreen;
import com.nortefen.net.Payloads;
import com.nortefen.registry.NortefenRegistry;
import com.nortefen.server.NortefenServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.IntStream;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.anti_ad.mc.ipn.api.access.IPN;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Personal access, IPN lock reports and leaving a server, on the stand-in client. */
class ClientSessionTest {
    static final Minecraft MC = CofferScreenTest.client();
    static final int OPEN_KEY = 5, INVENTORY_KEY = 69;
    MinecraftServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private ServerPlayer join(Path dir) {
        server = TestHost.start(dir);
        server.setUsesAuthentication(false);
        return TestHost.join(server, "Alex");
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            MC.tick();
        }
    }

    /** A fabric.mod.json for {@code id} in its own folder, for a class loader over it. */
    private static URL mod(Path dir, String id) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("mods-" + id));
        Files.writeString(folder.resolve("fabric.mod.json"), "{\"id\": \"" + id + "\"}");
        return folder.toUri().toURL();
    }

    @Test
    void theKeyAndTheInventoryButtonOpenThePersonalCofferOnceWelcomed(@TempDir Path dir) {
        join(dir);
        MC.pressKey(OPEN_KEY, 0);
        ticks(1);
        assertEquals(1, assertInstanceOf(CofferScreen.class, MC.screen).getMenu().account());
        MC.setScreen(null);
        MC.pressKey(INVENTORY_KEY, 0);
        ticks(1);
        var button = Screens.getWidgets(assertInstanceOf(InventoryScreen.class, MC.screen)).getFirst();
        MC.screen.mouseClicked(new MouseButtonEvent(button.getX() + 9, button.getY() + 9, 0, 0), false);
        assertEquals(1, assertInstanceOf(CofferScreen.class, MC.screen).getMenu().account());

        MC.setScreen(null);
        ClientBank.INSTANCE.reset();
        MC.pressKey(OPEN_KEY, 0);
        MC.pressKey(INVENTORY_KEY, 0);
        ticks(1);
        assertTrue(Screens.getWidgets(assertInstanceOf(InventoryScreen.class, MC.screen)).isEmpty());
    }

    @Test
    void bindOnceBindsAnUnboundKeyOnceAndRecordsIt() throws IOException {
        Path marker = FabricLoader.getInstance().getConfigDir().resolve("nortefen-client.json");
        KeyMapping key = BankChestGame.openKey(MC);
        try {
            Files.deleteIfExists(marker);
            key.setKey(InputConstants.UNKNOWN);
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(MC);
            assertEquals(OPEN_KEY, key.getKey().getValue());
            assertTrue(Files.readString(marker).contains("\"personalKeyBound\":true"));
            assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("options.txt"))
                    .contains("key_key.nortefen.open_personal:" + OPEN_KEY));

            key.setKey(InputConstants.UNKNOWN);
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(MC);
            assertTrue(key.isUnbound());
        } finally {
            key.setKey(key.getDefaultKey());
            KeyMapping.resetMapping();
        }
    }

    @Test
    void withBankChestThereIsNoDefaultKeyAndNoButton(@TempDir Path dir) throws Exception {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        try (Relaunch game = new Relaunch(mod(dir, "bankchest"), old)) {
            t.setContextClassLoader(game);
            @SuppressWarnings("unchecked")
            var run = (Function<Path, String>) game.loadClass(BankChestGame.class.getName())
                    .getDeclaredConstructor().newInstance();
            assertEquals("no default key, 0 widgets", run.apply(dir.resolve("world")));
        } finally {
            t.setContextClassLoader(old);
        }
    }

    /** Runs inside a relaunched game: the mods initialised with bankchest present. */
    public static final class BankChestGame implements Function<Path, String> {
        static KeyMapping openKey(Minecraft mc) {
            return mc.options.keyMappings().stream().filter(k -> k.getName().equals("key.nortefen.open_personal"))
                    .findFirst().orElseThrow();
        }

        @Override
        public String apply(Path world) {
            FabricLoader.getInstance().initialize(true);
            Minecraft mc = Minecraft.getInstance();
            mc.start();
            MinecraftServer server = new MinecraftServer(world);
            server.start();
            server.setUsesAuthentication(false);
            mc.connect(server.getPlayerList().placeNewPlayer("Alex"));
            mc.setScreen(new InventoryScreen(mc.player));
            String out = (openKey(mc).getDefaultKey().equals(InputConstants.UNKNOWN) ? "no default key, " : "a default key, ")
                    + Screens.getWidgets(mc.screen).size() + " widgets";
            server.stop();
            return out;
        }
    }

    /** The game started again: the project's own classes load anew, library jars are shared. */
    static final class Relaunch extends ClassLoader implements AutoCloseable {
        private final URLClassLoader mods;

        Relaunch(URL mods, ClassLoader parent) {
            super(parent);
            this.mods = new URLClassLoader(new URL[] {mods}, null);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            URL url = getParent().getResource(name.replace('.', '/') + ".class");
            if (url == null || !url.getProtocol().equals("file")) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try (InputStream in = url.openStream()) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        @Override
        protected Enumeration<URL> findResources(String name) throws IOException {
            return mods.getResources(name);
        }

        @Override
        public void close() throws IOException {
            mods.close();
        }
    }

    @Test
    void ipnLocksAreReportedOnceASecondWhenChangedAndAgainAfterAReconnect(@TempDir Path dir) throws IOException {
        ServerPlayer p = join(dir);
        NortefenServer s = NortefenServer.of(server);
        IPN.getInstance().setLockedSlots(IntStream.range(0, 70).boxed().toList());
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        try (URLClassLoader ipn = new URLClassLoader(new URL[] {mod(dir, "inventoryprofilesnext")}, old)) {
            ticks(20);
            assertTrue(s.handshakes().ipnLocked(p).isEmpty());
            t.setContextClassLoader(ipn);
            MC.connect(p);
            assertTrue(s.handshakes().client(p).ipnLoaded());
            ticks(19);
            assertTrue(s.handshakes().ipnLocked(p).isEmpty());
            ticks(1);
            assertEquals(Set.copyOf(IntStream.range(0, 64).boxed().toList()), s.handshakes().ipnLocked(p));

            s.handshakes().ipnLocks(p, List.of());
            ticks(20);
            assertTrue(s.handshakes().ipnLocked(p).isEmpty());
            IPN.getInstance().setLockedSlots(List.of(5, "x"));
            ticks(20);
            assertEquals(Set.of(5), s.handshakes().ipnLocked(p));

            MC.connect(p);
            s.handshakes().ipnLocks(p, List.of());
            ticks(20);
            assertEquals(Set.of(5), s.handshakes().ipnLocked(p));

            ClientBank.INSTANCE.reset();
            IPN.getInstance().setLockedSlots(List.of(7));
            ticks(20);
            assertEquals(Set.of(5), s.handshakes().ipnLocked(p));
        } finally {
            t.setContextClassLoader(old);
            IPN.getInstance().setLockedSlots(List.of());
        }
    }

    @Test
    void leavingAServerResetsClientBankAndClientCraft(@TempDir Path dir) {
        ServerPlayer p = join(dir);
        p.getInventory().setItem(9, new ItemStack(Items.STONE, 3));
        BlockPos pos = p.blockPosition().offset(1, 0, 0);
        p.level().setBlock(pos, NortefenRegistry.COFFER.defaultBlockState());
        p.useBlock(pos);
        ClientPlayNetworking.send(new Payloads.Act(p.containerMenu.containerId, 1, Payloads.Op.DEPOSIT_INVENTORY, 0, 0, List.of()));
        ClientPlayNetworking.send(new Payloads.Act(p.containerMenu.containerId, 2, Payloads.Op.TOGGLE_MAGNET, 0, 0, List.of()));
        ticks(1);
        ClientPlayNetworking.receive(new Payloads.CraftLink(7, true, Map.of(1, 3)));
        assertEquals(1, ClientBank.INSTANCE.view(0).size());
        assertTrue(ClientBank.INSTANCE.welcomed() && ClientBank.INSTANCE.prefs().magnet() && ClientCraft.linked(7));

        MC.disconnect();
        assertNull(MC.screen);
        assertEquals(0, ClientBank.INSTANCE.view(0).size());
        assertFalse(ClientBank.INSTANCE.welcomed() || ClientBank.INSTANCE.prefs().magnet() || ClientCraft.linked(7));
    }
}
