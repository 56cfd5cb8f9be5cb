// Stand-in for Minecraft's TooltipFlag: whether advanced tooltips are shown.
package net.minecraft.world.item;

public record TooltipFlag(boolean isAdvanced) {
    public static final TooltipFlag NORMAL = new TooltipFlag(false);
    public static final TooltipFlag ADVANCED = new TooltipFlag(true);
}
