/*
 * Cancels Epic Fight's poseTick on a client player patch whenever HeadSamplingScope.sampling
 * reports that patch, so that tick leaves the pose untouched.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.HeadSamplingScope;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch",
        remap = false)
public abstract class EpicFightHeadLookMixin {
    @Inject(method = "poseTick(Lyesman/epicfight/api/animation/types/DynamicAnimation;"
                    + "Lyesman/epicfight/api/animation/Pose;FF)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void examplemod$sampleAnimationWithoutDoubleLook(
            @Coerce Object animation, @Coerce Object pose, float elapsed, float partial,
            CallbackInfo callback) {
        if (HeadSamplingScope.sampling(this)) callback.cancel();
    }
}
