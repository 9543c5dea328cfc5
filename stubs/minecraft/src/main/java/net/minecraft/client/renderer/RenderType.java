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

public class RenderType extends RenderStateShard {
    /** Every draw since start (or since the caller cleared it), oldest first. */
    public static final List<Drawn> DRAWN = new ArrayList<>();
    private static final Map<ResourceLocation, RenderType> TRANSLUCENT = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize; this.sortOnUpload = sortOnUpload;
    }

    /** Translucent entity geometry (blended, depth written) for one texture. */
    public static RenderType entityTranslucent(ResourceLocation texture) {
        return TRANSLUCENT.computeIfAbsent(texture, t -> new RenderType("entity_translucent", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, true, () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                }, RenderSystem::disableBlend));
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean sortOnUpload() { return sortOnUpload; }

    /** Sets up this type's state, records the mesh with the shader colour alpha in force, then clears the state. */
    public void draw(MeshData mesh) {
        setupRenderState();
        try {
            DRAWN.add(new Drawn(name, format.toString(), mesh.vertexCount(), RenderSystem.getShaderColor()[3],
                    mesh.maxAlpha() < 0 ? 1F : mesh.maxAlpha() / 255F));
        } finally {
            clearRenderState();
        }
    }

    public record Drawn(String type, String format, int vertices, float shaderAlpha, float vertexAlpha) {}
}
