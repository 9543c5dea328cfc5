// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent: a point in level rendering where mods draw.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final Camera camera;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projectionMatrix, Camera camera, float partialTick) {
        this.stage = stage; this.poseStack = poseStack; this.projectionMatrix = projectionMatrix;
        this.camera = camera; this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }
    /** Camera-relative: world offsets from the camera position, rotated into view space. */
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public Camera getCamera() { return camera; }
    public float getPartialTick() { return partialTick; }

    public enum Stage { AFTER_ENTITIES }
}
