/*
 * Eases an orientation toward the latest reference quaternion. The first reference snaps at once.
 * A changed key, or a rotation that differs noticeably, restarts the transition from the currently
 * sampled orientation. sample returns a smoothstep-weighted slerp at the given time.
 */
package com.example.examplemod;

import java.util.Objects;

import org.joml.Quaternionf;

public final class IdleCalibration {
    private Object key;
    private Quaternionf from, target;
    private double started, duration;

    public void clear() {
        key = null;
        from = target = null;
    }

    public void reference(final Object nextKey, final Quaternionf next, final double time, final double seconds) {
        if (target == null) {
            key = nextKey;
            from = new Quaternionf(next);
            target = new Quaternionf(next);
            started = time;
            duration = 0.0;
            return;
        }
        if (!Objects.equals(key, nextKey) || Math.abs(target.dot(next)) < 0.999999F) {
            from = sample(time);
            target = new Quaternionf(next);
            key = nextKey;
            started = time;
            duration = seconds;
        }
    }

    public Quaternionf sample(final double time) {
        if (target == null) return new Quaternionf();
        // Example: duration 0.5 and elapsed 0.125 give t = 0.25, which smoothstep turns into
        // 0.15625. At elapsed 0.25, t stays 0.5.
        float t = duration <= 0.0 ? 1.0F : (float) Math.clamp((time - started) / duration, 0.0, 1.0);
        t = t * t * (3.0F - 2.0F * t);
        return new Quaternionf(from).slerp(target, t).normalize();
    }
}
