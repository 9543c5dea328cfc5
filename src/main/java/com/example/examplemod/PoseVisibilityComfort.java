/*
 * Filters the first-person camera frame by frame, returning a corrected rotation, a softened
 * translation, a risk score and a stabilization amount. It counts how long the view lingers in
 * extreme pitch, backward or roll poses while moving little. Once that dwell passes a threshold, a
 * blend rises and a correction quaternion is stepped toward cancelling the raw rotation, or toward
 * a level heading-only view during fast spins while looking vertical, at a capped rate. Otherwise
 * the correction returns to identity. A second blend, driven by position, velocity and
 * acceleration, pulls translation toward tanh-limited offsets. State carries between calls until
 * clear(), and every threshold scales with extreme, which must be nonzero.
 */
package com.example.examplemod;

import java.util.ArrayDeque;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Counter-rotates and damps the first-person pose when it lingers in extreme
 * orientations or positions.
 */
public final class PoseVisibilityComfort {
	/**
	 * rotation is raw times correction, position is the absolute softened translation, risk is the
	 * larger of the natural and dynamic risks, and stabilization is the larger blend.
	 */
	public record Sample(Quaternionf rotation, Vector3f position, double risk, double stabilization) {}

	private record Travel(double time, double viewDegrees, double rollDegrees) {}

	/**
	 * Velocity from the last frame, kept for the acceleration term.
	 */
	private final Vector3f priorVelocity = new Vector3f();
	/**
	 * Applied on the right of the raw rotation; identity means no change.
	 */
	private final Quaternionf correction = new Quaternionf();
	/**
	 * Per-frame angular steps, pruned to a 0.55-second window.
	 */
	private final ArrayDeque<Travel> travel = new ArrayDeque<>();
	/**
	 * null means no earlier frame, which forces dt to 0 on the next call.
	 */
	private Quaternionf previous;
	private Vector3f previousDisplacement;
	private double lastTime;
	private double dwell;
	private double blend;
	private double translationBlend;
	private double verticalSeconds;
	/**
	 * Last yaw whose view had a usable horizontal part; it is kept while the view points straight
	 * up or down.
	 */
	private double observableHeading;

	public void clear() {
		previous = null;
		previousDisplacement = null;
		priorVelocity.zero();
		correction.identity();
		observableHeading = 0.0;
		verticalSeconds = 0.0;
		translationBlend = 0.0;
		blend = 0.0;
		dwell = 0.0;
		travel.clear();
	}

	public Sample update(double time, Quaternionf rawRotation, Vector3f translation, Vector3f neutralTranslation,
	                     boolean enabled, double extreme) {
		// Reuses the same translation for the velocity and risk inputs.
		return update(time, rawRotation, translation, neutralTranslation, translation, neutralTranslation,
				enabled, extreme);
	}

	public Sample update(double time, Quaternionf rawRotation, Vector3f translation,
	                     Vector3f neutralTranslation, Vector3f stableTranslation, Vector3f neutralStableTranslation,
	                     boolean enabled, double extreme) {
		// A time that goes backwards also gives dt 0.
		double dt = previous == null ? 0.0 : Math.max(0.0, time - lastTime);
		double angularSpeed = dt <= 0.0 ? 0.0
				: Math.toDegrees(RotationPath.between(previous, rawRotation).length()) / dt;
		Vector3f forward = rawRotation.transform(new Vector3f(0, 0, -1));
		Vector3f up = rawRotation.transform(new Vector3f(0, 1, 0));
		// The squared horizontal length must exceed 1e-6 (length 0.001); otherwise atan2 would
		// give a meaningless heading.
		if (forward.x * forward.x + forward.z * forward.z > 1.0e-6) {
			observableHeading = Math.atan2(-forward.x, -forward.z);
		}

		// Angular travel of the view and up axes over the last 0.55 seconds
		if (previous != null) {
			// Each entry is the angle each axis turned since the last frame; their sums give
			// recent motion.
			travel.add(new Travel(time,
					degrees(forward.dot(previous.transform(new Vector3f(0, 0, -1)))),
					degrees(up.dot(previous.transform(new Vector3f(0, 1, 0))))));
		}
		while (!travel.isEmpty() && travel.peek().time < time - 0.55) travel.remove();
		double recentView = 0.0;
		double recentRoll = 0.0;
		for (Travel sample : travel) {
			recentView += sample.viewDegrees;
			recentRoll += sample.rollDegrees;
		}

		// The first difference is the one softened for output; the stable one drives velocity and
		// all risk values.
		Vector3f displacement = new Vector3f(translation).sub(neutralTranslation);
		Vector3f stableDisplacement = new Vector3f(stableTranslation).sub(neutralStableTranslation);
		Vector3f velocity = dt <= 0.0 ? new Vector3f()
				: new Vector3f(stableDisplacement).sub(previousDisplacement).div((float) dt);
		double acceleration = dt <= 0.0 ? 0.0 : velocity.distance(priorVelocity) / dt;
		// Each term reaches 1 at its limit: pitch where |forward.y| = 0.906 (about 65 degrees),
		// facing past 120 degrees from -Z where forward.z = 0.5, or tilt where up.y = 0.423.
		double poseRisk = Math.max(Math.abs(forward.y) / 0.906, Math.max(forward.z / 0.5, (1.0F - up.y) / 0.577));
		double low = Math.max(0.0F, -stableDisplacement.y);
		// Reaches 1 at 0.85 below neutral or a total offset of 1.1.
		double positionRisk = Math.max(low / 0.85, stableDisplacement.length() / 1.1);
		double naturalRisk = Math.max(poseRisk, positionRisk) / extreme;

		// Builds up while |forward.y| > 0.966 (about 75 degrees) and drains three times faster.
		verticalSeconds = Math.abs(forward.y) > 0.966 ? verticalSeconds + dt
				: Math.max(0.0, verticalSeconds - dt * 3.0);
		// Because && binds tighter, this is: an extreme pitch or facing pose with under 18*extreme
		// degrees of view travel, or extreme roll with little roll travel, or a long vertical
		// hold.
		boolean posture = (Math.abs(forward.y) / 0.906 > extreme
				|| forward.z / 0.5 > extreme) && recentView < 18.0 * extreme
				|| (1.0F - up.y) / 0.577 > extreme && recentRoll < 18.0 * extreme
				|| verticalSeconds > 0.9 * extreme;
		// Capped at 2 seconds so release takes at most 0.8 seconds to drain.
		dwell = enabled && posture ? Math.min(2.0, dwell + dt) : Math.max(0.0, dwell - dt * 2.5);
		// Smoothstep over a dwell from 0.32 to 0.77 seconds; at 0.545 it gives 0.5.
		double target = enabled ? smooth((dwell - 0.32) / 0.45) : 0.0;
		// Rises with a 0.18-second time constant and falls with 0.24.
		blend += (target - blend) * -Math.expm1(-dt / (target > blend ? 0.18 : 0.24));

		Quaternionf endpoint;
		// While slow, the endpoint cancels the raw rotation so the result tends to identity; fast
		// turns keep the current correction.
		if (angularSpeed < 150.0 * extreme) endpoint = new Quaternionf(rawRotation).conjugate();
		else endpoint = new Quaternionf(correction);
		// Fast spins during a long vertical hold aim at a pure yaw to observableHeading instead.
		if (angularSpeed >= 150.0 * extreme && verticalSeconds > 0.9 * extreme) {
			Quaternionf observableView = new Quaternionf().rotationY((float) observableHeading);
			endpoint.set(rawRotation).conjugate().mul(observableView).normalize();
		}
		// Recovery targets identity
		boolean recovering = !enabled || blend < 1.0e-3;
		if (recovering) endpoint.identity();
		Vector3f remaining = RotationPath.between(correction, endpoint);
		double recoveryBlend = recovering ? 1.0 : blend;
		// Eases with time constant 0.16/blend, so a weak blend corrects slowly; recovery always
		// uses the full rate.
		double stepAngle = remaining.length() * -Math.expm1(-dt * recoveryBlend / 0.16);
		// Limit the correction rate to 110 degrees per second
		stepAngle = Math.min(stepAngle, Math.toRadians(110.0) * dt);
		// Skipped when already at the endpoint, because normalize needs a nonzero length.
		if (remaining.length() > 1.0e-7) {
			remaining.normalize().mul((float) stepAngle);
			correction.mul(RotationPath.rotation(remaining)).normalize();
		}

		// Reaches 1 at a speed of 5 or an acceleration of 100 in translation units per second.
		double dynamicRisk = Math.max(velocity.length() / 5.0, acceleration / 100.0) / extreme;
		// Never less than the rotation blend; smoothstep over a risk from 1 to 2.5.
		double translationTarget = enabled
				? Math.max(blend, smooth((Math.max(positionRisk / extreme, dynamicRisk) - 1.0) / 1.5)) : 0.0;
		translationBlend += (translationTarget - translationBlend)
				* -Math.expm1(-dt / (translationTarget > translationBlend ? 0.08 : 0.24));
		// Soft limits for the displacement from the neutral position
		double comfortHorizontal = 0.24;
		double comfortUp = 0.28;
		// tanh leaves small offsets nearly unchanged and caps large ones; a y offset of 0.5
		// becomes 0.28*tanh(1.786), about 0.265.
		Vector3f comfortDisplacement = new Vector3f(
				(float) (comfortHorizontal * Math.tanh(displacement.x / comfortHorizontal)),
				(float) (comfortUp * Math.tanh(displacement.y / comfortUp)),
				(float) (comfortUp * Math.tanh(displacement.z / comfortUp)));
		// translationBlend 0 returns the raw translation and 1 returns the fully limited one.
		Vector3f comfortTranslation = new Vector3f(displacement).lerp(comfortDisplacement,
				(float) translationBlend).add(neutralTranslation);

		Quaternionf result = new Quaternionf(rawRotation).mul(correction).normalize();
		// Stored after use so the next call can measure dt, velocity and travel.
		previous = new Quaternionf(rawRotation);
		previousDisplacement = new Vector3f(stableDisplacement);
		priorVelocity.set(velocity);
		lastTime = time;
		return new Sample(result, comfortTranslation, Math.max(naturalRisk, dynamicRisk),
				Math.max(blend, translationBlend));
	}

	private static double smooth(double value) {
		double clamped = Math.clamp(value, 0.0, 1.0);
		// Smoothstep: 0 and 1 at the ends, with zero slope at both.
		return clamped * clamped * (3.0 - 2.0 * clamped);
	}

	private static double degrees(double dot) {
		// The dot is clamped because rounding can push it past 1, where acos returns NaN.
		return Math.toDegrees(Math.acos(Math.clamp(dot, -1.0, 1.0)));
	}
}
