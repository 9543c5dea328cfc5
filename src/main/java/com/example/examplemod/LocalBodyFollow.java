/*
 * Springs a body yaw offset toward a target taken from the look difference. Beyond a dead zone
 * that shrinks with risk, the target grows smoothly and is capped at 55 degrees. update integrates
 * a damped spring in fixed substeps. Angle and speed persist between calls until clear.
 */
package com.example.examplemod;

public final class LocalBodyFollow {
    private double angle, speed;
    public void clear() { angle = speed = 0.0; }
    public double angle() { return angle; }
    public double speed() { return speed; }
    public double update(final double dt, final double lookDifference, final double risk) {
        // Wraps the difference into -180..180 degrees, so 350 becomes -10.
        final var delta = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(lookDifference)),
                Math.cos(Math.toRadians(lookDifference))));
        // Example: risk 0 and delta 50 give dead 30 and excess 20, so the target is 400 / 38 ≈
        // 10.5 degrees.
        final var dead = 30.0 - 12.0 * Math.clamp(risk, 0.0, 1.0);
        final var excess = Math.max(0.0, Math.abs(delta) - dead);
        final var target = Math.copySign(Math.min(55.0, excess * excess / (excess + 18.0)), delta);
        // Elapsed time is clamped to 0..0.25 s and split into steps of at most 1/240 s, which is
        // 60 substeps at most.
        var left = Math.min(0.25, Math.max(0.0, dt));
        while (left > 1e-8) {
            final var h = Math.min(1.0 / 240.0, left);
            left -= h;
            final var error = target - angle;
            final var acceleration = Math.clamp(100.0 * error - 20.0 * speed, -900.0, 900.0);
            final var nextSpeed = Math.clamp(speed + acceleration * h, -160.0, 160.0);
            final var step = nextSpeed * h;
            // A step that would pass the target snaps onto it and stops.
            if (step * error > 0.0 && Math.abs(step) > Math.abs(error)) {
                angle = target;
                speed = 0.0;
            } else {
                angle += step;
                speed = nextSpeed;
            }
        }
        return angle;
    }
}
