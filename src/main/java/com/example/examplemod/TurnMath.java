package com.example.examplemod;

/**
 * Attack body-facing rules. Side-safe: Config names Mode and is loaded on the server too, so no
 * client class may be referenced here.
 */
public final class TurnMath {
    /** Order matters only for the settings screen, which cycles through values(). */
    public enum Mode { LOCKED, LIMITED, FREE }

    /** Signed shortest turn from one yaw to another, in -180..180 degrees. */
    public static float difference(float from, float to) {
        // Java's % keeps the sign of the dividend, so delta lies in (-360, 360) before folding.
        // From 350 to 10 gives -340, which folds to 20.
        float delta = (to - from) % 360F;
        return delta >= 180F ? delta - 360F : delta < -180F ? delta + 360F : delta;
    }

    /**
     * One step of body facing toward the look yaw: LOCKED keeps the current facing, LIMITED caps
     * the step at maxSpeed deg/s, FREE follows the look. A positive response eases exponentially
     * (0 = immediate).
     */
    public static float step(Mode mode, float facing, float look, double dt, double maxSpeed, double response) {
        if (mode == Mode.LOCKED) return facing;
        float delta = difference(facing, look);
        // Example: dt 0.05 s with response 0.1 s turns 1 - e^-0.5, about 39 % of delta.
        double turn = response > 0D ? delta * (1D - Math.exp(-dt / response)) : delta;
        // maxSpeed and dt must not be negative: Math.clamp throws when its lower bound exceeds the
        // upper.
        if (mode == Mode.LIMITED) turn = Math.clamp(turn, -maxSpeed * dt, maxSpeed * dt);
        // Expressed from the look yaw so a full turn lands exactly on it, in the look's winding.
        return look - (float) (delta - turn);
    }

    private TurnMath() {}
}
