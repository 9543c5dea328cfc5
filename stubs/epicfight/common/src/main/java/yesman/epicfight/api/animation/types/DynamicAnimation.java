// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.DynamicAnimation: anything an animator can play over time.
package yesman.epicfight.api.animation.types;

import java.util.Optional;
import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.animation.property.JointMaskEntry;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class DynamicAnimation {
    protected final AnimationClip clip;
    protected final boolean repeat;
    protected final float totalTime;

    protected DynamicAnimation(AnimationClip clip, boolean repeat, float totalTime) {
        this.clip = clip; this.repeat = repeat; this.totalTime = totalTime;
    }

    public boolean isRepeat() { return repeat; }
    public float getTotalTime() { return totalTime; }
    /** The keyframe clip, or null (link animations have none). */
    public AnimationClip getAnimationClip() { return clip; }

    /** The animation's own pose at the time, before the patch adds anything. */
    public Pose getRawPose(float time) { return clip == null ? new Pose() : clip.getPoseInTime(time); }

    /** The pose for the patch: the raw pose, then the patch's poseTick (head look on players). */
    public Pose getPoseByTime(LivingEntityPatch patch, float time, float partialTick) {
        Pose pose = getRawPose(time);
        patch.poseTick(this, pose, time, partialTick);
        return pose;
    }

    public Optional<JointMaskEntry> getJointMaskEntry(LivingEntityPatch patch, boolean useCurrentMotion) { return Optional.empty(); }
    public boolean isMainFrameAnimation() { return false; }
    public boolean isLinkAnimation() { return false; }
    /** The entity state this animation imposes at the elapsed time. */
    public EntityState getState(float time) { return EntityState.DEFAULT; }
}
