/*
 * Brackets SkillContainer.sendCastRequest, in the signature whose SkillCastEvent lives under
 * api/event/types. SkillPresentation.beforeCast is called on entry, and observeCast gets the event
 * the method returns. EpicFightLegacySkillCastMixin does the same for the signature whose event
 * type lives under api/neoevent.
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
public abstract class EpicFightSkillCastMixin {
    @Inject(method =
            "sendCastRequest(Lyesman/epicfight/client/world/capabilites/entitypatch/"
                    + "player/LocalPlayerPatch;Lyesman/epicfight/client/events/"
                    + "engine/ControlEngine;)Lyesman/epicfight/api/event/types/"
                    + "player/SkillCastEvent;",
            at = @At("HEAD"), remap = false)
    private void examplemod$beforeSkill(CallbackInfoReturnable<Object> callback) {
        // At HEAD this happens before any cast logic, so it runs even when the request returns
        // early.
        SkillPresentation.beforeCast();
    }

    @Inject(method =
            "sendCastRequest(Lyesman/epicfight/client/world/capabilites/entitypatch/"
                    + "player/LocalPlayerPatch;Lyesman/epicfight/client/events/"
                    + "engine/ControlEngine;)Lyesman/epicfight/api/event/types/"
                    + "player/SkillCastEvent;",
            at = @At("RETURN"), remap = false)
    private void examplemod$observeSkill(CallbackInfoReturnable<Object> callback) {
        // Called at each normal return with the returned event as a plain Object; a thrown
        // exception skips it.
        SkillPresentation.observeCast(callback.getReturnValue());
    }
}
