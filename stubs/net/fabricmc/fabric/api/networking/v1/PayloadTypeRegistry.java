// Stand-in for Fabric's PayloadTypeRegistry: one codec per payload id, per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>("serverbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>("clientbound");

    private final String direction;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null)
            throw new IllegalArgumentException(type.id() + " is already registered " + direction);
    }

    /** Host op: the codec registered here for that payload id; refused (IllegalArgumentException) when none. */
    @SuppressWarnings("unchecked")
    public StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("no " + direction + " payload type " + id);
        return codec;
    }

    /**
     * Host op: encodes the payload to bytes with this direction's codec and decodes it as the receiver
     * would; a frame the decoder does not read to the end is refused.
     */
    public CustomPacketPayload transmit(CustomPacketPayload payload, RegistryAccess access) {
        var codec = codec(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        codec.encode(buf, payload);
        CustomPacketPayload read = codec.decode(buf);
        if (buf.isReadable())
            throw new IllegalArgumentException(payload.type().id() + ": " + buf.readableBytes() + " bytes left unread");
        return read;
    }
}
