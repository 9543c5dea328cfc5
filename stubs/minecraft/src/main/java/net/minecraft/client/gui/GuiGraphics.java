// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: records the strings and fills drawn (texts outside the scissor band are clipped), so a run can print them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    private final List<String> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private int scissorTop = Integer.MIN_VALUE, scissorBottom = Integer.MAX_VALUE;

    public List<String> texts() { return texts; }

    public List<Fill> fills() { return fills; }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        if (y + font.lineHeight > scissorTop && y < scissorBottom) texts.add(text);
        // Minecraft's shadowed draw returns one pixel more.
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { fills.add(new Fill(x1, y1, x2, y2, color)); }

    /**
     * One band replaces the last, with x ignored; Minecraft stacks and intersects nested areas.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissorTop = y1;
        scissorBottom = y2;
    }

    public void disableScissor() {
        scissorTop = Integer.MIN_VALUE;
        scissorBottom = Integer.MAX_VALUE;
    }
}
