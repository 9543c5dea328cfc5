/*
 * Calls AttackTurningController.synchronizeFacing with the local player at the start of each
 * sendPosition, so whatever it sets is in place before the movement packets are built.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.AttackTurningController;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerTurningMixin {
    @Inject(method = "sendPosition", at = @At("HEAD"))
    private void examplemod$syncCombatFacing(CallbackInfo callback) {
        AttackTurningController.synchronizeFacing((LocalPlayer)(Object)this);
    }
}
