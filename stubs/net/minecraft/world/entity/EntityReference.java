// Stand-in for Minecraft's EntityReference: a reference to an entity by its UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public record EntityReference<E extends Entity>(UUID uuid) {
    public static <E extends Entity> EntityReference<E> of(E entity) { return new EntityReference<>(entity.getUUID()); }

    public UUID getUUID() { return uuid; }
}
