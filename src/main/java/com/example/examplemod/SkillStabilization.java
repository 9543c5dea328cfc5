package com.example.examplemod;

import org.joml.Quaternionf;

/**
 * Maps the active skill's camera choice to MotionContext's skill stabilization: -1 leaves the default
 * rule in charge, 0 follows the animation, 1 stabilizes fully.
 */
public final class SkillStabilization {
    /** Holds no state: the value is decided afresh for every sample. */
    public void clear() { }

    /**
     * contextKey, time and contribution are unused; the result depends only on the other four
     * arguments.
     */
    public double update(Object contextKey, double time, Quaternionf contribution, boolean mobility, String skillId,
                         SkillCameraPolicy.Camera camera, AnimationCameraMotion.RollSkillMode rollMode) {
        // No active skill always gives -1, whatever the camera choice.
        if (skillId == null) return -1;
        return switch (camera) {
            case STABILIZED -> 1;
            case FOLLOW_ANIMATION -> 0;
            // Major rolls use the global Roll & Skill setting; other skills follow naturally.
            case DEFAULT -> mobility && SkillCameraPolicy.roll(skillId)
                    && rollMode == AnimationCameraMotion.RollSkillMode.STABILIZED ? 1 : -1;
        };
    }
}
