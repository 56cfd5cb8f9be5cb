package com.nortefen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** What the game does before a test: mods initialised once, a server on a folder, a joining client. */
public final class TestHost {
    static {
        try {
            System.setProperty("nortefen.gameDir", Files.createTempDirectory("nortefen-game").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FabricLoader.getInstance().initialize(true);
        Minecraft.getInstance().start();
    }

    private TestHost() {
    }

    /** A started server whose world is {@code dir/world}, so its server directory is {@code dir}. */
    public static MinecraftServer start(Path dir) {
        var server = new MinecraftServer(dir.resolve("world"));
        server.start();
        return server;
    }

    /** A player joined with the client half connected as them. */
    public static ServerPlayer join(MinecraftServer server, String name) {
        ServerPlayer p = server.getPlayerList().placeNewPlayer(name);
        Minecraft.getInstance().connect(p);
        return p;
    }
}
