/*
 * Turns the head joint's rotation over an entire Epic Fight animation clip into a PhaseTrajectory.
 * It gives the camera a Clock that samples that trajectory's plan between the player's previous
 * and current elapsed times. clock() finds the current animation through reflection and skips
 * link, non-main-frame and repeating ones. It keeps one Entry per animation in a weak per-armature
 * cache and rebuilds the plan when the clip time goes back or a planning input changes. roll()
 * uses the same Bridge to sort dodge and movement clips by their sampled head motion. Bridge.read
 * samples a clip at 160 steps per second, plus each attack-phase landmark time.
 */
package com.example.examplemod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Read-only skeletal-time adapter for Epic Fight. The animation and its phase
 * boundaries are read from Epic Fight's live animation objects.
 */
public final class EpicFightTrajectory
{
    /**
     * partial is clamped to 0..1, so sampling never goes past either elapsed time: previous 1.00,
     * current 1.05 and partial 0.4 sample the plan at 1.02.
     */
    public record Clock(PhaseTrajectory.Plan plan, double previous, double current)
    {
        public PhaseTrajectory.Frame sample(double partial)
        {
            return plan.sample(previous + (current - previous)
                    * Math.clamp(partial, 0.0, 1.0));
        }
    }

    /**
     * Shared by clock and roll, built on first use by either of them.
     */
    private static Bridge bridge;
    /**
     * Set only when the Bridge constructor fails inside clock; once it is true, clock returns null
     * at once.
     */
    private static boolean unavailable;

    /**
     * Holds the clip that was read, its trajectory (null when read rejected the clip), and the
     * last plan together with the inputs it was built from, so clock can tell when a rebuild is
     * due.
     */
    private static final class Entry
    {
        final Object clip;

        final PhaseTrajectory trajectory;

        PhaseTrajectory.Plan plan;

        ExtremeMotionLimiter.Settings settings;

        double rate;

        double smoothness;

        /**
         * Starts at positive infinity, so the first call also counts as a rewind.
         */
        double lastClock = Double.POSITIVE_INFINITY;

        boolean reduceCombo;

        boolean forwardSpins;

        Entry(Object clip, PhaseTrajectory trajectory)
        {
            this.clip = clip;
            this.trajectory = trajectory;
        }
    }

    /**
     * WeakHashMap keys on the armature by equals and holds it weakly, so an armature with no other
     * references loses its entries. The inner IdentityHashMap keys on the animation object's
     * identity.
     */
    private static final Map<Object, IdentityHashMap<Object, Entry>> cache =
            new WeakHashMap<>();

    /**
     * Drops every cached trajectory and plan; the next clock call reads the clip again.
     */
    public static void clear()
    {
        cache.clear();
    }

    /** Resolves the main-frame animation's skeletal clock. */
    public static Clock clock(Object patch,
                              ExtremeMotionLimiter.Settings settings)
    {
        if (unavailable) return null;
        try
        {
            if (bridge == null) bridge = new Bridge();
            Bridge b = bridge;
            // Wrapping null in an array passes one null argument to getPlayerFor; passing bare
            // null would mean no arguments at all.
            Object player = b.player.invoke(b.animator.invoke(patch), new Object[]{null});
            Object accessor = b.animation.invoke(player);
            if (accessor == null) return null;
            Object animation = b.get.invoke(accessor);
            // Link, non-main-frame and repeating animations get no clock.
            if ((Boolean) b.link.invoke(animation)) return null;
            if (!((Boolean) b.mainFrame.invoke(animation))) return null;
            if ((Boolean) b.repeat.invoke(animation)) return null;
            Object armature = b.armature.invoke(patch);
            Object clip = b.clip.invoke(animation);
            if (clip == null) return null;
            IdentityHashMap<Object, Entry> entries = cache.computeIfAbsent(
                    armature, k -> new IdentityHashMap<>());
            Entry entry = entries.get(animation);
            // The clip is compared by identity, so a new clip object for the same animation
            // rebuilds the entry.
            if (entry == null || entry.clip != clip)
            {
                // Keep the per-armature cache bounded.
                if (entries.size() >= 256) entries.clear();
                entry = new Entry(clip, b.read(clip, armature, animation));
                entries.put(animation, entry);
            }
            // A rejected clip stays cached with a null trajectory, so it is not read again each
            // frame.
            if (entry.trajectory == null) return null;
            double previous = ((Number) b.previous.invoke(player)).doubleValue();
            double current = ((Number) b.elapsed.invoke(player)).doubleValue();
            // Playback rate relative to one 0.05-second tick.
            double rate = Math.abs(current - previous) / 0.05;
            double smoothness = Config.animationSettings().smoothness();
            boolean reduceCombo = Config.REDUCE_COMBO_SPINS.get();
            boolean forwardSpins = Config.FORWARD_SPINS.get();
            // Rebuilds when there is no plan, when elapsed time went back by more than 1e-4 (a
            // restart), or when a setting changed. rate is refreshed only here, so a speed change
            // partway through a clip keeps the old plan.
            if (entry.plan == null || current < entry.lastClock - 1.0E-4
                    || !settings.equals(entry.settings)
                    || entry.smoothness != smoothness
                    || entry.reduceCombo != reduceCombo
                    || entry.forwardSpins != forwardSpins)
            {
                // previous 0.50 and current 0.55 give rate 1.0; a near-zero rate, as on a paused
                // frame, falls back to 1.
                entry.rate = rate > 0.001 ? rate : 1;
                entry.settings = settings;
                entry.smoothness = smoothness;
                entry.reduceCombo = reduceCombo;
                entry.forwardSpins = forwardSpins;
                entry.plan = entry.trajectory.plan(
                        entry.rate, settings, smoothness, reduceCombo,
                        forwardSpins);
            }
            entry.lastClock = current;
            return new Clock(entry.plan, previous, current);
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError failure)
        {
            // Only a failure while building the Bridge marks the API unavailable; later call
            // failures just return null for this frame.
            if (bridge == null)
            {
                unavailable = true;
                ExampleMod.LOGGER.warn("Immutable Epic Fight trajectory API unavailable; causal camera recovery retained", failure);
            }
            return null;
        }
    }

    /** A dodge or movement animation, not an attack, whose head spins at least 270 degrees and inverts. */
    public static boolean roll(Object accessor, Object armature)
    {
        // Unlike clock, this reads the clip again on each call without the cache, and any failure
        // returns false.
        try
        {
            if (bridge == null) bridge = new Bridge();
            Bridge b = bridge;
            Object animation = b.get.invoke(accessor);
            Object clip = b.clip.invoke(animation);
            boolean mobility = false;
            boolean attack = false;
            // Class names are compared up the superclass chain, so subclasses count. Any
            // AttackAnimation is excluded even when it is also a dodge or movement animation.
            for (Class<?> c = animation.getClass(); c != null; c = c.getSuperclass())
            {
                mobility |= c.getName().equals("yesman.epicfight.api.animation.types.DodgeAnimation")
                        || c.getName().equals("yesman.epicfight.api.animation.types.MovementAnimation");
                attack |= c.getName().equals("yesman.epicfight.api.animation.types.AttackAnimation");
            }
            if (!mobility || attack) return false;
            PhaseTrajectory t = clip == null ? null : b.read(clip, armature, animation);
            return t != null && t.arc >= 270 && t.inversion < -.65;
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored)
        {
            return false;
        }
    }

    /**
     * The constructor throws if any class, method or field is missing, so a built Bridge always
     * has every handle.
     */
    static final class Bridge
    {
        final Method animator, player, animation, get, armature, clip;

        final Method previous, elapsed, repeat, mainFrame, link, pose, bound;

        final Method search, inverse, export, duration;

        final Field phases;

        final List<Field> landmarks = new ArrayList<>();

        Bridge() throws ReflectiveOperationException
        {
            ClassLoader l = EpicFightTrajectory.class.getClassLoader();
            Class<?> patch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, l);
            Class<?> dynamic = Class.forName("yesman.epicfight.api.animation.types.DynamicAnimation", false, l);
            Class<?> asset = Class.forName("yesman.epicfight.api.asset.AssetAccessor", false, l);
            animator = patch.getMethod("getAnimator");
            armature = patch.getMethod("getArmature");
            player = Class.forName("yesman.epicfight.api.client.animation.ClientAnimator", false, l).getMethod("getPlayerFor", asset);
            Class<?> ap = Class.forName("yesman.epicfight.api.animation.AnimationPlayer", false, l);
            animation = ap.getMethod("getAnimation");
            previous = ap.getMethod("getPrevElapsedTime");
            elapsed = ap.getMethod("getElapsedTime");
            get = asset.getMethod("get");
            clip = dynamic.getMethod("getAnimationClip");
            repeat = dynamic.getMethod("isRepeat");
            mainFrame = dynamic.getMethod("isMainFrameAnimation");
            link = dynamic.getMethod("isLinkAnimation");
            Class<?> ac = Class.forName("yesman.epicfight.api.animation.AnimationClip", false, l);
            pose = ac.getMethod("getPoseInTime", float.class);
            duration = ac.getMethod("getClipTime");
            Class<?> rig = Class.forName("yesman.epicfight.api.model.Armature", false, l);
            Class<?> j = Class.forName("yesman.epicfight.api.animation.Joint", false, l);
            // The pose type is taken from getPoseInTime's return type, not named directly.
            bound = rig.getMethod("getBoundTransformFor", pose.getReturnType(), j);
            search = rig.getMethod("searchJointByName", String.class);
            inverse = j.getMethod("getToOrigin");
            Class<?> m = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f", false, l);
            export = m.getMethod("exportToMojangMatrix", m);
            phases = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation", false, l).getField("phases");
            Class<?> phase = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation$Phase", false, l);
            // These five float fields are read from each attack phase as landmark times.
            for (String field : List.of("start", "preDelay", "contact", "recovery", "end"))
                landmarks.add(phase.getField(field));
        }

        /**
         * Returns null for a link animation, a clip time outside (0, 20] seconds (NaN fails too),
         * a missing head joint, or any non-finite rotation.
         */
        PhaseTrajectory read(Object clip, Object armature, Object animation)
                throws ReflectiveOperationException
        {
            if (animation != null && (Boolean) link.invoke(animation)) return null;
            double end = ((Number) duration.invoke(clip)).doubleValue();
            if (!(end > 0) || end > 20) return null;
            Object head = search.invoke(armature, AnimatedEyeAnchor.jointName(armature.toString()));
            if (head == null) return null;
            TreeSet<Double> times = new TreeSet<>();
            List<Double> marks = new ArrayList<>(), contacts = new ArrayList<>();
            // count = ceil(end * 160), and i runs from 0 to count inclusive: end 0.5 gives count
            // 80 and 81 times, 0.00625 s apart. The TreeSet keeps them sorted and without repeats.
            for (int count = (int) Math.ceil(end * 160), i = 0; i <= count; i++)
                times.add(end * i / count);
            // Phases are read only when the animation is an AttackAnimation.
            if (animation != null && phases.getDeclaringClass().isInstance(animation))
            {
                Object[] sequence = (Object[]) phases.get(animation);
                for (int i = 0; i < sequence.length; i++) for (Field f : landmarks)
                {
                    double t = f.getFloat(sequence[i]);
                    // Only landmarks strictly inside the clip are used. The marks list keeps
                    // repeats even though times does not, and the start of each phase after the
                    // first is also recorded as a contact.
                    if (t > 0 && t < end)
                    {
                        times.add(t);
                        marks.add(t);
                        if (i > 0 && f.getName().equals("start")) contacts.add(t);
                    }
                }
            }
            double[] ts = times.stream().mapToDouble(Double::doubleValue).toArray();
            Quaternionf[] qs = new Quaternionf[ts.length];
            // The inverse bind does not depend on time, so it is read once for all samples.
            Matrix4f inv = (Matrix4f) export.invoke(null, inverse.invoke(head));
            for (int i = 0; i < ts.length; i++)
            {
                Object p = pose.invoke(clip, (float) ts[i]);
                Matrix4f m = (Matrix4f) export.invoke(null, bound.invoke(armature, p, head));
                // The same bound times inverse bind rotation as rigRotation in
                // EpicFightReflection, taken at clip time ts[i].
                qs[i] = new Matrix4f(m).mul(inv).getUnnormalizedRotation(new Quaternionf()).normalize();
                // A single bad sample throws away the whole trajectory.
                if (!Float.isFinite(qs[i].lengthSquared())) return null;
            }
            return new PhaseTrajectory(ts, qs, marks.stream().mapToDouble(Double::doubleValue).toArray(),
                    contacts.stream().mapToDouble(Double::doubleValue).toArray());
        }
    }

    private EpicFightTrajectory() {}
}
