/*
 * Lets a short hit on the server skip its hit reaction while the entity is inside a committed
 * attack. damage() records the current source and amount in a thread-local. stun(), nested inside
 * it, calls prepare(), which samples the attack through the bridge, asks InterruptionPolicy, and
 * stores an Attempt. allowReaction() finds that Attempt only while stun()'s operation is running;
 * it rechecks live state and marks the attempt suppressed, which turns stun()'s result false.
 * Pressure per entity lives in a weak map that is emptied on death, level leave, server stop,
 * setting changes, reflection failure and a periodic sweep.
 */
package com.example.examplemod.combat;

import com.example.examplemod.ExampleMod;

import java.util.WeakHashMap;
import java.util.function.DoubleSupplier;

import net.neoforged.bus.api.SubscribeEvent;

/** Decides on the server whether an Epic Fight stun may replace a committed attack. */
@net.neoforged.fml.common.EventBusSubscriber(modid = "examplemod")
public final class CombatInterruption {
    /**
     * The amount is a supplier, so it is evaluated only in prepare() after the cheaper checks
     * pass.
     */
    private record Damage(net.minecraft.world.damagesource.DamageSource source, DoubleSupplier amount) {}
    /**
     * Thread-locals keep each thread's damage and stun context separate.
     */
    private static final ThreadLocal<Damage> DAMAGE = new ThreadLocal<>();
    private static final ThreadLocal<Attempt> ATTEMPT = new ThreadLocal<>();
    /**
     * Weak keys let an entity that is no longer referenced elsewhere drop out of the map without
     * explicit removal.
     */
    private static final WeakHashMap<net.minecraft.world.entity.LivingEntity, InterruptionPolicy.Pressure> PRESSURE =
            new WeakHashMap<>();
    /**
     * The bridge is built on first use and then reused. Once failed is set, prepare() stops
     * protecting attacks for the rest of the run.
     */
    private static EpicFightCombatBridge bridge;
    private static boolean failed;
    /**
     * Counts server ticks so the pressure sweep runs once every 20 ticks.
     */
    private static int cleanupTicks;

    /**
     * Snapshot from prepare(). allowReaction() suppresses only if the live patch, animation and
     * reaction are still the same objects.
     */
    private static final class Attempt {
        final Object patch, animation, reaction;
        final net.minecraft.world.entity.LivingEntity entity;
        final float stunTime;
        boolean suppressed;
        Attempt(Object patch, Object animation, Object reaction,
                net.minecraft.world.entity.LivingEntity entity, float stunTime) {
            this.patch = patch;
            this.animation = animation;
            this.reaction = reaction;
            this.entity = entity;
            this.stunTime = stunTime;
        }
    }

    public static void damage(net.minecraft.world.damagesource.DamageSource source,
            DoubleSupplier amount, Runnable operation) {
        // Saving and restoring the outer value keeps nested damage calls intact, and removes the
        // entry once the outermost call ends.
        Damage previous = DAMAGE.get();
        DAMAGE.set(new Damage(source, amount));
        try {
            operation.run();
        } finally {
            if (previous == null) DAMAGE.remove(); else DAMAGE.set(previous);
        }
    }

    /**
     * Runs the wrapped stun operation; returns false when its reaction was suppressed for a
     * committed attack.
     */
    public static boolean stun(Object patch, Object stun, float stunTime, java.util.function.BooleanSupplier operation) {
        Attempt previous = ATTEMPT.get();
        Attempt attempt = prepare(patch, stun, stunTime);
        ATTEMPT.set(attempt);
        try {
            boolean result = operation.getAsBoolean();
            // A true result turns false only when allowReaction() suppressed this attempt. With no
            // attempt, the result passes through unchanged.
            return result && (attempt == null || !attempt.suppressed);
        } finally {
            if (previous == null) ATTEMPT.remove(); else ATTEMPT.set(previous);
        }
    }

    /**
     * Returns null, meaning no protection, when there is no enclosing damage() call, the bridge
     * has failed, the stun time is not finite, or the mode is not SMART.
     */
    private static Attempt prepare(Object patch, Object stun, float stunTime) {
        Damage damage = DAMAGE.get();
        if (damage == null || failed || !Float.isFinite(stunTime)
                || CombatConfig.mode() != InterruptionPolicy.Mode.SMART) return null;
        try {
            // Using the patch's own loader makes the Epic Fight classes resolve from the same
            // loader as the live objects.
            if (bridge == null) bridge = new EpicFightCombatBridge(patch.getClass().getClassLoader());
            if (!bridge.supports(patch, damage.source)) return null;
            net.minecraft.world.entity.LivingEntity entity = bridge.entity(patch);
            if (entity.level().isClientSide()) return null;
            // Dead, removed, sleeping or ragdoll-owned entities lose any stored pressure and get
            // no protection.
            if (!entity.isAlive() || entity.isRemoved() || entity.isSleeping()
                    || com.example.examplemod.compat.RagdollCompatibility.ownsPlayer(entity)) {
                PRESSURE.remove(entity);
                return null;
            }
            // Written as a negated comparison so that NaN is rejected along with zero and negative
            // amounts.
            if (!(damage.amount.getAsDouble() > 0.0)) return null;
            // Only ordinary SHORT hits against a committed attack are preserved.
            EpicFightCombatBridge.Sample sample = bridge.sample(patch);
            InterruptionPolicy.Pressure pressure =
                    PRESSURE.computeIfAbsent(entity, ignored -> new InterruptionPolicy.Pressure());
            // server and alive are passed as true and ragdoll as false because those cases
            // returned above. The stun's enum name is the resolved stun, which is compared against
            // the source's stun.
            boolean preserve = InterruptionPolicy.preserve(CombatConfig.mode(), true, true, false,
                    sample.attack(), bridge.stun(damage.source), ((Enum<?>) stun).name(), bridge.impact(damage.source),
                    bridge.armor(patch), entity.level().getGameTime(), pressure);
            // at() also advances the decay tick. Fully decayed entries are dropped so the map
            // holds only live pressure.
            if (pressure.at(entity.level().getGameTime()) == 0.0) PRESSURE.remove(entity);
            // A reaction is looked up only when preserving. A null reaction leaves nothing to
            // protect.
            Object reaction = preserve ? bridge.reaction(patch, stun) : null;
            return reaction == null ? null : new Attempt(patch, sample.animation(), reaction,
                    entity, stunTime);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            unavailable(error);
            return null;
        }
    }

    /** True when the resolved stun is below a stagger and not longer than requested. */
    public static boolean ordinaryDuration(float requested, float resolved) {
        return Float.isFinite(resolved) && resolved < InterruptionPolicy.STAGGER
                && resolved <= requested + 1.0E-5F;
    }

    /** Returns false to suppress the reaction prepared for the current stun attempt. */
    public static boolean allowReaction(Object patch, Object reaction, float stunTime) {
        Attempt attempt = ATTEMPT.get();
        // Calls outside stun(), or calls for a different patch, are always allowed.
        if (attempt == null || attempt.patch != patch) return true;
        try {
            EpicFightCombatBridge.Sample current = bridge.sample(patch);
            // Any mismatch with the snapshot, or an attack that is no longer committed, means this
            // is not the strike that was preserved, so the reaction proceeds and pressure is
            // dropped.
            if (CombatConfig.mode() != InterruptionPolicy.Mode.SMART || reaction != attempt.reaction
                    || !ordinaryDuration(attempt.stunTime, stunTime)
                    || current.animation() != attempt.animation || !current.attack().committed()
                    || !attempt.entity.isAlive() || attempt.entity.isRemoved()
                    || attempt.entity.isSleeping()
                    || com.example.examplemod.compat.RagdollCompatibility.ownsPlayer(attempt.entity)) {
                PRESSURE.remove(attempt.entity);
                return true; // live server setting changed or the authoritative timeline advanced
            }
            attempt.suppressed = true; // suppresses only this stun attempt
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // A failure here disables the feature and lets the reaction through.
            unavailable(error);
            return true;
        }
    }

    /**
     * Only the first failure is logged. After that, prepare() returns null early, so Epic Fight's
     * own behavior applies.
     */
    private static void unavailable(Throwable error) {
        if (!failed) ExampleMod.LOGGER.error(
                "Smart attack interruption unavailable for this Epic Fight implementation;"
                        + " retaining original server combat behavior", error);
        failed = true;
        PRESSURE.clear();
    }

    /**
     * Called after the mode changes, so no pressure carries over between settings.
     */
    public static void resetPressure() {
        PRESSURE.clear();
    }

    @SubscribeEvent
    public static void death(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // Only server-side entities gain pressure, so client-side events are skipped.
        if (!event.getEntity().level().isClientSide()) PRESSURE.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void leave(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) PRESSURE.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // The thread-locals are cleared only on the thread that handles this event.
        PRESSURE.clear();
        DAMAGE.remove();
        ATTEMPT.remove();
    }

    @SubscribeEvent
    public static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // The sweep runs once every 20 server ticks.
        if (++cleanupTicks % 20 != 0) return;
        // A mode other than SMART empties the whole map. at() advances each entry's decay before
        // testing it for zero.
        PRESSURE.entrySet().removeIf(entry -> CombatConfig.mode() != InterruptionPolicy.Mode.SMART
                || !entry.getKey().isAlive() || entry.getKey().isRemoved()
                || entry.getValue().at(entry.getKey().level().getGameTime()) == 0.0);
    }

    private CombatInterruption() {}
}
