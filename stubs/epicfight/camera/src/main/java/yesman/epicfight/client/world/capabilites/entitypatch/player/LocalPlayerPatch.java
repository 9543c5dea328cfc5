// Stand-in for Epic Fight's yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch (camera-API generation): the local player's patch.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.LocalPlayer;
import yesman.epicfight.api.client.camera.EpicFightCameraAPI;
import yesman.epicfight.api.event.types.player.SkillCastEvent;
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

    /** In this generation the camera API returns the view, over a few ticks. */
    @Override protected void fixView(float pitch, float yaw) { EpicFightCameraAPI.getInstance().fixFpvRotation(pitch, yaw, 4); }

    /** The player's skill slots: one container per registered skill. */
    public static class Skills {
        public final SkillContainer[] skillContainers = EpicFightRegistries.SKILL.entrySet().stream()
                .map(entry -> new SkillContainer(entry.getValue())).toArray(SkillContainer[]::new);
    }
}
