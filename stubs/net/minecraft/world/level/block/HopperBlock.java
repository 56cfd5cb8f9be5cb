// Stand-in for Minecraft's HopperBlock: the hopper block kind (no transfer logic).
package net.minecraft.world.level.block;

public class HopperBlock extends Block {
    public HopperBlock(Properties properties) { super(properties); }
}
