/*
 * Routes Epic Fight's applyStun through CombatInterruption at two levels. The whole method is
 * wrapped, so stun receives the patch, the stun type, the time and the original call. Inside the
 * method, the call that plays the synchronized reaction animation goes ahead only when
 * allowReaction returns true.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.combat.CombatInterruption;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(
        targets = "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch",
        remap = false)
public abstract class EpicFightStunMixin {
    @WrapMethod(method = "applyStun(Lyesman/epicfight/world/damagesource/StunType;F)Z")
    private boolean examplemod$stun(
            @Coerce Object type, float time, Operation<Boolean> original) {
        // The boolean that applyStun reports is whatever CombatInterruption.stun returns, whether
        // or not it runs the original.
        return CombatInterruption.stun(this, type, time, () -> original.call(type, time));
    }

    /**
     * The condition wraps only the playAnimationSynchronized call inside applyStun, not the rest
     * of the method.
     */
    @WrapWithCondition(
            method = "applyStun(Lyesman/epicfight/world/damagesource/StunType;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/world/capabilities/entitypatch/"
                            + "LivingEntityPatch;playAnimationSynchronized(Lyesman/"
                            + "epicfight/api/asset/AssetAccessor;F)V"))
    private boolean examplemod$reaction(
            @Coerce Object patch, @Coerce Object animation, float time) {
        // Returning false skips just that animation call; the rest of applyStun still runs.
        return CombatInterruption.allowReaction(patch, animation, time);
    }
}
