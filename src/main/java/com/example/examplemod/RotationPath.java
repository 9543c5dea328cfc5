/*
 * Converts between quaternions and rotation vectors whose length is the angle in radians, so
 * rotation differences can be measured and scaled linearly.
 */
package com.example.examplemod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Conversions between quaternions and rotation vectors (axis scaled by angle).
 */
public final class RotationPath {
	public static Vector3f vector(Quaternionf rotation) {
		Quaternionf q = new Quaternionf(rotation).normalize();
		// q and -q are the same rotation; making w non-negative keeps the angle at most pi.
		if (q.w < 0F) q.mul(-1F);
		float sine = (float) Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
		// For tiny angles sin(theta/2) is about theta/2, so twice the vector part avoids dividing
		// by near zero.
		if (sine < 1.0e-7F) return new Vector3f(q.x, q.y, q.z).mul(2F);
		float angle = (float) (2D * Math.atan2(sine, q.w));
		return new Vector3f(q.x, q.y, q.z).mul(angle / sine);
	}

	public static Quaternionf rotation(Vector3f vector) {
		float angle = vector.length();
		return angle < 1.0e-7F ? new Quaternionf() : new Quaternionf().rotationAxis(angle, new Vector3f(vector).div(angle));
	}

	public static Vector3f between(Quaternionf from, Quaternionf to) {
		// The step from from to to, in from's local frame.
		return vector(new Quaternionf(from).conjugate().mul(to));
	}

	private RotationPath() {
	}
}
