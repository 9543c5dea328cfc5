package com.example.examplemod;

import net.minecraft.world.phys.Vec3;

/** Focused camera extension implemented by {@link net.minecraft.client.Camera}. */
public interface CameraAccess {
    /**
     * Sets yaw, pitch and roll together; a null position leaves the position unchanged so the
     * rotation can be read back first.
     */
    void examplemod$apply(float yRot, float xRot, float zRot, Vec3 position);

    void examplemod$position(Vec3 position);
}
