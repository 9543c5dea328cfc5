// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: sets up the camera and projection of a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private static ShaderInstance rendertypeEntityTranslucentShader;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /** The entity shader, built on first use (the stand-in loads core shaders lazily, with the GL context current). */
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        if (rendertypeEntityTranslucentShader == null) rendertypeEntityTranslucentShader = new ShaderInstance("rendertype_entity_translucent");
        return rendertypeEntityTranslucentShader;
    }

    public Camera getMainCamera() { return mainCamera; }

    /** Camera setup (it posts ComputeCameraAngles), projection (70 degrees, near 0.05, view bob), then the view rotation pushed as the
     *  model-view matrix and RenderLevelStageEvent AFTER_ENTITIES posted with a camera-relative, world-axis pose stack. */
    public void renderLevel(float partialTick) {
        CameraType view = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, minecraft.player, !view.isFirstPerson(), view == CameraType.THIRD_PERSON_FRONT, partialTick);
        PoseStack projection = new PoseStack();
        // The field-of-view option is not read here, unlike the game.
        projection.mulPose(getProjectionMatrix(70));
        if (minecraft.options.bobView().get()) bobView(projection, partialTick);
        resetProjectionMatrix(projection.last().pose());
        Matrix4f viewRotation = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.mul(viewRotation);
        RenderSystem.applyModelViewMatrix();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                new PoseStack(), viewRotation, RenderSystem.getProjectionMatrix(), runsNormally -> partialTick, mainCamera));
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    public Matrix4f getProjectionMatrix(double fov) {
        // Aspect and far plane are fixed here; the game derives them from the window size and
        // render distance.
        return new Matrix4f().perspective((float) Math.toRadians(fov), 854F / 480F, 0.05F, 256F);
    }

    public void resetProjectionMatrix(Matrix4f matrix) { RenderSystem.setProjectionMatrix(matrix, VertexSorting.DISTANCE_TO_ORIGIN); }

    /** Sways the view with the player's horizontal speed. */
    private void bobView(PoseStack stack, float partialTick) {
        if (!(minecraft.player instanceof LocalPlayer player)) return;
        double dx = player.getX() - player.xOld, dz = player.getZ() - player.zOld;
        float speed = (float) Math.min(Math.sqrt(dx * dx + dz * dz), 1) * 0.5F;
        double phase = (player.tickCount + partialTick) * 0.6;
        stack.translate(Math.sin(phase) * speed * 0.5, -Math.abs(Math.cos(phase) * speed), 0);
    }
}
