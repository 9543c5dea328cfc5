/*
 * Intercepts Epic Fight's camera API, a class that may be absent (hence @Pseudo), on behalf of
 * AttackTurningController. While live look is active, the three-argument first-person rotation fix
 * is skipped, and the lerp tick is set to -1 both there and at the head of each postClientTick.
 * Every camera turn is first reported to the controller, which may take it over.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.AttackTurningController;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.camera.EpicFightCameraAPI", remap = false)
public abstract class EpicFightCameraApiMixin {
    @Shadow(remap = false) private int fpvLerpTick;

    @Inject(method = "fixFpvRotation(FFI)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void examplemod$keepLiveLookAfterAction(float pitch, float yaw, int duration, CallbackInfo callback) {
        if (AttackTurningController.liveLookActive()) {
            // The tick is written before cancelling, so skipping the fix does not leave the
            // earlier lerp tick value in place.
            fpvLerpTick = -1;
            callback.cancel();
        }
    }

    @Inject(method = "postClientTick()V", at = @At("HEAD"), remap = false)
    private void examplemod$discardStaleCameraReturn(CallbackInfo callback) {
        if (AttackTurningController.liveLookActive()) fpvLerpTick = -1;
    }

    @Inject(method = "turnCamera(DD)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void examplemod$liveAttackLook(double yaw, double pitch,
                                           CallbackInfoReturnable<Boolean> callback) {
        // beforeMouseTurn runs for every turn, including ones that mouseTurn then declines.
        AttackTurningController.beforeMouseTurn(yaw, pitch);
        // Setting a return value cancels turnCamera and makes it report true; when mouseTurn
        // returns false, Epic Fight's own method runs as usual.
        if (AttackTurningController.mouseTurn(Minecraft.getInstance().player, yaw, pitch)) {
            callback.setReturnValue(true);
        }
    }
}
