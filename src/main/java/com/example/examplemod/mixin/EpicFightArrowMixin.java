package com.example.examplemod.mixin;

import com.example.examplemod.PresentationSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips Epic Fight's stuck-arrow layer in the local first-person body pass unless embedded arrows are shown. */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.patched.layer.PatchedStuckInBodyLayer", remap = false)
public abstract class EpicFightArrowMixin {
    @Inject(method = "renderLayer(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
            + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/layers/StuckInBodyLayer;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I"
            + "[Lyesman/epicfight/api/utils/math/OpenMatrix4f;FFFF)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void examplemod$hideArrows(CallbackInfo callback) {
        // hideArrows is only true inside the local body pass, so other entities keep their arrows.
        if (PresentationSettings.hideArrows()) callback.cancel();
    }
}
