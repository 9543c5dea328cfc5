// Stand-in for Epic Fight's yesman.epicfight.skill.SkillContainer (camera-API generation): a skill slot that sends cast requests.
package yesman.epicfight.skill;

import yesman.epicfight.api.event.types.player.SkillCastEvent;
import yesman.epicfight.client.events.engine.ControlEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

public class SkillContainer {
    private final Skill skill;

    public SkillContainer(Skill skill) { this.skill = skill; }

    public Skill getSkill() { return skill; }

    /** Checks the skill can be cast and, if so, casts it; returns the cast event. */
    public SkillCastEvent sendCastRequest(LocalPlayerPatch caster, ControlEngine controlEngine) {
        SkillCastEvent event = new SkillCastEvent(caster, this, skill.canExecute(caster));
        if (event.isExecutable()) skill.cast(caster);
        return event;
    }
}
