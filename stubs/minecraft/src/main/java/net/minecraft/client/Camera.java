// Stand-in for Minecraft's net.minecraft.client.Camera: the view position and rotation for a frame.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot, roll, partialTickTime;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1), up = new Vector3f(0, 1, 0), left = new Vector3f(-1, 0, 0);

    /** Places the camera at the entity's interpolated eye, looking along its yaw and pitch (detached: 4 blocks back), then posts ComputeCameraAngles. */
    public void setup(Level level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.partialTickTime = partialTick;
        setRotation(Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()),
                (float) Mth.lerp(partialTick, entity.xRotO, entity.getXRot()), 0);
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (mirrored) setRotation(yRot + 180, -xRot, 0);
            // Always the full 4 blocks here; Minecraft shortens the pull-back where blocks are in
            // the way.
            setPosition(position.subtract(new Vec3(new Vector3f(forwards).mul(4))));
        }
        // NeoForge posts ComputeCameraAngles from within setup; its angles become the camera's.
        var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, partialTick, yRot, xRot, roll));
        setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
    }

    /** Yaw 0 looks towards +Z, yaw 90 towards -X; positive pitch looks down; the view looks along local -Z. */
    protected void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
        rotation.rotationYXZ((float) Math.toRadians(180 - yRot), (float) Math.toRadians(-xRot),
                (float) Math.toRadians(-roll));
        rotation.transform(0, 0, -1, forwards);
        rotation.transform(0, 1, 0, up);
        rotation.transform(-1, 0, 0, left);
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public float getPartialTickTime() { return partialTickTime; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getRoll() { return roll; }
}
