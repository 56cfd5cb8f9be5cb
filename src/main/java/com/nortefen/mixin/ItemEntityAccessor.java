package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.item.ItemEntity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * <p>Read-only views of state owned by {@link ItemEntity}.</p>
 */
@Mixin(ItemEntity.class)
public interface ItemEntityAccessor {
    /** Vanilla's {@code target} field: who the item is addressed to. */
    @Accessor("target")
    @HookOf("itementity.player-touch")
    @Nullable UUID nortefen$target();

    /**
     * This is only a read of the field. The thrower may be unset, so it can return null.
     */
    @Accessor("thrower")
    @HookOf("itementity.get-owner")
    @Nullable EntityReference<Entity> nortefen$thrower();
}
