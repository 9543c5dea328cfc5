// Stand-in for Epic Fight's yesman.epicfight.skill.guard.GuardSkill: a held skill; casting raises the guard, casting again lowers it.
package yesman.epicfight.skill.guard;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class GuardSkill extends Skill {
    public GuardSkill(String id, String displayName, String animation) { super(id, displayName, animation); }

    @Override
    public void cast(PlayerPatch caster) {
        if (caster.holdingSkill == this) {
            caster.holdingSkill = null;
            caster.getAnimator().stopAction();
        } else {
            caster.holdingSkill = this;
            caster.getAnimator().playAnimation(animation, 0.1F);
        }
    }
}
