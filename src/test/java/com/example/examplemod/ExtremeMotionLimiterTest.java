/*
 * Tests ExtremeMotionLimiter the way CameraPipeline feeds it. Each run appends a synthetic raw
 * rotation every DT and samples at that same time with RAW settings, so the output is the limited
 * rotation itself. Angular velocities are then taken from consecutive outputs. The tests check
 * that disabled protection passes motion through, fast spins are damped yet completed, the
 * rotation and roll ceilings hold (also with an endpoint pull), head thrash stays inside its
 * range, back-and-forth travel counts against the spin budget, and a new action key resets the
 * limiter.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The limiter as CameraPipeline drives it: append every 1/160 s, then sample the same time. */
class ExtremeMotionLimiterTest {
    /**
     * 160 steps a second, so 0.3 s is 48 steps.
     */
    static final double DT = 1 / 160.0;
    /** Full follow with no smoothing or transition, so the output is the limited rotation itself. */
    static final AnimationCameraMotion.Settings RAW = new AnimationCameraMotion.Settings(1, 1, 1, 0, 0, 0);
    static final LocomotionMotion.Settings STILL = new LocomotionMotion.Settings(0, 0, 0, 0, 1, .085, 0, 0);

    static ExtremeMotionLimiter.Settings protection(boolean enabled, double threshold, double spinBudget) {
        // The fourth and fifth values are the rotation and roll ceilings in deg/s that
        // ceilingsHoldForFastYawAndRoll asserts against; threshold and spin budget vary per test.
        return new ExtremeMotionLimiter.Settings(enabled, threshold, .8, 1440, 1080, spinBudget, 1, 1);
    }

    /**
     * Runs that keep the same key keep the limiter's state, while a different key clears it, as
     * firstSampleAfterClearIsUnchanged relies on.
     */
    static MotionContext action(Object key) { return new MotionContext(MotionContext.Kind.ACTION, key); }

    /** Appends raw(t) for t = from, from + DT, ... up to from + seconds and returns the sampled outputs. */
    static List<Quaternionf> run(CameraPipeline pipeline, double from, double seconds, DoubleFunction<Quaternionf> raw,
                                 ExtremeMotionLimiter.Settings settings, MotionContext context) {
        return run(pipeline, from, seconds, raw, settings, t -> context);
    }

    static List<Quaternionf> run(CameraPipeline pipeline, double from, double seconds, DoubleFunction<Quaternionf> raw,
                                 ExtremeMotionLimiter.Settings settings, DoubleFunction<MotionContext> context) {
        List<Quaternionf> out = new ArrayList<>();
        Vector3f eye = new Vector3f(0, 1.6F, 0);
        // The loop is inclusive, giving round(seconds / DT) + 1 samples: 0.3 s gives 49 and 0 s
        // gives exactly one, at from.
        for (int i = 0; i <= Math.round(seconds / DT); i++) {
            double t = from + i * DT;
            // The context is evaluated per step, so a context that changes over time can drive the
            // run.
            pipeline.append(t, raw.apply(t), eye, eye, true, false, false, 0, true,
                    AnimationCameraMotion.RollSkillMode.FOLLOW_ANIMATION, RAW, STILL, settings, context.apply(t));
            out.add(pipeline.sample(t, RAW).rotation());
        }
        return out;
    }

    static Quaternionf yaw(double degrees) { return new Quaternionf().rotationY((float) Math.toRadians(degrees)); }

    static double degrees(Quaternionf a, Quaternionf b) { return Math.toDegrees(RotationPath.between(a, b).length()); }

    /** Parent-frame angular velocity (deg/s) of each output step. */
    static List<Vector3f> velocities(List<Quaternionf> out) {
        List<Vector3f> result = new ArrayList<>();
        for (int i = 1; i < out.size(); i++)
            result.add(out.get(i - 1).transform(RotationPath.between(out.get(i - 1), out.get(i))).mul((float) (Math.toDegrees(1) / DT)));
        return result;
    }

    static double peak(List<Vector3f> velocities, boolean roll) {
        // For roll only the z component counts; otherwise the full magnitude does. An empty list
        // gives 0.
        return velocities.stream().mapToDouble(v -> roll ? Math.abs(v.z) : v.length()).max().orElse(0);
    }

    @Test
    void disabledProtectionPassesThroughAFastSpin() {
        List<Quaternionf> out = run(new CameraPipeline(), 0, .3, t -> yaw(3000 * t), protection(false, 1, 540), action("a"));
        for (int i = 0; i < out.size(); i++) assertEquals(0, degrees(out.get(i), yaw(3000 * i * DT)), .01);
    }

    @Test
    void spinAboveOnsetIsDampedThenCompletedInItsOwnDirection() {
        // One turn at 1200 deg/s, then the animation holds still.
        List<Quaternionf> out = run(new CameraPipeline(), 0, 1.3, t -> yaw(1200 * Math.min(t, .3)), protection(true, 1, 540), action("a"));
        List<Vector3f> velocities = velocities(out);
        double peak = peak(velocities, false);
        assertTrue(peak > 900 && peak < 1150, "progressively damped above the 900 deg/s onset: " + peak);
        // A yaw component below −1 deg/s would mean the camera swung back against the spin.
        assertTrue(velocities.stream().allMatch(v -> v.y > -1), "never turns back");
        // Sample 48 is t = 0.3, the instant the raw spin ends.
        assertTrue(degrees(out.get(48), yaw(360)) > 20, "lags at the end of the spin");
        assertEquals(0, degrees(out.getLast(), yaw(360)), .5, "completes the turn");
    }

    @Test
    void ceilingsHoldForFastYawAndRoll() {
        ExtremeMotionLimiter.Settings settings = protection(true, 1, 540);
        double yawPeak = peak(velocities(run(new CameraPipeline(), 0, .4, t -> yaw(3000 * t), settings, action("a"))), false);
        double rollPeak = peak(velocities(run(new CameraPipeline(), 0, .4,
                t -> new Quaternionf().rotationZ((float) Math.toRadians(3000 * t)), settings, action("a"))), true);
        // The 0.1% margin allows for float rounding in the measured peak.
        assertTrue(yawPeak > 1300 && yawPeak <= 1440 * 1.001, "rotation ceiling: " + yawPeak);
        assertTrue(rollPeak > 900 && rollPeak <= 1080 * 1.001, "roll ceiling: " + rollPeak);
        // The spin runs into the action's end: the endpoint pull comes on top of the limited spin.
        double ending = peak(velocities(run(new CameraPipeline(), 0, .4, t -> yaw(3000 * t), settings,
                t -> new MotionContext(MotionContext.Kind.ACTION, "a", null, null, .4 - t, .3))), false);
        assertTrue(ending <= 1440 * 1.001, "rotation ceiling with the endpoint pull: " + ending);
    }

    @Test
    void headThrashIsDampedWithinTheRangeTheHeadMovedThrough() {
        // The head swings +-45 degrees every 0.05 s (1800 deg/s, a triangle wave) for 0.4 s, then holds still at 0.
        DoubleFunction<Quaternionf> thrash = t -> yaw(t < .2 || t > .6 ? 0 : t < .225 ? 1800 * (t - .2) : t > .575
                ? -1800 * (.6 - t) : 90 / Math.PI * Math.asin(Math.cos(20 * Math.PI * (t - .225))));
        List<Quaternionf> out = run(new CameraPipeline(), 0, 1, thrash, protection(true, 1, 540), action("a"));
        for (Quaternionf q : out) assertTrue(degrees(q, yaw(0)) <= 45.01, "outside the head's range: " + degrees(q, yaw(0)));
        assertTrue(peak(velocities(out), false) <= 1440 * 1.001, "still limited");
    }

    @Test
    void backAndForthTravelCountsTowardSpinBudget() {
        // Both reach 90 degrees in 1.125 s below the speed and acceleration onsets (threshold 1.8);
        // the swinging path travels 810 degrees against a 240 degree budget.
        ExtremeMotionLimiter.Settings settings = protection(true, 1.8, 240);
        // The quintic smoothstep 10u³ − 15u⁴ + 6u⁵ goes from 0 to 90° with zero speed at both
        // ends. Its peak rate is 90 × 1.875 / 1.125 = 150 deg/s, at u = 0.5.
        DoubleFunction<Quaternionf> straight = t -> { double u = t / 1.125; return yaw(90 * u * u * u * (10 + u * (-15 + 6 * u))); };
        // sin(4πt) has a 0.5 s period, so by 1.125 s it has made 2.25 cycles and ends at sin(4.5π)
        // = 1, which is 90°.
        DoubleFunction<Quaternionf> swinging = t -> yaw(90 * Math.sin(4 * Math.PI * t));
        assertTrue(deviation(straight, settings) < .01);
        assertTrue(deviation(swinging, settings) > 5);
    }

    private static double deviation(DoubleFunction<Quaternionf> raw, ExtremeMotionLimiter.Settings settings) {
        List<Quaternionf> out = run(new CameraPipeline(), 0, 1.125, raw, settings, action("a"));
        double worst = 0;
        // Since runs start at 0, output i lines up with raw time i × DT.
        for (int i = 0; i < out.size(); i++) worst = Math.max(worst, degrees(out.get(i), raw.apply(i * DT)));
        return worst;
    }

    @Test
    void firstSampleAfterClearIsUnchanged() {
        CameraPipeline pipeline = new CameraPipeline();
        DoubleFunction<Quaternionf> spin = t -> yaw(3000 * t);
        List<Quaternionf> lagging = run(pipeline, 0, .2, spin, protection(true, 1, 540), action("a"));
        // After 0.2 s of a 3000 deg/s spin the limited output trails the raw rotation by more than
        // 10°.
        assertTrue(degrees(lagging.getLast(), spin.apply(.2)) > 10);
        // A different action clears the limiter; the transition is 0, so its output shows directly.
        Quaternionf next = run(pipeline, .2 + DT, 0, spin, protection(true, 1, 540), action("b")).getFirst();
        assertEquals(0, degrees(next, spin.apply(.2 + DT)), .01);
    }
}
