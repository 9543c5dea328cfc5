/*
 * Blends a camera orientation and eye position toward a target so that a switch of target,
 * detected as a change of key, does not jump. On a key change, update measures the offset from the
 * previous output, extrapolated by the last measured velocities, to the new target. It then fades
 * that offset out over duration with a quintic curve, optionally starting at an offset rate
 * derived from targetAngularVelocity. Every call stores its output and the velocities between
 * consecutive outputs for use at the next switch.
 */
package com.example.examplemod;

import java.util.Objects;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Smooth correction from the previous output to a newly keyed target. */
public final class ContributionTransition {
    private Object key;
    private Quaternionf previous;
    private Vector3f previousPosition;
    private final Vector3f angularVelocity = new Vector3f();
    private final Vector3f velocity = new Vector3f();
    private final Vector3f rotationOffset = new Vector3f();
    private final Vector3f positionOffset = new Vector3f();
    private final Vector3f rotationDerivative = new Vector3f();
    private double lastTime;
    /**
     * Starting at negative infinity makes u evaluate to 1 until the first key change, so a freshly
     * seeded transition applies no offset.
     */
    private double changedAt = Double.NEGATIVE_INFINITY;

    /**
     * Nulling previous makes the next update re-seed from its target; the offsets and changedAt
     * are reset there, not here.
     */
    public void clear() {
        previous = null;
        previousPosition = null;
        key = null;
        angularVelocity.zero();
        velocity.zero();
    }

    public CameraMotionTrack.Sample update(
            double time, Object targetKey, Quaternionf targetRotation, Vector3f targetPosition, double duration) {
        return update(time, targetKey, targetRotation, targetPosition, duration, null);
    }

    public CameraMotionTrack.Sample update(
            double time, Object targetKey, Quaternionf targetRotation, Vector3f targetPosition,
            double duration, Vector3f targetAngularVelocity) {
        // First call, or first call after clear: the output starts exactly at the target with no
        // blend pending.
        if (previous == null) {
            key = targetKey;
            previous = new Quaternionf(targetRotation);
            previousPosition = new Vector3f(targetPosition);
            lastTime = time;
            rotationOffset.zero();
            rotationDerivative.zero();
            positionOffset.zero();
            changedAt = Double.NEGATIVE_INFINITY;
        }
        // Clamped at zero, so a time that goes backwards extrapolates nothing.
        double dt = Math.max(0.0, time - lastTime);
        if (!Objects.equals(key, targetKey)) {
            // Continues the previous output along the stored angular velocity for dt, so the seam
            // starts where the old motion was heading rather than where it last was.
            Quaternionf predicted = new Quaternionf(previous)
                    .mul(RotationPath.rotation(new Vector3f(angularVelocity).mul((float) dt)));
            // Rotation offset from the target to the predicted orientation, as a rotation vector.
            rotationOffset.set(RotationPath.vector(
                    new Quaternionf(predicted).mul(new Quaternionf(targetRotation).conjugate())));
            rotationDerivative.zero();
            if (targetAngularVelocity != null) {
                // Estimate how fast the offset changes at the seam by a short finite difference.
                float epsilon = 1.0F / 1000.0F;
                // In predicted, the stored velocity is applied on the right of previous. Rotating
                // it by previous lets it be applied on the left here, on the same side as
                // targetAngularVelocity.
                Vector3f outgoing = previous.transform(new Vector3f(angularVelocity));
                Quaternionf future = RotationPath.rotation(outgoing.mul(epsilon)).mul(predicted);
                Quaternionf targetFuture = RotationPath.rotation(
                        new Vector3f(targetAngularVelocity).mul(epsilon)).mul(targetRotation);
                rotationDerivative.set(RotationPath.vector(future.mul(targetFuture.conjugate())))
                        .sub(rotationOffset).div(epsilon);
            }
            // Offset from the target to the previous eye moved on by velocity for dt; the eye
            // computed below equals that extrapolated point when u is 0.
            positionOffset.set(previousPosition).fma((float) dt, velocity).sub(targetPosition);
            changedAt = time;
            key = targetKey;
        }
        // u runs from 0 to 1 over duration after the switch. A duration of zero or less gives 1 at
        // once, so residual and tangent are both 0 and the target is returned directly.
        float u = duration <= 0.0 ? 1.0F : (float) Math.clamp((time - changedAt) / duration, 0.0, 1.0);
        // One minus the smootherstep curve. At u = 0.5 it is 1 - 0.125 * (10 - 6) = 0.5.
        float residual = 1.0F - u * u * u * (10.0F + u * (-15.0F + 6.0F * u));
        // Quintic basis carrying the initial offset derivative; it is zero at both ends
        // and has zero slope and curvature at the end.
        float tangent = u - 6.0F * u * u * u + 8.0F * u * u * u * u
                - 3.0F * u * u * u * u * u;
        // tangent has slope 1 at u = 0, so duration * tangent first grows like elapsed seconds and
        // rotationDerivative sets the initial rate of the offset. At u = 0.5, tangent is 0.15625.
        Quaternionf result = RotationPath.rotation(
                new Vector3f(rotationOffset).mul(residual)
                        .fma((float) duration * tangent, rotationDerivative))
                .mul(targetRotation).normalize();
        Vector3f eye = new Vector3f(targetPosition).fma(residual, positionOffset);
        // Skipped when time has not advanced, which avoids dividing by zero and keeps the previous
        // velocities.
        if (dt > 1.0E-8) {
            angularVelocity.set(RotationPath.between(previous, result)).div((float) dt);
            velocity.set(eye).sub(previousPosition).div((float) dt);
            // Without a supplied target rate, the measured spin is capped at 540 degrees per
            // second; the eye velocity is always capped at 2 units per second.
            if (targetAngularVelocity == null) {
                limit(angularVelocity, (float) Math.toRadians(540.0));
            }
            limit(velocity, 2.0F);
        }
        previous.set(result);
        previousPosition.set(eye);
        lastTime = time;
        return new CameraMotionTrack.Sample(result, eye);
    }

    /**
     * Scales a vector longer than max down to length max and keeps its direction; a length of 3
     * with max 2 becomes length 2.
     */
    private static void limit(Vector3f value, float max) {
        if (value.length() > max) {
            value.normalize().mul(max);
        }
    }
}
