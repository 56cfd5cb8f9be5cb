// Stand-in for Minecraft's TooltipComponent: a marker type, nothing is rendered.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
