// Stand-in for Epic Fight's yesman.epicfight.api.client.model.Mesh: a model made of named parts.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;
import org.joml.Vector3f;

public abstract class Mesh {
    protected final Map<String, MeshPart> parts = new LinkedHashMap<>();

    protected MeshPart part(String name) {
        MeshPart part = new MeshPart();
        parts.put(name, part);
        return part;
    }

    /** Emits one posed vertex (position and normal in model space) through the pose into the consumer. */
    @FunctionalInterface
    public interface DrawingFunction {
        DrawingFunction NEW_ENTITY = (out, pose, position, normal, u, v, r, g, b, a, light, overlay) -> {
            Vector3f n = pose.normal().transform(normal, new Vector3f());
            out.addVertex(pose, position.x, position.y, position.z).setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255))
                    .setUv(u, v).setUv1(overlay & 0xFFFF, overlay >>> 16).setUv2(light & 0xFFFF, light >>> 16).setNormal(n.x, n.y, n.z);
        };

        void draw(VertexConsumer out, PoseStack.Pose pose, Vector3f position, Vector3f normal, float u, float v,
                  float r, float g, float b, float a, int light, int overlay);
    }
}
