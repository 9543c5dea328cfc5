// Stand-in for Epic Fight's yesman.epicfight.api.animation.Pose: joint name to joint transform, for one instant of an animation.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Pose {
    private final Map<String, JointTransform> data = new HashMap<>();

    public Pose() {}

    /** The live map; joints absent from it stay at their bind transform. */
    public Map<String, JointTransform> getJointTransformData() { return data; }

    public JointTransform get(String joint) { return data.getOrDefault(joint, JointTransform.IDENTITY); }

    public static Pose interpolate(Pose a, Pose b, float t) {
        Pose out = new Pose();
        Set<String> joints = new HashSet<>(a.data.keySet());
        joints.addAll(b.data.keySet());
        for (String joint : joints) out.data.put(joint, JointTransform.interpolate(a.get(joint), b.get(joint), t));
        return out;
    }
}
