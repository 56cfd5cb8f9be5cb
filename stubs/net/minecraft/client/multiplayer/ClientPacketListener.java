// Stand-in for Minecraft's ClientPacketListener: the client end of the in-process connection to one ServerPlayer.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private final SessionSearchTrees searchTrees = new SessionSearchTrees();

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    public SessionSearchTrees searchTrees() {
        return searchTrees;
    }

    /** Server opened a menu: build the client's copy from the opening data and show its screen. */
    public void handleOpenScreen(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf data) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        AbstractContainerMenu menu = type.create(containerId, player.getInventory(), data);
        player.containerMenu = menu;
        minecraft.setScreen(MenuScreens.create(type, menu, player.getInventory(), title));
    }

    /** Server closed the menu: the client drops it and its screen without answering. */
    public void handleContainerClose(int containerId) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        player.clientSideCloseContainer();
        minecraft.setScreen(null);
    }

    /** A slot click reaches the server's menu, whose changes are then sent back. */
    public void sendContainerClick(int containerId, int slot, int button, ContainerInput input) {
        // The click runs at once on the server's menu rather than as a packet; a click for another
        // container id is dropped.
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clicked(slot, button, input, serverPlayer);
        menu.broadcastChanges();
    }

    public void sendContainerClose(int containerId) {
        serverPlayer.doCloseContainer();
    }
}
