// Stand-in for Epic Fight's yesman.epicfight.api.animation.types.AttackAnimation: a main-frame action in timed phases (wind-up, contact, recovery).
package yesman.epicfight.api.animation.types;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import yesman.epicfight.api.animation.AnimationClip;

public class AttackAnimation extends MainFrameAnimation {
    public final Phase[] phases;

    /** Reads "phases": [[start, preDelay, contact, recovery, end], ...] in seconds. */
    public AttackAnimation(JsonObject json, AnimationClip clip) {
        super(json, clip);
        JsonArray list = json.getAsJsonArray("phases");
        phases = new Phase[list.size()];
        for (int i = 0; i < phases.length; i++) {
            JsonArray p = list.get(i).getAsJsonArray();
            phases[i] = new Phase(p.get(0).getAsFloat(), p.get(1).getAsFloat(), p.get(2).getAsFloat(), p.get(3).getAsFloat(), p.get(4).getAsFloat());
        }
    }

    /** The first phase not yet ended at the elapsed time (the last one after the end). */
    public Phase getPhaseByTime(float elapsed) {
        for (Phase phase : phases) if (elapsed < phase.end) return phase;
        return phases[phases.length - 1];
    }

    @Override public EntityState getState(float time) {
        Phase p = getPhaseByTime(time);
        return new EntityState(true, false, false, time < p.preDelay ? 1 : time < p.contact ? 2 : time < p.recovery ? 3 : 0);
    }

    public static class Phase {
        public final float start, preDelay, contact, recovery, end;

        public Phase(float start, float preDelay, float contact, float recovery, float end) {
            this.start = start; this.preDelay = preDelay; this.contact = contact; this.recovery = recovery; this.end = end;
        }
    }
}
