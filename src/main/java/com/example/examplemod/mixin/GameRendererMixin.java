package com.example.examplemod.mixin;

import com.example.examplemod.CameraController;
import com.example.examplemod.Config;
import com.example.examplemod.FirstPersonState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * Shadowed so the camera of the frame whose projection is being reset can be passed on.
     */
    @Shadow public abstract Camera getMainCamera();

    /** The frame's projection is built here, so the eye is kept clear of blocks by its real near plane. */
    @Inject(method = "resetProjectionMatrix", at = @At("HEAD"))
    private void examplemod$resolveWorld(Matrix4f projection, CallbackInfo ci) {
        // At HEAD, with the matrix about to be installed, so the eye is resolved before vanilla
        // applies the projection.
        CameraController.resolveWorld(getMainCamera(), projection);
    }

    /** The animated head already walks; vanilla bob on top would move the view twice. The normal eye keeps it. */
    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void examplemod$skipBob(PoseStack stack, float partialTick, CallbackInfo ci) {
        // Both must hold. Cancelling at HEAD skips the whole bob transform for this frame.
        if (FirstPersonState.headMotion && Config.DISABLE_EXTRA_BOB.get()) ci.cancel();
    }
}
