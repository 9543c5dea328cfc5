// Stand-in for Epic Fight's yesman.epicfight.api.neoevent.playerpatch.SkillCastEvent: the outcome of a client skill cast request (legacy generation).
package yesman.epicfight.api.neoevent.playerpatch;

import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.skill.SkillContainer;

public class SkillCastEvent {
    private final LocalPlayerPatch playerPatch;
    private final SkillContainer skillContainer;
    private final boolean executable;

    public SkillCastEvent(LocalPlayerPatch playerPatch, SkillContainer skillContainer, boolean executable) {
        this.playerPatch = playerPatch; this.skillContainer = skillContainer; this.executable = executable;
    }

    public boolean isExecutable() { return executable; }
    /**
     * Always false in this stub, which cannot cancel a cast, unlike Epic Fight's cancellable cast
     * event.
     */
    public boolean isCanceled() { return false; }
    public LocalPlayerPatch getPlayerPatch() { return playerPatch; }
    public SkillContainer getSkillContainer() { return skillContainer; }
}
