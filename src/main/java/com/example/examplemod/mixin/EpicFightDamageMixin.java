/*
 * Wraps Epic Fight's pre-damage calculation hook, so CombatInterruption.damage receives the damage
 * source, the incoming amount and the original hook as a callback to run.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.combat.CombatInterruption;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
        targets = "yesman.epicfight.api.event.impl.VanillaEntityEventHooks",
        remap = false)
public abstract class EpicFightDamageMixin {
    @WrapMethod(
            method = "onCalculateDamagePre(Lnet/minecraft/world/entity/LivingEntity;"
                    + "Lnet/minecraft/world/damagesource/DamageSource;FLjava/util/function/Consumer;)V")
    private static void examplemod$damage(
            LivingEntity entity, DamageSource source, float amount, Consumer<Float> modified,
            Operation<Void> original) {
        // The amount supplier always yields the value the hook was called with. The original call
        // keeps all four arguments, including the consumer used to change damage.
        CombatInterruption.damage(source, () -> amount, () -> original.call(entity, source, amount,
                modified));
    }
}
