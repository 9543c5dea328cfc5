package com.example.examplemod;

import java.util.Objects;

/** Tracks which cast skill owns the animation that starts after the cast. */
public final class SkillActivity {
	private String pending;
	private String active;
	private Object owner;
	private Object before;
	private double until;

	public void cast(String skillId, Object baseline, double time) {
		pending = skillId;
		before = baseline;
		// A cast claims only an animation change seen within 0.75 s.
		until = time + 0.75D;
	}

	/** Returns the held skill if any, then the associated skill during an action, otherwise the skill owning the animation. */
	public String update(Object animation, boolean casting, double gameTime, String held, String fallback) {
		if (pending != null && gameTime > until) pending = null;
		// The skill binds to the first animation that differs from the one recorded at the cast.
		if (pending != null && casting && !Objects.equals(before, animation)) {
			active = pending;
			owner = animation;
			pending = null;
		}
		// Ownership ends when casting stops or the animation changes.
		if (!casting || !Objects.equals(owner, animation)) active = null;
		if (held != null) return held;
		return fallback != null && casting ? fallback : active;
	}

	public void clear() {
		pending = active = null;
		before = owner = null;
	}
}
