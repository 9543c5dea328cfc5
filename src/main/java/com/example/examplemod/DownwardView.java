package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Adaptive downward-view assistance blended through the existing smoother. */
public final class DownwardView {
    /** Tracks the previous applied assist so enable/disable is a vector animation. */
    public static final class Handoff {
        private final CameraMotionTrack correction = new CameraMotionTrack();
        public void clear() { correction.clear(); }
        /**
         * Smooths the assist as a correction relative to base rather than as an absolute
         * orientation. Toggling enable therefore eases over the 0.10 window instead of snapping.
         */
        public Quaternionf apply(double time, Quaternionf base, double mousePitch, boolean enable) {
            Quaternionf target = enable
                    ? DownwardView.assist(base, mousePitch).mul(new Quaternionf(base).conjugate()).normalize()
                    : new Quaternionf();
            correction.append(time, target, new Vector3f());
            return correction.sample(time, 0.10, 0.0).rotation().mul(base).normalize();
        }
    }

    /**
     * Raises a view that points steeply downward back toward the horizon. Pitch below 18 degrees
     * gets no lift; the lift ramps in smoothly up to 75 degrees.
     */
    public static Quaternionf assist(Quaternionf base, double playerPitchDegrees) {
        Vector3f worldForward = base.transform(new Vector3f(0.0f, 0.0f, -1.0f));
        double downDegrees = Math.toDegrees(Math.asin(Math.clamp(-worldForward.y, -1.0f, 1.0f)));
        // Normalizes the downward angle from 18 to 75 degrees into 0 to 1; the next line feeds it
        // through a smoothstep.
        double intent = Math.clamp((downDegrees - 18.0) / 57.0, 0.0, 1.0);
        // At 75 degrees down the intent is 1, so the lift is 75 × 0.65 = 48.75 degrees.
        double lift = downDegrees * 0.65 * intent * intent * (3.0 - 2.0 * intent);
        // Looking up with the mouse cancels part of the lift.
        lift = Math.max(0.0, lift - Math.max(0.0, -playerPitchDegrees) * 0.85);
        // Looking down with the mouse fades the lift by up to 75%.
        lift *= 1.0 - 0.75 * Math.clamp(playerPitchDegrees / 75.0, 0.0, 1.0);

        // The horizontal axis perpendicular to forward, used to pitch the view up.
        Vector3f horizontal = new Vector3f(-worldForward.z, 0.0f, worldForward.x);
        // Looking straight up or down leaves no horizontal component, so a fixed X axis is used to
        // avoid normalizing a zero vector.
        if (horizontal.lengthSquared() < 1.0e-8) {
            horizontal.set(1.0f, 0.0f, 0.0f);
        } else {
            horizontal.normalize();
        }
        // Cannot lift beyond the downward direction: that would turn it upward.
        double appliedLift = Math.min(lift, Math.max(0.0, downDegrees));
        Quaternionf correction = new Quaternionf().rotationAxis(
                (float) Math.toRadians(appliedLift), horizontal);
        return correction.mul(base).normalize();
    }

    private DownwardView() {
    }
}
