// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.StaticAnimation: an animation read from a data file (see AnimationManager).
package yesman.epicfight.api.animation.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.client.animation.property.JointMaskEntry;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class StaticAnimation extends DynamicAnimation {
    private final String priority;
    private final JointMaskEntry mask;

    /** Reads "repeat" (default false), "priority" (default "MIDDLE") and "mask" (joint names this layer leaves out). */
    public StaticAnimation(JsonObject json, AnimationClip clip) {
        super(clip, json.has("repeat") && json.get("repeat").getAsBoolean(), clip.getClipTime());
        priority = json.has("priority") ? json.get("priority").getAsString() : "MIDDLE";
        Set<String> masked = new HashSet<>();
        if (json.has("mask")) for (JsonElement joint : json.getAsJsonArray("mask")) masked.add(joint.getAsString());
        mask = masked.isEmpty() ? null : new JointMaskEntry(masked);
    }

    /** The layer priority, a key of ClientAnimator.applyBindModifier's layer map. */
    public Object getPriority() { return priority; }

    @Override public Optional<JointMaskEntry> getJointMaskEntry(LivingEntityPatch patch, boolean useCurrentMotion) { return Optional.ofNullable(mask); }
}
