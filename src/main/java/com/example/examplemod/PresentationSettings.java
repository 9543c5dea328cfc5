package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure first-person presentation decisions.
 */
public final class PresentationSettings {
	public static final double MIN_HEIGHT = 0.001;
	public static final double DEFAULT_HEIGHT = 0.157;
	public static final double MAX_HEIGHT = 0.200;

	public static Vector3f height(double meters) {
		// Non-finite input falls back to the default before clamping to 0.001..0.2 m.
		double value = Double.isFinite(meters) ? meters : DEFAULT_HEIGHT;
		return new Vector3f(0F, (float) Math.clamp(value, MIN_HEIGHT, MAX_HEIGHT), 0F);
	}

	/** Rotates the height offset into the given head frame. */
	public static Vector3f height(double meters, Quaternionf headFrame) {
		return headFrame.transform(height(meters));
	}

	/** Hides the first-person body unless the current skill's camera choice keeps it visible. */
	public static boolean hideBody() {
		return FirstPersonState.renderingBody
				&& !SkillCameraPolicy.choice(SkillPresentation.current().id()).bodyVisible();
	}

	public static boolean hideArrows() {
		return FirstPersonState.renderingBody
				&& (!Config.EMBEDDED_ARROWS.get() || hideBody());
	}

	private PresentationSettings() {
	}
}
