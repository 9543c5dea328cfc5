// Stand-in for Epic Fight's yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch (legacy generation): the local player's patch, with lock-on.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.LocalPlayer;
import yesman.epicfight.api.neoevent.playerpatch.SkillCastEvent;
import yesman.epicfight.client.events.engine.ControlEngine;
import yesman.epicfight.registry.EpicFightRegistries;
import yesman.epicfight.skill.SkillContainer;

public class LocalPlayerPatch extends AbstractClientPlayerPatch {
    private final Skills skills = new Skills();

    public LocalPlayerPatch(LocalPlayer original) { super(original); }

    public Skills getPlayerSkills() { return skills; }

    @Override public SkillCastEvent castSkill(String skillId) {
        for (SkillContainer container : skills.skillContainers) {
            if (container.getSkill().getRegistryName().toString().equals(skillId)) return container.sendCastRequest(this, ControlEngine.getInstance());
        }
        return null;
    }

    public boolean isTargetLockedOn() { return lockOn; }
    public void setLockOn(boolean lockOn) { this.lockOn = lockOn; told.add("setLockOn(" + lockOn + ")"); }

    /** Turns the first-person view to pitch/yaw at once (after an action that turned the model). */
    public void fixFpvRotation(float pitch, float yaw) {
        original.setXRot(pitch);
        original.setYRot(yaw);
        original.xRotO = pitch;
        original.yRotO = yaw;
    }

    @Override protected void fixView(float pitch, float yaw) { fixFpvRotation(pitch, yaw); }

    /** The player's skill slots: one container per registered skill. */
    public static class Skills {
        /**
         * One slot per registered skill; Epic Fight's player has fixed slots filled by learned
         * skills.
         */
        public final SkillContainer[] skillContainers = EpicFightRegistries.SKILL.entrySet().stream()
                .map(entry -> new SkillContainer(entry.getValue())).toArray(SkillContainer[]::new);
    }
}
