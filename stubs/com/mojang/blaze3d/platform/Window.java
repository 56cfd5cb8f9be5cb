// Stand-in for Minecraft's Window: only the gui-scaled size, settable by the host (a resize re-inits the screen).
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public final class Window {
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** Host operation: resize the scaled canvas; the open screen is laid out again, as on a real resize. */
    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.init(mc, width, height);
    }
}
