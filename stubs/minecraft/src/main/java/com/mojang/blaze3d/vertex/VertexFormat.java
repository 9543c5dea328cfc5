// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: a named list of vertex attributes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<VertexFormatElement> elements;

    public VertexFormat(String name, VertexFormatElement... elements) { this.name = name; this.elements = List.of(elements); }

    public boolean contains(VertexFormatElement element) { return elements.contains(element); }

    @Override public String toString() { return name; }

    /**
     * Minecraft's Mode also has strip and fan modes.
     */
    public enum Mode { LINES, TRIANGLES, QUADS }
}
