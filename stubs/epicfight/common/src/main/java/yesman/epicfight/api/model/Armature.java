// Stand-in for Epic Fight's yesman.epicfight.api.model.Armature: a tree of named joints, posed into per-joint model-space matrices.
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;
import org.joml.Matrix4f;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Armature {
    /** The humanoid: name, parent, bind position (model units, Y up, facing -Z; the left side is +X). Parents come first. */
    private static final String BIPED = """
            Root - 0 0 0; Torso Root 0 .75 0; Chest Torso 0 1.125 0; Head Chest 0 1.5 0;
            Shoulder_R Chest -.3125 1.375 0; Arm_R Shoulder_R -.375 1.125 0; Hand_R Arm_R -.375 .8125 0;
            Shoulder_L Chest .3125 1.375 0; Arm_L Shoulder_L .375 1.125 0; Hand_L Arm_L .375 .8125 0;
            Thigh_R Root -.125 .75 0; Leg_R Thigh_R -.125 .375 0; Thigh_L Root .125 .75 0; Leg_L Thigh_L .125 .375 0""";

    public final Joint rootJoint;
    private final String name;
    private final Joint[] joints;
    private final int[] parents;
    private final Matrix4f[] localBinds;
    private final Map<String, Joint> byName = new HashMap<>();
    private final OpenMatrix4f[] poseMatrices;

    private Armature(String name, String table) {
        this.name = name;
        String[] rows = table.split(";");
        joints = new Joint[rows.length];
        parents = new int[rows.length];
        localBinds = new Matrix4f[rows.length];
        poseMatrices = new OpenMatrix4f[rows.length];
        for (int id = 0; id < rows.length; id++) {
            String[] r = rows[id].trim().split("\\s+");
            Matrix4f bind = new Matrix4f().translation(Float.parseFloat(r[2]), Float.parseFloat(r[3]), Float.parseFloat(r[4]));
            Joint parent = byName.get(r[1]);
            joints[id] = new Joint(r[0], id, new OpenMatrix4f(new Matrix4f(bind).invert()));
            parents[id] = parent == null ? -1 : parent.getId();
            localBinds[id] = parent == null ? bind : new Matrix4f(parent.getToOrigin()).mul(bind);
            poseMatrices[id] = new OpenMatrix4f(bind);
            if (parent != null) parent.getSubJoints().add(joints[id]);
            byName.put(r[0], joints[id]);
        }
        rootJoint = joints[0];
    }

    /** A new humanoid armature (each patch has its own, since its pose matrices are live). */
    public static Armature biped() { return new Armature("epicfight:biped", BIPED); }

    public Joint searchJointByName(String name) { return byName.get(name); }

    /** The joint's model-space transform under the pose (joint-local to model). */
    public OpenMatrix4f getBoundTransformFor(Pose pose, Joint joint) {
        int id = joint.getId();
        OpenMatrix4f out = parents[id] < 0 ? new OpenMatrix4f() : getBoundTransformFor(pose, joints[parents[id]]);
        out.mul(localBinds[id]).mul(pose.get(joint.getName()).toMatrix());
        return out;
    }

    /** Writes every joint's model-space transform under the pose into {@link #getPoseMatrices()}. */
    public void setPose(Pose pose) {
        for (int id = 0; id < joints.length; id++) {
            OpenMatrix4f m = parents[id] < 0 ? new OpenMatrix4f() : new OpenMatrix4f(poseMatrices[parents[id]]);
            poseMatrices[id] = (OpenMatrix4f) m.mul(localBinds[id]).mul(pose.get(joints[id].getName()).toMatrix());
        }
    }

    /** The live per-joint-id array that setPose writes and mesh drawing reads. */
    public OpenMatrix4f[] getPoseMatrices() { return poseMatrices; }

    @Override public String toString() { return name; }
}
