/*
 * Epic Fight's skinned-mesh draw and drawPosed are both wrapped, and on every call through either
 * one HeadGeometry.inspect receives the mesh and its armature first; then the original draw runs
 * with all arguments passed through unchanged. The target is named by string and marked @Pseudo
 * with remapping off, so the descriptors use Epic Fight's own member names. Neither wrapper
 * changes what is drawn.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.HeadGeometry;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Lets HeadGeometry inspect each skinned mesh with its armature before it is drawn. Wrapped rather than injected:
 * only a wrapper may coerce the pose-matrix array to Object[].
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.model.SkinnedMesh", remap = false)
public abstract class EpicFightHeadMeshMixin {
    @WrapMethod(method = "draw(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
            + "Lnet/minecraft/client/renderer/RenderType;Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFI"
            + "Lyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V", remap = false)
    private void examplemod$inspectDraw(PoseStack stack, MultiBufferSource buffers, RenderType type, @Coerce Object function,
            int light, float r, float g, float b, float a, int overlay, @Coerce Object armature, @Coerce Object[] poses,
            Operation<Void> original) {
        // At run time this is the SkinnedMesh being drawn, handed over together with the armature
        // before any vertex is emitted.
        HeadGeometry.inspect(this, armature);
        // Calling original is what still renders the mesh; leaving it out would skip the draw
        // entirely.
        original.call(stack, buffers, type, function, light, r, g, b, a, overlay, armature, poses);
    }

    /**
     * drawPosed writes to a VertexConsumer instead of buffers and a render type, so it gets its
     * own wrapper and meshes drawn this way are inspected too.
     */
    @WrapMethod(method = "drawPosed(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;"
            + "Lyesman/epicfight/api/client/model/Mesh$DrawingFunction;IFFFFI"
            + "Lyesman/epicfight/api/model/Armature;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;)V", remap = false)
    private void examplemod$inspectDrawPosed(PoseStack stack, VertexConsumer builder, @Coerce Object function,
            int light, float r, float g, float b, float a, int overlay, @Coerce Object armature, @Coerce Object[] poses,
            Operation<Void> original) {
        HeadGeometry.inspect(this, armature);
        // Same pass-through as in draw, after inspect has run.
        original.call(stack, builder, function, light, r, g, b, a, overlay, armature, poses);
    }
}
