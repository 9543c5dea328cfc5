// Stand-in for Epic Fight's mouse hook (camera-API generation): mouse turns go to EpicFightCameraAPI.turnCamera first.
package yesman.epicfight.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import yesman.epicfight.api.client.camera.EpicFightCameraAPI;

@Mixin(MouseHandler.class)
public abstract class MouseTurnMixin {
    /** The player turns only when the camera API did not handle the turn. */
    @WrapWithCondition(method = "turnPlayer(D)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private boolean epicfight$turnCamera(LocalPlayer player, double yaw, double pitch) {
        return !EpicFightCameraAPI.getInstance().turnCamera(yaw, pitch);
    }
}
