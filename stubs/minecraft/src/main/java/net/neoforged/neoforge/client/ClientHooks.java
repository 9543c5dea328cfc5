// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: client-side event posting helpers.
package net.neoforged.neoforge.client;

import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientHooks {
    /**
     * Ignores cinematicCameraEnabled, which NeoForge's event also carries.
     */
    public static CalculatePlayerTurnEvent getTurnPlayerValues(double mouseSensitivity, boolean cinematicCameraEnabled) {
        return NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(mouseSensitivity));
    }
}
