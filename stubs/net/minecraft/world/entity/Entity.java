// Stand-in for Minecraft's Entity: a level, a position, a box, motion, a UUID and a removed flag.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final float width, height;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    public int tickCount;
    /** Set when the motion changed and clients should be told. */
    public boolean needsSync;

    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
    }

    public Level level() { return level; }
    public UUID getUUID() { return uuid; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getBbHeight() { return height; }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }

    /** What happens when a player uses {@code hand} on this entity; nothing by default. */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 at) { return InteractionResult.PASS; }

    public void tick() {
        tickCount++;
        // Moves by its motion each tick, without collision. Vanilla's base entity tick does not
        // move the entity.
        if (deltaMovement.lengthSqr() > 0) setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
    }
}
