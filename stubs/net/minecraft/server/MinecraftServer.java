// Stand-in for Minecraft's MinecraftServer: one world folder, one level, players, commands, ticks and lifecycle events.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import org.jspecify.annotations.Nullable;

public class MinecraftServer {
    private final Path worldDir;
    private final Thread serverThread = Thread.currentThread();
    private final WorldData worldData = new WorldData();
    private final List<Component> consoleMessages = new ArrayList<>();
    private @Nullable ServerLevel overworld;
    private @Nullable PlayerList playerList;
    private @Nullable Commands commands;
    private @Nullable NameAndId singleplayerOwner;
    private boolean usesAuthentication = true;
    private int tickCount;

    public MinecraftServer(Path worldDir) { this.worldDir = worldDir.toAbsolutePath().normalize(); }

    /** Makes the overworld, the player list and the commands, then fires starting and started. */
    public void start() {
        // Only the overworld is created in this stub; Minecraft also creates the nether and the
        // end.
        overworld = new ServerLevel(this);
        playerList = new PlayerList(this);
        commands = new Commands();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One tick: the level and its entities, each player, then the end-of-tick event. */
    public void tick() {
        tickCount++;
        overworld().tick();
        for (ServerPlayer p : List.copyOf(getPlayerList().getPlayers())) p.tick();
        // Only END_SERVER_TICK fires in this stub. Fabric also fires START_SERVER_TICK before each
        // tick, and this stub never does.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Fires stopping, saves and removes every player, fires stopped. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        getPlayerList().saveAll();
        for (ServerPlayer p : List.copyOf(getPlayerList().getPlayers())) getPlayerList().remove(p);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public WorldData getWorldData() { return worldData; }
    /**
     * Returns the fixed built-in registries rather than the registries the server loaded.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public int getTickCount() { return tickCount; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    public Path getServerDirectory() { return worldDir.getParent() != null ? worldDir.getParent() : Path.of("."); }

    public void setSingleplayerOwner(@Nullable NameAndId owner) { singleplayerOwner = owner; }
    public boolean isSingleplayerOwner(NameAndId who) { return singleplayerOwner != null && singleplayerOwner.id().equals(who.id()); }
    public void setUsesAuthentication(boolean uses) { usesAuthentication = uses; }
    public boolean usesAuthentication() { return usesAuthentication; }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null); }
    /**
     * Console output is kept in a list for consoleMessages instead of being logged as Minecraft
     * does.
     */
    public void sendSystemMessage(Component message) { consoleMessages.add(message); }
    public List<Component> consoleMessages() { return consoleMessages; }

    /** Runs a typed command line as {@code player}, or as the console when null. */
    public int runCommand(@Nullable ServerPlayer player, String line) {
        return getCommands().performPrefixedCommand(player != null ? player.createCommandSourceStack() : createCommandSourceStack(), line);
    }
}
