/*
 * Drives a first-person camera from sampled animated head motion. captureTick records nine head
 * samples per game tick into a shared static pipeline. compute reads that pipeline at the frame
 * time and turns it into camera angles and an eye position, and finishSetup and resolveWorld then
 * push the result into the Camera through CameraAccess. beginSetup must run before the setup
 * event, so that compute ignores the event's own call and runs only when finishSetup calls it with
 * finishingSetup set. When no animated sample exists, the camera either eases back from the last
 * tracked view or falls back to a normal eye, and bodyFrame and bodyFeet give the body renderer
 * the same feet, platform rotation and eye correction.
 */
package com.example.examplemod;

import com.example.examplemod.compat.VehicleCompatibility;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Drives the first-person camera from sampled Epic Fight head motion. Body
 * rendering uses the same world feet and rotation as the camera.
 */
public final class CameraController {
    private static final CameraPipeline PIPELINE = new CameraPipeline();
    private static final SkillStabilization SKILL = new SkillStabilization();
    private static final IdleCalibration CALIBRATION = new IdleCalibration();
    /**
     * The sampling loop runs index 0 through 8 inclusive, giving 9 samples at partials 0, 0.125,
     * …, 1.0. A tick's last sample and the next tick's first sample therefore share the same time.
     */
    private static final int SAMPLES_PER_TICK = 8;

    private static LocalPlayer trackedPlayer;
    /**
     * Integer.MIN_VALUE marks "no tick recorded". After clearTrack, the null trackedPlayer is what
     * forces a fresh track.
     */
    private static int lastTick = Integer.MIN_VALUE;
    private static Vec3 lastFeet;
    /**
     * desiredPosition is the unconstrained world target set by apply. pendingPosition starts equal
     * to it and is then limited by resolveWorld before it reaches the camera.
     */
    private static Vec3 pendingPosition, desiredPosition;
    /**
     * physicalEye is the rendered head eye offset from the feet. heightApplied is the last height
     * offset added in apply, which bodyFrame subtracts again.
     */
    private static Vector3f physicalEye, heightApplied = new Vector3f();
    /**
     * referenceRotation is the view without the animation contribution and finalRotation is the
     * view actually applied; both feed bodyFrame. lastContribution is kept for returnToView.
     */
    private static Quaternionf referenceRotation, finalRotation, entryCorrection, lastContribution;
    private static Vector3f lastEye;
    private static double entryTime;
    /**
     * System.nanoTime at which the return to the normal view began; 0 means no return is running.
     */
    private static long returnStarted;
    private static boolean tracking;
    private static float setupYaw, setupPitch;
    private static boolean setupActive;
    private static boolean finishingSetup;
    /**
     * Extra rotation a Sable platform adds beyond the local angles. It is identity and
     * platformFeet is null whenever the player is not on a platform this frame.
     */
    private static Quaternionf platformRotation = new Quaternionf();
    private static Vec3 platformFeet;

    /**
     * Returns a copy, so callers cannot change the shared quaternion.
     */
    public static Quaternionf platformRotation() { return new Quaternionf(platformRotation); }

    public static Vec3 bodyFeet(float partialTick) {
        // Uses the platform feet set by finishSetup when present, otherwise the interpolated
        // player feet.
        return platformFeet == null
                ? feet(Minecraft.getInstance().player, partialTick)
                : platformFeet;
    }

    /** Body model frame relative to the camera, corrected for the animated eye offset. */
    public static Matrix4f bodyFrame(Camera camera, float partialTick) {
        Vec3 fixedFeet = bodyFeet(partialTick);
        Matrix4f frame = new Matrix4f();
        // The eye correction applies only when compute produced an animated view this frame;
        // otherwise the body is just translated to the feet.
        if (physicalEye != null && referenceRotation != null && finalRotation != null && desiredPosition != null) {
            // Both eyes are expressed relative to the feet in the platform-rotated frame. The
            // final eye removes heightApplied so the presentation height offset is not treated as
            // head motion.
            Vector3f rawEye = platformRotation.transform(new Vector3f(physicalEye));
            Vector3f finalEye = desiredPosition.subtract(fixedFeet).toVector3f()
                    .sub(platformRotation.transform(new Vector3f(heightApplied)));
            Quaternionf rawView = new Quaternionf(platformRotation).mul(referenceRotation);
            Quaternionf finalView = new Quaternionf(platformRotation).mul(finalRotation);
            // The translation is relative to the camera position because the body is drawn in
            // camera-relative space. The correction receives the raw and final eye/view pairs.
            frame.translation(fixedFeet.subtract(camera.getPosition()).toVector3f())
                    .mul(LocalEyeFrame.correction(rawEye, rawView, finalEye, finalView));
        } else {
            frame.translation(fixedFeet.subtract(camera.getPosition()).toVector3f());
        }
        // The platform rotation is applied last, so the model is built in local space and then
        // turned with the platform.
        return frame.rotate(platformRotation);
    }

    public static float bodyAlpha(float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Uses the same seconds clock as captureTick. For example, tickCount 20 with partial 0.5
        // gives (19.5)·0.05 = 0.975 s.
        return player == null ? 1F
                : PIPELINE.bodyAlpha((player.tickCount - 1 + partialTick) * 0.05D);
    }
    /** Remembers the player's look angles before camera setup. */
        public static void beginSetup() {
           // Records whether the mode was active when setup began and clears the platform state
           // for this frame. finishSetup restores these angles onto the player before recomputing.
           setupActive = FirstPersonState.active();
           platformRotation.identity();
           platformFeet = null;
           if (setupActive) {
               LocalPlayer player = Minecraft.getInstance().player;
               setupYaw = player.getYRot();
               setupPitch = player.getXRot();
           }
       }

    /** Recomputes the camera angles at the end of setup and applies them with the resolved position. */
    public static void finishSetup(Camera camera) {
        // Any other camera entity, or an inactive mode, drops all state.
        if (!FirstPersonState.active() || camera.getEntity() != Minecraft.getInstance().player) {
            reset(); return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        EpicFightMotionReflection.State state = EpicFightMotionReflection.state(player);
        // Restores the pre-setup look unless a target lock is reported, in which case the player's
        // current angles are kept.
        if (setupActive && Config.LIVE_LOOK.get() && Config.EPIC_FIGHT_CAMERA.get()
                && (state == null || !state.targetLocked())) {
            player.setYRot(setupYaw);
            player.setXRot(setupPitch);
        }
        // Builds a fresh event from the player's angles with zero roll and runs compute on it
        // directly. The finishingSetup flag lets compute get past its setup guard, and finally
        // clears the flag even if compute throws.
        ViewportEvent.ComputeCameraAngles result = new ViewportEvent.ComputeCameraAngles(
                camera, camera.getPartialTickTime(), player.getYRot(), player.getXRot(), 0F);
        // The platform eye is read from the camera position before the camera is changed below.
        Vec3 platformEye = VehicleCompatibility.sableEye(
                player, camera.getPartialTickTime(), camera.getPosition());
        finishingSetup = true;
        try {
            compute(result);
        } finally {
            finishingSetup = false;
        }
        // animatedCamera is true only if apply succeeded inside compute.
        if (FirstPersonState.animatedCamera) {
            CameraAccess access = (CameraAccess) camera;
            if (VehicleCompatibility.onSable(player)) {
                // The first apply passes no position, so camera.rotation() shows the full rotation
                // including the platform. Multiplying by the conjugate of the local angle rotation
                // leaves only the platform part.
                access.examplemod$apply(
                        result.getYaw(), result.getPitch(), result.getRoll(), null);
                Quaternionf local = CameraMath.rotation(
                        result.getYaw(), result.getPitch(), result.getRoll());
                platformRotation.set(camera.rotation()).mul(local.conjugate()).normalize();
                Vec3 vanillaEye = player.getEyePosition(camera.getPartialTickTime());
                Vec3 rawFeet = feet(player, camera.getPartialTickTime());
                // Platform feet are the platform eye minus the rotated vanilla eye height. The
                // target is the platform eye plus the rotated offset from the vanilla eye to the
                // computed camera position.
                platformFeet = platformEye.subtract(new Vec3(platformRotation.transform(
                        vanillaEye.subtract(rawFeet).toVector3f())));
                Vec3 target = platformEye.add(new Vec3(platformRotation.transform(
                        pendingPosition.subtract(vanillaEye).toVector3f())));
                access.examplemod$apply(
                        result.getYaw(), result.getPitch(), result.getRoll(), target);
                desiredPosition = target;
                pendingPosition = target;
            } else {
                access.examplemod$apply(result.getYaw(), result.getPitch(),
                        result.getRoll(), pendingPosition);
            }
        }
        // Cleared so later compute calls outside setup are no longer skipped.
        setupActive = false;
    }

    /** Limit only the resolved world camera while retaining desired orientation. */
    public static void resolveWorld(Camera camera, Matrix4f projection) {
        // Runs only after apply produced a position this frame.
        if (!FirstPersonState.active() || !FirstPersonState.animatedCamera
                || pendingPosition == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // The anchor is the vanilla eye, or the platform eye when finishSetup found a platform.
        // desiredPosition is left unclamped, so each frame resolves from the full target.
        Vec3 anchor = player.getEyePosition(camera.getPartialTickTime());
        if (platformFeet != null) anchor = VehicleCompatibility.sableEye(
                player, camera.getPartialTickTime(), anchor);
        pendingPosition = WorldEyeResolver.resolve(anchor, desiredPosition, projection);
        ((CameraAccess) camera).examplemod$position(pendingPosition);
    }

    /** Records the Epic Fight head samples of the current tick in body-local space. */
    public static void captureTick() {
        // A disabled mode or option drops all tracking and cached state.
        if (!FirstPersonState.active() || !Config.EPIC_FIGHT_CAMERA.get() || !Config.LIVE_LOOK.get()) {
            reset(); return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // compute calls this every frame; this return keeps sampling to once per tick per player.
        if (trackedPlayer == player && lastTick == player.tickCount) return;
        EpicFightMotionReflection.State state = EpicFightMotionReflection.state(player);
        if (state == null) return;
        Vec3 feet = player.position();
        // Starts a new track on a player change, a tick going backwards, a gap of more than 2
        // ticks, or the feet moving more than 4 blocks (16 is 4 squared).
        if (trackedPlayer != player || lastTick > player.tickCount || player.tickCount - lastTick > 2
                || lastFeet != null && feet.distanceToSqr(lastFeet) > 16D) clearTrack();
        trackedPlayer = player;
        // Samples cover the span from the previous tick to this one. At tick 100 they run from
        // 4.95 s to 5.0 s.
        double previousTickTime = (player.tickCount - 1) * 0.05D;
        EpicFightMotionReflection.Idle idle = EpicFightMotionReflection.idle(state, player.isCrouching());
        MotionContext context = EpicFightMotionReflection.context(state, player);
        AnimationTiming timing = EpicFightMotionReflection.timing(state);
        EpicFightTrajectory.Clock trajectory = context.combat()
                ? EpicFightTrajectory.clock(state.patch(), Config.extremeSettings()) : null;
        SkillPresentation.Selection skill = SkillPresentation.sample(state.patch(), context.combat());
        boolean hit = EpicFightMotionReflection.hurt(state)
                && Config.HIT_CAMERA.get() == AnimationCameraMotion.RollSkillMode.STABILIZED;
        // With calibration on and an idle pose known, the idle rotation becomes the reference.
        // With calibration off, an identity reference keyed FALSE is set. If calibration is on but
        // no idle pose is known, the reference is left unchanged.
        if (idle != null && Config.CALIBRATE_IDLE.get()) {
            CALIBRATION.reference(idle.key(), idle.rotation(), previousTickTime, Config.TRANSITION.get());
        } else if (!Config.CALIBRATE_IDLE.get()) {
            CALIBRATION.reference(Boolean.FALSE, new Quaternionf(), previousTickTime, Config.TRANSITION.get());
        }
        // The scope stays open for all samples and is closed by try-with-resources.
        try (HeadSamplingScope ignored = HeadSamplingScope.open(state.patch())) {
            for (int index = 0; index <= SAMPLES_PER_TICK; index++) {
                // For example, index 4 gives partial 0.5 and time previousTickTime + 0.025.
                float partial = index / (float) SAMPLES_PER_TICK;
                EpicFightReflection.HeadSample head = EpicFightReflection.sampleHead(player, partial);
                if (head == null) continue;
                double time = previousTickTime + partial * 0.05D;
                float yaw = Mth.rotLerp(partial, state.previousYaw(), state.yaw());
                Quaternionf contribution = CameraMath.relativeHead(
                    head.rigRotation(), CALIBRATION.sample(time));
                // Undoing the interpolated body yaw stores the eye in body-local space, so body
                // turning does not register as head motion.
                Vector3f eye = CameraMath.rotation(yaw, 0F, 0F).conjugate()
                    .transform(new Vector3f(head.eye()));
                Vector3f neutralEye = idle == null ? new Vector3f(eye)
                    : CameraMath.rotation(yaw, 0F, 0F).conjugate()
                        .transform(head.neutralEye(idle.skin()));
                // Rig eyes are scaled by the x component of the root pose scale.
                float scale = head.rootPose().getScale(new Vector3f()).x;
                Vector3f rigEye = new Vector3f(head.rigEye()).mul(scale);
                Vector3f neutralRigEye = idle == null
                        ? new Vector3f(rigEye)
                        : idle.skin().transformPosition(new Vector3f(head.bindEye())).mul(scale);
                // Checked before append: only the first sample of a new track sets
                // entryCorrection, the inverse of the pipeline's rotation at that moment, which
                // compute then eases out.
                boolean entering = PIPELINE.isEmpty();
                double skillIntensity = SKILL.update(context.key(), time, contribution, state.mobility(),
                        skill.id(), skill.choice().camera(), Config.ROLL_SKILL.get());
                MotionContext skillContext = context.skill(skill, skillIntensity, hit);
                PIPELINE.append(time, contribution, eye, neutralEye, skillContext.combat(),
                    state.mobility(), player.isSprinting(),
                    Mth.lerp(partial, player.yOld, player.getY()), player.onGround(), Config.ROLL_SKILL.get(),
                    Config.animationSettings(), Config.walkingSettings(), Config.extremeSettings(),
                    skillContext.measured(rigEye, neutralRigEye).timing(timing, partial)
                        .trajectory(trajectory == null ? null
                            : trajectory.sample(partial).relative(CALIBRATION.sample(time))));
                if (entering) {
                    entryTime = time;
                    entryCorrection = new Quaternionf(
                        PIPELINE.sample(time, Config.animationSettings()).rotation()).conjugate();
                }
            }
        }
        // Recorded even if every sample was null, so the same tick is not sampled again.
        lastTick = player.tickCount;
        lastFeet = feet;
    }

    /** Computes the camera angles and position for the current frame. */
    public static void compute(ViewportEvent.ComputeCameraAngles event) {
        // While setup is in progress, the event's own call is ignored and only finishSetup's call
        // runs.
        if (setupActive && !finishingSetup) return;
        // Per-frame outputs are cleared first, so a frame that bails early leaves nothing stale
        // for bodyFrame or positionFor.
        desiredPosition = pendingPosition = null;
        physicalEye = null;
        finalRotation = referenceRotation = null;
        FirstPersonState.animatedCamera = FirstPersonState.headMotion = false;
        if (!FirstPersonState.active() || !Config.EPIC_FIGHT_CAMERA.get()) {
            reset(); return;
        }

        Minecraft mc = Minecraft.getInstance();
        float partial = (float) event.getPartialTick();
        EpicFightMotionReflection.State state = Config.LIVE_LOOK.get()
            ? EpicFightMotionReflection.state(mc.player) : null;
        if (state == null) {
            // Live look is on but no motion state exists: ease back if a track was running,
            // otherwise use the normal eye.
            if (Config.LIVE_LOOK.get()) {
                if (!returnToView(event, partial)) {
                    clearTrack();
                    applyNormalEye(event, partial);
                }
                return;
            }
            EpicFightReflection.HeadSample head = EpicFightReflection.sampleHead(mc.player, partial);
            if (head != null) {
                apply(event, head.rotation(), new Vec3(head.eye()), partial);
                // apply returns early on non-finite angles, so headMotion is set only if the
                // camera was actually animated.
                FirstPersonState.headMotion = FirstPersonState.animatedCamera;
            } else if (mc.player.isPassenger()) {
                Vec3 eye = mc.player.getEyePosition(partial).subtract(feet(mc.player, partial));
                Vector3f face = CameraMath.rotation(mc.player.getYRot(), mc.player.getXRot(), 0F)
                        .transform(new Vector3f(0F, 0F, -0.12F));
                apply(event, CameraMath.rotation(mc.player.getYRot(), mc.player.getXRot(), 0F),
                        eye.add(new Vec3(face)), partial);
            } else {
                clearTrack();
                applyNormalEye(event, partial);
            }
            return;
        }

        captureTick();
        // An empty pipeline leaves the event untouched and animatedCamera false.
        if (PIPELINE.isEmpty()) return;
        double time = (mc.player.tickCount - 1 + partial) * 0.05D;
        CameraMotionTrack.Sample sample = PIPELINE.sample(time, Config.animationSettings());
        Quaternionf contribution = PIPELINE.finishView(time, sample.rotation(), mc.player.getXRot(), Config.EXTREME.get());
        if (entryCorrection != null) {
            // Smoothstep easing: progress 0.25 gives ease 0.15625 and progress 0.5 gives 0.5. The
            // correction slerps to identity, and a TRANSITION of 0 or less drops it at once.
            float progress = Config.TRANSITION.get() <= 0D ? 1F
                    : (float) Math.clamp((time - entryTime) / Config.TRANSITION.get(), 0D, 1D);
            float ease = progress * progress * (3F - 2F * progress);
            contribution = new Quaternionf(entryCorrection).slerp(new Quaternionf(), ease)
                    .mul(contribution).normalize();
            if (progress >= 1F) entryCorrection = null;
        }
        float yaw = Mth.rotLerp(partial, state.previousYaw(), state.yaw());
        EpicFightReflection.HeadSample rendered = EpicFightReflection.sampleHead(mc.player, partial);
        if (rendered == null) {
            // No rendered head this frame: ease back towards the normal view.
            returnToView(event, partial);
            return;
        }
        physicalEye = new Vector3f(rendered.eye());
        // The view with the pipeline reference in place of the contribution; bodyFrame compares it
        // against the final view.
        referenceRotation = CameraMath.withLiveLook(mc.player.getYRot(),
            CameraMath.viewPitch(mc.player.getXRot(), Config.CAMERA_FREEDOM.get(), Config.IDLE_PITCH_TRIM.get()),
            PIPELINE.reference(time));
        // The rendered eye plus the body-local difference between the sampled position and the
        // pipeline eye, rotated back by the interpolated body yaw.
        Vector3f eye = new Vector3f(rendered.eye()).add(CameraMath.rotation(yaw, 0F, 0F)
                .transform(new Vector3f(sample.position()).sub(PIPELINE.eye(time))));
        lastContribution = new Quaternionf(contribution);
        lastEye = new Vector3f(eye);
        tracking = true;
        // Resetting returnStarted makes any later return start its clock fresh.
        returnStarted = 0L;
        Quaternionf rotation = CameraMath.withLiveLook(mc.player.getYRot(),
            CameraMath.viewPitch(mc.player.getXRot(), Config.CAMERA_FREEDOM.get(), Config.IDLE_PITCH_TRIM.get()),
            contribution);
        apply(event, rotation, new Vec3(eye), partial);
        FirstPersonState.headMotion = FirstPersonState.animatedCamera;
    }

    /**
     * Eases from the last animated view back to the normal first-person eye
     * when no Epic Fight sample is available. Returns false if nothing was tracked.
     */
    private static boolean returnToView(ViewportEvent.ComputeCameraAngles event, float partial) {
        // Progress is measured in real time. For example, 0.15 s after the start with TRANSITION
        // 0.3, progress and ease are both 0.5, and the rotation and eye sit halfway between the
        // last tracked view and the normal view. On completion the track is cleared but true is
        // still returned, because this frame was already applied.
        if (!tracking || lastContribution == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (trackedPlayer != mc.player) {
            clearTrack();
            return false;
        }
        long now = System.nanoTime();
        if (returnStarted == 0L) returnStarted = now;
        double duration = Config.TRANSITION.get();
        float progress = duration <= 0D ? 1F
                : (float) Math.clamp((now - returnStarted) / 1.0E9D / duration, 0D, 1D);
        float ease = progress * progress * (3F - 2F * progress);
        Quaternionf residual = new Quaternionf(lastContribution)
                .slerp(new Quaternionf(), ease);
        Vec3 vanillaOffset = normalEye(mc.player);
        physicalEye = vanillaOffset.toVector3f();
        referenceRotation = CameraMath.withLiveLook(mc.player.getYRot(),
                CameraMath.viewPitch(mc.player.getXRot(), Config.CAMERA_FREEDOM.get()), new Quaternionf());
        Vec3 eye = new Vec3(lastEye).lerp(vanillaOffset, ease);
        apply(event, CameraMath.withLiveLook(mc.player.getYRot(),
                CameraMath.viewPitch(mc.player.getXRot(), Config.CAMERA_FREEDOM.get()), residual), eye, partial);
        if (progress >= 1F) clearTrack();
        return true;
    }

    private static Vec3 feet(LocalPlayer player, float partial) {
        // Feet are interpolated between the old and current positions, then passed through
        // VehicleCompatibility.
        Vec3 base = new Vec3(Mth.lerp(partial, player.xOld, player.getX()),
                Mth.lerp(partial, player.yOld, player.getY()),
                Mth.lerp(partial, player.zOld, player.getZ()));
        return VehicleCompatibility.feet(player, partial, base);
    }
    private static Vec3 normalEye(LocalPlayer player) {
        // Crouching is passed as 1 or 0.
        return new Vec3(AnimatedEyeAnchor.vanilla(
            player.getYRot(), player.getXRot(), player.isCrouching() ? 1F : 0F,
            player.getScale(), Config.EYE_HEIGHT.get().floatValue(), Config.EYE_FORWARD.get().floatValue()));
    }
    private static void applyNormalEye(ViewportEvent.ComputeCameraAngles event, float partial) {
        LocalPlayer player = Minecraft.getInstance().player;
        apply(event, CameraMath.withLiveLook(player.getYRot(),
            CameraMath.viewPitch(player.getXRot(), Config.CAMERA_FREEDOM.get()), new Quaternionf()),
            normalEye(player), partial);
    }

    private static void apply(ViewportEvent.ComputeCameraAngles event, Quaternionf rotation, Vec3 eyeOffset,
        float partial) {
        Minecraft mc = Minecraft.getInstance();
        // heightApplied is updated before the finite check, so it changes even when apply bails.
        heightApplied = PresentationSettings.height(Config.HEIGHT_OFFSET.get(), rotation);
        Vec3 target = feet(mc.player, partial).add(eyeOffset).add(new Vec3(heightApplied));
        Vector3f angles = CameraMath.angles(rotation);
        // Non-finite angles leave the event and all outputs unchanged, and animatedCamera stays
        // false.
        if (!CameraMath.finite(angles)) return;
        event.setYaw(angles.x); event.setPitch(angles.y); event.setRoll(angles.z);
        finalRotation = new Quaternionf(rotation);
        desiredPosition = pendingPosition = target;
        FirstPersonState.animatedCamera = true;
    }

    public static Vec3 positionFor(Camera camera) {
        // Gives null when the mode is off or the camera follows another entity.
        return FirstPersonState.active() && camera.getEntity() == Minecraft.getInstance().player
            ? pendingPosition : null;
    }

    private static void clearTrack() {
        // Drops only the tracking history; the per-frame outputs are cleared by compute or reset.
        SKILL.clear(); SkillPresentation.clear(); PIPELINE.clear(); CALIBRATION.clear();
        trackedPlayer = null; lastTick = Integer.MIN_VALUE; lastFeet = null;
        entryCorrection = lastContribution = null; lastEye = null; tracking = false;
        returnStarted = 0L;
    }

    public static void reset() {
        // Full reset, including the platform state and the setup flag.
        LocalPoseSafety.clear();
        WorldEyeResolver.clear();
        clearTrack(); desiredPosition = pendingPosition = null; physicalEye = null;
        EpicFightMotionReflection.resetCache();
        finalRotation = referenceRotation = null;
        FirstPersonState.animatedCamera = FirstPersonState.headMotion = false; FirstPersonState.animatedBody = false;
        platformRotation.identity(); platformFeet = null;
        setupActive = false;
    }

    private CameraController() {}
}
