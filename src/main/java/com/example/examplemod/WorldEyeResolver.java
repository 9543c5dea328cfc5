package com.example.examplemod;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Keeps the animated eye out of solid blocks: walks from the anchor (vanilla eye) toward the
 * desired eye and stops where a sphere holding the whole near plane would touch a solid block.
 * Solid blocks count as full cubes.
 */
public final class WorldEyeResolver {
    /**
     * Returns desired when no level is loaded or the whole path is clear; otherwise the last clear
     * point toward it.
     */
    public static Vec3 resolve(Vec3 anchor, Vec3 desired, Matrix4f projection) {
        Level level = Minecraft.getInstance().level;
        if (level == null) return desired;
        double radius = nearRadius(projection);
        // Steps of at most half the radius, so no block corner can slip between two samples.
        int steps = (int) Math.ceil(Math.sqrt(anchor.distanceToSqr(desired)) / (radius * 0.5)) + 1;
        // The anchor itself is never sampled; t = 0 is taken as clear. If every sample is blocked,
        // the bisection closes in on the anchor.
        double clear = 0;
        // Example: points 0.5 apart with radius 0.1 give ceil(10) + 1 = 11 samples. Equal points
        // still give one sample.
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            if (!blocked(level, anchor.lerp(desired, t), radius)) { clear = t; continue; }
            // Bisects between the last clear sample and the blocked one.
            double hit = t;
            // Twelve halvings shrink the bracket to 1/4096 of one sample step.
            for (int k = 0; k < 12; k++) {
                double mid = (clear + hit) * 0.5;
                if (blocked(level, anchor.lerp(desired, mid), radius)) hit = mid; else clear = mid;
            }
            // The clear end is returned, so the result never lies on the blocked side of the
            // bracket.
            return anchor.lerp(desired, clear);
        }
        return desired;
    }

    /** Nothing is cached: each frame resolves from the fresh desired eye, so limits never accumulate. */
    public static void clear() {}

    /**
     * Distance from the eye to a near-plane corner, read from the perspective matrix; at least 0.05
     * when the matrix gives nothing usable.
     */
    static double nearRadius(Matrix4f projection) {
        double near = projection.perspectiveNear();
        // For a perspective matrix, m11 and m00 are the vertical and horizontal focal scales, so
        // these give the near plane's half extents.
        double halfHeight = near / projection.m11(), halfWidth = near / projection.m00();
        double radius = Math.sqrt(near * near + halfHeight * halfHeight + halfWidth * halfWidth);
        // A zero scale or a non-perspective matrix yields a non-finite or tiny value, which the
        // 0.05 floor replaces.
        return Double.isFinite(radius) && radius > 0.05 ? radius : 0.05;
    }

    /** Whether the sphere touches any solid cube among the cells it overlaps. */
    private static boolean blocked(Level level, Vec3 center, double radius) {
        // Cells of the sphere's bounding box. Floor rather than a cast keeps negative coordinates
        // in the right cell.
        for (int x = (int) Math.floor(center.x - radius); x <= (int) Math.floor(center.x + radius); x++)
            for (int y = (int) Math.floor(center.y - radius); y <= (int) Math.floor(center.y + radius); y++)
                for (int z = (int) Math.floor(center.z - radius); z <= (int) Math.floor(center.z + radius); z++) {
                    // Offset from the cube's closest point to the centre; all three are zero when
                    // the centre is inside the cube.
                    double dx = center.x - Math.clamp(center.x, x, x + 1D);
                    double dy = center.y - Math.clamp(center.y, y, y + 1D);
                    double dz = center.z - Math.clamp(center.z, z, z + 1D);
                    // Strict comparison: a sphere only grazing a cube is not blocked. The block
                    // state is read only for cubes within reach.
                    if (dx * dx + dy * dy + dz * dz < radius * radius
                            && level.getBlockState(new BlockPos(x, y, z)).isSolid()) return true;
                }
        return false;
    }

    private WorldEyeResolver() {}
}
