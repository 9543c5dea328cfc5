/*
 * Overrides the hidden flag that Epic Fight mesh parts compute. LocalBodyParts can force a part
 * visible, and failing that, HeadGeometry can force it hidden.
 */
package com.example.examplemod.mixin;

import com.example.examplemod.HeadGeometry;
import com.example.examplemod.LocalBodyParts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.model.MeshPart", remap = false)
public abstract class EpicFightHeadPartsMixin {
    @Inject(method = "isHidden()Z", at = @At("RETURN"), cancellable = true, remap = false)
    private void examplemod$headAttachment(CallbackInfoReturnable<Boolean> callback) {
        // Visibility is checked first, so a part both classes claim is shown. When neither claims
        // it, the original result stands.
        if (LocalBodyParts.visible(this)) callback.setReturnValue(false);
        else if (HeadGeometry.hide(this)) {
            callback.setReturnValue(true);
        }
    }
}
