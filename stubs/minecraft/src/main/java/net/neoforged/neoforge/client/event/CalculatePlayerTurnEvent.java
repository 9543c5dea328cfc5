// Stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent: lets listeners change mouse sensitivity.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculatePlayerTurnEvent extends Event {
    private final double mouseSensitivity;

    /**
     * This stub has no setters, unlike NeoForge's event.
     */
    public CalculatePlayerTurnEvent(double mouseSensitivity) { this.mouseSensitivity = mouseSensitivity; }

    public double getMouseSensitivity() { return mouseSensitivity; }
}
