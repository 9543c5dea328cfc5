// Stand-in for Create's com.simibubi.create.content.contraptions.AbstractContraptionEntity: a turning contraption carrying a seated passenger.
package com.simibubi.create.content.contraptions;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractContraptionEntity extends Entity {
    public static final EntityType<AbstractContraptionEntity> TYPE = EntityType.register("create:contraption");
    /** The seat, in the contraption's own frame (before its yaw), from its position. */
    private static final Vec3 SEAT = new Vec3(0, 0.5, 1);

    public AbstractContraptionEntity(Level level) { super(TYPE, level); }

    /** Where the passenger sits at the partial tick: the interpolated position plus the turned seat. */
    public Vec3 getPassengerPosition(Entity passenger, float partialTicks) {
        return new Vec3(Mth.lerp(partialTicks, xOld, getX()), Mth.lerp(partialTicks, yOld, getY()), Mth.lerp(partialTicks, zOld, getZ()))
                .add(applyRotation(SEAT, partialTicks));
    }

    /** Turns a local vector by the contraption's interpolated yaw (degrees; yaw 0 keeps +Z forward, as for entities). */
    public Vec3 applyRotation(Vec3 local, float partialTicks) {
        double yaw = Math.toRadians(Mth.rotLerp(partialTicks, yRotO, getYRot()));
        return new Vec3(local.x * Math.cos(yaw) - local.z * Math.sin(yaw), local.y, local.x * Math.sin(yaw) + local.z * Math.cos(yaw));
    }
}
