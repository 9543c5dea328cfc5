/*
 * Drives one FacingContinuity through successive update calls and checks four things: locked mode
 * leaves facing alone, limited mode turns at a capped rate from its own last yaw, free mode eases
 * toward the look across the ±180 seam, and the end of an action releases once.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FacingContinuityTest {
    /**
     * JUnit makes a new test instance for each method, so every test starts with fresh facing
     * state, which its ticks then carry forward.
     */
    private final FacingContinuity facing = new FacingContinuity();

    private FacingContinuity.Step tick(boolean action, float facingYaw, float look, TurnMath.Mode mode, double response) {
        // 540 deg/s over a 0.05 s tick caps a limited turn at 27 degrees per tick, which gives the
        // steps the limited test expects.
        return facing.update(action, facingYaw, look, 0.05, mode, 540, response);
    }

    @Test
    void lockedLeavesEpicFightFacing() {
        assertFalse(tick(true, 0, 90, TurnMath.Mode.LOCKED, 0).synchronize());
    }

    @Test
    void limitedTurnsAtMaxSpeedAndContinuesFromItsOwnFacing() {
        assertEquals(27, tick(true, 0, 90, TurnMath.Mode.LIMITED, 0).yaw(), 1e-4);
        // Epic Fight still reports 0, but the turn continues from 27.
        assertEquals(54, tick(true, 0, 90, TurnMath.Mode.LIMITED, 0).yaw(), 1e-4);
    }

    @Test
    void freeFollowsTheLookAcrossTheSeamWithResponseEasing() {
        // 170 -> -170 is a 20 degree turn; a response equal to the tick eases 1 - 1/e of it.
        FacingContinuity.Step step = tick(true, 170, -170, TurnMath.Mode.FREE, 0.05);
        assertEquals(20 * (1 - Math.exp(-1)), TurnMath.difference(170, step.yaw()), 1e-3);
        assertFalse(step.release());
    }

    @Test
    void releasesOnceWhenTheActionEnds() {
        tick(true, 0, 30, TurnMath.Mode.FREE, 0);
        FacingContinuity.Step release = tick(false, 0, 60, TurnMath.Mode.FREE, 0);
        assertTrue(release.synchronize() && release.release());
        assertEquals(30, release.yaw(), 1e-4);
        assertFalse(tick(false, 0, 60, TurnMath.Mode.FREE, 0).synchronize());
    }
}
