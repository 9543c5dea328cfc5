/*
 * TrajectoryPhases and TrajectoryEndpoint are checked together by running them step by step, each
 * feeding the next its per-step outputs. SkillStabilization is checked for the value it picks for
 * each camera and roll setting. Guard steadiness is measured by running CameraPipeline through the
 * harness in ExtremeMotionLimiterTest, which also supplies DT, yaw and degrees.
 */
package com.example.examplemod;

import static com.example.examplemod.ExtremeMotionLimiterTest.DT;
import static com.example.examplemod.ExtremeMotionLimiterTest.degrees;
import static com.example.examplemod.ExtremeMotionLimiterTest.yaw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.example.examplemod.AnimationCameraMotion.RollSkillMode;
import com.example.examplemod.SkillCameraPolicy.Camera;

/** TrajectoryPhases with TrajectoryEndpoint, SkillStabilization and GuardCamera, each fed the way its caller feeds it. */
class CameraComfortTest {
    @Test
    void endpointWaitsForTheFinalContactThenConvergesWithinTheCap() {
        TrajectoryPhases phases = new TrajectoryPhases();
        TrajectoryEndpoint endpoint = new TrajectoryEndpoint();
        Quaternionf previous = null, last = null;
        // Clip ends at 1 s, final contact at 0.5 s, ending window 0.8 s: the 90 degree pull gets the
        // 0.5 s after the contact, a 338 deg/s peak under the 360 deg/s cap.
        for (int i = 0; i <= 160; i++) {
            double t = i * DT;
            // A zero eye offset keeps settled true. impactRemaining counts down to 0 at 0.5 s, so
            // contactAt stays at 0.5, and window is min(0.8, 1 - 0.5) = 0.5.
            phases.update(t, new Vector3f(), false, 1 - t, Math.max(0, .5 - t), .8);
            // Because structured is false, endpoint returns the 90 degree target on every step.
            // Before 0.5 s, remaining is infinite, which is what keeps the pull at zero.
            last = endpoint.update(t, new Quaternionf(), phases.endpoint(yaw(90), 0), phases.remaining(t, 1 - t),
                    phases.window(t, .8), true, 360, 1080);
            if (t < .5) assertEquals(0, degrees(new Quaternionf(), last), 1e-4, "no pull before the contact");
            // The step between consecutive results is capped at 360 deg/s times DT, with 0.1 %
            // slack for float rounding.
            if (previous != null) assertTrue(degrees(previous, last) <= 360 * DT * 1.001);
            previous = last;
        }
        assertEquals(0, degrees(last, yaw(90)), .01, "on the endpoint at remaining 0");
    }

    @Test
    void skillChoiceMapsToStabilization() {
        SkillStabilization skill = new SkillStabilization();
        Quaternionf none = new Quaternionf();
        // The outcomes shown are -1 with no skill id, 1 for an explicit STABILIZED camera, and 0
        // for FOLLOW_ANIMATION, whatever the roll mode is.
        assertEquals(-1, skill.update("a", 0, none, true, null, Camera.STABILIZED, RollSkillMode.STABILIZED));
        assertEquals(1, skill.update("a", 0, none, false, "x:y", Camera.STABILIZED, RollSkillMode.FOLLOW_ANIMATION));
        assertEquals(0, skill.update("a", 0, none, true, "x:y", Camera.FOLLOW_ANIMATION, RollSkillMode.STABILIZED));
        // DEFAULT: a known roll follows the global Roll & Skill mode, other skills stay natural.
        assertEquals(1, skill.update("a", 0, none, true, "epicfight:roll", Camera.DEFAULT, RollSkillMode.STABILIZED));
        assertEquals(-1, skill.update("a", 0, none, true, "epicfight:roll", Camera.DEFAULT, RollSkillMode.FOLLOW_ANIMATION));
        assertEquals(-1, skill.update("a", 0, none, true, "x:y", Camera.DEFAULT, RollSkillMode.STABILIZED));
    }

    @Test
    void strongGuardIsSteadierThanNormal() {
        double normal = guardSwing(MotionContext.Presentation.GUARD), strong = guardSwing(MotionContext.Presentation.GUARD_STRONG);
        // normal < 30 shows the pipeline damps a ±30 degree swing at all; strong < normal shows
        // that GUARD_STRONG damps it further.
        assertTrue(strong < normal && normal < 30, normal + " / " + strong);
    }

    /** Largest camera angle while the guard animation swings 30 degrees either way. */
    private static double guardSwing(MotionContext.Presentation presentation) {
        MotionContext guard = new MotionContext(MotionContext.Kind.ACTION, "guard", null, null,
                Double.POSITIVE_INFINITY, 0, -1, false, presentation, Double.POSITIVE_INFINITY);
        // One second of a 1 Hz sine yaw, ±30 degrees, runs through the pipeline with
        // protection(false, 1, 540); the result is the largest angle from identity over all
        // returned frames.
        return ExtremeMotionLimiterTest.run(new CameraPipeline(), 0, 1, t -> yaw(30 * Math.sin(2 * Math.PI * t)),
                        ExtremeMotionLimiterTest.protection(false, 1, 540), guard)
                .stream().mapToDouble(q -> degrees(new Quaternionf(), q)).max().orElseThrow();
    }
}
