// Stand-in for Epic Fight's yesman.epicfight.api.client.camera.EpicFightCameraAPI: lock-on, mouse turns and the view's return after actions.
package yesman.epicfight.api.client.camera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

@EventBusSubscriber(modid = "epicfight")
public class EpicFightCameraAPI {
    private static final EpicFightCameraAPI INSTANCE = new EpicFightCameraAPI();
    /** Ticks left of the view's return; -1 when none is pending. */
    private int fpvLerpTick = -1;
    private float fpvPitch, fpvYaw;

    public static EpicFightCameraAPI getInstance() { return INSTANCE; }

    private static AbstractClientPlayerPatch localPatch() {
        return EpicFightCapabilities.getEntityPatch(Minecraft.getInstance().player, AbstractClientPlayerPatch.class);
    }

    public boolean isLockingOnTarget() {
        AbstractClientPlayerPatch patch = localPatch();
        return patch != null && patch.lockOn;
    }

    public void setLockOn(boolean lockOn) {
        AbstractClientPlayerPatch patch = localPatch();
        if (patch != null) { patch.lockOn = lockOn; patch.told.add("setLockOn(" + lockOn + ")"); }
    }

    /** Schedules the first-person view to turn to pitch/yaw over the ticks. */
    public void fixFpvRotation(float pitch, float yaw, int duration) {
        fpvPitch = pitch;
        fpvYaw = yaw;
        fpvLerpTick = duration;
    }

    /** A mouse turn (raw deltas, as Entity.turn takes them); true when handled here: while locked on, the view stays on the target. */
    public boolean turnCamera(double yaw, double pitch) { return isLockingOnTarget(); }

    /** Per client tick: moves the view one step of a pending return. */
    public void postClientTick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (fpvLerpTick <= 0 || player == null) return;
        float step = 1F / fpvLerpTick;
        player.setXRot(player.getXRot() + (fpvPitch - player.getXRot()) * step);
        player.setYRot(Mth.rotLerp(step, player.getYRot(), fpvYaw));
        if (--fpvLerpTick == 0) fpvLerpTick = -1;
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) { INSTANCE.postClientTick(); }
}
