package com.example.examplemod;

import org.joml.Vector3f;

/**
 * Limits how far the eye follows the animated head away from its neutral position.
 */
public final class RollView {
	public static Vector3f eyeLevel(Vector3f animated, Vector3f neutral) {
		Vector3f relative = new Vector3f(animated).sub(neutral);
		// Each axis is capped by tanh at 2.5, 3.5 and 5.5 cm respectively.
		return new Vector3f(neutral).add(
				(float) (0.025 * Math.tanh(relative.x / 0.30)),
				(float) (0.035 * Math.tanh(relative.y / 0.35)),
				(float) (0.055 * Math.tanh(relative.z / 0.40)));
	}

	private RollView() {
	}
}
