// Stand-in for Minecraft's ItemEntity: a dropped stack with pickup delay, target and thrower; implements the accessor mixin itself.
package net.minecraft.world.entity.item;

import com.nortefen.mixin.ItemEntityAccessor;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/**
 * Holds a dropped stack and hands it to a touching player once the pickup delay runs out; unlike
 * Minecraft's item entity, ticking only scales motion by 0.98 and counts the delay down, with no
 * gravity, merging or despawn age, and even a delay of 32767 runs out.
 */
public class ItemEntity extends Entity implements ItemEntityAccessor {
    private ItemStack item;
    private int pickupDelay;
    private @Nullable UUID target;
    private @Nullable EntityReference<Entity> thrower;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level, 0.25f, 0.25f);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setTarget(@Nullable UUID target) { this.target = target; }
    public void setThrower(Entity who) { thrower = EntityReference.of(who); }

    @Override public @Nullable UUID nortefen$target() { return target; }
    @Override public @Nullable EntityReference<Entity> nortefen$thrower() { return thrower; }

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (pickupDelay > 0) pickupDelay--;
        if (item.isEmpty()) discard();
    }

    /** Vanilla pickup: when no delay and addressed to nobody or this player, the inventory takes what it can. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || isRemoved() || pickupDelay != 0) return;
        if (target != null && !target.equals(player.getUUID())) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
