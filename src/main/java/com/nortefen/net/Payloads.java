package com.nortefen.net;

import com.nortefen.Nortefen;
import com.nortefen.player.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Every custom payload the mod speaks, and its codec. Centralised so the wire shape of the whole
 * protocol is legible in one file, and {@link #register()} is the single point that registers it
 * for both directions.
 *
 * <h2>Versioning</h2>
 * {@link Hello}/{@link Welcome} each carry {@link #PROTOCOL} as their leading field, so both sides can
 * compare protocols before anything else is read.
 *
 * <h2>Decoders drain the buffer</h2>
 * Every codec ends by skipping whatever is left, so a receiver reads only what it understands. A newer
 * peer can append a field to a payload without breaking an older decoder, which stops where it
 * understands and ignores the tail.
 */
public final class Payloads {

    /**
     * The mod's own protocol number (not a Minecraft protocol id). Sent on {@code hello} and {@code welcome}.
     */
    public static final int PROTOCOL = 6;

    public static final int CATALOG_PAYLOAD_BUDGET = 524288;

    private Payloads() {}

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        // The path becomes the channel id on both sides, so it must be unique in this class.
        // Renaming it breaks compatibility with peers that use the old name.
        return new CustomPacketPayload.Type<>(Nortefen.id(path));
    }

    /**
     * Consume any trailing bytes a newer peer appended, so an older decoder never mis-slices.
     */
    private static void skipRest(RegistryFriendlyByteBuf buf) {
        // This advances the reader index to the end, which marks the frame fully consumed. Any
        // bytes left unread here would make the frame count as not fully read.
        buf.skipBytes(buf.readableBytes());
    }

    // =========================================================================
    // Handshake. Both carry a leading protocol so a mismatch never misparses.
    // =========================================================================

    /**
     * C->S {@code nortefen:hello} - the client's greeting, with its protocol, mod version and the IPN flags
     * {@code ipnLoaded} and {@code ipnAutoRefill}.
     * Both flags trail, so an older client that omits them still parses, and they read as false.
     */
    public record Hello(int protocol, String modVersion, boolean ipnLoaded, boolean ipnAutoRefill)
            implements CustomPacketPayload {

        public static final Type<Hello> TYPE = typeOf("hello");
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.protocol);
                    // Both sides must use the same 64 limit. Writing a longer string fails on the
                    // sending side, and reading one fails on the receiver.
                    buf.writeUtf(p.modVersion, 64);
                    buf.writeBoolean(p.ipnLoaded);
                    buf.writeBoolean(p.ipnAutoRefill);
                },
                buf -> {
                    // The protocol is read first so the receiver can compare versions before
                    // relying on the shape of any later field.
                    int protocol = buf.readVarInt();
                    String version = buf.readUtf(64);
                    // Trailing fields; an older client omits them.
                    boolean ipn = buf.isReadable() && buf.readBoolean();
                    boolean ipnRefill = buf.isReadable() && buf.readBoolean();
                    skipRest(buf);
                    return new Hello(protocol, version, ipn, ipnRefill);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * S->C {@code nortefen:welcome} - the server's answer, with its protocol, mod version and whether the
     * player's identity was verified.
     */
    public record Welcome(int protocol, String modVersion, boolean identityVerified)
            implements CustomPacketPayload {

        public static final Type<Welcome> TYPE = typeOf("welcome");
        public static final StreamCodec<RegistryFriendlyByteBuf, Welcome> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.protocol);
                    buf.writeUtf(p.modVersion, 64);
                    buf.writeBoolean(p.identityVerified);
                },
                buf -> {
                    int protocol = buf.readVarInt();
                    String version = buf.readUtf(64);
                    // identityVerified trails; an older server simply omits it, and it reads as "unverified".
                    boolean verified = buf.isReadable() && buf.readBoolean();
                    skipRest(buf);
                    return new Welcome(protocol, version, verified);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // =========================================================================
    // The one action channel. Actions are named by {@link Op}; every frame carries a seq.
    // =========================================================================

    /**
     * C->S {@code nortefen:act} - the single editing channel: an {@link Op} with the container, sequence
     * number, netId and slot it applies to.
     *
     * <p>{@code skipSlots} is capped at 64 entries on decode.
     */
    public record Act(int containerId, int seq, Op op, int netId, int slot, List<Integer> skipSlots)
            implements CustomPacketPayload {

        public static final Type<Act> TYPE = typeOf("act");
        public static final StreamCodec<RegistryFriendlyByteBuf, Act> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.containerId);
                    buf.writeVarInt(p.seq);
                    // Ops travel by name, not ordinal, so reordering or adding constants keeps
                    // older peers compatible, but renaming one turns it into UNKNOWN on the other
                    // side.
                    buf.writeUtf(p.op.name(), 32);
                    buf.writeVarInt(p.netId);
                    buf.writeVarInt(p.slot);
                    buf.writeVarInt(p.skipSlots.size());
                    for (int s : p.skipSlots) {
                        buf.writeVarInt(s);
                    }
                },
                buf -> {
                    int containerId = buf.readVarInt();
                    int seq = buf.readVarInt();
                    Op op = Op.parse(buf.readUtf(32));
                    int netId = buf.readVarInt();
                    int slot = buf.readVarInt();
                    int n = buf.readVarInt();
                    // The count is checked before the ArrayList is sized, so a peer claiming
                    // millions of entries is rejected at once instead of allocating for them. A
                    // negative VarInt also lands here and fails the decode.
                    if (n < 0 || n > 64) {
                        throw new IllegalArgumentException("skip slots " + n);
                    }
                    List<Integer> skip = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        skip.add(buf.readVarInt());
                    }
                    // skipRest must stay the last read. A new field goes after the last write in
                    // the encoder and before this call in the decoder, never in the middle, or
                    // older decoders mis-slice everything after it.
                    skipRest(buf);
                    return new Act(containerId, seq, op, netId, slot, List.copyOf(skip));
                });

        public Act {
            // The copy makes the record immutable no matter which list the caller passes, and it
            // rejects null slots.
            skipSlots = List.copyOf(skipSlots);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The action vocabulary. Decoded by name; an unrecognised name decodes to {@link #UNKNOWN} rather
     * than failing the decode.
     */
    public enum Op {
        TAKE_STACK,
        TAKE_ONE,
        TAKE_HALF,
        TAKE_TO_INVENTORY,
        TAKE_TO_HOTBAR,
        DEPOSIT_CURSOR,
        DEPOSIT_CURSOR_ONE,
        DEPOSIT_INVENTORY,
        SWITCH_ACCOUNT,
        TOGGLE_AUTO_COLLECT,
        TOGGLE_MAGNET,
        CYCLE_RULE,
        SEND_TO_SHARED,
        TOGGLE_AUTO_FORWARD,
        TOGGLE_FAVOURITE,
        TOGGLE_REFILL_GRID,
        TOGGLE_REFILL_HOTBAR,
        TRANSFER_STACK,
        UNKNOWN;

        /**
         * valueOf throws on any name not declared here; mapping that to UNKNOWN keeps one
         * unrecognised action from failing the whole frame, so the handler must treat UNKNOWN as a
         * no-op.
         */
        static Op parse(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }

    /**
     * S->C {@code nortefen:act_fail}: an action the server could not carry out. {@code seq} identifies
     * the frame, {@code code} the reason.
     */
    public record ActFail(int seq, String code) implements CustomPacketPayload {

        public static final Type<ActFail> TYPE = typeOf("act_fail");
        public static final StreamCodec<RegistryFriendlyByteBuf, ActFail> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.seq);
                    buf.writeUtf(p.code, 64);
                },
                buf -> {
                    // This relies on left-to-right argument evaluation, so seq is read before
                    // code, as the encoder writes them.
                    ActFail f = new ActFail(buf.readVarInt(), buf.readUtf(64));
                    skipRest(buf);
                    return f;
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // =========================================================================
    // Catalog delta.
    // =========================================================================

    /**
     * One distinct kind in a {@link Catalog} delta: its netId, representative stack, the {@code heavy}
     * flag, its count and the time it last changed.
     */
    public record Entry(int netId, ItemStack item, boolean heavy, long count, long lastChange) {}

    /**
     * S->C {@code nortefen:catalog} - the entries of one account, stamped with the server's current time.
     * <p>
     * {@code reset} tells the recipient to drop what it held before applying.
     */
    public record Catalog(int account, boolean reset, long serverNow, List<Entry> entries)
            implements CustomPacketPayload {

        public static final Type<Catalog> TYPE = typeOf("catalog");
        public static final StreamCodec<RegistryFriendlyByteBuf, Catalog> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.account);
                    buf.writeBoolean(p.reset);
                    buf.writeVarLong(p.serverNow);
                    buf.writeVarInt(p.entries.size());
                    for (Entry e : p.entries) {
                        buf.writeVarInt(e.netId());
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, e.item());
                        buf.writeBoolean(e.heavy());
                        // VarLong stays short for small non-negative values, e.g. a count of 300
                        // takes 2 bytes, but any negative value takes the full 10 bytes.
                        buf.writeVarLong(e.count());
                        buf.writeVarLong(e.lastChange());
                    }
                },
                buf -> {
                    int account = buf.readVarInt();
                    boolean reset = buf.readBoolean();
                    long serverNow = buf.readVarLong();
                    int n = buf.readVarInt();
                    // This is checked before allocation for the same reason as in Act. At the cap,
                    // the list is pre-sized to one million slots even before any entry is read.
                    if (n < 0 || n > 1000000) {
                        throw new IllegalArgumentException("catalog entries " + n);
                    }
                    List<Entry> entries = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        int id = buf.readVarInt();
                        ItemStack item = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                        boolean heavy = buf.readBoolean();
                        long count = buf.readVarLong();
                        long lastChange = buf.readVarLong();
                        entries.add(new Entry(id, item, heavy, count, lastChange));
                    }
                    skipRest(buf);
                    // Entries stay in wire order. The compact constructor copies them into an
                    // immutable list, which also rejects null elements.
                    return new Catalog(account, reset, serverNow, entries);
                });

        public Catalog {
            entries = List.copyOf(entries);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // =========================================================================
    // Open the personal account. Client->server, no payload beyond presence.
    // =========================================================================

    /**
     * C->S {@code nortefen:open_personal}: asks the server to open the issuer's personal account.
     */
    public record OpenPersonal() implements CustomPacketPayload {

        public static final Type<OpenPersonal> TYPE = typeOf("open_personal");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPersonal> CODEC = StreamCodec.of(
                (buf, p) -> {},
                buf -> {
                    // Even an empty payload drains the buffer, so a newer client may attach fields
                    // without breaking this decoder.
                    skipRest(buf);
                    return new OpenPersonal();
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // =========================================================================
    // Prefs (S->C).
    // =========================================================================

    /**
     * S->C {@code nortefen:prefs}: the player's preferences blob.
     */
    public record PrefsSync(Prefs prefs) implements CustomPacketPayload {

        public static final Type<PrefsSync> TYPE = typeOf("prefs");
        public static final StreamCodec<RegistryFriendlyByteBuf, PrefsSync> CODEC = StreamCodec.of(
                (buf, p) -> Prefs.STREAM_CODEC.encode(buf, p.prefs),
                buf -> {
                    // Prefs.STREAM_CODEC reads its own fields, and anything past them is discarded
                    // here as trailing data.
                    PrefsSync p = new PrefsSync(Prefs.STREAM_CODEC.decode(buf));
                    skipRest(buf);
                    return p;
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // =========================================================================
    // Body fetch (C->S {@code body_request}, S->C {@code body}).
    // =========================================================================

    /**
     * Cap on ids one request may name.
     */
    public static final int MAX_BODY_REQUEST = 16;

    /**
     * C->S {@code nortefen:body_request} - the netIds whose full stacks the client asks for.
     */
    public record BodyRequest(List<Integer> netIds) implements CustomPacketPayload {

        public static final Type<BodyRequest> TYPE = typeOf("body_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, BodyRequest> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.netIds.size());
                    for (int id : p.netIds) {
                        buf.writeVarInt(id);
                    }
                },
                buf -> {
                    int n = buf.readVarInt();
                    // The cap is checked before reading ids. Senders must split larger batches
                    // into several requests of at most MAX_BODY_REQUEST.
                    if (n < 0 || n > MAX_BODY_REQUEST) {
                        throw new IllegalArgumentException("body request " + n);
                    }
                    List<Integer> ids = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        ids.add(buf.readVarInt());
                    }
                    skipRest(buf);
                    return new BodyRequest(ids);
                });

        public BodyRequest {
            netIds = List.copyOf(netIds);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * S->C {@code nortefen:body} - the full stack behind one netId; {@code tooBig} marks a stack that was
     * too large to send.
     */
    public record Body(int netId, ItemStack item, boolean tooBig) implements CustomPacketPayload {

        public static final Type<Body> TYPE = typeOf("body");
        public static final StreamCodec<RegistryFriendlyByteBuf, Body> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.netId);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.item);
                    buf.writeBoolean(p.tooBig);
                },
                buf -> {
                    // Java evaluates arguments left to right, so this inline form still reads
                    // netId, then item, then tooBig, in wire order. Reordering the constructor
                    // parameters would silently swap reads.
                    Body b = new Body(buf.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readBoolean());
                    skipRest(buf);
                    return b;
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // =========================================================================
    // Craft link (S->C {@code craft_link}) and IPN locks (C->S {@code ipn_locks}).
    // =========================================================================

    /**
     * S->C {@code nortefen:craft_link} - whether a container is linked, with a count per netId.
     */
    public record CraftLink(int containerId, boolean linked, Map<Integer, Integer> counts) implements CustomPacketPayload {

        public static final Type<CraftLink> TYPE = typeOf("craft_link");
        /** Decode cap on the number of counted kinds. */
        public static final int MAX_KINDS = 32768;
        public static final StreamCodec<RegistryFriendlyByteBuf, CraftLink> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.containerId);
                    buf.writeBoolean(p.linked);
                    buf.writeVarInt(p.counts.size());
                    // Map iteration order is unspecified, so the wire order of counts is too.
                    // Receivers must not rely on it.
                    for (var e : p.counts.entrySet()) {
                        buf.writeVarInt(e.getKey());
                        buf.writeVarInt(e.getValue());
                    }
                },
                buf -> {
                    int containerId = buf.readVarInt();
                    boolean linked = buf.readBoolean();
                    int n = buf.readVarInt();
                    // The bound is enforced only on decode. An encoder holding more than MAX_KINDS
                    // entries writes a frame its own peer will refuse.
                    if (n < 0 || n > MAX_KINDS) {
                        throw new IllegalArgumentException("craft link kinds " + n);
                    }
                    Map<Integer, Integer> counts = new HashMap<>(n);
                    for (int i = 0; i < n; i++) {
                        // If a key repeats, HashMap keeps the later value, so duplicates collapse
                        // without error and the map can hold fewer than n kinds.
                        counts.put(buf.readVarInt(), buf.readVarInt());
                    }
                    skipRest(buf);
                    return new CraftLink(containerId, linked, counts);
                });

        public CraftLink {
            // Map.copyOf makes the record immutable and rejects null keys or values, so every
            // caller must pass fully populated counts.
            counts = Map.copyOf(counts);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * C->S {@code nortefen:ipn_locks}: the slots the client reports as locked, at most 64.
     */
    public record IpnLocks(List<Integer> slots) implements CustomPacketPayload {

        public static final Type<IpnLocks> TYPE = typeOf("ipn_locks");
        public static final StreamCodec<RegistryFriendlyByteBuf, IpnLocks> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.slots.size());
                    for (int s : p.slots) {
                        buf.writeVarInt(s);
                    }
                },
                buf -> {
                    int n = buf.readVarInt();
                    // The same 64-entry bound as Act.skipSlots. A frame over it fails the decode
                    // instead of being truncated.
                    if (n < 0 || n > 64) {
                        throw new IllegalArgumentException("ipn locks " + n);
                    }
                    List<Integer> slots = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        slots.add(buf.readVarInt());
                    }
                    skipRest(buf);
                    return new IpnLocks(slots);
                });

        public IpnLocks {
            slots = List.copyOf(slots);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers every payload type with its codec for the direction it travels.
     */
    public static void register() {
        // Each type is registered only in the direction it travels. A payload sent the other way
        // has no codec on the receiving side.
        PayloadTypeRegistry.serverboundPlay().register(IpnLocks.TYPE, IpnLocks.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CraftLink.TYPE, CraftLink.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BodyRequest.TYPE, BodyRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Body.TYPE, Body.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Hello.TYPE, Hello.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Act.TYPE, Act.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(OpenPersonal.TYPE, OpenPersonal.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PrefsSync.TYPE, PrefsSync.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Welcome.TYPE, Welcome.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ActFail.TYPE, ActFail.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Catalog.TYPE, Catalog.CODEC);
    }

}
