package com.nortefen.server;

import com.nortefen.Nortefen;
import com.nortefen.journal.NdjsonJournal;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-wide switches ({@code ${worldDir}/nortefen/config.json}). One world, one set of rules.

 * <p>A file that cannot be read or parsed is replaced in memory by {@link #RESTRICTIVE} until it
 * is fixed or reloaded.
 */
public record NortefenConfig(String sharedWithdraw, boolean sharedRefill, boolean remoteForward,
        boolean craftLink, int craftRadius, boolean craftInventoryGrid, boolean autoCollect,
        boolean magnetAllowed, int magnetRadius, int catalogBytesPerTick,
        boolean allowCreativeDeposit) {

    /**
     * The only two values sharedWithdraw may hold; the constructor rejects anything else, so a
     * record instance always carries one of these.
     */
    public static final String EVERYONE = "everyone", OWNER_AND_OPS = "owner_and_ops";

    /** Default: everything on, shared withdrawal open to everyone. */
    public static final NortefenConfig DEFAULTS = new NortefenConfig(EVERYONE,
            true, true, true, CraftLink.RADIUS, true, true, true, 3, Catalogs.BYTES_PER_TICK, true);

    /** Used while the file is damaged: shared withdrawal only for the owner and operators, and
     *  every optional feature off. */
    public static final NortefenConfig RESTRICTIVE = new NortefenConfig(OWNER_AND_OPS,
            false, false, false, CraftLink.RADIUS, false, false, false, 3, Catalogs.BYTES_PER_TICK, false);

    /**
     * Every field is optional with the same value as DEFAULTS, so a partial file fills its gaps
     * from the defaults; the ranges here are the only bounds check, and an out-of-range value
     * fails the whole parse. Catalogs.BYTES_PER_TICK is 262144 bytes, inside 16384..1048576.
     */
    public static final Codec<NortefenConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("sharedWithdraw", EVERYONE)
                    .forGetter(NortefenConfig::sharedWithdraw),
            Codec.BOOL.optionalFieldOf("sharedRefill", true)
                    .forGetter(NortefenConfig::sharedRefill),
            Codec.BOOL.optionalFieldOf("remoteForward", true)
                    .forGetter(NortefenConfig::remoteForward),
            Codec.BOOL.optionalFieldOf("craftLink", true)
                    .forGetter(NortefenConfig::craftLink),
            Codec.intRange(1, 16).optionalFieldOf("craftRadius", CraftLink.RADIUS)
                    .forGetter(NortefenConfig::craftRadius),
            Codec.BOOL.optionalFieldOf("craftInventoryGrid", true)
                    .forGetter(NortefenConfig::craftInventoryGrid),
            Codec.BOOL.optionalFieldOf("autoCollect", true)
                    .forGetter(NortefenConfig::autoCollect),
            Codec.BOOL.optionalFieldOf("magnetAllowed", true)
                    .forGetter(NortefenConfig::magnetAllowed),
            Codec.intRange(1, 6).optionalFieldOf("magnetRadius", 3)
                    .forGetter(NortefenConfig::magnetRadius),
            Codec.intRange(1 << 14, 1 << 20).optionalFieldOf("catalogBytesPerTick", Catalogs.BYTES_PER_TICK)
                    .forGetter(NortefenConfig::catalogBytesPerTick),
            Codec.BOOL.optionalFieldOf("allowCreativeDeposit", true)
                    .forGetter(NortefenConfig::allowCreativeDeposit)).apply(i, NortefenConfig::new));

    /** Every key the file accepts. */
    public static final List<String> KEYS = List.of("sharedWithdraw", "sharedRefill",
            "remoteForward", "craftLink", "craftRadius", "craftInventoryGrid", "autoCollect",
            "magnetAllowed", "magnetRadius", "catalogBytesPerTick", "allowCreativeDeposit");

    /** Permission to change the rules for the whole world. */
    public static final Identifier PERMISSION_CONFIG = Nortefen.id("config");

    /** Permission to withdraw from the shared coffer when {@code sharedWithdraw} is owner_and_ops. */
    public static final Identifier PERMISSION_WITHDRAW_SHARED = Nortefen.id("withdraw.shared");

    /**
     * Enforced here as well as in with(), so a file naming any other mode fails to parse and falls
     * back to RESTRICTIVE.
     */
    public NortefenConfig {
        if (!EVERYONE.equals(sharedWithdraw) && !OWNER_AND_OPS.equals(sharedWithdraw))
            throw new IllegalArgumentException(
                    "sharedWithdraw must be everyone or owner_and_ops: " + sharedWithdraw);
    }

    /** The settings in force and, if the file could not be read, why not. */
    public record Loaded(NortefenConfig config, String problem) {}

    static Path file(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("nortefen").resolve("config.json");
    }

    /**
     * Never throws for a bad file: a missing file yields DEFAULTS, an unreadable one yields
     * RESTRICTIVE with the message as the problem.
     */
    static Loaded load(MinecraftServer server, NdjsonJournal journal) {
        Path file = file(server);
        if (!Files.exists(file)) { // first run: write the defaults once, so the file is discoverable
            try { save(server, DEFAULTS); }
            catch (IOException e) {
                journal.emit("config.write_failed", l -> l.str("error", e.toString()));
                // never fatal: the defaults are in memory
            }
            // DEFAULTS applies even when the write failed; the next load will try to write again.
            return new Loaded(DEFAULTS, null);
        }
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            NortefenConfig c = CODEC.parse(JsonOps.INSTANCE, json)
                    .getOrThrow(IllegalArgumentException::new);
            return new Loaded(c, null);
        } catch (IOException | RuntimeException e) { // bad JSON, wrong types, out-of-range values
            // Some exceptions carry no message; fall back to toString so the problem is never
            // null, since a null problem would mean the file loaded cleanly.
            String problem = e.getMessage() == null ? e.toString() : e.getMessage();
            journal.emit("config.unreadable", l -> l.str("file", file.toString()).str("error", problem));
            Nortefen.LOGGER.warn("Nortefen config {} is unreadable ({}); the restrictive settings apply until it is fixed", file, problem);
            return new Loaded(RESTRICTIVE, problem);
        }
    }

    /** Rewrite the whole file from the encoded values; comments in the file are not preserved. */
    static void save(MinecraftServer server, NortefenConfig c) throws IOException {
        Path file = file(server);
        // The world's nortefen directory may not exist yet on first run.
        Files.createDirectories(file.getParent());
        JsonElement json = CODEC.encodeStart(JsonOps.INSTANCE, c)
                .getOrThrow(IllegalStateException::new);
        /* Write-to-temp and rename, in the same directory: a crash mid-write must leave the old
           file, never a truncated one. */
        Path tmp = file.resolveSibling("config.json.tmp");
        Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(json),
                StandardCharsets.UTF_8);
        // ATOMIC_MOVE throws rather than copying when the rename cannot be atomic, so a failure
        // leaves the old file and a stray temp file.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Current value of a setting as text. Unknown keys are a caller's mistake. */
    public String value(String key) {
        return switch (key) {
            case "sharedWithdraw" -> sharedWithdraw;
            case "sharedRefill" -> String.valueOf(sharedRefill);
            case "remoteForward" -> String.valueOf(remoteForward);
            case "craftLink" -> String.valueOf(craftLink);
            case "craftRadius" -> String.valueOf(craftRadius);
            case "craftInventoryGrid" -> String.valueOf(craftInventoryGrid);
            case "autoCollect" -> String.valueOf(autoCollect);
            case "magnetAllowed" -> String.valueOf(magnetAllowed);
            case "magnetRadius" -> String.valueOf(magnetRadius);
            case "catalogBytesPerTick" -> String.valueOf(catalogBytesPerTick);
            case "allowCreativeDeposit" -> String.valueOf(allowCreativeDeposit);
            default -> throw new IllegalArgumentException("unknown setting " + key);
        };
    }

    /** Apply one setting by name, typed by what the name is, and reject a value that is not that
     *  type or out of range. */
    NortefenConfig with(String key, String value) {
        /* Edit the codec's own JSON and parse it back, so the codec's ranges are checked. */
        JsonElement json = CODEC.encodeStart(JsonOps.INSTANCE, this)
                .getOrThrow(IllegalStateException::new);
        JsonObject obj = json.getAsJsonObject();
        // Lowercased with the root locale so "TRUE" or "Owner_And_Ops" are accepted and no
        // locale-specific case mapping changes the text.
        String v = value.toLowerCase(Locale.ROOT);
        switch (key) {
            case "sharedWithdraw" -> {
                if (!v.equals(EVERYONE) && !v.equals(OWNER_AND_OPS))
                    throw new IllegalArgumentException(
                            "sharedWithdraw is " + EVERYONE + " or " + OWNER_AND_OPS);
                obj.addProperty(key, v);
            }
            // parseInt throws NumberFormatException, itself an IllegalArgumentException, on
            // non-numbers; the range is checked only by the parse below.
            case "craftRadius", "magnetRadius", "catalogBytesPerTick" -> obj.addProperty(key, Integer.parseInt(v));
            default -> {
                // Every key not matched above is treated as a boolean, so an unknown key must be
                // rejected here before that happens.
                if (!KEYS.contains(key)) throw new IllegalArgumentException("unknown setting " + key);
                if (!v.equals("true") && !v.equals("false"))
                    throw new IllegalArgumentException(key + " is true or false");
                obj.addProperty(key, Boolean.parseBoolean(v));
            }
        }
        // Parsing the edited JSON rebuilds the record, so both the codec ranges and the
        // constructor's check apply; e.g. magnetRadius "7" fails here.
        return CODEC.parse(JsonOps.INSTANCE, obj).getOrThrow(IllegalArgumentException::new);
    }

    /** The one gate for changing these rules: the singleplayer owner, or the permission. */
    public static boolean mayConfigure(ServerPlayer p) {
        return p.level().getServer().isSingleplayerOwner(p.nameAndId())
                || p.checkPermission(PERMISSION_CONFIG, PermissionLevel.GAMEMASTERS);
    }

    /** Who may withdraw from the shared coffer: everyone, or only the owner and permitted players. */
    public boolean mayWithdrawShared(ServerPlayer p) {
        if (EVERYONE.equals(sharedWithdraw)) return true;
        // Same gate as mayConfigure but a separate permission, so withdrawal can be granted
        // without config rights.
        return p.level().getServer().isSingleplayerOwner(p.nameAndId())
                || p.checkPermission(PERMISSION_WITHDRAW_SHARED, PermissionLevel.GAMEMASTERS);
    }
}
