// Stand-in for Open Parties and Claims' server API: one per server, gives its chunk protection.
package xaero.pac.common.server.api;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.claims.protection.api.IChunkProtectionAPI;

public final class OpenPACServerAPI {
    private static final Map<MinecraftServer, OpenPACServerAPI> APIS = new WeakHashMap<>();
    private final IChunkProtectionAPI protection = new IChunkProtectionAPI();

    private OpenPACServerAPI() {}

    public static synchronized OpenPACServerAPI get(MinecraftServer server) {
        return APIS.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }

    public IChunkProtectionAPI getChunkProtection() {
        return protection;
    }
}
