// Stand-in for Epic Fight's yesman.epicfight.api.animation.AnimationPlayer: the animation a layer plays and how far it has got.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.asset.AssetAccessor;

public class AnimationPlayer {
    private AssetAccessor<? extends DynamicAnimation> animation, realAnimation;
    private float elapsed, prevElapsed;

    /** Starts the animation (a link first, when given one) from time zero. */
    void play(AssetAccessor<? extends DynamicAnimation> animation, AssetAccessor<? extends DynamicAnimation> real) {
        this.animation = animation; this.realAnimation = real;
        elapsed = prevElapsed = 0;
    }

    /** Advances one tick (0.05 s): repeating animations wrap, others stop at their end. */
    void tick() {
        DynamicAnimation current = animation.get();
        prevElapsed = elapsed;
        elapsed += 0.05F;
        if (current.isRepeat()) elapsed %= Math.max(current.getTotalTime(), 0.05F);
        else elapsed = Math.min(elapsed, current.getTotalTime());
    }

    /** What plays now: a link animation while blending into the next one. */
    public AssetAccessor<? extends DynamicAnimation> getAnimation() { return animation; }
    /** The animation being played or blended into, never a link. */
    public AssetAccessor<? extends DynamicAnimation> getRealAnimation() { return realAnimation; }
    public boolean isEnd() { return !animation.get().isRepeat() && elapsed >= animation.get().getTotalTime(); }
    public float getPrevElapsedTime() { return prevElapsed; }
    public float getElapsedTime() { return elapsed; }
    public boolean isReversed() { return false; }
}
