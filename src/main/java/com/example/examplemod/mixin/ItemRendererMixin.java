/*
 * Lowers shields held in third-person hand slots while the first-person body is being drawn and
 * the shield setting is LOWERED. For such a shield, the pose stack is pushed and the top matrix's
 * translation is shifted by an offset built from the main camera's axes. The original render then
 * runs, and the stack is popped in finally, so it stays balanced if rendering throws.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.Config;
import com.example.examplemod.FirstPersonState;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ItemAbilities;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {
    @WrapMethod(
            method = "render(Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemDisplayContext;Z"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;II"
                    + "Lnet/minecraft/client/resources/model/BakedModel;)V")
    private void examplemod$shield(
            ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, int light, int overlay,
            BakedModel model, Operation<Void> original) {
        // Any stack that can perform SHIELD_BLOCK counts as a shield, and only the two
        // third-person hand contexts qualify.
        boolean loweredShield = FirstPersonState.renderingBody
                && Config.SHIELD.get() == Config.ShieldMode.LOWERED
                && stack.canPerformAction(ItemAbilities.SHIELD_BLOCK)
                && (displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
        // Every other render goes straight to the original with untouched arguments.
        if (!loweredShield) {
            original.call(stack, displayContext, leftHand, poseStack, buffers, light,
                    overlay, model);
            return;
        }

        poseStack.pushPose();
        try {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            // The offset is 0.075 along the camera's left vector (negated for the right hand) plus
            // -0.16 along its up vector. With left (1,0,0) and up (0,1,0), a left-hand shield
            // moves by (0.075, -0.16, 0).
            Vector3f drop = new Vector3f(camera.getLeftVector())
                    .mul(leftHand ? 0.075F : -0.075F)
                    .fma(-0.16F, camera.getUpVector());
            Matrix4f pose = poseStack.last().pose();
            // Adding to m30, m31 and m32 changes the translation column directly. The offset
            // therefore lands after the existing rotation and scale, where translate() would first
            // pass it through them.
            pose.m30(pose.m30() + drop.x);
            pose.m31(pose.m31() + drop.y);
            pose.m32(pose.m32() + drop.z);
            original.call(stack, displayContext, leftHand, poseStack, buffers, light,
                    overlay, model);
        } finally {
            // Popping restores the matrix changed above, so the shift does not carry over to later
            // draws.
            poseStack.popPose();
        }
    }
}
