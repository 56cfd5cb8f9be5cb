// Stand-in for Minecraft's client: one instance with options, font, window, screen and an in-process connection.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static @Nullable Minecraft instance;

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable Screen screen;
    public final Options options;
    public final Gui gui;
    public final Font font = new Font();
    private final Window window = new Window(427, 240);
    private @Nullable ClientPacketListener connection;
    private boolean started;
    private boolean shiftDown;

    private Minecraft() {
        options = new Options(FabricLoader.getInstance().getGameDir());
        gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    /** Host operation: whether Shift is held. */
    public void setShiftDown(boolean down) {
        shiftDown = down;
    }

    /** Host operation: loads the options and fires CLIENT_STARTED, once. */
    public void start() {
        if (started) return;
        started = true;
        options.load();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
    }

    /** Host operation: joins as the given server player (same name and id) over the in-process connection. */
    public void connect(ServerPlayer serverPlayer) {
        disconnect();
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, serverPlayer.nameAndId());
        connection = new ClientPacketListener(this, serverPlayer);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, this);
    }

    /** Host operation: leaves the server; the screen is dropped without messages to the server. */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        if (screen != null) screen.removed();
        screen = null;
        player = null;
        level = null;
        connection = null;
    }

    /** Host operation: one client tick (key bindings, screen, player), then END_CLIENT_TICK. */
    public void tick() {
        if (player != null) {
            for (int i = 0; i < 9; i++)
                while (options.keyHotbarSlots[i].consumeClick()) {
                    player.getInventory().setSelectedSlot(i);
                    if (connection != null) connection.getServerPlayer().getInventory().setSelectedSlot(i);
                }
            while (options.keyInventory.consumeClick())
                if (screen == null) setScreen(new InventoryScreen(player));
        }
        if (screen != null) screen.tick();
        if (player != null) player.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host operation: a key press goes to the open screen, or else counts on the key mappings bound to it. */
    public void pressKey(int key, int modifiers) {
        if (screen != null) screen.keyPressed(new KeyEvent(key, 0, modifiers));
        else KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(key));
    }

    /** Shows a screen (null closes it); leaving a container screen closes its menu on both sides. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) {
            old.removed();
            if (old instanceof AbstractContainerScreen<?> acs && !(next instanceof AbstractContainerScreen)
                    && player != null && acs.getMenu() == player.containerMenu)
                player.closeContainer();
        }
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
