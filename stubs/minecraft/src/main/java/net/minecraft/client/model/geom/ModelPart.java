// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: one box of a model, in 1/16-block units.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ModelPart {
    public boolean visible = true;
    private final float[] min, max;

    /**
     * A single box with no pivot, rotation or children, and each face maps the whole texture,
     * unlike the game's part.
     */
    public ModelPart(float x, float y, float z, float width, float height, float depth, float grow) {
        min = new float[] {x - grow, y - grow, z - grow};
        max = new float[] {x + width + grow, y + height + grow, z + depth + grow};
    }

    /** What the last render did, for a run to print: whether the part was hidden, and where its box centre went (view space: pose and model-view applied). */
    public boolean lastHidden;
    public final Vector3f lastCentre = new Vector3f();

    /** Emits the six faces of the box as quads (24 vertices) when visible. */
    public void render(PoseStack stack, VertexConsumer out, int light, int overlay, int color) {
        lastHidden = !visible;
        RenderSystem.getModelViewMatrix().mul(stack.last().pose(), new Matrix4f())
                .transformPosition((min[0] + max[0]) / 32, (min[1] + max[1]) / 32, (min[2] + max[2]) / 32, lastCentre);
        if (!visible) return;
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                float[] n = new float[3];
                n[axis] = side == 0 ? -1 : 1;
                int a = (axis + 1) % 3, b = (axis + 2) % 3;
                for (int corner = 0; corner < 4; corner++) {
                    float[] p = new float[3];
                    p[axis] = side == 0 ? min[axis] : max[axis];
                    p[a] = corner == 1 || corner == 2 ? max[a] : min[a];
                    p[b] = corner >= 2 ? max[b] : min[b];
                    out.addVertex(stack.last(), p[0] / 16, p[1] / 16, p[2] / 16)
                            .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24)
                            .setUv(corner == 1 || corner == 2 ? 1 : 0, corner >= 2 ? 1 : 0)
                            .setUv1(overlay & 0xFFFF, overlay >>> 16)
                            .setUv2(light & 0xFFFF, light >>> 16)
                            .setNormal(n[0], n[1], n[2]);
                }
            }
        }
    }
}
