// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: the vertex formats the stand-in renderers use.
package com.mojang.blaze3d.vertex;

import static com.mojang.blaze3d.vertex.VertexFormatElement.*;

public class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", POSITION, COLOR, UV0, UV1, UV2, NORMAL);
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", POSITION, UV0);
}
