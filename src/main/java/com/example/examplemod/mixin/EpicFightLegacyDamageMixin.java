/*
 * Wraps Epic Fight's EntityEvents pre-damage handler. CombatInterruption.damage gets the event's
 * source, a damage supplier and the original handler as a callback.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.combat.CombatInterruption;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "yesman.epicfight.events.EntityEvents", remap = false)
public abstract class EpicFightLegacyDamageMixin {
    @WrapMethod(method =
            "epicfight$livingDamagePre(Lnet/neoforged/neoforge/event/entity/living/"
                    + "LivingDamageEvent$Pre;)V")
    private static void examplemod$damage(
            LivingDamageEvent.Pre event, Operation<Void> original) {
        // getNewDamage is a method reference, so the amount is read from the event each time the
        // supplier is called, not fixed when the wrapper starts.
        CombatInterruption.damage(event.getSource(), event::getNewDamage,
                () -> original.call(event));
    }
}
