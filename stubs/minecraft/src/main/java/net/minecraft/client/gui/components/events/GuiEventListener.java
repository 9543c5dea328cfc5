// Stand-in for Minecraft's GuiEventListener: an element that receives mouse and keyboard input (all optional).
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double x, double y, int button) { return false; }

    default boolean mouseReleased(double x, double y, int button) { return false; }

    default boolean mouseDragged(double x, double y, int button, double dragX, double dragY) { return false; }

    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char c, int modifiers) { return false; }

    default boolean isMouseOver(double x, double y) { return false; }

    /**
     * A no-op here, and isFocused stays false; the game's interface leaves both abstract.
     */
    default void setFocused(boolean focused) {}

    default boolean isFocused() { return false; }
}
