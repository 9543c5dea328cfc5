// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent: a point in level rendering where mods draw.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final DeltaTracker partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
                                 DeltaTracker partialTick, Camera camera) {
        this.stage = stage; this.poseStack = poseStack; this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix; this.partialTick = partialTick; this.camera = camera;
    }

    public Stage getStage() { return stage; }
    /** Camera-relative world axes: offsets from the camera position; the view rotation is in the model-view matrix. */
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }

    /**
     * Only one stage exists here, while NeoForge defines many points in level rendering where mods
     * can draw.
     */
    public enum Stage { AFTER_ENTITIES }
}
