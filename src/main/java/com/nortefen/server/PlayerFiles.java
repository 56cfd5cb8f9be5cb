/*
 * Reads and writes player data files in vanilla's compressed NBT format. serialize saves a player
 * through a TagValueOutput into compressed bytes, fileOwner picks the uuid whose file a connecting
 * profile uses, and stampOnDisk reads a file through loadAsVanilla to pull the generation stamp
 * out of its attachments. A file that is missing or fails to read is reported as null, never as an
 * exception.
 */
package com.nortefen.server;

import com.nortefen.Nortefen;
import com.nortefen.core.pin.PortOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Reads and writes player data files the way vanilla's player data storage does.
 */
public final class PlayerFiles {
    private PlayerFiles() {
    }

    /** The bytes vanilla writes for {@code player}. */
    @PortOf("playerdatastorage.save")
    public static byte[] serialize(ServerPlayer player) throws IOException {
        // Problems found while saving are reported to the mod's logger.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(player.problemPath(), Nortefen.LOGGER)) {
            // The output carries the player's registry access so registry-dependent data can be
            // encoded.
            var output = TagValueOutput.createWithContext(reporter, player.registryAccess());
            player.saveWithoutId(output);

            var result = output.buildResult();
            // 4096 is only the starting buffer capacity; the buffer grows for larger players.
            var bytes = new ByteArrayOutputStream(4096);
            NbtIo.writeCompressed(result, bytes);
            return bytes.toByteArray();
        }
    }

    /** Which uuid owns a connecting profile's file: the single-player uuid for the singleplayer owner. */
    @PortOf("playerlist.load-player-data")
    public static UUID fileOwner(MinecraftServer server, NameAndId profile) {
        var single = server.getWorldData().getSinglePlayerUUID();
        // The world's stored single-player uuid is used only when the server reports one;
        // otherwise the profile's own id is used.
        if (server.isSingleplayerOwner(profile) && single != null) return single;
        return profile.id();
    }

    /**
     * The generation stamp stored in the player's file on disk, if any.
     */
    @PortOf("playerdatastorage.load")
    public static OptionalLong stampOnDisk(MinecraftServer server, UUID uuid) {
        var loaded = loadAsVanilla(server.getWorldPath(LevelResource.PLAYER_DATA_DIR), uuid);
        if (loaded == null) return OptionalLong.empty();

        // A file without a fabric:attachments compound, or without nortefen:gen inside it, yields
        // an empty result.
        return loaded.tag().getCompound("fabric:attachments")
                .flatMap(a -> a.getLong("nortefen:gen"))
                .map(OptionalLong::of).orElse(OptionalLong.empty());
    }

    public record Loaded(Path file, CompoundTag tag) {
    }

    @PortOf("playerdatastorage.load")
    public static @Nullable Loaded loadAsVanilla(Path dir, UUID uuid) {
        // The .dat file is tried first; if it is missing or unreadable, read returns null and the
        // .dat_old backup is tried.
        for (var suffix : new String[]{".dat", ".dat_old"}) {
            var file = dir.resolve(uuid + suffix);
            var tag = read(file);
            if (tag != null) return new Loaded(file, tag);
        }
        return null;
    }

    private static @Nullable CompoundTag read(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try {
            // Reads with no size limit on the decoded tag.
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
