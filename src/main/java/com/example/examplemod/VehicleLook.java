package com.example.examplemod;

/**
 * Live look sets rotations directly and so bypasses the vehicle's own passenger limit; this keeps
 * the rider's yaw within LIMIT degrees of the vehicle heading.
 */
public final class VehicleLook {
    static final float LIMIT = 105F;
    /** Seconds for the excess beyond the limit to ease back by about 63 %. */
    private static final double RESPONSE = 0.1D;

    /** Eases a rider outside the limit (e.g. after the vehicle turned) back toward the vehicle yaw. */
    public static float reconcile(float riderYaw, float vehicleYaw, double dtSeconds) {
        float offset = TurnMath.difference(vehicleYaw, riderYaw);
        // Zero inside the limit. An offset of 120 gives an excess of 15.
        float excess = offset - Math.clamp(offset, -LIMIT, LIMIT);
        // A negative dt counts as zero, so the rider is never pushed further out.
        return riderYaw - excess * (float) (1D - Math.exp(-Math.max(0D, dtSeconds) / RESPONSE));
    }

    /** The part of a mouse yaw delta that keeps the rider within the limit, or at least not further out. */
    public static float turn(float riderYaw, float vehicleYaw, float yawDelta) {
        float offset = TurnMath.difference(vehicleYaw, riderYaw);
        // A bound already passed widens to the current offset. From -120, a move of -10 returns 0
        // while +10 is kept.
        return Math.clamp(offset + yawDelta, Math.min(-LIMIT, offset), Math.max(LIMIT, offset)) - offset;
    }

    private VehicleLook() {}
}
