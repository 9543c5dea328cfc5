/*
 * Hooks the vanilla camera so that CameraController is told when setup begins, and gets the camera
 * itself when setup ends. It also opens the camera's protected position and rotation setters to
 * other code through the CameraAccess methods.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.CameraAccess;
import com.example.examplemod.CameraController;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin implements CameraAccess {
    @Shadow protected abstract void setPosition(Vec3 position);

    @Shadow protected abstract void setRotation(float y, float x, float z);

    @Inject(method = "setup", at = @At("HEAD"))
    private void examplemod$beginSetup(CallbackInfo ci) { CameraController.beginSetup(); }

    @Inject(method = "setup", at = @At("TAIL"))
    private void examplemod$finishSetup(CallbackInfo ci) { CameraController.finishSetup((Camera) (Object) this); }

    @Override
    public void examplemod$position(Vec3 position) {
        setPosition(position);
    }

    @Override
    public void examplemod$apply(float yaw, float pitch, float roll, Vec3 position) {
        setRotation(yaw, pitch, roll);
        // A null position leaves the camera where setup put it, so only the rotation changes.
        if (position != null) setPosition(position);
    }
}
