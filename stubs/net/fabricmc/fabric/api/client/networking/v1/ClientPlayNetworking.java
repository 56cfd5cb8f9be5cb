// Stand-in for Fabric's ClientPlayNetworking: client receivers, and sending to the server over the loopback.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** Refuses a type with no codec for this direction; false (old one kept) when it already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.clientboundPlay().codec(type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends to the server the client is connected to; its receiver runs before this returns. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) throw new IllegalStateException("cannot send " + payload.type().id() + ": not connected");
        ServerPlayer player = conn.getServerPlayer();
        CustomPacketPayload read = PayloadTypeRegistry.serverboundPlay().transmit(payload,
                player.level().getServer().registryAccess());
        // Runs the server receiver now on this thread; Fabric sends the packet and handles it
        // later on the server thread.
        ServerPlayNetworking.receive(player, read);
    }

    /** Host op: runs the client receiver for a payload that arrived from the server. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        Minecraft mc = Minecraft.getInstance();
        if (handler != null) handler.receive(payload, new Context(mc, mc.player));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player) {
    }
}
