// Stand-in for Minecraft's GuiGraphicsExtractor: takes every draw call and draws nothing; pose() is a real matrix stack.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Draw calls have empty bodies and record nothing, unlike Minecraft, where they put the
     * element on screen.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void outline(int x, int y, int width, int height, int color) {}

    public void item(ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {}

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, Optional<TooltipComponent> image,
            ClientTooltipPositioner positioner, int x, int y, boolean focused, @Nullable Identifier background) {}
}
