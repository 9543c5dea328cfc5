/*
 * Connects to Epic Fight through reflection to list its registered skills and to work out which
 * skill drives the local player's current animation. One Bridge is built lazily, on the first call
 * only, and only if the epicfight mod is loaded. It holds every resolved class, method and field,
 * plus per-skill caches. A Bridge failure is logged once, after which lookups return an empty list
 * or Selection.NONE. Cast events feed observeCast, with beforeCast capturing the animation just
 * before the cast. Per-frame sampling finds which equipped skills reference the playing animation,
 * passes this to SkillActivity, and resolves the resulting ID into a camera choice through
 * SkillCameraPolicy.
 */
package com.example.examplemod;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Reflective Epic Fight skill-registry and active-skill discovery. */
public final class SkillPresentation {
    /**
     * Immutable presentation entry for the skill customization screen.
     *
     * @param id namespaced registry ID, or "*" for the addon catch-all entry
     * @param name display name shown in the Skills screen
     */
    public record Entry(String id, Component name) {}

    /**
     * Currently active skill and its resolved camera policy.
     * A null ID means no skill is active or state discovery failed.
     *
     * @param id registry ID of the active skill
     * @param choice effective per-skill camera and visibility settings
     */
    public record Selection(String id, SkillCameraPolicy.Choice choice) {
        /** No customization is active. */
        public static final Selection NONE = new Selection(null, SkillCameraPolicy.Choice.DEFAULT);
    }

    /**
     * Shared by observeCast and sample; clear() resets it.
     */
    private static final SkillActivity activity = new SkillActivity();
    /**
     * checked ensures the Bridge is built at most once, and invalidate never resets it, so a
     * failure is not retried. warned limits logging to the first error. patch is the player patch
     * whose state is tracked; when it changes, clear() runs.
     */
    private static Bridge bridge; private static boolean checked, warned; private static Object patch;
    /**
     * Replaced on every sample call, including with NONE on failure.
     */
    private static Selection current = Selection.NONE;

    /** Returns the most recently sampled selection. */
    public static Selection current() { return current; }

    /** Clears skill state and all cached skill lookups. */
    public static void invalidate() {
        clear();
        // Besides live state, drops trajectory and policy caches so they are rebuilt from current
        // data.
        EpicFightTrajectory.clear();
        SkillCameraPolicy.invalidate();
        if (bridge != null) {
            // Forces each skill's animation set, ID string and roll classification to be computed
            // again on the next sample.
            bridge.references.clear();
            bridge.ids.clear();
            bridge.classified.clear();
        }
    }

    /** Clears live skill/cast state without discarding stable reflection lookups. */
    public static void clear() { activity.clear(); patch = null; current = Selection.NONE; }

    private static Bridge bridge() {
        if (!checked) {
            checked = true;
            // Epic Fight classes are looked up only when the mod is present.
            if (ModList.get().isLoaded("epicfight")) {
                try { bridge = new Bridge(); }
                catch (ReflectiveOperationException | RuntimeException | LinkageError error) { warn(error); }
            }
        }
        return bridge;
    }

    private static void warn(Throwable error) {
        if (!warned) {
            warned = true;
            ExampleMod.LOGGER.warn("Per-skill presentation discovery unavailable; global camera and visible body remain active", error);
        }
    }

    /** Returns display entries for the registered Epic Fight and Nightfall skills. */
    public static List<Entry> entries() {
        Bridge b = bridge();
        if (b == null) return List.of();
        try {
            // Reads the static SKILL registry field, hence the null receiver.
            Registry<?> registry = (Registry<?>)b.registry.get(null);
            List<Entry> entries = new ArrayList<>();
            for (Map.Entry<? extends ResourceKey<?>, ?> entry : registry.entrySet()) {
                ResourceLocation id = entry.getKey().location();
                // Every registered skill, listed or not, is checked for GuardSkill ancestry, so
                // addon guards are recognised as well.
                SkillCameraPolicy.discoverGuard(id.toString(), entry.getValue().getClass());
                if (SkillCameraPolicy.baseline(id.toString()))
                    entries.add(new Entry(id.toString(), (Component)b.display.invoke(entry.getValue())));
            }
            // Sorts all epicfight entries first and the rest after, each group by display name;
            // the screen's heading grouping relies on this order.
            entries.sort(Comparator.<Entry>comparingInt(e -> e.id().startsWith("epicfight:") ? 0 : 1)
                    .thenComparing(e -> e.name().getString()));
            return List.copyOf(entries);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) { warn(error); return List.of(); }
    }

    /**
     * Animation playing when beforeCast last ran; passed to activity.cast as the cast's starting
     * animation.
     */
    private static Object castStart;

    public static void beforeCast() {
        Bridge b = bridge();
        // Stays null until sample has recorded a player patch.
        try { castStart = b == null || patch == null ? null : b.animation(patch); }
        catch (ReflectiveOperationException | RuntimeException error) { castStart = null; }
    }

    public static void observeCast(Object event) {
        Bridge b = bridge(); if (b == null || event == null) return;
        try {
            // Non-executable and cancelled requests are ignored, so only casts that can proceed
            // reach activity.
            if (!(Boolean)b.executable.invoke(event)) return;
            if ((Boolean)b.cancelled.invoke(event)) return;
            Object executed = b.eventPatch.invoke(event);
            // Only the local player's patch counts; casts from other patches are dropped.
            if (!b.localPatch.isInstance(executed)) return;
            // A cast from a different patch than the one tracked resets activity first, so state
            // from an old player does not carry over.
            if (patch != executed) { clear(); patch = executed; }
            Object container = b.eventContainer.invoke(event);
            Object skill = b.containerSkill.invoke(container);
            // The time comes from the patch's tick count, the same clock that sample uses.
            if (skill != null) activity.cast(b.id(skill), castStart, b.time(executed));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) { warn(error); }
    }

    /** Samples the local player's current animation and resolves the active skill. */
    public static Selection sample(Object player, boolean attacking) {
        Bridge b = bridge(); if (b == null) return current = Selection.NONE;
        try {
            // Same reset rule as observeCast: a new player patch starts from a clean state.
            if (patch != player) { clear(); patch = player; }
            Object animation = b.animation(player);
            Object held = b.holding.invoke(player);
            String displayed = null; Object playerSkills = b.playerSkills.invoke(player);
            Object[] containers = (Object[])b.containers.get(playerSkills);
            for (Object container : containers) if (container != null) {
                Object skill = b.containerSkill.invoke(container);
                if (skill != null) {
                    // Each skill instance's animation set is computed once and reused until
                    // invalidate.
                    Set<Object> animations = b.references.computeIfAbsent(skill, b::references);
                    // Set.add returns true only the first time, so roll classification runs once
                    // per skill instance.
                    if (b.classified.add(skill)) b.classify(skill, animations, player);
                    if (animations.contains(animation)) {
                        // If two different skills both reference the current animation, the match
                        // is ambiguous, so displayed becomes null and the search stops. The same
                        // ID matched twice keeps its value.
                        String id = b.id(skill); if (displayed != null && !displayed.equals(id)) { displayed = null; break; } displayed = id;
                    }
                }
            }
            // The held skill is used only if it is an instance of Skill, the class declaring
            // getDisplayName; otherwise null is passed.
            String id = activity.update(animation, attacking, b.time(player),
                    held != null && b.display.getDeclaringClass().isInstance(held) ? b.id(held) : null, displayed);
            // choice(null) returns Choice.DEFAULT, so a null ID still gives a usable selection.
            return current = new Selection(id, SkillCameraPolicy.choice(id));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) { warn(error); return current = Selection.NONE; }
    }

    private static final class Bridge {
        /**
         * A skill is recorded as a roll as soon as any animation it references passes
         * EpicFightTrajectory.roll for this player's armature.
         */
        void classify(Object skill, Set<Object> animations, Object player) throws ReflectiveOperationException {
            Object armature = localPatch.getMethod("getArmature").invoke(player);
            for (Object animation : animations)
                if (EpicFightTrajectory.roll(animation, armature)) {
                    SkillCameraPolicy.discoverRoll(id(skill), true, true);
                    return;
                }
        }

        final Class<?> localPatch, accessor; final Field registry, containers; final Method display, skillId, holding, playerSkills;
        final Method containerSkill, animator, playerFor, real, original;
        final Method executable, cancelled, eventPatch, eventContainer;
        /**
         * Identity-keyed so skills and animations are matched by instance, not by equals.
         */
        final Map<Object, Set<Object>> references = new IdentityHashMap<>();
        final Set<Object> classified = Collections.newSetFromMap(new IdentityHashMap<>());

        /**
         * Classes are loaded without initialisation. Any missing class, method or field throws,
         * and bridge() then leaves the bridge null.
         */
        Bridge() throws ReflectiveOperationException {
            ClassLoader loader = SkillPresentation.class.getClassLoader();
            Class<?> skill = Class.forName("yesman.epicfight.skill.Skill", false, loader);
            Class<?> container = Class.forName("yesman.epicfight.skill.SkillContainer", false, loader);
            localPatch = Class.forName("yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch", false, loader);
            accessor = Class.forName("yesman.epicfight.api.animation.AnimationManager$AnimationAccessor", false, loader);
            Class<?> asset = Class.forName("yesman.epicfight.api.asset.AssetAccessor", false, loader);
            registry = Class.forName("yesman.epicfight.registry.EpicFightRegistries", false, loader).getField("SKILL");
            display = skill.getMethod("getDisplayName");
            skillId = skill.getMethod("getRegistryName");
            holding = localPatch.getMethod("getHoldingSkill");
            playerSkills = localPatch.getMethod("getPlayerSkills");
            // The containers field is found on the declared return type of getPlayerSkills, so
            // that class never has to be named.
            containers = playerSkills.getReturnType().getField("skillContainers");
            containerSkill = container.getMethod("getSkill");
            animator = localPatch.getMethod("getAnimator");
            original = localPatch.getMethod("getOriginal");
            playerFor = Class.forName("yesman.epicfight.api.client.animation.ClientAnimator", false, loader)
                    .getMethod("getPlayerFor", asset);
            real = Class.forName("yesman.epicfight.api.animation.AnimationPlayer", false, loader).getMethod("getRealAnimation");
            // The cast event type is taken from sendCastRequest's return type instead of being
            // named.
            Class<?> event = container.getMethod("sendCastRequest", localPatch,
                    Class.forName("yesman.epicfight.client.events.engine.ControlEngine", false, loader)).getReturnType();
            executable = event.getMethod("isExecutable"); cancelled = event.getMethod("isCanceled");
            eventPatch = event.getMethod("getPlayerPatch"); eventContainer = event.getMethod("getSkillContainer");
        }

        final Map<Object, String> ids = new IdentityHashMap<>();
        /**
         * Each ID is computed once per skill instance; the first computation also registers the
         * skill as a guard if it extends GuardSkill.
         */
        String id(Object skill) throws ReflectiveOperationException {
            String id = ids.get(skill);
            if (id == null) { id = skillId.invoke(skill).toString(); ids.put(skill, id); SkillCameraPolicy.discoverGuard(id, skill.getClass()); }
            return id;
        }
        Object animation(Object player) throws ReflectiveOperationException {
            // Passing new Object[]{null} gives the one-parameter getPlayerFor a single null
            // argument; a bare null would be taken as the whole argument array.
            return real.invoke(playerFor.invoke(animator.invoke(player), new Object[]{null}));
        }
        double time(Object player) throws ReflectiveOperationException {
            // Converts ticks to seconds at 20 ticks per second; for example, 200 ticks gives 10.0.
            return ((Entity)original.invoke(player)).tickCount * 0.05D;
        }

        /**
         * Gathers accessors two ways: from the skill's object graph and from static fields its
         * bytecode reads, walking up its superclasses to Object.
         */
        Set<Object> references(Object skill) {
            Set<Object> found = Collections.newSetFromMap(new IdentityHashMap<>());
            collect(skill, found, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
            // Also scan the skill's bytecode for static AnimationAccessor field reads.
            for (Class<?> type = skill.getClass(); type != null && type != Object.class; type = type.getSuperclass())
                try (var stream = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
                    // Classes whose .class resource cannot be found are skipped.
                    if (stream == null) continue;
                    ClassNode node = new ClassNode();
                    new ClassReader(stream).accept(node, ClassReader.SKIP_DEBUG);
                    for (MethodNode method : node.methods)
                        for (var it = method.instructions.iterator(); it.hasNext();) {
                            var instruction = it.next();
                            // Only GETSTATIC reads whose field type descriptor names
                            // AnimationAccessor are followed.
                            if (instruction instanceof FieldInsnNode field
                                    && field.getOpcode() == Opcodes.GETSTATIC
                                    && field.desc.contains("AnimationAccessor")) {
                                try {
                                    // The owner class is looked up uninitialized; reading the static
                                    // field initializes it. Only AnimationAccessor values are kept.
                                    Object value = Class.forName(field.owner.replace('/', '.'), false, type.getClassLoader())
                                            .getField(field.name).get(null);
                                    // Descriptor matching is textual, so the value is checked
                                    // against the real accessor class before it is kept.
                                    if (accessor.isInstance(value)) found.add(value);
                                } catch (ReflectiveOperationException | LinkageError ignored) { }
                            }
                        }
                } catch (IOException | RuntimeException ignored) { }
            // May be empty; an empty set means no animation ever matches this skill in sample.
            return found;
        }

        void collect(Object value, Set<Object> found, Set<Object> seen, int depth) {
            // Limits the walk to depth 5 and 512 distinct objects. Identity de-duplication stops
            // cycles.
            if (value == null || depth > 5 || seen.size() >= 512 || !seen.add(value)) return;
            // Accessors are collected but not traversed into.
            if (accessor.isInstance(value)) { found.add(value); return; }
            // Maps contribute their values, while iterables and arrays contribute their elements.
            // Other objects have their non-static, non-primitive declared fields read reflectively
            // up the class chain. The walk stops at Object and at java. and net.minecraft.
            // classes, and skips fields it cannot access or read.
            if (value instanceof Map<?, ?> map) for (Object child : map.values()) collect(child, found, seen, depth + 1);
            else if (value instanceof Iterable<?> list) for (Object child : list) collect(child, found, seen, depth + 1);
            else if (value instanceof Object[] array) for (Object child : array) collect(child, found, seen, depth + 1);
            else for (Class<?> type = value.getClass(); type != Object.class && type != null && !type.getName().startsWith("java.") && !type.getName().startsWith("net.minecraft."); type = type.getSuperclass())
                for (var field : type.getDeclaredFields())
                    if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive())
                        try { if (field.trySetAccessible()) collect(field.get(value), found, seen, depth + 1); }
                        catch (IllegalAccessException | RuntimeException ignored) { }
        }
    }

    private SkillPresentation() { }
}
