// Stand-in for Minecraft's EditBox: a one-line text field with a cursor, max length, hint and change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public @Nullable Component getHint() {
        return hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength));
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursor = value.length();
    }

    private void change(String v) {
        boolean changed = !v.equals(value);
        value = v;
        cursor = Math.min(cursor, value.length());
        if (changed && responder != null) responder.accept(value);
    }

    /** Inserts text at the cursor, cut to what the max length leaves room for. */
    public void insertText(String text) {
        String t = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        int at = cursor;
        change(value.substring(0, at) + t + value.substring(at));
        cursor = at + t.length();
    }

    public boolean capturesInput() {
        return visible && isFocused();
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (!capturesInput()) return false;
        // Modifier bits are ignored, so there is none of Minecraft's Ctrl word deletion, Shift
        // selection or clipboard shortcuts.
        switch (e.key()) {
            case 259 -> { // backspace
                if (cursor > 0) {
                    int at = cursor - 1;
                    change(value.substring(0, at) + value.substring(cursor));
                    cursor = at;
                }
            }
            case 261 -> { // delete
                if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1));
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c) {
        // The section sign is let through here, though Minecraft's EditBox rejects it along with
        // control characters and DEL.
        if (!capturesInput() || c < ' ' || c == 127) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        cursor = Math.max(0, Math.min(value.length(), (int) (event.x() - getX() - 4) / Font.CHAR_WIDTH));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (value.isEmpty() && hint != null) g.text(font, hint, getX() + 4, getY() + 2, 0xFF808080, true);
        else g.text(font, value, getX() + 4, getY() + 2, 0xFFE0E0E0, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), value));
    }
}
