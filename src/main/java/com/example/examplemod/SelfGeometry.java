/*
 * Pushes avatar body segments, modeled as capsules (a segment plus a radius), away from the camera
 * eye. correction finds the nearest point on the segment and returns a vector pointing from the
 * eye toward it, which grows smoothly as the eye enters the radius plus margin. Offset adds such
 * vectors to a translation applied to every segment end, refining it in four passes and decaying
 * it between frames. Lean instead tilts the torso around the waist toward the same push, eased
 * over time and capped at 12 degrees.
 */
package com.example.examplemod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Keeps the eye outside avatar capsules. */
public final class SelfGeometry {
	public static final float TORSO_RADIUS = 0.30F;
	public static final float ARM_RADIUS = 0.20F;

	// Eye clearance beyond the capsule radius, and the width of the soft band around it
	public static final float EYE_MARGIN = 0.075F;
	public static final float WARNING_BAND = 0.035F;

	/**
	 * Projects the eye onto the segment and clamps it to the ends; a near-zero segment returns a.
	 */
	public static Vector3f closest(Vector3f a, Vector3f b, Vector3f eye) {
		Vector3f segment = new Vector3f(b).sub(a);
		float lengthSquared = segment.lengthSquared();
		float t = lengthSquared < 1.0e-8 ? 0F
				: (float) Math.clamp(new Vector3f(eye).sub(a).dot(segment) / lengthSquared, 0.0, 1.0);
		return new Vector3f(a).fma(t, segment);
	}

	public static Vector3f correction(Vector3f a, Vector3f b, Vector3f eye, float radius, Vector3f fallback) {
		return correction(a, b, eye, radius, fallback, EYE_MARGIN);
	}

	private static Vector3f correction(Vector3f a, Vector3f b, Vector3f eye, float radius, Vector3f fallback, float margin) {
		Vector3f away = closest(a, b, eye).sub(eye);
		float distance = away.length();
		float safe = radius + margin;
		float deficit = safe - distance;
		// Beyond the margin plus the band, no push at all.
		if (distance >= safe + WARNING_BAND) return new Vector3f();
		// With the eye on the axis there is no direction, so fallback supplies it and must be
		// nonzero.
		if (distance < 1.0e-6) away.set(fallback).normalize();
		else away.div(distance);
		// Smooth C1 transition into the safe distance to avoid jumps
		float smoothDeficit = deficit >= WARNING_BAND ? deficit : (deficit + WARNING_BAND) * (deficit + WARNING_BAND) / (4 * WARNING_BAND);
		// A single push is capped at 0.30.
		float correctionMagnitude = Math.min(0.30F, smoothDeficit);
		return away.mul(correctionMagnitude);
	}

	public static float separation(Vector3f a, Vector3f b, Vector3f eye, float radius) {
		// Negative when the eye is inside the radius.
		return closest(a, b, eye).distance(eye) - radius;
	}

	public static final class Offset {
		/**
		 * Kept across frames so the push persists while the eye stays close.
		 */
		private final Vector3f offset = new Vector3f();

		public void clear() {
			offset.zero();
		}

		public Vector3f update(double dtSeconds, Vector3f waist, Vector3f chest, Vector3f head,
		                       Vector3f eye, float torsoRadius, Vector3f fallback) {
			return update(dtSeconds, waist, chest, head, eye, torsoRadius, fallback, EYE_MARGIN);
		}

		public Vector3f update(double dtSeconds, Vector3f waist, Vector3f chest, Vector3f head,
		                       Vector3f eye, float torsoRadius, Vector3f fallback, float margin) {
			// Let the previous offset decay before solving again
			offset.mul((float) Math.exp(-Math.clamp(dtSeconds, 0.0, 0.25) / 0.09));
			// Several passes, because clearing one segment can move the other into the eye.
			for (int iteration = 0; iteration < 4; iteration++) {
				offset.add(correction(new Vector3f(waist).add(offset), new Vector3f(chest).add(offset), eye,
						torsoRadius, fallback, margin));
				// The chest-to-head segment is optional
				if (head != null) offset.add(correction(new Vector3f(chest).add(offset), new Vector3f(head).add(offset),
						eye, torsoRadius, fallback, margin));
			}
			return new Vector3f(offset);
		}
	}

	/**
	 * Leans the torso around the waist, by at most 12 degrees, to move the chest away from the eye.
	 */
	public static final class Lean {
		private final Quaternionf rotation = new Quaternionf();

		public void clear() {
			rotation.identity();
		}

		public Matrix4f update(double dtSeconds, Vector3f waist, Vector3f chest, Vector3f eye,
		                       float torsoRadius, Vector3f fallback, float margin) {
			Vector3f torsoAxis = new Vector3f(chest).sub(waist);
			Vector3f retract = correction(waist, chest, eye, torsoRadius, fallback, margin);
			Quaternionf target = new Quaternionf();
			if (torsoAxis.lengthSquared() > 1.0e-6 && retract.lengthSquared() > 1.0e-10) {
				Vector3f shifted = new Vector3f(torsoAxis).add(retract);
				target.rotationTo(torsoAxis, shifted).normalize();
				double angle = 2.0 * Math.acos(Math.clamp(target.w, -1F, 1F));
				double limit = Math.toRadians(12.0);
				// A slerp from identity by limit/angle keeps the axis and cuts the angle to 12
				// degrees.
				if (angle > limit) target = new Quaternionf().slerp(target, (float) (limit / angle));
			}

			// Eased with a 0.08-second time constant; a zero target relaxes the lean back.
			rotation.slerp(target, (float) -Math.expm1(-Math.clamp(dtSeconds, 0.0, 0.25) / 0.08)).normalize();
			// Moves the waist to the origin, rotates, and moves it back, so the waist stays fixed.
			return new Matrix4f().translation(waist).rotate(rotation).translate(new Vector3f(waist).negate());
		}
	}

	private SelfGeometry() {
	}
}
