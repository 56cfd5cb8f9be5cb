// Stand-in for Minecraft's KeyEvent: a key press with GLFW key code, scancode and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == 256;
    }

    /** Enter, keypad Enter or Space. */
    public boolean isConfirmation() {
        return key == 257 || key == 335 || key == 32;
    }

    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }
}
