// Stand-in for Epic Fight's yesman.epicfight.api.animation.AnimationClip: keyframed joint rotations and translations over time.
package yesman.epicfight.api.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class AnimationClip {
    private record Keyframe(float time, JointTransform transform) {}

    private final Map<String, List<Keyframe>> tracks = new LinkedHashMap<>();
    private final float clipTime;

    /**
     * Reads {@code "joints": {"Head": [[t, rx, ry, rz (, tx, ty, tz)], ...], ...}}: times in seconds, rotations in
     * degrees (applied X, then Y, then Z), translations in model units; {@code "time"} (default: the last key) is the length.
     */
    public AnimationClip(JsonObject json) {
        float last = 0;
        for (Map.Entry<String, JsonElement> track : json.getAsJsonObject("joints").entrySet()) {
            List<Keyframe> keys = new ArrayList<>();
            for (JsonElement element : track.getValue().getAsJsonArray()) {
                JsonArray k = element.getAsJsonArray();
                float[] v = new float[7];
                for (int i = 0; i < k.size(); i++) v[i] = k.get(i).getAsFloat();
                Quaternionf rotation = new Quaternionf().rotationXYZ((float) Math.toRadians(v[1]), (float) Math.toRadians(v[2]), (float) Math.toRadians(v[3]));
                keys.add(new Keyframe(v[0], new JointTransform(new Vector3f(v[4], v[5], v[6]), rotation)));
                last = Math.max(last, v[0]);
            }
            tracks.put(track.getKey(), keys);
        }
        clipTime = json.has("time") ? json.get("time").getAsFloat() : last;
    }

    /** The clip's own pose at the given time (fresh transforms, interpolated between the surrounding keys). */
    public Pose getPoseInTime(float time) {
        Pose pose = new Pose();
        tracks.forEach((joint, keys) -> {
            int next = 0;
            while (next < keys.size() && keys.get(next).time <= time) next++;
            Keyframe a = keys.get(Math.max(0, next - 1)), b = keys.get(Math.min(next, keys.size() - 1));
            float t = b.time > a.time ? (time - a.time) / (b.time - a.time) : 0;
            pose.getJointTransformData().put(joint, JointTransform.interpolate(a.transform, b.transform, t));
        });
        return pose;
    }

    public float getClipTime() { return clipTime; }
}
