package com.nortefen.net;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one way the server sends a payload to a client, so every outgoing frame goes through the
 * clientbound codecs registered in {@link Payloads#register()}.
 */
public final class Net {

    private Net() {}

    /**
     * Sends one payload to that player's client.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
