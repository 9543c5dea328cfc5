/*
 * Works out where a first-person camera eye sits on an animated skeleton. Each armature can have a
 * registered mapping in a shared concurrent map, which gives a joint name and an eye offset in the
 * head's local space. An armature with no mapping uses the "Head" joint, and its eye is a
 * bind-pose point carried into joint space by an inverse bind matrix. position then places that
 * local eye with the renderer and bone matrices, and vanilla gives a fallback eye from yaw and
 * pitch alone.
 */
package com.example.examplemod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AnimatedEyeAnchor {
    public record Mapping(String joint, float x, float y, float z) {
        /**
         * Rejects a blank joint, non-finite coordinates, and any offset longer than 2 units.
         */
        public Mapping { if (joint == null || joint.isBlank() || !CameraMath.finite(new Vector3f(x,y,z)) || new Vector3f(x,y,z).length()>2f) throw new IllegalArgumentException("Invalid head-local eye mapping"); }
        public Vector3f localEye() { return new Vector3f(x,y,z); }
    }
    private static final Map<String,Mapping> MAPPINGS = new ConcurrentHashMap<>();
    public static void register(String armature, Mapping value) { MAPPINGS.put(armature, value); }
    public static Mapping mapping(String armature) { return MAPPINGS.get(armature); }
    public static String jointName(String armature) { Mapping mapping=mapping(armature); return mapping==null?"Head":mapping.joint(); }
    /**
     * A registered mapping wins, so inverseBind is read only when mapping is null.
     */
    public static Vector3f localEye(Matrix4f inverseBind, Mapping mapping, float eyeHeight, float eyeDepth) { if (mapping!=null) return mapping.localEye(); return inverseBind.transformPosition(bindEye(eyeHeight,eyeDepth)); }
    public static Vector3f bindEye(float eyeHeight, float eyeDepth) { return new Vector3f(0f,eyeHeight,-0.255f-eyeDepth); }
    /**
     * The eye is lowered by 1.5 so it pivots about that point, then rotated, scaled by 0.9375
     * times the player scale, and raised again. Shift lowers the lift further.
     */
    public static Vector3f vanilla(float explicitBodyYaw, float pitch, float shift, float playerScale, float eyeHeight, float eyeDepth) { float scale=0.9375f*playerScale; Vector3f local=bindEye(eyeHeight,eyeDepth).sub(0f,1.5f,0f); Quaternionf look=CameraMath.rotation(explicitBodyYaw,pitch,0); return look.transform(local).mul(scale).add(0,(1.501f-shift*4.2f/16f)*scale-shift*playerScale*0.125f,0); }
    public static Vector3f position(Matrix4f renderer, Matrix4f bone, Vector3f local) { return new Matrix4f(renderer).mul(bone).transformPosition(new Vector3f(local)); }
    /**
     * Caps the delta's length at 0.045. For example, a length of 0.09 is halved to 0.045, and
     * shorter deltas are copied unchanged.
     */
    public static Vector3f boundedLag(Vector3f delta) { float limit=0.045f; float length=delta.length(); return length>limit?new Vector3f(delta).mul(limit/length):new Vector3f(delta); }
    private AnimatedEyeAnchor() {}
}
