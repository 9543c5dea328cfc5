// Stand-in for Epic Fight's yesman.epicfight.world.damagesource.EpicFightDamageSource: a damage source with an impact and a stun type.
package yesman.epicfight.world.damagesource;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class EpicFightDamageSource extends DamageSource {
    private final StunType stunType;
    private final float impact;

    public EpicFightDamageSource(String msgId, Entity attacker, StunType stunType, float impact) {
        super(msgId, attacker);
        this.stunType = stunType;
        this.impact = impact;
    }

    public float calculateImpact() { return impact; }
    public StunType getStunType() { return stunType; }
}
