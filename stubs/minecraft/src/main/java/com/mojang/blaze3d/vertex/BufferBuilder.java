// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: collects vertex positions and colour alphas into a mesh.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder memory;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vector3f> positions = new ArrayList<>();
    private int maxAlpha = -1;

    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
        this.memory = memory; this.mode = mode; this.format = format;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        if (memory.closed) throw new IllegalStateException("Vertex memory closed");
        positions.add(new Vector3f(x, y, z));
        memory.used += 32;
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) { maxAlpha = Math.max(maxAlpha, a); return this; }
    /**
     * These UV and normal setters ignore their arguments in this stub; Minecraft's BufferBuilder
     * writes them into the vertex data.
     */
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** Null when no vertex was added. */
    public MeshData build() {
        return positions.isEmpty() ? null : new MeshData(format, mode, List.copyOf(positions), maxAlpha);
    }
}
