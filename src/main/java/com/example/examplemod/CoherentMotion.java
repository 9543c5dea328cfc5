/*
 * Tracks per-frame camera travel over a sliding 0.16 window and compares net displacement with
 * path length to measure coherence. After a long, straight run it locks a dominant axis and keeps
 * steering it while motion stays aligned. Sustained fast, incoherent motion under protection sets
 * the structured flag, which only clear resets, and a smoothed mix then damps off-axis and
 * backward velocity. filter expects time to increase between calls.
 */
package com.example.examplemod;

import java.util.ArrayDeque;

import org.joml.Vector3f;

/** Filters camera velocity, damping motion off the dominant travel axis when it becomes incoherent. */
public final class CoherentMotion {
    private static final double WINDOW = 0.16;
    private static final double ARM_DISTANCE = 35;

    private record Part(double time, Vector3f travel) {
    }

    private final ArrayDeque<Part> window = new ArrayDeque<>();
    private final Vector3f sum = new Vector3f();
    private double distance;
    private final Vector3f axis = new Vector3f();
    private double primaryArc;
    private double instabilityTime;
    private double structuredMix;
    private boolean locked;
    private boolean structured;

    public void clear() {
        window.clear();
        sum.zero();
        axis.zero();
        structuredMix = 0;
        instabilityTime = 0;
        primaryArc = 0;
        distance = 0;
        structured = false;
        locked = false;
    }

    public boolean structured() {
        return structured;
    }

    public double primaryArc() {
        return primaryArc;
    }

    public Vector3f primaryAxis() {
        return new Vector3f(axis);
    }

    public double consistency() {
        // The ratio of net distance to path length: a straight line gives 1, an exact
        // back-and-forth gives 0, and a nearly empty window counts as coherent.
        return distance < 1.0e-6 ? 1 : Math.clamp(sum.length() / distance, 0, 1);
    }

    public Vector3f filter(double time, double dt, Vector3f velocity, double protection) {
        Vector3f travel = new Vector3f(velocity).mul((float) dt);
        window.add(new Part(time, travel));
        sum.add(travel);
        distance += travel.length();

        // Drops parts older than the window and keeps sum and distance matched to what remains.
        while (!window.isEmpty() && window.peek().time < time - WINDOW) {
            Vector3f old = window.remove().travel;
            sum.sub(old);
            distance -= old.length();
        }

        double coherence = consistency();
        if (!locked && coherence > .94 && distance > ARM_DISTANCE) {
            axis.set(sum).normalize();
            locked = true;
        }

        double speed = velocity.length();
        double alignment = locked && speed > 1 ? velocity.dot(axis) / speed : coherence;
        if (locked && !structured && coherence > .94 && alignment > .94 && distance > 2) {
            // Blends toward the current direction with a 0.18 time constant.
            axis.lerp(new Vector3f(sum).normalize(), (float) -Math.expm1(-dt / .18)).normalize();
        }

        if (locked && alignment > .9) {
            primaryArc += Math.max(0, velocity.dot(axis)) * dt;
        }

        // Needs protection above 0.18 and speed above 540, plus low coherence or misalignment;
        // stable frames drain the timer at twice the rate, and 0.035 of buildup latches
        // structured.
        boolean unstable = protection > .18 && speed > 9 * 60 &&
                (coherence < .88 || locked && alignment < .72);
        instabilityTime = unstable ? instabilityTime + dt : Math.max(0, instabilityTime - dt * 2);
        if (instabilityTime >= .035) structured = true;

        double wanted = structured && protection > 0 ? 1 : 0;
        structuredMix += (wanted - structuredMix) * -Math.expm1(-dt / .075);
        if (protection <= 0 || !structured && (coherence > .98 || distance < 2)) {
            return new Vector3f(velocity);
        }

        Vector3f selected = locked ? new Vector3f(axis) :
                sum.lengthSquared() > 1.0e-6 ? new Vector3f(sum).normalize() : new Vector3f();
        float along = velocity.dot(selected);
        Vector3f primary = new Vector3f(selected).mul(along);
        // For example, protection 1, coherence 0.5 and full mix give 0.55 × 0.06 = 0.033.
        float residual = (float) ((1 - protection * (1 - coherence) * .9) * (1 - structuredMix * .94));
        if (along < 0) primary.mul((float) (1 - structuredMix * .94));
        // Subtracts the projection to get the off-axis part, scales it by residual, then adds back
        // the along-axis part.
        return new Vector3f(velocity).fma(-along, selected).mul(residual).add(primary);
    }
}
