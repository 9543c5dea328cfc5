// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.LinkAnimation: the short blend from one animation's pose into the next.
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.Pose;

public class LinkAnimation extends DynamicAnimation {
    private final Pose from;
    private final DynamicAnimation to;

    public LinkAnimation(Pose from, DynamicAnimation to, float time) {
        super(null, false, time);
        this.from = from; this.to = to;
    }

    @Override public Pose getRawPose(float time) { return Pose.interpolate(from, to.getRawPose(0), Math.min(1, time / totalTime)); }
    @Override public boolean isLinkAnimation() { return true; }
    @Override public EntityState getState(float time) { return to.getState(0); }
}
