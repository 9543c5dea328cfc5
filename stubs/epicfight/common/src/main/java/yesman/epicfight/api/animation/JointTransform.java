// Stand-in for Epic Fight's yesman.epicfight.api.animation.JointTransform: one joint's animated translation and rotation, relative to its bind.
package yesman.epicfight.api.animation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class JointTransform {
    public static final JointTransform IDENTITY = new JointTransform(new Vector3f(), new Quaternionf());
    public final Vector3f translation;
    public final Quaternionf rotation;

    public JointTransform(Vector3f translation, Quaternionf rotation) { this.translation = translation; this.rotation = rotation; }

    /** A new transform between a and b (t in 0..1); rotations take the shorter arc. */
    public static JointTransform interpolate(JointTransform a, JointTransform b, float t) {
        return new JointTransform(new Vector3f(a.translation).lerp(b.translation, t), new Quaternionf(a.rotation).slerp(b.rotation, t));
    }

    public Matrix4f toMatrix() { return new Matrix4f().translation(translation).rotate(rotation); }
}
