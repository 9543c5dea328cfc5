package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Steady guard and parry camera: keeps a small share of the animated rotation and a bounded eye near
 * neutral. The strong variant keeps less rotation, a tighter eye and a wider smoothing window.
 */
public final class GuardCamera {
    private final CameraMotionTrack track = new CameraMotionTrack();

    public void clear() { track.clear(); }

    public CameraMotionTrack.Sample update(double time, Quaternionf rotation, Vector3f eye, Vector3f neutral, boolean strong) {
        // Keeps the same axis with 15% (strong) or 40% of the angle: 60 degrees become 9 or 24.
        Quaternionf kept = RotationPath.rotation(RotationPath.vector(rotation).mul(strong ? .15F : .4F));
        // The eye is copied before the offset from neutral is bounded, and neutral is added back,
        // so the caller's eye vector is not changed.
        Vector3f bounded = strong ? RollView.eyeLevel(eye, neutral)
                : AnimationCameraMotion.stabilizedPosition(new Vector3f(eye).sub(neutral)).add(neutral);
        track.append(time, kept, bounded);
        // Short windows keep the guard immediate while removing the animation's jitter.
        return track.sample(time, strong ? .12 : .06, .06);
    }
}
