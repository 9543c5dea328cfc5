package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Lands the limited camera on the endpoint pose by the end of the action, so the release starts
 * from the animation's own ending instead of a leftover offset or a long release spin.
 */
public final class TrajectoryEndpoint {
    /** Correction currently applied on top of the target, as a rotation vector. */
    private final Vector3f applied = new Vector3f();
    /**
     * NaN marks that no sample has been seen yet.
     */
    private double lastTime = Double.NaN;
    private Quaternionf previous;

    public void clear() { applied.zero(); lastTime = Double.NaN; previous = null; }

    public Quaternionf update(double time, Quaternionf target, Quaternionf endpoint, double remaining, double window,
                              boolean enabled, double maxSpeed, double maxRollSpeed) {
        if (!enabled) { clear(); return new Quaternionf(target); }
        // dt is zero on the first sample, so nothing is corrected on it.
        double dt = Double.isNaN(lastTime) ? 0 : Math.max(0, time - lastTime);
        lastTime = time;
        // Inside the window the wanted share of the correction follows a quintic smoothstep that is
        // complete at remaining 0; outside it the correction eases back to none.
        double u = window > 0 && remaining < window ? 1 - Math.max(0, remaining) / window : 0;
        Vector3f wanted = RotationPath.vector(new Quaternionf(endpoint).mul(new Quaternionf(target).conjugate()))
                .mul((float) (u * u * u * (10 + u * (-15 + 6 * u))));
        Vector3f step = wanted.sub(applied);
        double length = step.length();
        if (length > 1.0E-9) {
            // Rate capped like PhaseTrajectory: maxSpeed overall, maxRollSpeed for the roll share.
            double cap = Math.toRadians(Math.min(maxSpeed, maxRollSpeed / Math.max(.01, Math.abs(step.z) / length))) * dt;
            if (length > cap) step.mul((float) (cap / length));
            applied.add(step);
        }
        Quaternionf output = RotationPath.rotation(applied).mul(target).normalize();
        // The target may already move at the ceilings, so they must hold for it and the correction
        // together: a frame past them is cut back and what is left stays in the correction.
        if (previous != null && dt > 0) {
            Vector3f motion = RotationPath.vector(new Quaternionf(output).mul(new Quaternionf(previous).conjugate()));
            // A still frame divides by zero into infinity, so scale stays above 1 and nothing is
            // cut.
            double scale = Math.toRadians(dt) * Math.min(maxSpeed / motion.length(), maxRollSpeed / Math.abs(motion.z));
            if (scale < 1) {
                output = RotationPath.rotation(motion.mul((float) scale)).mul(previous).normalize();
                // The correction becomes what the output actually carries, so the part cut back
                // stays to be corrected later.
                applied.set(RotationPath.vector(new Quaternionf(output).mul(new Quaternionf(target).conjugate())));
            }
        }
        // The previous output, not the target, is kept, so the next check measures the camera's
        // own motion.
        previous = new Quaternionf(output);
        return output;
    }
}
