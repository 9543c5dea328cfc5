/*
 * Brackets SkillContainer.sendCastRequest, in the signature whose SkillCastEvent lives under
 * api/neoevent. SkillPresentation.beforeCast runs on entry, and observeCast receives the returned
 * event. EpicFightSkillCastMixin covers the signature that returns the api/event/types
 * SkillCastEvent.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.SkillPresentation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "yesman.epicfight.skill.SkillContainer", remap = false)
public abstract class EpicFightLegacySkillCastMixin {
    @Inject(method =
            "sendCastRequest(Lyesman/epicfight/client/world/capabilites/entitypatch/"
                    + "player/LocalPlayerPatch;Lyesman/epicfight/client/events/"
                    + "engine/ControlEngine;)Lyesman/epicfight/api/neoevent/"
                    + "playerpatch/SkillCastEvent;",
            at = @At("HEAD"), remap = false)
    private void examplemod$beforeSkill(CallbackInfoReturnable<Object> callback) {
        // At HEAD, beforeCast runs before any of the method's code, even when the request ends
        // early.
        SkillPresentation.beforeCast();
    }

    @Inject(method =
            "sendCastRequest(Lyesman/epicfight/client/world/capabilites/entitypatch/"
                    + "player/LocalPlayerPatch;Lyesman/epicfight/client/events/"
                    + "engine/ControlEngine;)Lyesman/epicfight/api/neoevent/"
                    + "playerpatch/SkillCastEvent;",
            at = @At("RETURN"), remap = false)
    private void examplemod$observeSkill(CallbackInfoReturnable<Object> callback) {
        // The return value stays typed as Object, so no Epic Fight class is named here. This runs
        // at each normal return, not when the method throws.
        SkillPresentation.observeCast(callback.getReturnValue());
    }
}
