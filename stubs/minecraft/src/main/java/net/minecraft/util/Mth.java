// Stand-in for Minecraft's net.minecraft.util.Mth: small math helpers.
package net.minecraft.util;

public class Mth {
    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    /** Interpolates angles in degrees along the shorter way round. */
    public static float rotLerp(float delta, float start, float end) {
        float diff = (end - start) % 360;
        if (diff >= 180) diff -= 360;
        if (diff < -180) diff += 360;
        return start + delta * diff;
    }
}
