/*
 * Feeds LocalPoseSafety from Epic Fight's patched entity renderer. After mulPoseStack returns, the
 * armature and the top matrix of the pose stack are recorded. After setArmaturePose returns, the
 * armature is handed over again. Both hooks run at RETURN, so they see what the original methods
 * leave behind.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.LocalPoseSafety;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer",
        remap = false)
public abstract class EpicFightPoseSafetyMixin {
    @Inject(method = "mulPoseStack(Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lyesman/epicfight/api/model/Armature;"
                    + "Lnet/minecraft/world/entity/LivingEntity;"
                    + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;F)V",
            at = @At("RETURN"), remap = false)
    private void examplemod$captureRenderFrame(
            PoseStack poseStack, @Coerce Object armature, LivingEntity entity,
            @Coerce Object entityPatch, float partialTicks, CallbackInfo callback) {
        // last().pose() is the live matrix of the top stack entry, which already holds
        // mulPoseStack's transform; it is passed on as is, without a copy here.
        LocalPoseSafety.modelFrame(armature, poseStack.last().pose());
    }

    @Inject(method = "setArmaturePose(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "Lyesman/epicfight/api/model/Armature;F)V",
            at = @At("RETURN"), remap = false)
    private void examplemod$protectLocalPose(
            @Coerce Object entityPatch, @Coerce Object armature, float partialTicks,
            CallbackInfo callback) {
        // This runs only after setArmaturePose has written the pose, so LocalPoseSafety works on
        // the finished pose for this frame.
        LocalPoseSafety.afterPose(armature);
    }
}
