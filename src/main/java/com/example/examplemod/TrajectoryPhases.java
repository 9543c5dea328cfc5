package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Causal counterpart of PhaseTrajectory's segmentation: splits the running action at its final
 * contact and ending window, and picks the pose TrajectoryEndpoint lands on.
 */
public final class TrajectoryPhases {
    /**
     * NONE holds only until the first update or after clear; update always picks one of the other
     * three.
     */
    public enum Phase { NONE, ACTION, RECOVERY, ENDING }

    /** Below this animation speed (deg/s) with the eye near neutral, a pose is calm enough to land on. */
    private static final double CALM_SPEED = 360;

    private Phase phase = Phase.NONE;
    /** Absolute times of the final contact (negative infinity when unknown) and of the clip end. */
    private double contactAt = Double.NEGATIVE_INFINITY, endAt = Double.POSITIVE_INFINITY;
    private boolean structured, settled;
    private Quaternionf calm;

    public void clear() {
        phase = Phase.NONE; contactAt = Double.NEGATIVE_INFINITY; endAt = Double.POSITIVE_INFINITY;
        structured = settled = false; calm = null;
    }

    public Phase phase() { return phase; }

    public void update(double time, Vector3f eyeOffset, boolean structured, double remaining,
                       double impactRemaining, double endingWindow) {
        // A passed contact (0) keeps its time; an unknown one (infinite) leaves no contact.
        if (impactRemaining > 0) contactAt = time + impactRemaining;
        // An unknown contact arrives as positive infinity. Stored as is, it would keep ACTION and
        // hold off the pull forever. Negative infinity makes every later time < contactAt test
        // false.
        if (contactAt == Double.POSITIVE_INFINITY) contactAt = Double.NEGATIVE_INFINITY;
        endAt = time + remaining;
        this.structured = structured;
        // An eye offset under 0.35 counts as near neutral for the calm-pose test in endpoint.
        settled = eyeOffset.length() < .35F;
        // ACTION is tested first, so the ending window only opens once the final contact has
        // passed.
        phase = time < contactAt ? Phase.ACTION : remaining <= window(time, endingWindow) ? Phase.ENDING : Phase.RECOVERY;
    }

    /**
     * Ordinary motion lands on the live pose. Structured (incoherent) motion lands on its last calm
     * pose, so the camera is not pulled onto a pose taken in the middle of a thrash.
     */
    public Quaternionf endpoint(Quaternionf rotation, double speed) {
        // Ordinary motion refreshes calm on every call. Structured motion takes the first pose it
        // sees, then only poses both slower than CALM_SPEED and settled.
        if (!structured || calm == null || speed < CALM_SPEED && settled) calm = new Quaternionf(rotation);
        // A copy, so a caller changing the result cannot alter the stored calm pose.
        return new Quaternionf(calm);
    }

    /** No endpoint pull before the final contact. */
    public double remaining(double time, double remaining) {
        return time < contactAt ? Double.POSITIVE_INFINITY : remaining;
    }

    /** The ending window never starts before the final contact, so the pull ramps up from zero. */
    public double window(double time, double endingWindow) {
        // Example: clip end 1 s, contact 0.5 s, ending window 0.8 s gives 0.5 s. With no contact
        // the difference is infinite and endingWindow stands.
        return Math.min(endingWindow, endAt - contactAt);
    }
}
