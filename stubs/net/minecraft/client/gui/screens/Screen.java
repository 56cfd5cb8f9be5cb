// Stand-in for Minecraft's Screen: size, widgets, focus and input dispatch to widgets; draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private @Nullable GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Lays the screen out for a canvas size: widgets are rebuilt by init(), then AFTER_INIT fires. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        init();
        // Only AFTER_INIT fires here, while Fabric's ScreenEvents also fires BEFORE_INIT ahead of
        // init().
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {}

    /** The live widget list (what Fabric's Screens.getWidgets hands out). */
    public List<AbstractWidget> widgets() {
        return widgets;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    public void tick() {}

    public void removed() {}

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        extractBackground(g, mx, my, pt);
        for (AbstractWidget w : List.copyOf(widgets)) w.extractRenderState(g, mx, my, pt);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xC0101010);
    }

    private @Nullable AbstractWidget widgetAt(double mx, double my) {
        for (int i = widgets.size() - 1; i >= 0; i--)
            if (widgets.get(i).isMouseOver(mx, my)) return widgets.get(i);
        return null;
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        for (AbstractWidget w : List.copyOf(widgets).reversed()) {
            if (w.mouseClicked(e, doubleClick)) {
                setFocused(w);
                if (e.button() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        boolean was = dragging;
        dragging = false;
        return was && focused != null && focused.mouseReleased(e);
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return dragging && focused != null && e.button() == 0 && focused.mouseDragged(e, dx, dy);
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        AbstractWidget w = widgetAt(mx, my);
        return w != null && w.mouseScrolled(mx, my, sx, sy);
    }

    public boolean keyPressed(KeyEvent e) {
        if (e.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Keys other than Escape only reach the focused listener; the Tab and arrow focus moves of
        // Minecraft's Screen are absent.
        return focused != null && focused.keyPressed(e);
    }

    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }
}
