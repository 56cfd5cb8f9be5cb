package com.nortefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortefen.client.ClientBank;
import com.nortefen.net.Payloads;
import com.nortefen.server.NortefenConfig;
import com.nortefen.server.NortefenServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, the handshake and the config commands, run from the entrypoints. */
class HostJobsTest {

    private static String journal(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("nortefen"))) {
            Path f = files.filter(p -> p.getFileName().toString().matches("server-.*\\.ndjson")).findFirst().orElseThrow();
            return Files.readString(f);
        }
    }

    private static String last(List<Component> messages) {
        return messages.getLast().getString();
    }

    @Test
    void startOpensTheStoreWritesDefaultsAndJournalsRecovery(@TempDir Path dir) throws IOException {
        MinecraftServer server = TestHost.start(dir);
        assertNotNull(NortefenServer.of(server));
        assertTrue(Files.isDirectory(dir.resolve("world/nortefen/ledger")));
        assertTrue(Files.readString(dir.resolve("world/nortefen/config.json")).contains("\"magnetRadius\": 3"));
        server.stop();
        assertNull(NortefenServer.of(server));
        assertTrue(journal(dir).contains("{\"type\":\"store.recovered\",\"gen\":"));
    }

    @Test
    void unparsableConfigIsRestrictiveAndTheOwnerIsToldOnHello(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("world/nortefen"));
        Files.writeString(dir.resolve("world/nortefen/config.json"), "{ not json");
        MinecraftServer server = TestHost.start(dir);
        NortefenServer s = NortefenServer.of(server);
        assertEquals(NortefenConfig.RESTRICTIVE, s.config());
        assertNotNull(s.configProblem());
        var owner = server.getPlayerList().placeNewPlayer("Owner");
        server.setSingleplayerOwner(owner.nameAndId());
        net.minecraft.client.Minecraft.getInstance().connect(owner);
        assertTrue(owner.systemMessages.stream().anyMatch(m -> m.getString().contains(s.configProblem())));
        server.stop();
    }

    @Test
    void helloIsWelcomedAndOnlyProtocolSixIsSaid(@TempDir Path dir) {
        MinecraftServer server = TestHost.start(dir);
        NortefenServer s = NortefenServer.of(server);
        var p = server.getPlayerList().placeNewPlayer("Alex");
        var prefs = NortefenAttachments.prefs(p).withMagnet(true);
        p.setAttached(NortefenAttachments.PREFS, prefs);
        net.minecraft.client.Minecraft.getInstance().connect(p);
        assertTrue(ClientBank.INSTANCE.welcomed());
        assertTrue(s.handshakes().said(p));
        assertEquals(prefs, ClientBank.INSTANCE.prefs());

        ClientBank.INSTANCE.reset();
        ClientPlayNetworking.send(new Payloads.Hello(5, "0.1", false, false));
        assertEquals(5, s.handshakes().client(p).protocol());
        assertFalse(s.handshakes().said(p));
        assertTrue(ClientBank.INSTANCE.welcomed()); // the Welcome always speaks protocol 6
        assertFalse(ClientBank.INSTANCE.prefs().magnet()); // no PrefsSync
        server.stop();
    }

    @Test
    void configCommandsListShowSetAndReload(@TempDir Path dir) throws IOException {
        MinecraftServer server = TestHost.start(dir);
        NortefenServer s = NortefenServer.of(server);
        Path file = dir.resolve("world/nortefen/config.json");
        var admin = TestHost.join(server, "Admin");
        server.setSingleplayerOwner(admin.nameAndId());

        server.runCommand(admin, "/nortefen config");
        for (String key : NortefenConfig.KEYS)
            assertTrue(admin.systemMessages.stream().anyMatch(m -> m.getString().equals(key + " = " + s.config().value(key))), key);
        server.runCommand(admin, "/nortefen config magnetRadius 4");
        assertEquals(4, s.config().magnetRadius());
        assertTrue(Files.readString(file).contains("\"magnetRadius\": 4"));
        server.runCommand(null, "nortefen config magnetRadius");
        assertEquals("magnetRadius = 4", last(server.consoleMessages()));

        String before = Files.readString(file);
        server.runCommand(admin, "/nortefen config magnetRadius 9");
        server.runCommand(null, "nortefen config noSuchKey 1");
        assertEquals(before, Files.readString(file));
        assertEquals(4, s.config().magnetRadius());

        Files.writeString(file, before.replace("\"magnetRadius\": 4", "\"magnetRadius\": 2"));
        server.runCommand(null, "nortefen config reload");
        assertEquals(2, s.config().magnetRadius());

        var guest = server.getPlayerList().placeNewPlayer("Guest");
        server.runCommand(guest, "/nortefen config magnetRadius 5");
        assertEquals(2, s.config().magnetRadius());
        assertFalse(guest.systemMessages.isEmpty()); // refused with a message
        server.stop();
    }
}
