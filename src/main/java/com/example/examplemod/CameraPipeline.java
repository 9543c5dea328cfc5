/*
 * Builds a third-person camera frame by frame from an animated view, a walking motion and several
 * comfort stages, and stores each result in time-keyed tracks for later reading. Each append call
 * runs the action path (animation, optional guard, comfort limiting, phase tracking, visibility
 * protection, and either a planned trajectory or endpoint protection) or the release path, then
 * blends walking motion and eases in guard, hurt and roll-level eye offsets. The appends must come
 * with increasing times; clear resets all state. sample, bodyAlpha, eye, reference, cinematic and
 * finishView read the tracks at a render time, so they can be called between appends.
 */
package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each CameraMotionTrack holds one channel keyed by append time. Several store only a position
 * offset with an identity rotation, or pack flags into a vector, so sample and the accessors can
 * read them at any render time.
 */
public final class CameraPipeline {
    private final AnimationCameraMotion animation = new AnimationCameraMotion();
    private final LocomotionMotion locomotion = new LocomotionMotion();
    private final ExtremeMotionLimiter comfort = new ExtremeMotionLimiter();
    private final AnimationRelease release = new AnimationRelease();
    private final TrajectoryEndpoint endpoint = new TrajectoryEndpoint();
    private final TrajectoryPhases phases = new TrajectoryPhases();
    private final GuardCamera guard = new GuardCamera();
    private final ContributionTransition guardPosition = new ContributionTransition();
    private final CameraMotionTrack guardPositionTrack = new CameraMotionTrack();
    private final ContributionTransition rollPosition = new ContributionTransition();
    private final CameraMotionTrack rollPositionTrack = new CameraMotionTrack();
    private final PoseVisibilityComfort visibility = new PoseVisibilityComfort();
    /**
     * transition blends the action or release rotation and eye offset whenever the TransitionKey
     * changes; walkingTransition blends the walking offset whenever the context key changes;
     * hurtTransition eases the presented eye between the real and the neutral eye.
     */
    private final ContributionTransition transition = new ContributionTransition(), walkingTransition = new ContributionTransition(), hurtTransition = new ContributionTransition();
    /**
     * poseRisk and visibilityMix copy the latest visibility sample. bodyAlpha is set to 1 on every
     * append and written into the y channel of controlTrack.
     */
    private double poseRisk, visibilityMix, bodyAlpha = 1.0D;
    /**
     * Reads the y channel of controlTrack at the given time, and gives 1 when the track yields no
     * sample.
     */
    public float bodyAlpha(double time) {
        var sample = controlTrack.sample(time, 0.0D, 0.0D);
        return sample == null ? 1.0F : sample.position().y;
    }
    public double poseRisk() { return poseRisk; }
    public double visibilityMix() { return visibilityMix; }
    private final CameraMotionTrack animationTrack = new CameraMotionTrack();
    private final CameraMotionTrack walkingTrack = new CameraMotionTrack();
    private final CameraMotionTrack eyeTrack = new CameraMotionTrack();
    private final CameraMotionTrack controlTrack = new CameraMotionTrack();
    private final CameraMotionTrack reactionPosition = new CameraMotionTrack();
    private final CameraMotionTrack presentedEyeTrack = new CameraMotionTrack();
    /** Raw view rotation while an action plays, identity otherwise. */
    private final CameraMotionTrack referenceTrack = new CameraMotionTrack();
    private boolean planned;
    private double lastPlannedTime = Double.NEGATIVE_INFINITY;
    private final DownwardView.Handoff viewAssistance = new DownwardView.Handoff();
    private final CameraMotionTrack downwardEligibility = new CameraMotionTrack();
    private double planningTransitionDuration;
    /**
     * Downward assistance is enabled only if protection is requested and the frame at this time
     * was marked eligible in the x channel. A missing eligibility sample disables it.
     */
    public Quaternionf finishView(double time, Quaternionf rotation, double mousePitch, boolean protection) {
        var eligibility = downwardEligibility.sample(time, 0.0D, 0.0D);
        return viewAssistance.apply(time, rotation, mousePitch, protection && eligibility != null && eligibility.position().x > 0.5F);
    }
    /**
     * True when the frame at this time followed a planned trajectory, as stored in the z channel
     * of controlTrack.
     */
    public boolean cinematic(double time) { return controlTrack.sample(time, 0.0D, 0.0D).position().z > 0.5F; }
    /**
     * Last rotation produced by the transition; an action that starts and a release that begins
     * both continue from it, so the view does not jump.
     */
    private Quaternionf lastLimited = new Quaternionf();
    private boolean wasAction;
    private TransitionKey previousKey;
    private double actionMix;
    private double walkingSuppression, walkingPositionWindow;
    private final Vector3f lastWalkingMicro = new Vector3f();
    private double lastTime = Double.NEGATIVE_INFINITY;
    /**
     * After this call, the next append counts as the first sample: actionMix and
     * walkingSuppression snap to their targets, and no action entry starts from the last rotation.
     */
    public void clear() {
        viewAssistance.clear(); downwardEligibility.clear(); lastPlannedTime = Double.NEGATIVE_INFINITY;
        animation.clear(); locomotion.clear(); comfort.clear(); release.clear(); endpoint.clear(); phases.clear(); guard.clear();
        rollPosition.clear(); rollPositionTrack.clear(); guardPosition.clear(); guardPositionTrack.clear(); visibility.clear(); transition.clear(); walkingTransition.clear(); hurtTransition.clear(); visibilityMix = 0.0D; poseRisk = 0.0D; bodyAlpha = 1.0D;
        animationTrack.clear(); walkingTrack.clear(); eyeTrack.clear(); controlTrack.clear(); referenceTrack.clear(); reactionPosition.clear(); presentedEyeTrack.clear(); lastLimited.identity(); wasAction = false; walkingSuppression = 0.0D; actionMix = 0.0D; lastTime = Double.NEGATIVE_INFINITY;
        previousKey = null; walkingPositionWindow = 0.0D; lastWalkingMicro.zero();
    }
    public boolean isEmpty() { return animationTrack.isEmpty(); }
    public ExtremeMotionLimiter.Metrics metrics() { return comfort.metrics(); }
    public boolean structuredTrajectory() { return comfort.structuredTrajectory(); }
    public TrajectoryPhases.Phase phase() { return phases.phase(); }
    public Vector3f eye(double time) { return eyeTrack.sample(time, 0.0D, 0.0D).position(); }
    /**
     * Combines the raw action rotation (identity outside actions) with the walking rotation at the
     * same time.
     */
    public Quaternionf reference(double time) { return referenceTrack.sample(time,0.0D,0.0D).rotation().mul(walkingTrack.sample(time,0.0D,0.0D).rotation()).normalize(); }

    public void append(double time, Quaternionf raw, Vector3f eye, Vector3f neutral, boolean action, boolean mobility, boolean sprinting, double feetY, boolean grounded,
                       AnimationCameraMotion.RollSkillMode rollMode,
                       AnimationCameraMotion.Settings animationSettings, LocomotionMotion.Settings walkingSettings, ExtremeMotionLimiter.Settings comfortSettings) {
        // Derives the context kind from the flags: action with mobility gives MOBILITY, action
        // alone gives ACTION, and otherwise GROUND.
        append(time, raw, eye, neutral, action, mobility, sprinting, feetY, grounded, rollMode, animationSettings,
                walkingSettings, comfortSettings, new MotionContext(action
                ? mobility ? MotionContext.Kind.MOBILITY : MotionContext.Kind.ACTION : MotionContext.Kind.GROUND, action));
    }

    public void append(double time, Quaternionf raw, Vector3f eye, Vector3f neutral, boolean action, boolean mobility, boolean sprinting, double feetY, boolean grounded,
                       AnimationCameraMotion.RollSkillMode rollMode, AnimationCameraMotion.Settings animationSettings,
                       LocomotionMotion.Settings walkingSettings, ExtremeMotionLimiter.Settings comfortSettings, MotionContext context) {
        // Samples at or before the last accepted time are dropped, which keeps every track
        // strictly ordered in time.
        if (time <= lastTime + 1.0E-8D) {
            return;
        }
        // Half the walking smoothness; sample uses it as the position smoothing window of the
        // walking track.
        walkingPositionWindow = walkingSettings.smoothness() * 0.5D;
        // The key holds everything that selects the motion source; a change starts a new blend
        // and, while an action continues, restarts the action stages.
        TransitionKey key = new TransitionKey(context.key(), rollMode, comfortSettings.enabled(),
                animationSettings.follow(), animationSettings.roll(), context.presentation(),
                context.trajectory() == null ? null : context.trajectory().owner());
        // Worked only out on a key change. With a trajectory, the duration is capped by the time
        // left until its landmark: transition 0.3 and untilLandmark 0.12 give 0.12.
        if (!key.equals(previousKey)) planningTransitionDuration = context.trajectory() == null
                ? animationSettings.transition()
                : Math.min(animationSettings.transition(), context.trajectory().untilLandmark());
        double dt = Double.isFinite(lastTime) ? time - lastTime : 0.0D;
        boolean quietMovement = context.airborneOrSeated() || context.smallInteraction();
        double walkingTarget = action || quietMovement ? 1.0D : 0.0D;
        // Exponential approach with a 0.075 s time constant; the first sample snaps to the target.
        walkingSuppression = !Double.isFinite(lastTime) ? walkingTarget : walkingSuppression + (walkingTarget - walkingSuppression)
                * -Math.expm1(-dt / 0.075D);
        // Same filter as walkingSuppression: a step of dt = 0.075 s moves the mix 1 − e⁻¹ ≈ 63% of
        // the way, from 0 to about 0.632.
        actionMix = !Double.isFinite(lastTime) ? action ? 1.0D : 0.0D
                : actionMix + ((action ? 1.0D : 0.0D) - actionMix) * -Math.expm1(-dt / 0.075D);
        // A different action restarts cleanly; entering an action continues from the last rotation.
        if (action && wasAction && !key.equals(previousKey)) { animation.clear(); comfort.clear();
            visibility.clear(); endpoint.clear(); phases.clear(); }
        else if (action && !wasAction && Double.isFinite(lastTime)) {
            // The lastTime check keeps the very first sample after clear from starting from the
            // identity lastLimited.
            animation.startFrom(lastLimited, time); comfort.clear();
            visibility.clear(); endpoint.clear(); phases.clear();
        }
        else if (!action && wasAction) { release.begin(lastLimited, time, animationSettings.transition());
            animation.clear(); comfort.clear(); visibility.clear(); endpoint.clear(); phases.clear(); }
        // Follow the planned trajectory only for unmodified, fully-followed actions.
        planned = action && context.trajectory() != null && context.skillStabilization() <= 0.0001D
                && !context.guard() && !context.hurt()
                && animationSettings.follow() == 1.0D && animationSettings.roll() == 1.0D;
        // sample uses this time to hold off source rotation smoothing until the trajectory has had
        // its transition time to hand back.
        if (planned) lastPlannedTime = time;
        // endingFrame keeps the guarded rotation before comfort limiting; the visibility stage
        // works from it, not from the limited target.
        Quaternionf endingFrame = new Quaternionf(); Vector3f desiredEye = new Vector3f(eye); Quaternionf target;
        if (action) {
            // A negative stabilization bypasses it; while hurt the animation is driven from the neutral pose.
            AnimationCameraMotion.Sample combat = context.skillStabilization() < 0.0D
                    ? animation.update(time, raw, eye, neutral, true, mobility, rollMode, animationSettings)
                    : animation.update(time, context.hurt() ? new Quaternionf() : raw,
                    context.hurt() ? neutral : eye, neutral, true, mobility, rollMode,
                    animationSettings, context.skillStabilization());
            // Guard reshapes the animated rotation and eye; the strong guard presentation is
            // passed as a flag. Without guard the animation sample goes through unchanged.
            CameraMotionTrack.Sample guarded = context.guard()
                    ? guard.update(time, combat.rotation(), eye, neutral,
                    context.presentation() == MotionContext.Presentation.GUARD_STRONG)
                    : new CameraMotionTrack.Sample(combat.rotation(), combat.position());
            endingFrame.set(guarded.rotation());
            target = comfort.update(time, guarded.rotation(), true, comfortSettings);
            desiredEye.set(guarded.position());
            if (!context.guard()) guard.clear();
            // Phase tracking uses the measured eye offset from the measured neutral when the
            // context has one, and the given eye minus neutral otherwise.
            Vector3f measured = context.measuredEye() == null ? new Vector3f(eye).sub(neutral)
                    : new Vector3f(context.measuredEye()).sub(context.measuredNeutral() == null ? neutral : context.measuredNeutral());
            phases.update(time, measured, comfortSettings.enabled() && comfort.structuredTrajectory(),
                    context.remaining(), context.impactRemaining(), context.endingWindow());
        } else target = release.sample(time);
        // Small interactions add a slight pitch/roll cue that follows the view direction.
        if (context.smallInteraction()) {
            // forward.y is the vertical part of the view direction: with forward.y = 0.5 the cue
            // is 2.5° about X, and looking straight down gives −5°.
            Vector3f forward = raw.transform(new Vector3f(0.0F, 0.0F, -1.0F));
            Vector3f right = raw.transform(new Vector3f(1.0F, 0.0F, 0.0F));
            target.mul(new Quaternionf()
                    .rotateX((float) Math.toRadians(5.0D) * forward.y)
                    .rotateZ((float) Math.toRadians(3.0D) * right.y));
        }
        // Selects the eye the visibility check tests: the neutral eye while hurt in an action,
        // else the measured eye in an action, else the desired eye in an action, and outside
        // actions the measured or given neutral.
        Vector3f visibilityEye = action && context.hurt()
                ? context.measuredNeutral() != null ? context.measuredNeutral() : neutral
                : action && context.measuredEye() != null ? context.measuredEye() : action ? desiredEye
                : context.measuredNeutral() != null ? context.measuredNeutral() : neutral;
        // Protection only acts during actions with comfort enabled. Outside actions it receives
        // the release rotation and neutral eye, and its rotation becomes the target below.
        PoseVisibilityComfort.Sample protectedPose = visibility.update(time, action ? endingFrame : target,
                action ? desiredEye : neutral, neutral, visibilityEye,
                context.measuredNeutral() != null ? context.measuredNeutral() : neutral,
                comfortSettings.enabled() && action, comfortSettings.threshold());
        // A planned trajectory replaces the whole action rotation; the endpoint stage is cleared
        // so no stale state carries into later unplanned frames.
        if (action && planned) { target = comfortSettings.enabled() ? context.trajectory().apply(raw) : raw; endpoint.clear(); }
        else if (action) {
            // Apply the visibility correction relative to the ending frame, then protect the endpoint.
            target.premul(new Quaternionf(protectedPose.rotation()).mul(new Quaternionf(endingFrame).conjugate())).normalize();
            // The endpoint stage gets the phase-chosen end rotation, the time remaining and the
            // ending window, limited by the comfort speed and roll-speed caps when comfort is
            // enabled.
            target = endpoint.update(time, target, phases.endpoint(protectedPose.rotation(), comfort.metrics().speed()),
                    phases.remaining(time, context.remaining()), phases.window(time, context.endingWindow()),
                    comfortSettings.enabled(), comfortSettings.maxSpeed(), comfortSettings.maxRollSpeed());
        }
        else target = protectedPose.rotation();
        // While hurt the real eye is kept, because hurtTransition supplies the neutral-eye offset
        // separately.
        if (action) desiredEye.set(context.hurt() ? eye : protectedPose.position());
        Vector3f guardTarget = context.guard() ? new Vector3f(desiredEye) : new Vector3f(eye);
        // Eases the eye toward the guarded eye over 0.110 s; the bounded difference from the real
        // eye is stored and added back in sample.
        Vector3f guardedEye = guardPosition.update(time, context.guard(), new Quaternionf(),
                guardTarget, 0.110D).position();
        guardPositionTrack.append(time, new Quaternionf(), AnimatedEyeAnchor.boundedLag(guardedEye.sub(eye)));
        // Guard and eye-level roll offsets are carried by their own tracks.
        if (context.guard()) desiredEye.set(eye);
        if (context.presentation() == MotionContext.Presentation.ROLL_EYE_LEVEL) desiredEye.set(eye);
        // Together with the guard clear for unguarded actions, this leaves guard state only while
        // guard is active.
        if (!action) guard.clear();
        poseRisk = protectedPose.risk(); visibilityMix = protectedPose.stabilization();
        // Micro-motion is only learned while walking normally; otherwise the last value is kept.
        Vector3f micro = microMotion(new Vector3f(eye).sub(neutral));
        if (!action && !quietMovement) lastWalkingMicro.set(micro);
        // Walking motion is suppressed during actions and quiet movement; sprinting and grounded
        // are masked the same way so those states do not drive the gait.
        LocomotionMotion.Sample walking = locomotion.update(time, raw, new Vector3f(neutral).add(micro), neutral,
                action || quietMovement, sprinting && !quietMovement, feetY, grounded && !quietMovement, walkingSettings);
        // Planned trajectories pass their velocity into the transition.
        CameraMotionTrack.Sample continuous = transition.update(time, key, target,
                AnimatedEyeAnchor.boundedLag(new Vector3f(desiredEye).sub(eye)),
                planningTransitionDuration,
                planned ? context.trajectory().velocity() : null);
        bodyAlpha = 1.0D;
        // Stores the blended rotation and the bounded eye offset relative to the real eye; sample
        // smooths and recombines them.
        animationTrack.append(time, continuous.rotation(), continuous.position());
        referenceTrack.append(time, action ? raw : new Quaternionf(), new Vector3f());
        eyeTrack.append(time, new Quaternionf(), eye);
        // Ease into and out of the neutral eye while hurt.
        Vector3f presentedEye = hurtTransition.update(time, context.hurt(), new Quaternionf(),
                context.hurt() ? neutral : eye, animationSettings.transition()).position();
        // Holds the hurt offset from the real eye; sample adds it outside the lag bound.
        reactionPosition.append(time, new Quaternionf(), new Vector3f(presentedEye).sub(eye));
        presentedEyeTrack.append(time, new Quaternionf(), presentedEye);
        boolean levelRoll = context.presentation() == MotionContext.Presentation.ROLL_EYE_LEVEL;
        // Eye-level roll offset toward the RollView height, eased in and out over 0.16 s; zero
        // when that presentation is off.
        Vector3f rollDelta = levelRoll ? RollView.eyeLevel(eye, neutral).sub(eye) : new Vector3f();
        rollPositionTrack.append(time, new Quaternionf(), rollPosition.update(time, levelRoll,
                new Quaternionf(), rollDelta, 0.16D).position());
        // Control channels: x = action mix, y = body alpha, z = planned flag.
        controlTrack.append(time, new Quaternionf(), new Vector3f((float) actionMix, (float) bodyAlpha,
                planned ? 1.0F : 0.0F));
        // planned already requires a trajectory, so owner() is read only then; unplanned frames
        // are always eligible for downward assistance.
        boolean assist = !planned || (context.trajectory().owner() instanceof PhaseTrajectory.Plan plan
                && plan.downwardAssistAllowed());
        downwardEligibility.append(time, new Quaternionf(), new Vector3f(assist ? 1.0F : 0.0F, 0.0F, 0.0F));
        // Store only the walking-specific component relative to the neutral eye.
        Vector3f walkingCorrection = new Vector3f(walking.position()).sub(neutral).sub(new Vector3f(lastWalkingMicro).mul((float) (1.0D - walkingSuppression)));
        // Walking offsets are blended over 2.6 times the walking smoothness whenever the context
        // key changes.
        CameraMotionTrack.Sample continuousWalk = walkingTransition.update(time, context.key(), new Quaternionf(),
                walkingCorrection, walkingSettings.smoothness() * 2.6D);
        walkingTrack.append(time, walking.rotation(), continuousWalk.position());
        // Carried to the next append: timestamp, action state, output rotation and key, which
        // later decide resets, release start and blending.
        lastTime = time; wasAction = action; lastLimited.set(continuous.rotation()); previousKey = key;
    }

    /**
     * Reads the tracks at a render time and composes the final view rotation and eye position;
     * gives null before any action or release frame was stored.
     */
    public CameraMotionTrack.Sample sample(double time, AnimationCameraMotion.Settings settings) {
        // Rotation smoothing resumes along a smootherstep curve after a planned trajectory ends.
        double u = Math.clamp((time-lastPlannedTime-settings.transition())/0.1D,0.0D,1.0D);
        double resume=u*u*u*(10.0D+u*(-15.0D+6.0D*u));
        // While a trajectory is planned the rotation is not smoothed, so the planned path is
        // followed exactly.
        double sourceWindow = planned ? 0.0D : settings.smoothness()*resume;
        var combat = animationTrack.sample(time, sourceWindow, settings.positionSmoothness());
        if (combat == null) return null;
        var walking = walkingTrack.sample(time,0.0D,walkingPositionWindow); Vector3f eye = eyeTrack.sample(time,0.0D,0.0D).position(); float mix = controlTrack.sample(time,0.0D,0.0D).position().x;
        // Smoothed minus raw presented eye, weighted by the action mix.
        Vector3f lag = AnimatedEyeAnchor.boundedLag(new Vector3f(presentedEyeTrack.sample(time,0.0D,settings.positionSmoothness()).position()).sub(presentedEyeTrack.sample(time,0.0D,0.0D).position())).mul(mix);
        // The rotation is animation times walking. The position is the real eye plus one bounded
        // lag of the mixed eye lag, animation, walking and guard offsets, then the hurt and
        // roll-level offsets outside that bound.
        return new CameraMotionTrack.Sample(new Quaternionf(combat.rotation()).mul(walking.rotation()).normalize(),
                new Vector3f(eye).add(AnimatedEyeAnchor.boundedLag(new Vector3f(lag).add(combat.position()).add(walking.position()).add(guardPositionTrack.sample(time,0.0D,0.0D).position()))).add(reactionPosition.sample(time,0.0D,0.0D).position()).add(rollPositionTrack.sample(time,0.0D,0.0D).position()));
    }

    /**
     * Record equality compares every component, so a change in source, roll mode, protection,
     * follow, roll, presentation or plan owner counts as a new key.
     */
    private record TransitionKey(Object source, AnimationCameraMotion.RollSkillMode rollMode,
                                 boolean protection, double follow, double roll,
                                 MotionContext.Presentation presentation, Object plan) { }

    /** Soft-clamps each component with per-axis limits. */
    static Vector3f smallInteraction(Vector3f offset) {
        // Small offsets pass almost unchanged, and large ones approach the limit: an x offset of
        // 0.040 gives 0.040·tanh(1) ≈ 0.0305.
        return new Vector3f(
                (float) (0.040D * Math.tanh(offset.x / 0.040D)),
                (float) (0.035D * Math.tanh(offset.y / 0.035D)),
                (float) (0.050D * Math.tanh(offset.z / 0.050D)));
    }
    /** Soft-clamps each component to at most 0.1 in magnitude. */
    static Vector3f microMotion(Vector3f offset) {
        // An offset of 0.05 gives 0.1·tanh(0.5) ≈ 0.0462, while large offsets level off near 0.1
        // with the same sign.
        return new Vector3f(
                (float) (0.1D * Math.tanh(offset.x / 0.1D)),
                (float) (0.1D * Math.tanh(offset.y / 0.1D)),
                (float) (0.1D * Math.tanh(offset.z / 0.1D)));
    }
}
