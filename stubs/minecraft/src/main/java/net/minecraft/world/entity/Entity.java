// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, look, riding and ticking of a world object.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public int tickCount;
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    private final EntityType<?> type;
    private final Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Entity vehicle;
    /**
     * Nothing here ever sets onGround, sprinting or shiftKeyDown, so they stay true, false and
     * false; Minecraft updates them from movement and input.
     */
    private boolean onGround = true, sprinting, shiftKeyDown, removed;

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public void tick() {
        xOld = x; yOld = y; zOld = z;
        yRotO = yRot; xRotO = xRot;
        tickCount++;
    }

    /** Mouse look: 0.15 degrees per unit, pitch kept within +-90. */
    public void turn(double dYaw, double dPitch) {
        float dy = (float) dYaw * 0.15F, dx = (float) dPitch * 0.15F;
        setXRot(Mth.clamp(xRot + dx, -90, 90));
        setYRot(yRot + dy);
        xRotO = Mth.clamp(xRotO + dx, -90, 90);
        yRotO += dy;
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    /**
     * Every entity type gets player eye heights here, while Minecraft takes eye height from the
     * type's dimensions and pose.
     */
    public float getEyeHeight() { return isCrouching() ? 1.27F : 1.62F; }

    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xOld, x), Mth.lerp(partial, yOld, y) + getEyeHeight(), Mth.lerp(partial, zOld, z));
    }

    public boolean onGround() { return onGround; }
    public boolean isSprinting() { return sprinting; }
    public boolean isCrouching() { return shiftKeyDown; }
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean startRiding(Entity vehicle) { if (vehicle == this) return false; this.vehicle = vehicle; return true; }
    public void stopRiding() { vehicle = null; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean hasPermissions(int level) { return false; }
}
