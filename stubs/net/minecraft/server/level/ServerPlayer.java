// Stand-in for Minecraft's ServerPlayer: the server half of a player, opening and closing menus (to the connected client too).
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;
import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, NameAndId profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }

    public boolean hasDisconnected() { return disconnected; }
    /** Called by PlayerList.remove. */
    public void markDisconnected() { disconnected = true; discard(); }

    /** The client's connection when the client half is playing as this player. */
    private @Nullable ClientPacketListener client() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        return c != null && c.getServerPlayer() == this ? c : null;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // A null menu just gives empty here, whereas Minecraft also sends a spectator a
        // cannot-open message.
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // Rather than sending network packets, this stub calls the in-process client listener
        // directly, and only when that client plays as this player. The same holds for the close
        // in closeContainer.
        ClientPacketListener c = client();
        if (c != null) {
            var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            if (provider instanceof ExtendedMenuProvider<?> ep && menu.getType() instanceof ExtendedMenuType<?, ?> et)
                encodeOpening(et, ep, buf);
            c.handleOpenScreen(menu.getType(), menu.containerId, provider.getDisplayName(), buf);
            menu.broadcastChanges();
        }
        return OptionalInt.of(menu.containerId);
    }

    @SuppressWarnings("unchecked")
    private <D> void encodeOpening(ExtendedMenuType<?, D> type, ExtendedMenuProvider<?> provider, RegistryFriendlyByteBuf buf) {
        type.streamCodec().encode(buf, (D) provider.getScreenOpeningData(this));
    }

    /** Server-initiated close: the menu is closed here and on the connected client. */
    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        doCloseContainer();
        ClientPacketListener c = client();
        if (c != null) c.handleContainerClose(id);
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, this); }

    /** Host op: the player uses the block at {@code pos} with an empty hand. */
    public InteractionResult useBlock(BlockPos pos) {
        return level().getBlockState(pos).useWithoutItem(level(), this, new BlockHitResult(pos));
    }

    /** Operators and the single-player owner hold every permission. */
    public boolean checkPermission(Identifier permission, PermissionLevel level) {
        return server.isSingleplayerOwner(nameAndId())
                || server.getPlayerList().permissionLevel(nameAndId()).isEqualOrHigherThan(level);
    }

    @Override
    public void tick() {
        super.tick();
        inventoryMenu.broadcastChanges();
        if (containerMenu != inventoryMenu) {
            if (!containerMenu.stillValid(this)) closeContainer();
            else containerMenu.broadcastChanges();
        }
    }
}
