// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: render state kept here or set straight in OpenGL.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Every call here runs at once on the calling thread, and each GL toggle reaches OpenGL every
 * time, whereas Minecraft's RenderSystem asserts or queues calls made off the render thread and
 * goes through GlStateManager's cached state.
 */
public final class RenderSystem {
    private static ShaderInstance shader;
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static final Matrix4f textureMatrix = new Matrix4f();
    private static final int[] shaderTextures = new int[12];
    private static float shaderLineWidth = 1;
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;

    public static float getShaderLineWidth() { return shaderLineWidth; }
    public static void lineWidth(float width) { shaderLineWidth = width; }
    public static ShaderInstance getShader() { return shader; }
    /**
     * Takes the supplier's shader at once; Minecraft defers this call when it is made off the
     * render thread.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static float[] getShaderColor() { return shaderColor; }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a;
    }

    public static Matrix4f getTextureMatrix() { return textureMatrix; }
    public static void setTextureMatrix(Matrix4f matrix) { textureMatrix.set(matrix); }
    public static int getShaderTexture(int unit) { return unit >= 0 && unit < 12 ? shaderTextures[unit] : 0; }
    public static void setShaderTexture(int unit, int texture) { if (unit >= 0 && unit < 12) shaderTextures[unit] = texture; }
    public static void activeTexture(int texture) { GL13.glActiveTexture(texture); }
    public static void bindTexture(int texture) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); }
    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }
    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }
    public static void defaultBlendFunc() {
        blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
    public static void enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }
    public static void disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
    public static void depthFunc(int func) { GL11.glDepthFunc(func); }
    public static void depthMask(boolean mask) { GL11.glDepthMask(mask); }
    public static void enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }
    public static void disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
    public static void enablePolygonOffset() { GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL); }
    public static void disablePolygonOffset() { GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL); }
    public static void polygonOffset(float factor, float units) { GL11.glPolygonOffset(factor, units); }
    public static void enableColorLogicOp() { GL11.glEnable(GL11.GL_COLOR_LOGIC_OP); }
    public static void disableColorLogicOp() { GL11.glDisable(GL11.GL_COLOR_LOGIC_OP); }
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { GL11.glColorMask(r, g, b, a); }
    public static void viewport(int x, int y, int width, int height) { GL11.glViewport(x, y, width, height); }
    public static void glBindVertexArray(int array) { GL30.glBindVertexArray(array); }
    public static void glBindBuffer(int target, int buffer) { GL15.glBindBuffer(target, buffer); }
    public static VertexSorting getVertexSorting() { return vertexSorting; }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix.set(matrix);
        vertexSorting = sorting;
    }

    /** The view transform the game pushes before drawing the level; applyModelViewMatrix hands it to the draws. */
    public static Matrix4fStack getModelViewStack() { return modelViewStack; }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    /**
     * Copies the stack right away, with none of the render-thread queueing Minecraft does here.
     */
    public static void applyModelViewMatrix() { modelViewMatrix.set(modelViewStack); }

    private RenderSystem() {}
}
