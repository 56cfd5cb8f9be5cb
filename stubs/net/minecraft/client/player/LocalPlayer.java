// Stand-in for Minecraft's LocalPlayer: the client's copy of the player, closing its menus through the connection.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, NameAndId profile) {
        super(level, profile);
    }

    /** Closes the open menu here and tells the server. */
    @Override
    public void closeContainer() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        if (c != null) c.sendContainerClose(containerMenu.containerId);
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        // Unlike the game, this leaves any open screen shown.
        containerMenu = inventoryMenu;
    }
}
