// Stand-in for Epic Fight's yesman.epicfight.api.client.animation.ClientAnimator: the client-side animator, with the living-motion registry.
package yesman.epicfight.api.client.animation;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class ClientAnimator extends Animator {
    public ClientAnimator(LivingEntityPatch entitypatch) { super(entitypatch); }

    /** The base animation registered for the motion, or null. */
    public AssetAccessor<? extends DynamicAnimation> getLivingMotion(LivingMotion motion) { return LIVING_ANIMATIONS.get(motion); }

    /** The upper-body layer animation for the motion: the stand-in's humanoid registers none. */
    public AssetAccessor<? extends DynamicAnimation> getCompositeLivingMotion(LivingMotion motion) { return null; }

    /** Writes the base pose into result, then each layer's pose (values are Pair(accessor, Pose)) over it, in map order. */
    public void applyBindModifier(Pose basePose, Pose result, Joint root, Map<?, ?> layers, boolean useCurrentMotion) {
        basePose.getJointTransformData().forEach(result.getJointTransformData()::putIfAbsent);
        for (Object layer : layers.values()) result.getJointTransformData().putAll(((Pose) ((Pair<?, ?>) layer).getSecond()).getJointTransformData());
    }
}
