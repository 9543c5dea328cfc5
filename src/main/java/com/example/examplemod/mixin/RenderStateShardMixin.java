package com.example.examplemod.mixin;

import com.example.examplemod.BodyRenderScope;

import net.minecraft.client.renderer.RenderStateShard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells an open BodyRenderScope which render states are set up and not yet cleared, so it can clear them if a draw fails. */
@Mixin(RenderStateShard.class)
public abstract class RenderStateShardMixin {
    @Inject(method = "setupRenderState", at = @At("HEAD"))
    private void examplemod$starting(CallbackInfo callback) {
        // At HEAD, so a setup that throws part-way is already recorded and can still be cleared.
        BodyRenderScope.starting((RenderStateShard) (Object) this);
    }

    /** At the end, so a clear that throws part-way stays tracked and is retried when the scope closes. */
    @Inject(method = "clearRenderState", at = @At("RETURN"))
    private void examplemod$cleared(CallbackInfo callback) {
        // The cast goes through Object because the mixin class is not a RenderStateShard at
        // compile time.
        BodyRenderScope.cleared((RenderStateShard) (Object) this);
    }
}
