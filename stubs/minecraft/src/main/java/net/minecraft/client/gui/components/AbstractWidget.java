// Stand-in for Minecraft's AbstractWidget: a rectangle with a label that takes left clicks and draws its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    static final Font FONT = new Font();
    public boolean active = true;
    public boolean visible = true;
    protected int width, height;
    private int x, y;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setY(int y) { this.y = y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    /** Stand-in: the tooltip set, or null. */
    public Tooltip getTooltip() { return tooltip; }

    /**
     * Minecraft's render also tracks hover and draws the tooltip; this stub does neither.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws only the label; in Minecraft this is abstract and widgets draw their own background.
     */
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(FONT, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /**
     * No click sound plays here, unlike Minecraft.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        if (button != 0) return false;
        onRelease(mx, my);
        return true;
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        if (button != 0) return false;
        onDrag(mx, my, dragX, dragY);
        return true;
    }

    public void onClick(double mx, double my) {}

    public void onRelease(double mx, double my) {}

    protected void onDrag(double mx, double my, double dragX, double dragY) {}

    @Override public void setFocused(boolean focused) { this.focused = focused; }

    @Override public boolean isFocused() { return focused; }
}
