// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: how a batch of vertices is drawn; draws are recorded, not rasterised.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

public class RenderType extends RenderStateShard {
    /** Every draw since start (or since the caller cleared it), oldest first. */
    public static final List<Drawn> DRAWN = new ArrayList<>();
    /** Stand-in for a failing driver or renderer: the next this many draws throw after setting up their state. */
    public static int failDraws;
    private static final Map<ResourceLocation, RenderType> TRANSLUCENT = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean sortOnUpload;
    private String texture = "-";

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize; this.sortOnUpload = sortOnUpload;
    }

    /** Translucent entity geometry (blended, depth written, the entity shader) for one texture. */
    public static RenderType entityTranslucent(ResourceLocation texture) {
        return TRANSLUCENT.computeIfAbsent(texture, t -> {
            // This sets only shader and blend; the game's type also binds the texture, lightmap
            // and overlay and disables culling.
            RenderType type = new RenderType("entity_translucent", DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS, 1536, true, true, () -> {
                        RenderSystem.setShader(GameRenderer::getRendertypeEntityTranslucentShader);
                        RenderSystem.enableBlend();
                        RenderSystem.defaultBlendFunc();
                    }, RenderSystem::disableBlend);
            type.texture = t.path();
            return type;
        });
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean sortOnUpload() { return sortOnUpload; }

    /** Sets up this type's state, binds its shader, records the mesh with the shader colour alpha in force, then clears the
     *  state. As in the game, a draw that throws leaves the state set up. */
    public void draw(MeshData mesh) {
        setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) shader.apply();
        if (failDraws > 0) {
            failDraws--;
            throw new IllegalStateException("Stand-in draw failure");
        }
        Vector3f centre = new Vector3f();
        mesh.positions().forEach(centre::add);
        DRAWN.add(new Drawn(name, texture, format.toString(), mesh.vertexCount(), RenderSystem.getShaderColor()[3],
                mesh.maxAlpha() < 0 ? 1F : mesh.maxAlpha() / 255F,
                RenderSystem.getModelViewMatrix().transformPosition(centre.div(Math.max(1, mesh.vertexCount())))));
        if (shader != null) shader.clear();
        clearRenderState();
    }

    /** A draw: the texture path ("-" for none), and the mean vertex position in view space (the model-view matrix applied, as the shader does). */
    public record Drawn(String type, String texture, String format, int vertices, float shaderAlpha, float vertexAlpha, Vector3f centre) {}
}
