package com.example.examplemod;

/**
 * Pure mouse-input repairs.
 */
public final class MouseInputRepair {
	private MouseInputRepair() {
	}

	/**
	 * Returns the cursor motion Minecraft has not yet consumed.
	 *
	 * <p>When {@code fromFirst} is set, the motion is measured from {@code firstCursor} instead of
	 * the consumed cursor. Non-finite results become zero.</p>
	 */
	public static double missing(double rawCursor, double consumedCursor, boolean fromFirst,
	                             double firstCursor) {
		// With fromFirst, the delta is measured from firstCursor rather than from the consumed
		// position.
		double delta = rawCursor - (fromFirst ? firstCursor : consumedCursor);
		return Double.isFinite(delta) ? delta : 0.0;
	}

	/** Cubes the sensitivity curve like vanilla, scaled by eight unless scoping. */
	public static double scale(double sensitivity, boolean scoping) {
		// Float constants keep the result matching float arithmetic. Example: sensitivity 0.5
		// gives 0.5, which cubes to 0.125 and scales to 1.0 when not scoping.
		double configured = sensitivity * 0.6F + 0.2F;
		return configured * configured * configured * (scoping ? 1.0 : 8.0);
	}
}
