// Stand-in for Minecraft's PlayerDataStorage: <world>/players/data/<uuid>.dat gzip NBT, previous kept as .dat_old.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerDataStorage");
    private final Path dir;

    public PlayerDataStorage(Path dir) { this.dir = dir; }

    /** Writes the player to a temp file, keeps the current file as .dat_old, then moves the new one in. */
    public void save(Player player) {
        try (var reporter = new ProblemReporter.ScopedCollector(player.problemPath(), LOGGER)) {
            TagValueOutput out = TagValueOutput.createWithContext(reporter, player.registryAccess());
            player.saveWithoutId(out);
            Files.createDirectories(dir);
            Path tmp = Files.createTempFile(dir, player.getUUID() + "-", ".dat");
            NbtIo.writeCompressed(out.buildResult(), tmp);
            Path dat = dir.resolve(player.getUUID() + ".dat");
            if (Files.exists(dat)) Files.move(dat, dir.resolve(player.getUUID() + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, dat, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to save player data for {}", player.getPlainTextName(), e);
        }
    }

    /** Reads the player's file (or its backup) into the player; empty when neither can be read. */
    public Optional<CompoundTag> load(Player player) {
        return load(player, player.getUUID());
    }

    /** Same, from the file of {@code owner} (the single-player owner's file may have another uuid). */
    public Optional<CompoundTag> load(Player player, UUID owner) {
        for (String suffix : new String[]{".dat", ".dat_old"}) {
            Path file = dir.resolve(owner + suffix);
            if (!Files.isRegularFile(file)) continue;
            try {
                CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                player.load(tag);
                return Optional.of(tag);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Failed to load player data from {}", file, e);
            }
        }
        return Optional.empty();
    }
}
