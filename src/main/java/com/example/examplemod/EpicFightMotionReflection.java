/*
 * Reads the local player's Epic Fight combat state through reflection, when that mod is loaded,
 * and turns it into motion kinds, animation timing, yaw and lock-on control, and a neutral head
 * posture taken from idle animations. A lazily built Bridge resolves every class, field and method
 * once. Most entry points tear it down through disable() on failure, so later calls fall back to
 * null, false or vanilla results. state() produces the State whose patch every other entry point
 * needs. idle() keeps one static posture cache keyed by patch, crouch flag and IdleKey, with a
 * timed retry and throttled warnings.
 */
package com.example.examplemod;

import com.mojang.datafixers.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class EpicFightMotionReflection {
    /**
     * Snapshot built by state(). patch is the LocalPlayerPatch instance that the other entry
     * points pass back into reflective calls, and yaw and previousYaw come from getYRot and
     * getYRotO.
     */
    public record State(Object patch, boolean action, boolean locomotion, boolean constrained, boolean targetLocked,
                        float yaw, float previousYaw, boolean mobility) {}

    /**
     * Payload stored in MotionContext: the real animation accessor, the raw composite motion
     * object and the chosen kind.
     */
    private record Reference(Object animation, Object composite, MotionContext.Kind kind) {}

    /**
     * Picks the kind by fixed priority: ITEM, MOBILITY, ACTION, RIDING, FLIGHT, GROUND, REST. For
     * example, a player riding while state.action is true gets ACTION, because the action test
     * comes before the passenger test.
     */
    public static MotionContext context(State state, LocalPlayer player) {
        Bridge bridge = bridge();
        if (bridge == null) return new MotionContext(MotionContext.Kind.REST, "vanilla");
        try {
            Object animator = bridge.animator.invoke(state.patch);
            // The animation player is looked up with a null accessor, the same call that state()
            // and timing() make.
            Object real = bridge.realAnimation.invoke(bridge.playerFor.invoke(animator, (Object) null));
            // The accessor is unwrapped with assetGet before the instance check, so a missing real
            // animation counts as not attacking.
            boolean attack = real != null && bridge.attackAnimation.isInstance(bridge.assetGet.invoke(real));
            // The composite motion is matched by its toString name, so only the names EAT and
            // DRINK count as item use.
            String composite = bridge.currentComposite.get(state.patch).toString();
            // Item use never applies during an attack or a mobility move. A player dodging while
            // eating therefore stays MOBILITY.
            boolean item = !attack && !state.mobility && (player.isUsingItem()
                    || composite.equals("EAT") || composite.equals("DRINK"));
            MotionContext.Kind kind = item ? MotionContext.Kind.ITEM
                    : state.mobility ? MotionContext.Kind.MOBILITY
                    : state.action ? MotionContext.Kind.ACTION
                    : player.isPassenger() ? MotionContext.Kind.RIDING
                    : player.getAbilities().flying ? MotionContext.Kind.FLIGHT
                    : state.locomotion ? MotionContext.Kind.GROUND : MotionContext.Kind.REST;
            return new MotionContext(kind, new Reference(
                    real, bridge.currentComposite.get(state.patch), kind));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Any failure here disables the whole bridge, so every later call returns its
            // fallback.
            disable(error);
            return new MotionContext(MotionContext.Kind.REST, "unavailable");
        }
    }

    /**
     * Unlike most entry points, a failure here only returns false and leaves the bridge in place.
     */
    public static boolean hurt(State state) {
        Bridge bridge = bridge();
        if (bridge == null) return false;
        try {
            return (boolean) bridge.hurt.invoke(bridge.entityState.invoke(state.patch));
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    /**
     * Uses the current animation rather than the real one. phased is true only for a main-frame
     * animation that does not repeat. Failures return UNKNOWN without disabling the bridge.
     */
    public static AnimationTiming timing(State state) {
        Bridge bridge = bridge();
        if (bridge == null) return AnimationTiming.UNKNOWN;
        try {
            Object player = bridge.playerFor.invoke(bridge.animator.invoke(state.patch), (Object) null);
            Object animation = bridge.assetGet.invoke(bridge.currentAnimation.invoke(player));
            boolean phased = bridge.mainFrameAnimation.isInstance(animation)
                    && !(boolean) bridge.repeating.invoke(animation);
            return new AnimationTiming((float) bridge.previousTime.invoke(player),
                    (float) bridge.elapsedTime.invoke(player),
                    (float) bridge.totalTime.invoke(animation),
                    (boolean) bridge.reversed.invoke(player), phased,
                    bridge.finalContact(animation));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return AnimationTiming.UNKNOWN;
        }
    }
    /**
     * Result of idle(): key is the cached IdleKey, rotation is the head's neutral rotation and
     * skin is its skinning matrix. Both are fresh copies on every return.
     */
    public record Idle(Object key, Quaternionf rotation, Matrix4f skin) {}
    /**
     * Identifies the inputs of a cached posture. Record equality compares base animation,
     * composite animation and armature.
     */
    private record IdleKey(Object base, Object composite, Object armature) {}

    /**
     * Set at most once per checked cycle. It stays null when the mod is absent or construction
     * failed.
     */
    private static Bridge bridge;
    /**
     * Once true, bridge() never retries construction, and disable() sets it as well, so a
     * torn-down bridge is never rebuilt.
     */
    private static boolean checked;

    /**
     * Holds the reflective handles. The constructor throws if any required member is missing,
     * which leaves the outer bridge null.
     */
    private static final class Bridge {
        final Class<?> localPatch;
        final Class<?> pose;
        final Class<?> attackAnimation;
        final Class<?> dodgeAnimation;
        final Class<?> movementAnimation;
        final Class<?> mainFrameAnimation;
        final Field idleMotion;
        final Field crouchMotion;
        final Field rootJoint;
        final Field currentLiving;
        final Field currentComposite;
        final Method getPatch;
        final Method battle;
        final Method overrideRender;
        final Method entityState;
        final Method inaction;
        final Method hurt;
        final Method knockDown;
        final Method grapplingTarget;
        final Method targetLocked;
        final Method setTargetLocked;
        final Method cameraInstance;
        final Method yaw;
        final Method previousYaw;
        final Method setModelYaw;
        final Method disableModelYaw;
        final Method animator;
        final Method armature;
        final Method livingMotion;
        final Method compositeMotion;
        final Method assetGet;
        final Method poseByTime;
        final Method animationClip;
        final Method jointData;
        final Method jointMask;
        final Method isMasked;
        final Method priority;
        final Method applyBind;
        final Method searchJoint;
        final Method bound;
        final Method inverseBind;
        final Method export;
        final Method playerFor;
        final Method realAnimation;
        final Method repeating;
        final Method animationEnded;
        final Method currentAnimation;
        final Method previousTime;
        final Method elapsedTime;
        final Method totalTime;
        final Method reversed;
        /**
         * May be null when the installed mod lacks public phase data. finalContact then reports
         * infinity.
         */
        final Field phases;
        final Field phaseContact;

        /**
         * Returns the contact time of the last phase of an attack animation. For example, phases
         * whose contacts are 0.2 and 0.5 give 0.5. It returns positive infinity for a non-attack,
         * for missing phase handles, for an empty phase array, or when reading fails.
         */
        double finalContact(Object animation) {
            try {
                if (phases == null || phaseContact == null || !attackAnimation.isInstance(animation)) {
                    return Double.POSITIVE_INFINITY;
                }
                Object[] values = (Object[]) phases.get(animation);
                return values.length == 0 ? Double.POSITIVE_INFINITY
                        : phaseContact.getFloat(values[values.length - 1]);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Double.POSITIVE_INFINITY;
            }
        }

        /**
         * Classes are loaded with initialize set to false. Every lookup not wrapped in its own try
         * must succeed, or the whole bridge fails.
         */
        Bridge() throws ReflectiveOperationException {
            ClassLoader loader = EpicFightMotionReflection.class.getClassLoader();
            localPatch = Class.forName("yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch",
                    false, loader);
            Class<?> patch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false,
                    loader);
            Class<?> capabilities = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities", false,
                    loader);
            Class<?> stateType = Class.forName("yesman.epicfight.api.animation.types.EntityState", false, loader);
            Class<?> clientAnimator = Class.forName("yesman.epicfight.api.client.animation.ClientAnimator", false,
                    loader);
            Class<?> living = Class.forName("yesman.epicfight.api.animation.LivingMotion", false, loader);
            Class<?> motions = Class.forName("yesman.epicfight.api.animation.LivingMotions", false, loader);
            Class<?> assetAccessor = Class.forName("yesman.epicfight.api.asset.AssetAccessor", false, loader);
            Class<?> dynamicAnimation = Class.forName("yesman.epicfight.api.animation.types.DynamicAnimation", false,
                    loader);
            Class<?> animationPlayer = Class.forName("yesman.epicfight.api.animation.AnimationPlayer", false, loader);
            attackAnimation = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation", false, loader);
            Field phaseList = null;
            Field contact = null;
            try {
                phaseList = attackAnimation.getField("phases");
                contact = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation$Phase", false, loader)
                        .getField("contact");
            } catch (ReflectiveOperationException ignored) {
                // Phase data is optional; finalContact falls back to infinity without it.
            }
            phases = phaseList;
            phaseContact = contact;
            dodgeAnimation = Class.forName("yesman.epicfight.api.animation.types.DodgeAnimation", false, loader);
            movementAnimation = Class.forName("yesman.epicfight.api.animation.types.MovementAnimation", false, loader);
            mainFrameAnimation = Class.forName("yesman.epicfight.api.animation.types.MainFrameAnimation", false,
                    loader);
            playerFor = clientAnimator.getMethod("getPlayerFor", assetAccessor);
            realAnimation = animationPlayer.getMethod("getRealAnimation");
            animationEnded = animationPlayer.getMethod("isEnd");
            repeating = dynamicAnimation.getMethod("isRepeat");
            currentAnimation = animationPlayer.getMethod("getAnimation");
            previousTime = animationPlayer.getMethod("getPrevElapsedTime");
            elapsedTime = animationPlayer.getMethod("getElapsedTime");
            totalTime = dynamicAnimation.getMethod("getTotalTime");
            reversed = animationPlayer.getMethod("isReversed");
            Class<?> staticAnimation = Class.forName("yesman.epicfight.api.animation.types.StaticAnimation", false,
                    loader);
            Class<?> maskEntry = Class.forName("yesman.epicfight.api.client.animation.property.JointMaskEntry", false,
                    loader);
            Class<?> skeleton = Class.forName("yesman.epicfight.api.model.Armature", false, loader);
            Class<?> joint = Class.forName("yesman.epicfight.api.animation.Joint", false, loader);
            Class<?> openMatrix = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f", false, loader);
            pose = Class.forName("yesman.epicfight.api.animation.Pose", false, loader);
            getPatch = capabilities.getMethod("getEntityPatch", Entity.class, Class.class);
            battle = localPatch.getMethod("isEpicFightMode");
            entityState = patch.getMethod("getEntityState");
            overrideRender = localPatch.getMethod("overrideRender");
            currentLiving = patch.getField("currentLivingMotion");
            currentComposite = patch.getField("currentCompositeMotion");
            inaction = stateType.getMethod("inaction");
            hurt = stateType.getMethod("hurt");
            knockDown = stateType.getMethod("knockDown");
            grapplingTarget = patch.getMethod("getGrapplingTarget");
            Method lockQuery;
            Method lockSetter;
            Method cameraGetter;
            // Lock-on is resolved first on the player patch and otherwise on the camera singleton.
            // cameraInstance stays null in the first case, and cameraOwner relies on that.
            try {
                lockQuery = localPatch.getMethod("isTargetLockedOn");
                lockSetter = localPatch.getMethod("setLockOn", boolean.class);
                cameraGetter = null;
            } catch (NoSuchMethodException relocated) {
                // Newer versions moved lock-on handling to the camera API singleton.
                Class<?> camera = Class.forName("yesman.epicfight.api.client.camera.EpicFightCameraAPI", false,
                        loader);
                cameraGetter = camera.getMethod("getInstance");
                lockQuery = camera.getMethod("isLockingOnTarget");
                lockSetter = camera.getMethod("setLockOn", boolean.class);
            }
            targetLocked = lockQuery;
            setTargetLocked = lockSetter;
            cameraInstance = cameraGetter;
            yaw = patch.getMethod("getYRot");
            previousYaw = patch.getMethod("getYRotO");
            setModelYaw = localPatch.getMethod("setModelYRot", float.class, boolean.class);
            disableModelYaw = localPatch.getMethod("disableModelYRot", boolean.class);
            animator = patch.getMethod("getAnimator");
            armature = patch.getMethod("getArmature");
            livingMotion = clientAnimator.getMethod("getLivingMotion", living);
            compositeMotion = clientAnimator.getMethod("getCompositeLivingMotion", living);
            // IDLE and KNEEL are static fields, read later with a null receiver.
            idleMotion = motions.getField("IDLE");
            crouchMotion = motions.getField("KNEEL");
            assetGet = assetAccessor.getMethod("get");
            poseByTime = dynamicAnimation.getMethod("getPoseByTime", patch, float.class, float.class);
            animationClip = dynamicAnimation.getMethod("getAnimationClip");
            jointData = pose.getMethod("getJointTransformData");
            jointMask = dynamicAnimation.getMethod("getJointMaskEntry", patch, boolean.class);
            isMasked = maskEntry.getMethod("isMasked", living, String.class);
            priority = staticAnimation.getMethod("getPriority");
            applyBind = clientAnimator.getMethod("applyBindModifier", pose, pose, joint, Map.class, boolean.class);
            rootJoint = skeleton.getField("rootJoint");
            searchJoint = skeleton.getMethod("searchJointByName", String.class);
            bound = skeleton.getMethod("getBoundTransformFor", pose, joint);
            inverseBind = joint.getMethod("getToOrigin");
            export = openMatrix.getMethod("exportToMojangMatrix", openMatrix);
        }

        /**
         * Picks the receiver for the lock-on methods: the patch itself, or the camera singleton
         * fetched through a static call with a null receiver.
         */
        Object cameraOwner(Object patch) throws ReflectiveOperationException {
            return cameraInstance == null ? patch : cameraInstance.invoke(null);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> data(Object pose) throws ReflectiveOperationException {
            return (Map<String, Object>) jointData.invoke(pose);
        }

        /**
         * Samples the animation at time zero for both time arguments. It returns null when there
         * is no animation or no clip, then drops every joint the mask marks as masked for the
         * given motion.
         */
        Object idlePose(Object animation, Object patch, Object motion) throws ReflectiveOperationException {
            if (animation == null || animationClip.invoke(animation) == null) return null;
            Object result = poseByTime.invoke(animation, patch, 0F, 0F);
            @SuppressWarnings("unchecked")
            Optional<Object> mask = (Optional<Object>) jointMask.invoke(animation, patch, false);
            if (mask.isPresent()) {
                // Removing through the iterator edits the pose's joint map while walking it,
                // without a concurrent-modification failure.
                for (var iterator = data(result).keySet().iterator(); iterator.hasNext();) {
                    if ((boolean) isMasked.invoke(mask.get(), motion, iterator.next())) iterator.remove();
                }
            }
            return result;
        }

        Matrix4f matrix(Object source) throws ReflectiveOperationException {
            // The exported matrix is copied so callers can mutate it freely.
            return new Matrix4f((Matrix4f) export.invoke(null, source));
        }
    }

    private static Bridge bridge() {
        if (!checked) {
            checked = true;
            // The reflective lookups run only when the epicfight mod id is loaded. Otherwise
            // bridge stays null for good.
            if (ModList.get().isLoaded("epicfight")) {
                try {
                    bridge = new Bridge();
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    disable(error);
                }
            }
        }
        return bridge;
    }

    /**
     * The posture cache shared by idle(), unavailableIdle() and cachedIdle(). It is valid only
     * while cachedPatch matches the current patch.
     */
    private static Quaternionf cachedNeutral;
    private static Object cachedPatch;
    private static Object cachedKey;
    private static Matrix4f cachedSkin;
    private static boolean cachedCrouch;
    /**
     * A System.nanoTime deadline before which an identical key reuses the cache. Long.MAX_VALUE
     * means a complete posture is never resampled.
     */
    private static long idleRetryAfter;
    /**
     * A nanoTime deadline that throttles the unavailable-idle warning.
     */
    private static long idleWarningAfter;

    /**
     * Returns null when the bridge or player is missing, when there is no patch, or when the patch
     * is neither in battle mode nor overriding render and the player is not riding.
     */
    public static State state(LocalPlayer player) {
        Bridge bridge = bridge();
        if (bridge == null || player == null) return null;
        try {
            Object patch = bridge.getPatch.invoke(null, player, bridge.localPatch);
            if (patch == null || !((boolean) bridge.battle.invoke(patch)
                    || (boolean) bridge.overrideRender.invoke(patch) || player.isPassenger())) return null;
            Object entityState = bridge.entityState.invoke(patch);
            boolean action = (boolean) bridge.inaction.invoke(entityState);
            // Hurt, knocked down, grappling or riding all count as constrained.
            boolean constrained = (boolean) bridge.hurt.invoke(entityState)
                    || (boolean) bridge.knockDown.invoke(entityState)
                    || bridge.grapplingTarget.invoke(patch) != null
                    || player.isPassenger();
            // Basic ground motions count as locomotion only outside an action. LANDING_RECOVERY
            // always counts.
            boolean locomotion = switch (bridge.currentLiving.get(patch).toString()) {
                case "IDLE", "KNEEL", "WALK", "RUN", "SNEAK" -> !action;
                case "LANDING_RECOVERY" -> true;
                default -> false;
            };
            Object animator = bridge.animator.invoke(patch);
            Object animationPlayer = bridge.playerFor.invoke(animator, (Object) null);
            Object realAccessor = bridge.realAnimation.invoke(animationPlayer);
            Object realAnimation = realAccessor == null ? null : bridge.assetGet.invoke(realAccessor);
            boolean attack = bridge.attackAnimation.isInstance(realAnimation);
            boolean mobility = AnimationCameraMotion.mobility(attack,
                    bridge.dodgeAnimation.isInstance(realAnimation),
                    bridge.movementAnimation.isInstance(realAnimation),
                    realAnimation != null && (boolean) bridge.repeating.invoke(realAnimation), locomotion);
            // A main-frame animation counts only until the player reports it has ended.
            boolean mainFrame = bridge.mainFrameAnimation.isInstance(realAnimation)
                    && !(boolean) bridge.animationEnded.invoke(animationPlayer);
            // A mobility move or a playing main-frame animation suppresses locomotion and marks
            // the state as an action. So a running player mid-attack reports action true and
            // locomotion false.
            if (mobility || mainFrame) locomotion = false;
            action |= mainFrame;
            return new State(patch, action, locomotion, constrained,
                    (boolean) bridge.targetLocked.invoke(bridge.cameraOwner(patch)),
                    (float) bridge.yaw.invoke(patch), (float) bridge.previousYaw.invoke(patch), mobility);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return null;
        }
    }

    /**
     * Non-finite yaw is rejected before reaching the mod, and the call returns false without
     * disabling the bridge.
     */
    public static boolean face(State state, float yaw) {
        Bridge bridge = bridge();
        if (bridge == null || !Float.isFinite(yaw)) return false;
        try {
            bridge.setModelYaw.invoke(state.patch, yaw, true);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
            return false;
        }
    }

    /**
     * Clears lock-on on whichever owner cameraOwner selects.
     */
    public static void releaseTarget(State state) {
        Bridge bridge = bridge();
        if (bridge == null) return;
        try {
            bridge.setTargetLocked.invoke(bridge.cameraOwner(state.patch), false);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
        }
    }

    public static void releaseFacing(State state) {
        Bridge bridge = bridge();
        if (bridge == null) return;
        try {
            bridge.disableModelYaw.invoke(state.patch, true);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            disable(error);
        }
    }

    /**
     * Builds or reuses the head's neutral posture from the idle or kneel animation, layered with a
     * composite animation. It returns null when the posture cannot be computed and no matching
     * cache exists.
     */
    public static Idle idle(State state, boolean crouching) {
        Bridge bridge = bridge();
        if (bridge == null) return null;
        try {
            // During an action the cached posture is reused without any reflection, as long as
            // patch and crouch state match.
            if (state.action && cachedPatch == state.patch && cachedNeutral != null && cachedCrouch == crouching) {
                return cachedIdle();
            }
            Object animator = bridge.animator.invoke(state.patch);
            Object idleMotion = crouching ? bridge.crouchMotion.get(null) : bridge.idleMotion.get(null);
            Object current = bridge.currentLiving.get(state.patch);
            Object baseAccessor = bridge.livingMotion.invoke(animator, idleMotion);
            // An animator without a registered idle motion yields no posture.
            if (baseAccessor == null) return null;
            Object base = bridge.assetGet.invoke(baseAccessor);
            Object compositeAccessor = bridge.compositeMotion.invoke(animator, idleMotion);
            // While standing idle, the live composite replaces the registered one, except for
            // transient overlays such as aiming, eating or blocking, which keep the registered
            // idle layer.
            if (!state.action && (current.toString().equals("IDLE") || current.toString().equals("KNEEL"))) {
                Object currentComposite = bridge.currentComposite.get(state.patch);
                boolean standingTransient = switch (currentComposite.toString()) {
                    case "AIM", "SHOT", "RELOAD", "EAT", "DRINK", "DIGGING",
                         "BLOCK", "BLOCK_SHIELD", "NONE" -> true;
                    default -> false;
                };
                if (!standingTransient) {
                    Object currentAccessor = bridge.compositeMotion.invoke(animator, currentComposite);
                    if (currentAccessor != null) compositeAccessor = currentAccessor;
                }
            } else if (cachedCrouch == crouching && cachedPatch == state.patch && cachedKey instanceof IdleKey old
                    && old.base == base && old.armature == bridge.armature.invoke(state.patch)) {
                // Same base animation and armature as the cached posture: reuse it.
                return cachedIdle();
            }
            // The key is built only after the composite is chosen, so switching overlays produces
            // a new key and forces resampling.
            Object composite = compositeAccessor == null ? null : bridge.assetGet.invoke(compositeAccessor);
            Object armature = bridge.armature.invoke(state.patch);
            IdleKey key = new IdleKey(base, composite, armature);
            // An unchanged key within the retry window, or any time after a complete sample,
            // returns the cache.
            if (cachedPatch == state.patch && key.equals(cachedKey)
                    && System.nanoTime() < idleRetryAfter) return cachedIdle();
            // The head joint is found by a name derived from the armature's string form. A missing
            // joint gives null.
            Object head = bridge.searchJoint.invoke(armature,
                    AnimatedEyeAnchor.jointName(armature.toString()));
            if (head == null) return null;
            boolean cacheable = true;
            // An empty pose is filled first with base joints and then with composite joints, so
            // composite joints overwrite base ones.
            Object pose = bridge.pose.getConstructor().newInstance();
            // Sampling runs inside the scope, which is closed even on the early return below.
            try (HeadSamplingScope ignored = HeadSamplingScope.open(state.patch)) {
                Object basePose = bridge.idlePose(base, state.patch, idleMotion);
                // If the base layer cannot be sampled, the last matching posture or null is
                // returned.
                if (basePose == null) return unavailableIdle(state, crouching, null);
                bridge.data(pose).putAll(bridge.data(basePose));
                if (composite != null) {
                    Object compositePose = bridge.idlePose(composite, state.patch, idleMotion);
                    // The fallback call is made only to emit the throttled warning, and its return
                    // value is ignored.
                    if (compositePose == null) {
                        // Continue with the base posture only and retry the layer later.
                        cacheable = false;
                        unavailableIdle(state, crouching, null);
                    } else {
                        bridge.data(pose).putAll(bridge.data(compositePose));
                        Map<Object, Object> layers = new LinkedHashMap<>();
                        // applyBind receives a single layer keyed by the composite's priority,
                        // paired with its accessor and sampled pose.
                        layers.put(bridge.priority.invoke(composite), Pair.of(compositeAccessor, compositePose));
                        bridge.applyBind.invoke(animator, basePose, pose, bridge.rootJoint.get(armature),
                                layers, false);
                    }
                }
            }
            // Head skinning matrix: the bound transform in this pose times the joint's inverse
            // bind, leaving only the change from bind pose.
            Matrix4f skin = bridge.matrix(bridge.bound.invoke(armature, pose, head));
            skin.mul(bridge.matrix(bridge.inverseBind.invoke(head)));
            // The rotation is extracted without assuming unit scale, then normalized.
            Quaternionf neutral = skin.getUnnormalizedRotation(new Quaternionf()).normalize();
            // A degenerate matrix yields NaN or infinity here. That result is dropped and the
            // cache is left untouched.
            if (!Float.isFinite(neutral.lengthSquared())) return null;
            cachedPatch = state.patch; cachedKey = key; cachedNeutral = neutral;
            cachedSkin = skin; cachedCrouch = crouching;
            // An incomplete posture is retried after one second. A complete one stays until its
            // key changes.
            idleRetryAfter = cacheable ? Long.MAX_VALUE : System.nanoTime() + 1_000_000_000L;
            return cachedIdle();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return unavailableIdle(state, crouching, error);
        }
    }

    /**
     * Logs at most once every 30 seconds, whatever the cause. It returns the cache only when patch
     * and crouch state match.
     */
    private static Idle unavailableIdle(State state, boolean crouching, Throwable cause) {
        long now = System.nanoTime();
        if (now >= idleWarningAfter) {
            idleWarningAfter = now + 30_000_000_000L;
            ExampleMod.LOGGER.warn("Registered idle layer is temporarily unavailable; using its valid base posture or last valid posture reference. Camera protection and attack turning remain active.", cause);
        }
        return cachedPatch == state.patch && cachedCrouch == crouching && cachedNeutral != null
                ? cachedIdle() : null;
    }

    /**
     * Returns copies so callers cannot alter the cached rotation or matrix.
     */
    private static Idle cachedIdle() {
        return new Idle(cachedKey, new Quaternionf(cachedNeutral), new Matrix4f(cachedSkin));
    }

    public static void resetCache() {
        // cachedCrouch and the timers are kept. Clearing cachedPatch alone already forces a cache
        // miss.
        cachedPatch = null; cachedKey = null; cachedNeutral = null; cachedSkin = null;
    }

    private static void disable(Throwable error) {
        // Clears the handles and the posture cache, and setting checked keeps bridge() from
        // rebuilding the bridge.
        bridge = null; checked = true; resetCache();
        ExampleMod.LOGGER.warn("Epic Fight camera refinements unavailable; retaining the original camera/body bridge", error);
    }

    private EpicFightMotionReflection() {}
}
