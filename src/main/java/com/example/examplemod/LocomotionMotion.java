/*
 * Turns an eye offset and a view rotation into a smoothed camera sample for walking and sprinting:
 * positional bob, a small tilt, and easing of sudden ground-height changes. Each update takes its
 * step from the time since the previous call, blends the attack and sprint flags in over time, and
 * feeds three critically damped springs that keep state between calls. During an action, bob and
 * tilt are driven back toward neutral. clear makes the next call start fresh.
 */
package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class LocomotionMotion {
    public record Settings(double intensity, double vertical, double sway, double roll,
                           double sprint, double smoothness, double impact, double positionStrength) {
        public static Settings balanced() { return new Settings(1, .35, .45, .35, 1.25, .085, .30, 1); }
    }

    public record Sample(Quaternionf rotation, Vector3f position) {}

    private static final class Spring {
        private final Vector3f value = new Vector3f(), velocity = new Vector3f();
        private boolean initialized;

        void clear() {
            initialized = false;
            value.zero();
            velocity.zero();
        }

        /**
         * Closed-form critically damped spring with omega = 2 / seconds. The first call, or a
         * near-zero time, snaps to the target; a zero, negative or NaN step returns the value
         * unchanged. Example: seconds .085 gives omega about 23.5, and a .05 s step scales by
         * about .31.
         */
        Vector3f update(Vector3f target, double dt, double seconds) {
            if (!initialized || seconds <= 1.0E-5) {
                value.set(target);
                velocity.zero();
                initialized = true;
                return new Vector3f(value);
            }
            if (!(dt > 0)) return new Vector3f(value);
            float omega = (float) (2 / seconds);
            float decay = (float) Math.exp(-omega * dt);
            Vector3f error = new Vector3f(value).sub(target);
            Vector3f c = new Vector3f(velocity).fma(omega, error);
            value.set(error).fma((float) dt, c).mul(decay).add(target);
            velocity.fma((float) (-omega * dt), c).mul(decay);
            return new Vector3f(value);
        }
    }

    private final Spring bob = new Spring(), tilt = new Spring(), groundHeight = new Spring();
    private double lastTime, attackMix, sprintMix;
    private boolean initialized, wasGrounded;

    public void clear() { initialized = false; bob.clear(); tilt.clear(); groundHeight.clear(); wasGrounded = false; }

    public Sample update(double time, Quaternionf raw, Vector3f eye, Vector3f neutralEye, boolean action, boolean sprinting, Settings settings) {
        // Ground height 0 while always grounded keeps the ground spring at zero, so it adds no
        // offset.
        return update(time, raw, eye, neutralEye, action, sprinting, 0, true, settings);
    }

    public Sample update(double time, Quaternionf raw, Vector3f eye, Vector3f neutralEye, boolean action, boolean sprinting, double feetY, boolean grounded, Settings settings) {
        double dt = initialized ? Math.max(0, time - lastTime) : 0;
        // The first call has a zero step and snaps both blends to the current flags.
        if (!initialized) { attackMix = action ? 1 : 0; sprintMix = sprinting ? 1 : 0; initialized = true; }
        lastTime = time;
        // 1 - e^(-dt/τ) moves each blend toward its flag, with τ .04 s for attack and .18 s for
        // sprint; a .05 s step moves sprint about 24% of the way.
        attackMix += ((action ? 1 : 0) - attackMix) * -Math.expm1(-dt / .04);
        sprintMix += ((sprinting ? 1 : 0) - sprintMix) * -Math.expm1(-dt / .18);
        // Balanced settings at full sprint give 1 × (1 + .25) = 1.25.
        double strength = settings.intensity * (1 + (settings.sprint - 1) * sprintMix);
        Vector3f offset = new Vector3f(eye).sub(neutralEye);
        Vector3f walk = new Vector3f(offset.x * (float) settings.sway, offset.y * (float) settings.vertical,
            offset.z * (float) settings.sway).mul((float) (strength * settings.positionStrength));
        if (action) walk.zero();
        // Vertical bob is soft-limited to ±.12 by tanh and scaled by 1 - .4 × (1 - impact); impact
        // .30 gives .72.
        walk.y = (float) (.12 * Math.tanh(walk.y / .12) * (1 - .40 * (1 - settings.impact)));
        Vector3f smoothEye = bob.update(walk, dt, settings.smoothness);

        Quaternionf locomotion;
        if (action) locomotion = RotationPath.rotation(tilt.update(new Vector3f(), dt, settings.smoothness));
        else {
            Vector3f forward = raw.transform(new Vector3f(0, 0, -1)), right = raw.transform(new Vector3f(1, 0, 0));
            // x comes from the forward vector's height and z from the right vector's; together
            // they are capped at 12 degrees.
            Vector3f rotation = new Vector3f(forward.y, 0, right.y).mul((float) (strength * .40));
            rotation.z *= (float) settings.roll;
            float limit = (float) Math.toRadians(12);
            if (rotation.length() > limit) rotation.normalize().mul(limit);
            locomotion = RotationPath.rotation(tilt.update(rotation, dt, settings.smoothness));
        }
        Vector3f position = new Vector3f(smoothEye).mul((float) (1 - attackMix)).add(neutralEye);
        // Any airborne frame and the first grounded frame after it reset the spring, so landing
        // snaps instead of easing.
        if (!grounded || !wasGrounded) groundHeight.clear();
        float smoothedHeight = groundHeight.update(new Vector3f(0, (float) feetY, 0), dt, settings.smoothness * 1.4).y;
        // Balanced settings give 1 × .35 / .35 = 1.
        double stepStrength = Math.min(1, settings.intensity * settings.vertical / .35);
        if (grounded) {
            // After a step down the spring lags above the feet, giving a positive drop that lifts
            // the camera and eases it down; soft-limited to ±.5 and faded out while attacking.
            double drop = smoothedHeight - feetY;
            position.y += (float) (.50 * Math.tanh(drop / .50) * (1 - attackMix) * (1 - .50 * settings.impact) * stepStrength);
        }
        wasGrounded = grounded;
        return new Sample(locomotion, position);
    }
}
