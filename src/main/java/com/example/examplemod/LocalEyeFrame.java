package com.example.examplemod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Builds the transform that maps the raw eye frame onto the final eye frame. */
public final class LocalEyeFrame {
    /**
     * Maps points from the raw eye frame into the final one: move to the raw eye origin, apply the
     * view rotation difference, then place at the final eye.
     */
    public static Matrix4f correction(final Vector3f rawEye, final Quaternionf rawView,
                                      final Vector3f finalEye, final Quaternionf finalView) {
        final var turn = new Quaternionf(finalView)
                .mul(new Quaternionf(rawView).conjugate())
                .normalize();
        return new Matrix4f()
                .translation(finalEye)
                .rotate(turn)
                .translate(new Vector3f(rawEye).negate());
    }

    private LocalEyeFrame() {}
}
