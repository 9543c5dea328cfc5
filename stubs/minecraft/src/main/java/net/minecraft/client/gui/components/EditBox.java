// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field (typing, backspace, responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public String getValue() { return value; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setCursorPosition(int position) { cursor = Math.clamp(position, 0, value.length()); }

    private void changed() { if (responder != null) responder.accept(value); }

    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Only backspace is handled here; Minecraft also takes delete, arrows, home, end and
        // editing shortcuts.
        if (key != 259 || !isFocused() || !visible) return false;
        if (cursor > 0) {
            value = value.substring(0, cursor - 1) + value.substring(cursor);
            cursor--;
            changed();
        }
        return true;
    }

    @Override public boolean charTyped(char c, int modifiers) {
        // Accepts § too, which Minecraft rejects.
        if (!isFocused() || !visible || c < ' ' || c == 127) return false;
        if (value.length() < maxLength) {
            value = value.substring(0, cursor) + c + value.substring(cursor);
            cursor++;
            changed();
        }
        return true;
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (height - 8) / 2;
        // Always shows from the text's start; Minecraft scrolls to keep the cursor visible.
        if (!value.isEmpty()) graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY, 0xE0E0E0);
        else if (hint != null && !isFocused()) graphics.drawString(font, hint, getX() + 4, textY, 0x707070);
    }
}
