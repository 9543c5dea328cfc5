package com.example.examplemod;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * While open, pushes the EyeExclusion uniforms to every program bound (and to the one bound at
 * open); close turns them off again in each of those programs, so other passes draw unchanged.
 */
public final class EyeExclusionScope implements AutoCloseable {
    /** Uniform locations per program id: radius, inverse projection, viewport; -1 when unpatched. */
    private static final Map<Integer, int[]> LOCATIONS = new HashMap<>();
    /**
     * At most one scope is open; open and close both go through this field.
     */
    private static EyeExclusionScope current;

    private final float radius;
    private final float[] inverseProjection = new float[16];
    private final int[] viewport = new int[4];
    private final Set<Integer> touched = new LinkedHashSet<>();

    private EyeExclusionScope(Matrix4f projection, float radius) {
        this.radius = radius;
        // The inverse is computed once at open, on a copy, so the caller's matrix stays unchanged.
        new Matrix4f(projection).invert().get(inverseProjection);
        // The viewport is captured at open; changes made inside the scope are not pushed.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
    }

    /** Excludes fragments within radius blocks of the eye until closed; one scope at a time. */
    public static EyeExclusionScope open(Matrix4f projection, float radius) {
        // A second open before close throws instead of replacing the first scope.
        if (current != null) throw new IllegalStateException("Nested eye exclusion scope");
        current = new EyeExclusionScope(projection, radius);
        // A program already bound is not bound again by the draw, so it is covered here.
        bound(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
        return current;
    }

    public static void bound(int program) {
        // Program 0 means none is bound. Programs without the radius uniform are not recorded, so
        // close never rebinds them.
        if (current != null && program != 0 && current.push(program, current.radius)) current.touched.add(program);
    }

    /** Linking resets uniforms and deleting frees the id, so both drop what is known about it. */
    public static void invalidated(int program) {
        // The cache is cleared even with no scope open, so a relinked program has its locations
        // looked up again.
        LOCATIONS.remove(program);
        if (current != null) current.touched.remove(program);
    }

    /** Needs program to be the bound one; false when it carries no exclusion uniforms. */
    private boolean push(int program, float value) {
        // Locations are looked up once per program id. GL returns -1 for a missing uniform, so an
        // unpatched program is cached as such and skipped.
        int[] at = LOCATIONS.computeIfAbsent(program, id -> new int[] {
                GL20.glGetUniformLocation(id, EyeExclusion.RADIUS),
                GL20.glGetUniformLocation(id, EyeExclusion.INVERSE_PROJECTION),
                GL20.glGetUniformLocation(id, EyeExclusion.VIEWPORT)});
        if (at[0] < 0) return false;
        GL20.glUniform1f(at[0], value);
        if (at[1] >= 0) GL20.glUniformMatrix4fv(at[1], false, inverseProjection);
        if (at[2] >= 0) GL20.glUniform4f(at[2], viewport[0], viewport[1], viewport[2], viewport[3]);
        return true;
    }

    @Override
    public void close() {
        // Closing a scope that is no longer current does nothing, so a second close is a no-op.
        if (current != this) return;
        // Cleared first, so even if a call below fails, no scope stays open and the next open
        // succeeds.
        current = null;
        // Raw GL binds, so bound() is not re-entered; the program bound at close is bound again.
        int bound = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        try {
            for (int program : touched) {
                GL20.glUseProgram(program);
                // glUniform writes to the bound program, hence the bind before each push. A radius
                // of 0 turns the discard off.
                push(program, 0F);
            }
        } finally {
            GL20.glUseProgram(bound);
        }
    }
}
