// Stand-in for Fabric's ServerPlayNetworking: server receivers, and sending to a player's client over the loopback.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    /** Refuses a type with no codec for this direction; false (old one kept) when it already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.serverboundPlay().codec(type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends to the player's client: delivered only when the client half is connected as this player. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload read = PayloadTypeRegistry.clientboundPlay().transmit(payload,
                player.level().getServer().registryAccess());
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null && conn.getServerPlayer() == player) ClientPlayNetworking.receive(read);
    }

    /** Host op: runs the server receiver for a payload that arrived from this player's client. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context(player.level().getServer(), player));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
