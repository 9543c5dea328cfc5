// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch: a player's patch, with battle mode and skills.
package yesman.epicfight.world.capabilities.entitypatch.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class PlayerPatch extends LivingEntityPatch {
    private boolean battleMode;
    protected boolean modelYRotForced;
    private float forcedYRot;
    /** The skill held (e.g. a guard kept up), or null. */
    public Skill holdingSkill;
    /** What the patch was told about its model yaw and lock-on, in order (for a run to print). */
    public final List<String> told = new ArrayList<>();

    public PlayerPatch(Player original) { super(original); }

    public boolean isEpicFightMode() { return battleMode; }
    /** Battle (Epic Fight) mode on or off. */
    public void setBattleMode(boolean battleMode) { this.battleMode = battleMode; }

    /** Forces the model yaw (degrees) until disableModelYRot. */
    public void setModelYRot(float yaw, boolean sendPacket) {
        // sendPacket is ignored; Epic Fight sends the yaw to the other side when it is true.
        forcedYRot = yaw; modelYRotForced = true;
        told.add(String.format(Locale.ROOT, "setModelYRot(%.2f)", yaw));
    }
    public void disableModelYRot(boolean sendPacket) { modelYRotForced = false; told.add("disableModelYRot(" + sendPacket + ")"); }

    /** Forced yaw, else during an action the facing it started with, else in battle mode the view's, else the body's. */
    @Override protected float modelYRot() {
        return modelYRotForced ? forcedYRot : getEntityState().inaction() ? yRot : battleMode ? original.getYRot() : original.yBodyRot;
    }

    public Skill getHoldingSkill() { return holdingSkill; }
}
