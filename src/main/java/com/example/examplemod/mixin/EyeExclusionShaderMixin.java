/*
 * Hooks GlStateManager so every fragment shader source passes through EyeExclusion.patch before it
 * is handed to GL. EyeExclusionScope is told which program is bound, and when a program is about
 * to be deleted or relinked.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.EyeExclusion;
import com.example.examplemod.EyeExclusionScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.List;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlStateManager.class)
public abstract class EyeExclusionShaderMixin {
    @WrapMethod(method = "glShaderSource")
    private static void examplemod$fragmentSafety(
            int shader, List<String> source, Operation<Void> original) {
        // The shader type is asked of GL, so the shader object must already exist on the current
        // context. Vertex and other shader types pass through untouched.
        if (GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE) == GL20.GL_FRAGMENT_SHADER)
            source = List.of(EyeExclusion.patch(String.join("", source)));
        original.call(shader, source);
    }

    @Inject(method = "_glUseProgram", at = @At("RETURN"))
    private static void examplemod$programBound(int program, CallbackInfo callback) {
        // At RETURN, the program is already bound when the scope hears of it.
        EyeExclusionScope.bound(program);
    }

    /**
     * Invalidation runs at HEAD, before the delete or link takes place.
     */
    @Inject(method = {"glDeleteProgram", "glLinkProgram"}, at = @At("HEAD"))
    private static void examplemod$programChanged(int program, CallbackInfo callback) {
        EyeExclusionScope.invalidated(program);
    }
}
