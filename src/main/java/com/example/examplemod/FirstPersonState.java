package com.example.examplemod;

import net.minecraft.client.Minecraft;

/** Client-wide first-person flags shared by the camera, the body renderer and the render hooks. */
public final class FirstPersonState {
    /** F8 flips this for the session only; the saved ENABLED value stays as it is. */
    public static boolean sessionEnabled = true;
    /** CameraController placed the camera this frame (from the animated head or at the normal eye). */
    public static boolean animatedCamera;
    /** Epic Fight head motion drove that camera this frame. */
    public static boolean headMotion;
    /** The Epic Fight animated body was drawn this frame. */
    public static boolean animatedBody;
    /** True only while FirstPersonRenderHandler draws the local body, so render hooks touch only that pass. */
    public static boolean renderingBody;

    /** Callers dereference the player right after this check, hence the null test; third person keeps vanilla. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        // All four must hold. F8 clears sessionEnabled without touching the saved config.
        return Config.ENABLED.get() && sessionEnabled && mc.player != null
                && mc.options.getCameraType().isFirstPerson();
    }

    private FirstPersonState() {}
}
