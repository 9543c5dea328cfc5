/*
 * Inspects ASM class trees to decide whether Epic Fight's combat methods have the exact shapes the
 * combat mixins expect. The plugin calls `stun` on the living-entity patch class, then `modern`
 * and `legacy` on the two damage-hook classes.
 */
package com.example.examplemod.compat;

import java.util.Iterator;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Recognizes combat hooks across supported Epic Fight generations. */
public final class CombatHookSignatures {
    public static final String PATCH = "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch";
    public static final String MODERN = "yesman.epicfight.api.event.impl.VanillaEntityEventHooks";
    public static final String LEGACY = "yesman.epicfight.events.EntityEvents";
    public static final String STUN = "(Lyesman/epicfight/world/damagesource/StunType;F)Z";
    public static final String SYNC = "(Lyesman/epicfight/api/asset/AssetAccessor;F)V";
    public static final String DAMAGE = "(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;FLjava/util/function/Consumer;)V";
    public static final String LEGACY_DAMAGE = "(Lnet/neoforged/neoforge/event/entity/living/LivingDamageEvent$Pre;)V";

    /**
     * Returns true only if `applyStun` exists with the expected descriptor and its body calls the
     * synchronized animation method exactly once.
     */
    public static boolean stun(ClassNode patch) {
        if (!EpicFightMixinPlugin.has(patch, "applyStun", STUN)) {
            return false;
        }
        // The `has` check above guarantees a match, so `orElseThrow` is not reached.
        MethodNode method = patch.methods.stream()
                .filter(m -> m.name.equals("applyStun") && m.desc.equals(STUN))
                .findFirst()
                .orElseThrow();
        int calls = 0;
        Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode insn = iterator.next();
            // A match needs the owner in internal form (slashes), the name and the descriptor all
            // to agree.
            if (insn instanceof MethodInsnNode call
                    && call.owner.equals(PATCH.replace('.', '/'))
                    && call.name.equals("playAnimationSynchronized") && call.desc.equals(SYNC)) {
                calls++;
            }
        }
        // Zero calls or two or more calls both fail, since the hook then has a different shape.
        return calls == 1;
    }

    public static boolean modern(ClassNode node) {
        return EpicFightMixinPlugin.has(node, "onCalculateDamagePre", DAMAGE);
    }

    public static boolean legacy(ClassNode node) {
        return EpicFightMixinPlugin.has(node, "epicfight$livingDamagePre", LEGACY_DAMAGE);
    }

    private CombatHookSignatures() {
    }
}
