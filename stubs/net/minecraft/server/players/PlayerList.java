// Stand-in for Minecraft's PlayerList: online players, joining and leaving with vanilla player files, operators.
package net.minecraft.server.players;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import org.jspecify.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PermissionLevel> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerIo = new PlayerDataStorage(server.getWorldPath(LevelResource.PLAYER_DATA_DIR));
    }

    public PlayerDataStorage playerDataStorage() { return playerIo; }

    /** Vanilla refuses nobody here (no bans, whitelist or size limit) except a second login of an online id. */
    public @Nullable Component canPlayerLogin(SocketAddress address, NameAndId who) {
        // Refuses the new login. Vanilla instead disconnects the session already online under that
        // id.
        return getPlayer(who.id()) != null ? Component.translatable("multiplayer.disconnect.duplicate_login") : null;
    }

    /** Joins an offline-mode player called {@code name}. */
    public ServerPlayer placeNewPlayer(String name) { return placeNewPlayer(NameAndId.offline(name)); }

    /** Joins {@code profile}: loads its file (the single-player file for the owner) and adds it. */
    public ServerPlayer placeNewPlayer(NameAndId profile) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        UUID single = server.getWorldData().getSinglePlayerUUID();
        playerIo.load(player, server.isSingleplayerOwner(profile) && single != null ? single : profile.id());
        players.add(player);
        return player;
    }

    /** Closes the player's container, saves and drops them; a client connected as them is disconnected. */
    public void remove(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) player.doCloseContainer();
        playerIo.save(player);
        players.remove(player);
        player.markDisconnected();
        var connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.getServerPlayer() == player) Minecraft.getInstance().disconnect();
    }

    public void saveAll() {
        for (ServerPlayer p : List.copyOf(players)) playerIo.save(p);
    }

    /** A fresh player in place of {@code old}, keeping the copy-on-death attachments. */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.nameAndId());
        // Only attachments and game mode carry over. Vanilla also restores other player state
        // through restoreFrom.
        fresh.copyAttachmentsOnDeath(old);
        fresh.setGameMode(old.gameMode());
        int i = players.indexOf(old);
        if (i >= 0) players.set(i, fresh); else players.add(fresh);
        old.discard();
        // No respawn packet here: a client playing as the old player reconnects as the new one.
        var connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.getServerPlayer() == old) {
            Minecraft.getInstance().disconnect();
            Minecraft.getInstance().connect(fresh);
        }
        return fresh;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public void op(NameAndId who) { ops.put(who.id(), PermissionLevel.OWNERS); }

    /** The operator level of {@code who}: OWNERS for operators, ALL for everyone else. */
    public PermissionLevel permissionLevel(NameAndId who) { return ops.getOrDefault(who.id(), PermissionLevel.ALL); }
}
