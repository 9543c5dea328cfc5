// Stand-in for Epic Fight's yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch: a client player's patch (head look).
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public abstract class AbstractClientPlayerPatch extends PlayerPatch {
    /** Target lock-on, read and set through the generation's lock-on API. */
    public boolean lockOn;

    protected AbstractClientPlayerPatch(Player original) { super(original); }

    /** Head look: turns the Head joint by the view's yaw relative to the model and by its pitch. */
    @Override
    public void poseTick(DynamicAnimation animation, Pose pose, float elapsedTime, float partialTick) {
        float model = getModelYRot(partialTick);
        float yaw = Mth.rotLerp(1F, model, Mth.rotLerp(partialTick, original.yRotO, original.getYRot())) - model;
        float pitch = original.xRotO + (original.getXRot() - original.xRotO) * partialTick;
        JointTransform head = pose.get("Head");
        Quaternionf look = new Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(-pitch), 0);
        pose.getJointTransformData().put("Head", new JointTransform(new Vector3f(head.translation), look.mul(head.rotation)));
    }

    /** After an action that forced the model yaw, returns the first-person view to the model's facing. */
    @Override
    public void tick() {
        boolean acting = getEntityState().inaction();
        super.tick();
        if (acting && !getEntityState().inaction() && modelYRotForced) {
            disableModelYRot(false);
            fixView(original.getXRot(), yRot);
        }
    }

    /** The generation's first-person rotation fix (fixFpvRotation on the patch, or on the camera API). */
    protected abstract void fixView(float pitch, float yaw);

    /** Casts the equipped skill with the id through its container's cast request; returns the cast event, or null. */
    public abstract Object castSkill(String skillId);
}
