package com.example.examplemod;

/**
 * Per-tick body facing during Epic Fight actions. Keeps its own facing between ticks so a turn
 * continues from where it was instead of jumping back to Epic Fight's value.
 */
public final class FacingContinuity {
    /** synchronize=false writes nothing; release=true hands facing back to Epic Fight once. */
    public record Step(boolean synchronize, float yaw, boolean release) {}

    private boolean steering;
    private float facing;

    public void clear() { steering = false; }

    public Step update(boolean action, float facingYaw, float lookYaw, double dtSeconds, TurnMath.Mode mode,
                       double maxTurnSpeedDegPerSec, double responseSeconds) {
        // Ending the action or switching to LOCKED mid-action releases the facing this class set.
        if (!action || mode == TurnMath.Mode.LOCKED) {
            // Nothing was set, so nothing is written and Epic Fight keeps its own facing.
            if (!steering) return new Step(false, facingYaw, false);
            steering = false;
            // The last steered facing is written once with release set. Calls after that return
            // synchronize=false.
            return new Step(true, facing, true);
        }
        // The first tick of an action starts from Epic Fight's own facing.
        facing = TurnMath.step(mode, steering ? facing : facingYaw, lookYaw, dtSeconds,
                maxTurnSpeedDegPerSec, responseSeconds);
        steering = true;
        return new Step(true, facing, false);
    }
}
