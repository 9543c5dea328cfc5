// Stand-in for Epic Fight's yesman.epicfight.api.animation.Joint: a named bone of an armature with its inverse bind transform.
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.List;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Joint {
    private final String name;
    private final int id;
    private final OpenMatrix4f toOrigin;
    private final List<Joint> subJoints = new ArrayList<>();

    public Joint(String name, int id, OpenMatrix4f toOrigin) { this.name = name; this.id = id; this.toOrigin = toOrigin; }

    public String getName() { return name; }
    public int getId() { return id; }
    /** Inverse bind matrix: model bind space to joint-local space. */
    public OpenMatrix4f getToOrigin() { return toOrigin; }
    /** Direct children (the armature fills it while building). */
    public List<Joint> getSubJoints() { return subJoints; }
}
