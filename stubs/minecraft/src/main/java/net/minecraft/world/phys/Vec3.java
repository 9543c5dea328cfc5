// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: a plain immutable 3D vector.
package net.minecraft.world.phys;

import org.joml.Vector3f;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public Vec3(Vector3f v) { this(v.x, v.y, v.z); }

    public Vec3 add(Vec3 o) { return new Vec3(x + o.x, y + o.y, z + o.z); }
    public Vec3 subtract(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); }
    public Vec3 lerp(Vec3 to, double delta) { return new Vec3(x + (to.x - x) * delta, y + (to.y - y) * delta, z + (to.z - z) * delta); }
    public double distanceToSqr(Vec3 o) { return subtract(o).lengthSqr(); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public Vector3f toVector3f() { return new Vector3f((float) x, (float) y, (float) z); }

    /**
     * Uses ==, so 0.0 equals -0.0 and NaN never matches; Minecraft's Vec3 uses Double.compare,
     * which reverses both cases.
     */
    @Override public boolean equals(Object o) { return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
