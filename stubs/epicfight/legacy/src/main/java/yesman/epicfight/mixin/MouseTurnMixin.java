// Stand-in for Epic Fight's mouse hook (legacy generation): while locked on, the view stays on the target.
package yesman.epicfight.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

@Mixin(MouseHandler.class)
public abstract class MouseTurnMixin {
    /** While locked on, the game window's cursor moves are not taken (the handler keeps its last position)... */
    @Inject(method = "onMove(JDD)V", at = @At(value = "FIELD", target = "Lnet/minecraft/client/MouseHandler;ignoreFirstMove:Z", ordinal = 0), cancellable = true)
    private void epicfight$holdCursor(CallbackInfo callback) { if (lockedOn()) callback.cancel(); }

    /** ...and the player is not turned. */
    @Inject(method = "turnPlayer(D)V", at = @At("HEAD"), cancellable = true)
    private void epicfight$holdTurn(CallbackInfo callback) { if (lockedOn()) callback.cancel(); }

    private static boolean lockedOn() {
        LocalPlayerPatch patch = EpicFightCapabilities.getEntityPatch(Minecraft.getInstance().player, LocalPlayerPatch.class);
        return patch != null && patch.isTargetLockedOn();
    }
}
