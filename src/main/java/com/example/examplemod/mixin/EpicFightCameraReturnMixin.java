/*
 * Skips the local player patch's two-argument first-person rotation fix while
 * AttackTurningController reports live look active. The three-argument API version is skipped in
 * EpicFightCameraApiMixin.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.AttackTurningController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch",
        remap = false)
public abstract class EpicFightCameraReturnMixin {
    @Inject(method = "fixFpvRotation(FF)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void examplemod$keepLiveLookAfterAction(float pitch, float yaw, CallbackInfo callback) {
        // When live look is off, the original fix runs unchanged.
        if (AttackTurningController.liveLookActive()) callback.cancel();
    }
}
