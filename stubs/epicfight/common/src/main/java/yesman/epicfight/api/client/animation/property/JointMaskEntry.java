// Stand-in for Epic Fight's yesman.epicfight.api.client.animation.property.JointMaskEntry: joints an animation layer leaves out.
package yesman.epicfight.api.client.animation.property;

import java.util.Set;
import yesman.epicfight.api.animation.LivingMotion;

public class JointMaskEntry {
    private final Set<String> masked;

    public JointMaskEntry(Set<String> masked) { this.masked = masked; }

    public boolean isMasked(LivingMotion motion, String joint) { return masked.contains(joint); }
}
