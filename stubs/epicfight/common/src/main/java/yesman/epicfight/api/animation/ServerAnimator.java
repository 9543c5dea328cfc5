// Stand-in for Epic Fight's yesman.epicfight.api.animation.ServerAnimator: the server-side animator, which can be paused.
package yesman.epicfight.api.animation;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class ServerAnimator extends Animator {
    /** Either flag stops the animator from advancing. */
    public boolean hardPaused, softPaused;

    public ServerAnimator(LivingEntityPatch entitypatch) { super(entitypatch); }

    @Override protected boolean paused() { return hardPaused || softPaused; }
}
