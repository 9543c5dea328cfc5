/*
 * Checks that VehicleLook.reconcile, called once per tick, eases a rider's yaw toward the
 * vehicle's the short way across the ±180 seam, never turning back, and settles LIMIT degrees
 * short of the vehicle's yaw.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VehicleLookTest {
    @Test
    void reconcileEasesTowardTheVehicleAcrossTheSeam() {
        // Rider at 170, vehicle at -60 (= 300): 130 degrees apart the short way, through 180.
        float yaw = 170;
        for (int tick = 0; tick < 40; tick++) {
            float next = VehicleLook.reconcile(yaw, -60, 0.05);
            assertTrue(TurnMath.difference(yaw, next) >= 0, "turns toward the vehicle through the seam");
            yaw = next;
        }
        assertEquals(-VehicleLook.LIMIT, TurnMath.difference(-60, yaw), 0.01);
    }
}
