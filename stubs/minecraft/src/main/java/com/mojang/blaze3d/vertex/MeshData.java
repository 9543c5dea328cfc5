// Stand-in for Minecraft's com.mojang.blaze3d.vertex.MeshData: a built batch of vertices ready to draw.
package com.mojang.blaze3d.vertex;

import java.util.List;
import org.joml.Vector3f;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<Vector3f> positions;
    private final int maxAlpha;

    MeshData(VertexFormat format, VertexFormat.Mode mode, List<Vector3f> positions, int maxAlpha) {
        this.format = format; this.mode = mode; this.positions = positions; this.maxAlpha = maxAlpha;
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int vertexCount() { return positions.size(); }
    /** The vertex positions, in the order added. */
    public List<Vector3f> positions() { return positions; }
    /** Highest vertex colour alpha (0..255), or -1 when no colour was set. */
    public int maxAlpha() { return maxAlpha; }

    /**
     * memory is ignored here, while Minecraft builds the sorted index buffer in it.
     */
    public SortState sortQuads(ByteBufferBuilder memory, VertexSorting sorting) {
        Vector3f[] centres = new Vector3f[positions.size() / 4];
        for (int q = 0; q < centres.length; q++) {
            centres[q] = new Vector3f();
            for (int v = 0; v < 4; v++) centres[q].add(positions.get(q * 4 + v));
            centres[q].div(4);
        }
        return new SortState(sorting.sort(centres));
    }

    @Override public void close() {}

    public record SortState(int[] order) {}
}
