/*
 * Resolves Epic Fight classes, methods and fields by name through a given loader, then offers
 * small reflective readers for CombatInterruption. The constructor throws if any lookup fails, so
 * a constructed bridge holds every handle. sample() reads the entity's current server animation,
 * its elapsed time, the pause flags and the entity state. For attack animations it also reads the
 * phase boundaries at that time, and it packs everything into an InterruptionPolicy.Attack.
 */
package com.example.examplemod.combat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Resolves Epic Fight by declared contract and methods, never by an obfuscated name. */
public final class EpicFightCombatBridge {
    private final Class<?> patchType, attackType, damageType;
    private final Method original, animator, state, playerFor, getAnimation, get, elapsed,
            ended, link, phaseByTime, hurt, knockdown, level, hitAnimation, impact, stunType,
            armor;
    private final Field hardPaused, softPaused, preDelay, contact, recovery, end;

    public EpicFightCombatBridge(ClassLoader loader) throws ReflectiveOperationException {
        // Passing false loads each class without running its static initializer.
        patchType = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, loader);
        attackType = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation", false, loader);
        damageType = Class.forName("yesman.epicfight.world.damagesource.EpicFightDamageSource", false, loader);
        Class<?> asset = Class.forName("yesman.epicfight.api.asset.AssetAccessor", false, loader);
        Class<?> player = Class.forName("yesman.epicfight.api.animation.AnimationPlayer", false, loader);
        Class<?> server = Class.forName("yesman.epicfight.api.animation.ServerAnimator", false, loader);
        Class<?> dynamic = Class.forName("yesman.epicfight.api.animation.types.DynamicAnimation", false, loader);
        Class<?> entityState = Class.forName("yesman.epicfight.api.animation.types.EntityState", false, loader);
        Class<?> phase = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation$Phase", false, loader);
        Class<?> stun = Class.forName("yesman.epicfight.world.damagesource.StunType", false, loader);
        // getMethod and getField find only public members, including inherited ones.
        original = patchType.getMethod("getOriginal");
        animator = patchType.getMethod("getAnimator");
        state = patchType.getMethod("getEntityState");
        armor = patchType.getMethod("getStunArmor");
        // Takes a StunType constant and returns the hit reaction the patch would play for it.
        hitAnimation = patchType.getMethod("getHitAnimation", stun);
        playerFor = server.getMethod("getPlayerFor", asset);
        // These are instance fields, read on each sample from the animator object.
        hardPaused = server.getField("hardPaused");
        softPaused = server.getField("softPaused");
        getAnimation = player.getMethod("getAnimation");
        get = asset.getMethod("get");
        elapsed = player.getMethod("getElapsedTime");
        ended = player.getMethod("isEnd");
        link = dynamic.getMethod("isLinkAnimation");
        phaseByTime = attackType.getMethod("getPhaseByTime", float.class);
        hurt = entityState.getMethod("hurt");
        knockdown = entityState.getMethod("knockDown");
        level = entityState.getMethod("getLevel");
        preDelay = phase.getField("preDelay");
        contact = phase.getField("contact");
        recovery = phase.getField("recovery");
        end = phase.getField("end");
        impact = damageType.getMethod("calculateImpact");
        stunType = damageType.getMethod("getStunType");
    }

    public boolean supports(Object patch, Object damage) {
        return patchType.isInstance(patch) && damageType.isInstance(damage);
    }

    public net.minecraft.world.entity.LivingEntity entity(Object patch) throws ReflectiveOperationException {
        return (net.minecraft.world.entity.LivingEntity) original.invoke(patch);
    }

    public Object reaction(Object patch, Object stun) throws ReflectiveOperationException {
        return hitAnimation.invoke(patch, stun);
    }

    public double impact(Object damage) throws ReflectiveOperationException {
        // Reading through Number converts any boxed numeric return value to double.
        return ((Number) impact.invoke(damage)).doubleValue();
    }

    public double armor(Object patch) throws ReflectiveOperationException {
        return ((Number) armor.invoke(patch)).doubleValue();
    }

    /**
     * Returns the constant's name, such as SHORT, which InterruptionPolicy compares as a string.
     */
    public String stun(Object damage) throws ReflectiveOperationException {
        return ((Enum<?>) stunType.invoke(damage)).name();
    }

    /**
     * animation is kept so allowReaction() can compare it by identity.
     */
    public record Sample(Object animation, InterruptionPolicy.Attack attack) {}

    public Sample sample(Object patch) throws ReflectiveOperationException {
        Object animatorObj = animator.invoke(patch);
        // The single null is wrapped in an explicit array, because a bare null would be taken as
        // the whole varargs array.
        Object playerObj = playerFor.invoke(animatorObj, new Object[] { null });
        // getAnimation returns an asset accessor, and get() unwraps it to the animation itself.
        Object animation = get.invoke(getAnimation.invoke(playerObj));
        Object stateObj = state.invoke(patch);
        float time = ((Number) elapsed.invoke(playerObj)).floatValue();
        boolean attack = attackType.isInstance(animation);
        // For animations that are not attacks, every phase bound becomes 0.0, which committed()
        // rejects because contact must exceed preDelay.
        Object phase = attack ? phaseByTime.invoke(animation, time) : null;
        return new Sample(animation, new InterruptionPolicy.Attack(attack,
                (Boolean) link.invoke(animation), (Boolean) ended.invoke(playerObj),
                hardPaused.getBoolean(animatorObj) || softPaused.getBoolean(animatorObj),
                (Boolean) hurt.invoke(stateObj), (Boolean) knockdown.invoke(stateObj),
                ((Number) level.invoke(stateObj)).intValue(), time,
                phase == null ? 0.0 : preDelay.getFloat(phase),
                phase == null ? 0.0 : contact.getFloat(phase),
                phase == null ? 0.0 : recovery.getFloat(phase),
                phase == null ? 0.0 : end.getFloat(phase)));
    }
}
