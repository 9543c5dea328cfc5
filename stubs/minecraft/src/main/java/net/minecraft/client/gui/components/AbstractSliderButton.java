// Stand-in for Minecraft's AbstractSliderButton: a 0..1 slider set from the click or drag x position.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override public void onClick(double mx, double my) { setValueFromMouse(mx); }

    @Override protected void onDrag(double mx, double my, double dragX, double dragY) { setValueFromMouse(mx); }

    private void setValueFromMouse(double mx) {
        double old = value;
        value = Math.clamp((mx - (getX() + 4)) / (width - 8), 0.0, 1.0);
        if (value != old) applyValue();
        updateMessage();
    }
}
