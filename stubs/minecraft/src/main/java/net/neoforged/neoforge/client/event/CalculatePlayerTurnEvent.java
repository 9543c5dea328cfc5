// Stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent: lets listeners change mouse sensitivity.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculatePlayerTurnEvent extends Event {
    private double mouseSensitivity;
    private final boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity; this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() { return mouseSensitivity; }
    public void setMouseSensitivity(double value) { mouseSensitivity = value; }
    public boolean getCinematicCameraEnabled() { return cinematicCameraEnabled; }
}
