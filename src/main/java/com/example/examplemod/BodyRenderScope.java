/*
 * Snapshots OpenGL and RenderSystem state when open is called and puts it back on close. The body
 * render in between can change blending, depth, shaders, textures, framebuffers and buffer
 * bindings. Only one scope may be open at a time, held in the static current. Render types
 * reported through starting, and not matched by cleared, are cleared in reverse order before the
 * saved state is restored. close runs its work once, so try-with-resources and an extra manual
 * close do no harm.
 */
package com.example.examplemod;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryStack;

public final class BodyRenderScope implements AutoCloseable {
    /**
     * The open scope, or null when there is none. starting and cleared do nothing while it is
     * null.
     */
    private static BodyRenderScope current;

    private final Runnable restore;
    /**
     * Render types whose setup has run without a matching clear, in the order they started.
     */
    private final List<RenderStateShard> unfinished = new ArrayList<>();
    private boolean closed;

    BodyRenderScope(Runnable restore) {
        // current holds only one scope, so opening a second one before close is rejected.
        if (current != null) throw new IllegalStateException("Nested body render scope");
        this.restore = restore;
        current = this;
    }

    /**
     * The snapshot is read now, so open must come before body rendering changes any state.
     */
    public static BodyRenderScope open() {
        SavedState state = new SavedState();
        return new BodyRenderScope(state::restore);
    }

    public static void starting(RenderStateShard state) {
        // Only RenderType shards are tracked. Other shards are ignored.
        if (current != null && state instanceof RenderType) current.unfinished.add(state);
    }

    public static void cleared(RenderStateShard state) {
        // remove drops only the first equal entry, so a type started twice needs two clears.
        if (current != null) current.unfinished.remove(state);
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            while (!unfinished.isEmpty()) {
                // The most recently started type is cleared first, undoing setup in reverse order.
                RenderStateShard state = unfinished.removeLast();
                // A failure in one clear does not stop the remaining clears or the restore.
                try { state.clearRenderState(); } catch (RuntimeException | LinkageError ignored) { }
            }
        } finally {
            // current is reset even if the restore throws, so a later scope can still open.
            try { restore.run(); } finally { current = null; }
        }
    }

    /**
     * Per-draw-buffer state: blend enable, color write mask, and the indexed blend factors and
     * equations when they can be queried.
     */
    private static final class DrawBufferState {
        final int index;
        final boolean blend;
        final int[] factors;
        final boolean[] mask = new boolean[4];

        DrawBufferState(int index) {
            this.index = index;
            blend = GL30.glIsEnabledi(GL11.GL_BLEND, index);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer buffer = stack.malloc(4);
                GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, index, buffer);
                for (int i = 0; i < 4; i++) mask[i] = buffer.get(i) != 0;
            }
            // Indexed blend queries need OpenGL 4.0 or ARB_draw_buffers_blend. Without either,
            // factors stays null and only the enable flag and the mask are restored.
            boolean capable = GL.getCapabilities().OpenGL40 || GL.getCapabilities().GL_ARB_draw_buffers_blend;
            factors = !capable ? null : new int[]{
                    GL30.glGetIntegeri(GL14.GL_BLEND_SRC_RGB, index),
                    GL30.glGetIntegeri(GL14.GL_BLEND_DST_RGB, index),
                    GL30.glGetIntegeri(GL14.GL_BLEND_SRC_ALPHA, index),
                    GL30.glGetIntegeri(GL14.GL_BLEND_DST_ALPHA, index),
                    GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_RGB, index),
                    GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_ALPHA, index)
            };
        }

        void restore() {
            if (blend) GL30.glEnablei(GL11.GL_BLEND, index); else GL30.glDisablei(GL11.GL_BLEND, index);
            GL30.glColorMaski(index, mask[0], mask[1], mask[2], mask[3]);
            if (factors == null) return;
            // The core 4.0 entry points are used when present, and the ARB extension otherwise.
            if (GL.getCapabilities().OpenGL40) {
                GL40.glBlendFuncSeparatei(index, factors[0], factors[1], factors[2], factors[3]);
                GL40.glBlendEquationSeparatei(index, factors[4], factors[5]);
            } else {
                ARBDrawBuffersBlend.glBlendFuncSeparateiARB(index, factors[0], factors[1], factors[2], factors[3]);
                ARBDrawBuffersBlend.glBlendEquationSeparateiARB(index, factors[4], factors[5]);
            }
        }
    }

    /**
     * All fields are read in declaration order when the object is constructed, so the snapshot
     * reflects state at that moment.
     */
    private static final class SavedState {
        final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
        final boolean logic = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
        final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        final int equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        final int equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int drawTarget = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int readTarget = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final int logicOp = GL11.glGetInteger(GL11.GL_LOGIC_OP_MODE);
        final float offsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
        final float offsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
        final float lineWidth = RenderSystem.getShaderLineWidth();
        final ShaderInstance shader = RenderSystem.getShader();
        /**
         * The color array and the texture matrix are copied, so later changes do not reach the
         * snapshot.
         */
        final float[] color = RenderSystem.getShaderColor().clone();
        final Matrix4f textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
        /**
         * Twelve texture units are saved, both the RenderSystem shader texture and the GL 2D
         * binding for each.
         */
        final int[] textures = new int[12];
        final int[] bindings = new int[12];
        final int[] viewport = new int[4];
        final boolean[] colorMask = new boolean[4];
        final List<DrawBufferState> drawBuffers = new ArrayList<>();

        SavedState() {
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer buffer = stack.malloc(4);
                GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, buffer);
                for (int i = 0; i < 4; i++) colorMask[i] = buffer.get(i) != 0;
            }
            for (int i = 0; i < textures.length; i++) {
                textures[i] = RenderSystem.getShaderTexture(i);
                // Reading each unit's binding means activating that unit, so the original active
                // unit is put back after the loop.
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                bindings[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            }
            RenderSystem.activeTexture(activeTexture);
            int count = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
            // One entry per draw buffer, up to GL_MAX_DRAW_BUFFERS.
            for (int i = 0; i < count; i++) drawBuffers.add(new DrawBufferState(i));
        }

        void restore() {
            ShaderInstance currentShader = RenderSystem.getShader();
            try {
                // The shader in use is cleared before the saved one is reinstated. The finally
                // block still restores everything else if that clear throws.
                if (currentShader != null) currentShader.clear();
            } finally {
                RenderSystem.setShader(() -> shader);
                if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
                RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
                GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
                if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                RenderSystem.depthFunc(depthFunc);
                RenderSystem.depthMask(depthMask);
                if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
                if (polygonOffset) RenderSystem.enablePolygonOffset(); else RenderSystem.disablePolygonOffset();
                RenderSystem.polygonOffset(offsetFactor, offsetUnits);
                if (logic) RenderSystem.enableColorLogicOp(); else RenderSystem.disableColorLogicOp();
                GlStateManager._logicOp(logicOp);
                RenderSystem.lineWidth(lineWidth);
                RenderSystem.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
                // Per-buffer state is applied after the global color mask, so indexed values win
                // where they differ.
                for (DrawBufferState state : drawBuffers) state.restore();
                RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
                RenderSystem.setTextureMatrix(textureMatrix);
                // For each unit the shader slot is set, then the unit is activated and its texture
                // bound. Order matters because bindTexture acts on the active unit.
                for (int i = 0; i < textures.length; i++) {
                    RenderSystem.setShaderTexture(i, textures[i]);
                    RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                    RenderSystem.bindTexture(bindings[i]);
                }
                // The loop leaves the last unit active, so the saved unit is reactivated.
                RenderSystem.activeTexture(activeTexture);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawTarget);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readTarget);
                RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                // BufferUploader's record of what is bound is invalidated before the vertex array
                // and array buffer are rebound directly.
                BufferUploader.invalidate();
                RenderSystem.glBindVertexArray(vao);
                RenderSystem.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
                // The raw program binding is restored last, so it is the program left current
                // after the earlier calls.
                GlStateManager._glUseProgram(program);
            }
        }
    }
}
