/*
 * Immutable description of the player's current motion for the camera: kind, an identifying key,
 * measured eye positions, timing, skill stabilization, hurt flag, presentation style, time to
 * impact and an optional trajectory frame. Shorter constructors fill defaults, and the copy
 * methods return variants with one aspect replaced.
 */
package com.example.examplemod;

import org.joml.Vector3f;

public record MotionContext(MotionContext.Kind kind, Object key, Vector3f measuredEye, Vector3f measuredNeutral,
                            double remaining, double endingWindow, double skillStabilization,
                            boolean hurt, MotionContext.Presentation presentation, double impactRemaining,
                            PhaseTrajectory.Frame trajectory) {
    public MotionContext(Kind kind, Object key, Vector3f eye, Vector3f neutral, double remaining,
                         double window, double stabilization, boolean hurt, Presentation presentation,
                         double impact) {
        // The trajectory defaults to null.
        this(kind, key, eye, neutral, remaining, window, stabilization, hurt, presentation, impact,
             null);
    }

    public MotionContext(Kind kind, Object key, Vector3f eye, Vector3f neutral, double remaining,
                         double window, double stabilization, boolean hurt) {
        // Defaults to NORMAL presentation and no pending impact.
        this(kind, key, eye, neutral, remaining, window, stabilization, hurt, Presentation.NORMAL,
             Double.POSITIVE_INFINITY);
    }

    public MotionContext(Kind kind, Object key, Vector3f eye, Vector3f neutral,
                         double remaining, double window) {
        // Stabilization -1 and not hurt.
        this(kind, key, eye, neutral, remaining, window, -1, false);
    }

    public MotionContext(Kind kind, Object key) {
        // No measurements, unlimited remaining time and a zero ending window.
        this(kind, key, null, null, Double.POSITIVE_INFINITY, 0, -1, false);
    }

    public MotionContext trajectory(PhaseTrajectory.Frame frame) {
        return new MotionContext(kind, key, measuredEye, measuredNeutral, remaining, endingWindow,
                                 skillStabilization, hurt, presentation, impactRemaining, frame);
    }

    /**
     * measured, timing and skill build through the ten-argument constructor, so their copies carry
     * no trajectory frame.
     */
    public MotionContext measured(Vector3f eye, Vector3f neutral) {
        return new MotionContext(kind, key, eye, neutral, remaining, endingWindow,
                                 skillStabilization, hurt, presentation, impactRemaining);
    }

    public MotionContext timing(AnimationTiming timing, double partial) {
        // Remaining time and time to contact are read from timing at the given partial value.
        return new MotionContext(kind, key, measuredEye, measuredNeutral,
                                 timing.remaining(partial), timing.window(), skillStabilization,
                                 hurt, presentation, timing.contactRemaining(partial));
    }

    public MotionContext skill(SkillPresentation.Selection selection, double amount, boolean hit) {
        // The configured roll position is read on each call.
        return skill(selection, amount, hit, Config.ROLL_POSITION.get());
    }

    public MotionContext skill(SkillPresentation.Selection selection, double amount, boolean hit,
                               Config.RollPosition rollPosition) {
        // Guarding needs a non-combat kind, no hit and a guard skill id.
        boolean guarding = !combat() && !hit && SkillCameraPolicy.guard(selection.id());
        // Guarding with a STABILIZED camera gives GUARD_STRONG, with another non-follow camera
        // GUARD. Guarding under FOLLOW_ANIMATION falls to the roll test, which needs MOBILITY, a
        // kind guarding excludes, so it ends NORMAL. ROLL_EYE_LEVEL needs MOBILITY, a roll skill,
        // amount over .5, a non-follow camera and eye-level roll position.
        Presentation style = guarding
                && selection.choice().camera() != SkillCameraPolicy.Camera.FOLLOW_ANIMATION
                ? selection.choice().camera() == SkillCameraPolicy.Camera.STABILIZED
                ? Presentation.GUARD_STRONG : Presentation.GUARD
                : kind == Kind.MOBILITY && SkillCameraPolicy.roll(selection.id()) && amount > .5
                && selection.choice().camera() != SkillCameraPolicy.Camera.FOLLOW_ANIMATION
                && rollPosition == Config.RollPosition.EYE_LEVEL
                ? Presentation.ROLL_EYE_LEVEL : Presentation.NORMAL;
        // Parsed as hit || (id non-null && (...)): a hit always yields ACTION; a skill id promotes
        // REST, GROUND or guarding to ACTION; otherwise the kind is kept.
        Kind next = hit || selection.id() != null
                && (kind == Kind.REST || kind == Kind.GROUND || guarding) ? Kind.ACTION : kind;
        // Every guard selection uses the source "guard", so the new key does not carry the
        // previous key.
        Object owner = guarding ? "guard" : key;
        // Stabilization is 1 for eye-level rolls, 0 when guarding, otherwise amount.
        return new MotionContext(next, new SkillKey(owner, selection, hit), measuredEye,
                                 measuredNeutral, remaining, endingWindow,
                                 style == Presentation.ROLL_EYE_LEVEL ? 1
                                         : guarding ? 0 : amount, hit, style, impactRemaining);
    }

    public boolean guard() {
        return presentation == Presentation.GUARD || presentation == Presentation.GUARD_STRONG;
    }

    public boolean combat() {
        return kind == Kind.ACTION || kind == Kind.MOBILITY;
    }

    public boolean smallInteraction() { return kind == Kind.ITEM; }

    public boolean airborneOrSeated() { return kind == Kind.FLIGHT || kind == Kind.RIDING; }

    /**
     * Record equality compares all three parts, so keys match by value.
     */
    private record SkillKey(Object source, SkillPresentation.Selection selection, boolean hit) {}

    public enum Kind { REST, GROUND, ACTION, MOBILITY, ITEM, FLIGHT, RIDING }

    public enum Presentation { NORMAL, GUARD, GUARD_STRONG, ROLL_EYE_LEVEL }
}
