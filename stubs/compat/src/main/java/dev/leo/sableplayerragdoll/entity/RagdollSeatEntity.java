// Stand-in for Sable Player Ragdoll's dev.leo.sableplayerragdoll.entity.RagdollSeatEntity: the seat a ragdolled player rides.
package dev.leo.sableplayerragdoll.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RagdollSeatEntity extends Entity {
    public static final EntityType<RagdollSeatEntity> TYPE = EntityType.register("sable_player_ragdoll:ragdoll_seat");

    public RagdollSeatEntity(Level level) { super(TYPE, level); }
}
