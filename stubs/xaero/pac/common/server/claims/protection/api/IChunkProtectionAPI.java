// Stand-in for Open Parties and Claims' chunk protection: which entities claims stop from picking items up.
package xaero.pac.common.server.claims.protection.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

public final class IChunkProtectionAPI {
    private final Set<UUID> blocked = ConcurrentHashMap.newKeySet();

    /** True when claim protection stops this entity from picking up the item. */
    public boolean onItemPickup(Entity entity, ItemEntity item) {
        // Ignores the item and claims; only entities blocked by a test are refused.
        return blocked.contains(entity.getUUID());
    }

    /** Host op: a test blocks (or unblocks) pickups by this entity. */
    public void setPickupBlocked(Entity entity, boolean block) {
        if (block) blocked.add(entity.getUUID());
        else blocked.remove(entity.getUUID());
    }
}
