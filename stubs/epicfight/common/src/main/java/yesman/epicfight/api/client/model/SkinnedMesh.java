// Stand-in for Epic Fight's yesman.epicfight.api.client.model.SkinnedMesh: a mesh whose vertices follow armature joints.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class SkinnedMesh extends Mesh {
    /** Corners of each box face (bit 0: x max, bit 1: y max, bit 2: z max), faces -X +X -Y +Y -Z +Z. */
    private static final int[][] FACES = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
    /** Per vertex: x, y, z, normal x, y, z, u, v, joint id (each vertex follows one joint with weight 1). */
    private final List<float[]> vertices = new ArrayList<>();

    /** Adds a box (bind-space corners) to the part: top corners follow topJoint, bottom corners bottomJoint. */
    protected void box(MeshPart part, int topJoint, int bottomJoint, float x0, float y0, float z0, float x1, float y1, float z1) {
        for (int f = 0; f < 6; f++) {
            for (int k = 0; k < 4; k++) {
                int c = FACES[f][k];
                float[] v = {(c & 1) == 0 ? x0 : x1, (c & 2) == 0 ? y0 : y1, (c & 4) == 0 ? z0 : z1, 0, 0, 0,
                        k == 1 || k == 2 ? 1 : 0, k >= 2 ? 1 : 0, (c & 2) == 0 ? bottomJoint : topJoint};
                v[3 + f / 2] = f % 2 == 0 ? -1 : 1;
                part.getVertices().add(new VertexBuilder(vertices.size()));
                vertices.add(v);
            }
        }
    }

    /** Flat x, y, z bind-space positions, vertex v at v * 3. */
    public float[] positions() {
        float[] out = new float[vertices.size() * 3];
        for (int i = 0; i < vertices.size(); i++) System.arraycopy(vertices.get(i), 0, out, i * 3, 3);
        return out;
    }

    public int[][] affectingJointIndices() { return vertices.stream().map(v -> new int[] {(int) v[8]}).toArray(int[][]::new); }
    public int[][] affectingWeightIndices() { return vertices.stream().map(v -> new int[] {0}).toArray(int[][]::new); }
    /**
     * One fixed weight shared by every vertex through weight index 0. Epic Fight reads per-vertex
     * weights from the mesh data.
     */
    public float[] weights() { return new float[] {1F}; }

    public void draw(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType, Mesh.DrawingFunction drawingFunction, int packedLight,
                     float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        drawPosed(poseStack, buffers.getBuffer(renderType), drawingFunction, packedLight, r, g, b, a, overlay, armature, poses);
    }

    /** Skins every part that is not hidden with the pose matrices (joint to model) times each joint's inverse bind. */
    public void drawPosed(PoseStack poseStack, VertexConsumer builder, Mesh.DrawingFunction drawingFunction, int packedLight,
                          float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        Matrix4f[] skin = new Matrix4f[poses.length];
        skinning(armature.rootJoint, poses, skin);
        PoseStack.Pose pose = poseStack.last();
        Matrix4f view = RenderSystem.getModelViewMatrix().mul(pose.pose(), new Matrix4f());
        for (Map.Entry<String, MeshPart> entry : parts.entrySet()) {
            boolean hidden = entry.getValue().isHidden();
            List<Vector3f> placed = new ArrayList<>();
            DRAWN_PARTS.put(entry.getKey(), new DrawnPart(hidden, placed));
            for (VertexBuilder vertex : entry.getValue().getVertices()) {
                float[] v = vertices.get(vertex.position);
                Matrix4f m = skin[(int) v[8]];
                Vector3f position = m.transformPosition(v[0], v[1], v[2], new Vector3f());
                placed.add(view.transformPosition(position, new Vector3f()));
                if (!hidden) drawingFunction.draw(builder, pose, position,
                        m.transformDirection(v[3], v[4], v[5], new Vector3f()).normalize(), v[6], v[7], r, g, b, a, packedLight, overlay);
            }
        }
    }

    /** For a run to print: each part of the last draw by name, whether it was hidden, and where its vertices went (view space: pose and model-view applied). */
    public static final Map<String, DrawnPart> DRAWN_PARTS = new LinkedHashMap<>();

    public record DrawnPart(boolean hidden, List<Vector3f> positions) {}

    private static void skinning(Joint joint, OpenMatrix4f[] poses, Matrix4f[] skin) {
        skin[joint.getId()] = new Matrix4f(poses[joint.getId()]).mul(joint.getToOrigin());
        for (Joint child : joint.getSubJoints()) skinning(child, poses, skin);
    }
}
