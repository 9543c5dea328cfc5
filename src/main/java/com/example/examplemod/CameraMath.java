package com.example.examplemod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Conversion and stabilization helpers between Epic Fight, Minecraft, and OpenGL cameras. */
public final class CameraMath {
    private static final float DEG = (float) (180.0 / Math.PI);

    /** Quaternion equivalent of Camera.setRotation(yaw, pitch, roll). */
    public static Quaternionf rotation(float yaw, float pitch, float roll) {
        // Yaw 0 faces +Z in Minecraft but OpenGL looks down -Z, hence 180 - yaw; pitch and roll
        // are negated for the same handedness change.
        return new Quaternionf().rotationYXZ((180F - yaw) / DEG, -pitch / DEG, -roll / DEG);
    }

    /** Return Minecraft {yaw,pitch,roll} degrees for an OpenGL camera rotation. */
    public static Vector3f angles(Quaternionf view) {
        Matrix3f m = new Matrix3f().set(new Quaternionf(view).normalize());
        // Clamped because rounding can push the matrix entry just past ±1, where asin returns NaN.
        float sx = Math.max(-1F, Math.min(1F, -m.m21()));
        float pitch, yaw, roll;
        // Near ±90° pitch, yaw and roll share one axis, so roll is fixed at 0 and yaw alone is
        // taken from the remaining entries.
        if (Math.abs(sx) > 0.999999F) {
            pitch = Math.copySign((float) (Math.PI / 2D), sx);
            yaw = (float) Math.atan2(-m.m02(), m.m00());
            roll = 0F;
        } else {
            pitch = (float) Math.asin(sx);
            yaw = (float) Math.atan2(m.m20(), m.m22());
            roll = (float) Math.atan2(m.m01(), m.m11());
        }
        // Inverse of rotation(): yaw 0 returns 180, so angles(rotation(y, p, r)) gives y, p, r
        // back away from the pole.
        return new Vector3f(180F - yaw * DEG, -pitch * DEG, -roll * DEG);
    }

    /** Skeleton-space transform for the animated head joint in a fixed bind pose. */
    public static Matrix4f headTransform(Matrix4f modelToWorld, Matrix4f poseSpace, Matrix4f rigBindToPose) {
        return new Matrix4f(modelToWorld).mul(poseSpace).mul(rigBindToPose);
    }

    /** Remove the horizontal body heading, leaving only animation-induced head motion. */
    public static Quaternionf animationContribution(Quaternionf worldHead, float bodyYawDegrees, Quaternionf neutralHead) {
        Quaternionf body = rotation(bodyYawDegrees, 0F, 0F);
        // Matches relativeHead's order: the neutral pose inverse is applied first, then the rig
        // head.
        return relativeHead(body.conjugate().mul(worldHead), neutralHead);
    }

    /** Normalize an Epic Fight rig head against its calibrated no-animation pose. */
    public static Quaternionf relativeHead(Quaternionf rigHead, Quaternionf neutralHead) {
        return new Quaternionf(neutralHead).conjugate().mul(rigHead).normalize();
    }

    /** Apply the player look basis around stabilized animation data. */
    public static Quaternionf withLiveLook(float playerYawDegrees, float viewPitchDegrees,
                                           Quaternionf animationContribution) {
        return rotation(playerYawDegrees, viewPitchDegrees, 0F).mul(animationContribution).normalize();
    }

    /** Extends the pitch past 90 degrees on a cubic curve, up to the freedom limit (90 to 120). */
    public static float viewPitch(float playerPitchDegrees, double freedomDegrees) {
        return viewPitch(playerPitchDegrees, freedomDegrees, 0D);
    }

    /** Same as above, with a trim added before the final clamp. */
    public static float viewPitch(float playerPitchDegrees, double freedomDegrees, double calibrationTrim) {
        // The input is clamped to ±90 before the curve, so the extra range comes only from the
        // freedom term.
        float pitch = Math.clamp(playerPitchDegrees, -90F, 90F);
        double s = Math.abs(pitch) / 90D;
        float max = (float) Math.clamp(freedomDegrees, 90D, 120D);
        // Example with freedom 120 and pitch 45: s = 0.5, extra 30 * 0.125 = 3.75, giving 48.75;
        // at pitch 90 the result is 120. The trim can move values but the final clamp keeps them
        // within ±max.
        return Math.clamp(pitch + (float) Math.copySign((max - 90F) * s * s * s, pitch)
                + (float) calibrationTrim, -max, max);
    }

    public static boolean finite(Vector3f v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }

    private CameraMath() {}
}
