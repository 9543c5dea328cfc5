// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: lays out widgets in init() and dispatches input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused, clicked;

    protected Screen(Component title) { this.title = title; }
    public Component getTitle() { return title; }

    /** Stand-in entry point: (re)opens the screen at the given GUI size. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = new Font();
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        setFocused(null);
        clicked = null;
        init();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    public List<GuiEventListener> children() { return children; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(x, y, button)) {
                // A handler may have rebuilt the widgets; a removed child takes no focus.
                if (children.contains(child)) {
                    setFocused(child);
                    clicked = child;
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double x, double y, int button) {
        GuiEventListener target = clicked;
        clicked = null;
        return target != null && target.mouseReleased(x, y, button);
    }

    /**
     * This forwards a drag of any button to the last-clicked child; the game's Screen forwards
     * only left-button drags, to its focused child.
     */
    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        return clicked != null && clicked.mouseDragged(x, y, button, dragX, dragY);
    }

    /**
     * This is always false here; the game's Screen passes the scroll to the child under the
     * cursor.
     */
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape (key 256) always closes here; the game's Screen first asks shouldCloseOnEsc and
        // also handles Tab and arrow navigation.
        if (key == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() {}
}
