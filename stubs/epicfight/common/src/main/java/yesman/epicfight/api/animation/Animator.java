// Stand-in for Epic Fight's yesman.epicfight.api.animation.Animator: plays a patch's animations tick by tick and samples its pose.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.LinkAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public abstract class Animator {
    /** The base animation of each living motion (motions without one use IDLE's). */
    protected static final Map<LivingMotion, AssetAccessor<? extends DynamicAnimation>> LIVING_ANIMATIONS = new HashMap<>();
    static {
        LIVING_ANIMATIONS.put(LivingMotions.IDLE, AnimationManager.byId("epicfight:idle"));
        LIVING_ANIMATIONS.put(LivingMotions.KNEEL, AnimationManager.byId("epicfight:idle"));
        for (LivingMotions motion : new LivingMotions[] {LivingMotions.WALK, LivingMotions.RUN, LivingMotions.SNEAK}) {
            LIVING_ANIMATIONS.put(motion, AnimationManager.byId("epicfight:walk"));
        }
    }

    private final LivingEntityPatch entitypatch;
    private final AnimationPlayer base = new AnimationPlayer();
    /** True while an explicitly played animation (not a living motion's) runs. */
    private boolean action;

    protected Animator(LivingEntityPatch entitypatch) {
        this.entitypatch = entitypatch;
        base.play(motionAnimation(), motionAnimation());
    }

    private AssetAccessor<? extends DynamicAnimation> motionAnimation() {
        return LIVING_ANIMATIONS.getOrDefault(entitypatch.currentLivingMotion, LIVING_ANIMATIONS.get(LivingMotions.IDLE));
    }

    /** The base layer's player (the only layer here), for any argument. */
    public AnimationPlayer getPlayerFor(AssetAccessor<? extends DynamicAnimation> animation) { return base; }

    /** Plays the animation, blending into it for the given seconds (0: at once); it runs until it ends or is replaced. */
    public void playAnimation(AssetAccessor<? extends DynamicAnimation> next, float transitionTime) {
        action = true;
        play(next, transitionTime);
    }

    /** Ends the explicitly played animation, returning to the living motion's. */
    public void stopAction() {
        action = false;
        play(motionAnimation(), 0.1F);
    }

    private void play(AssetAccessor<? extends DynamicAnimation> next, float transitionTime) {
        if (transitionTime <= 0) { base.play(next, next); return; }
        LinkAnimation link = new LinkAnimation(base.getAnimation().get().getRawPose(base.getElapsedTime()), next.get(), transitionTime);
        base.play(() -> link, next);
    }

    protected boolean paused() { return false; }

    /** One tick: advance, finish links and ended actions, follow the living motion between actions. */
    public void tick() {
        if (paused()) return;
        base.tick();
        if (base.isEnd() && base.getAnimation() != base.getRealAnimation()) base.play(base.getRealAnimation(), base.getRealAnimation());
        else if (base.isEnd()) action = false;
        if (!action && base.getRealAnimation() != motionAnimation()) play(motionAnimation(), 0.1F);
    }

    /** The pose between the last two ticks (partialTick 0..1), with the patch's poseTick applied. */
    public Pose getPose(float partialTick) {
        DynamicAnimation animation = base.getAnimation().get();
        float prev = base.getPrevElapsedTime(), now = base.getElapsedTime();
        if (now < prev) now += animation.getTotalTime();
        float time = prev + (now - prev) * partialTick;
        if (animation.isRepeat() && time >= animation.getTotalTime()) time -= animation.getTotalTime();
        return animation.getPoseByTime(entitypatch, time, partialTick);
    }
}
