// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse and key input.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        return false;
    }

    default boolean mouseReleased(MouseButtonEvent e) {
        return false;
    }

    default boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return false;
    }

    default boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return false;
    }

    default boolean keyPressed(KeyEvent e) {
        return false;
    }

    /** A typed character (text input). */
    default boolean charTyped(char c) {
        return false;
    }

    default boolean isMouseOver(double mx, double my) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
