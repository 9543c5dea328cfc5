// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: what caused a hit, and who.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;

    public DamageSource(String msgId, Entity causingEntity) { this.msgId = msgId; this.entity = causingEntity; }

    public String getMsgId() { return msgId; }

    /** The causing entity, or null. */
    public Entity getEntity() { return entity; }
}
