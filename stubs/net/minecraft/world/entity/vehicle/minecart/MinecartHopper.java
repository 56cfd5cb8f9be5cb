// Stand-in for Minecraft's MinecartHopper: an entity found by class (no hopper behaviour).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class MinecartHopper extends Entity {
    public MinecartHopper(Level level, double x, double y, double z) {
        super(level, 0.98f, 0.7f);
        setPos(x, y, z);
    }
}
